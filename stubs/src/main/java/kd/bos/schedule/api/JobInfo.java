// Stand-in for the host platform: a job handed to the scheduler: its task class and parameters.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo implements java.io.Serializable {
    private String name;
    private JobType jobType;
    private long runByUserId;
    private Lang runByLang;
    private String appId;
    private String taskClassname;
    private Map<String, Object> params = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JobType getJobType() {
        return jobType;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public Lang getRunByLang() {
        return runByLang;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
