// Stand-in for the host platform: the state of a dispatched task (a row of the store entity "sch_task"):
// status SCHEDULED, RUNNING, COMPLETED, FAILED or ABORTED, progress in percent, data as JSON text.
package kd.bos.schedule.api;

public class TaskInfo implements java.io.Serializable {
    private String id;
    private String jobName;
    private String status;
    private int progress;
    private String data;
    private String failureReason;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status);
    }

    public boolean isFailure() {
        return "FAILED".equals(status);
    }
}
