// Stand-in for the host platform: the scheduler. Tasks are rows of the store entity "sch_task" (id, name,
// taskclassname, status, progress, data, failurereason). dispatch queues the job and runs the task at once
// in the caller's thread, as a worker of the scheduler would, and returns its id; queryTask reads the row.
package kd.bos.servicehelper.schedule;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScheduleServiceHelper {
    public static final String ENTITY = "sch_task";

    private static final java.util.Map<String, JobInfo> JOBS = new java.util.concurrent.ConcurrentHashMap<>();

    public static String dispatch(JobInfo jobInfo) {
        String taskId = submit(jobInfo);
        run(taskId);
        return taskId;
    }

    /** Queues the job: its task row, SCHEDULED. */
    public static String submit(JobInfo jobInfo) {
        String taskId = "task-" + DB.genLongId("t_sch_task");
        JOBS.put(taskId, jobInfo);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("id", taskId);
        row.set("name", jobInfo.getName());
        row.set("taskclassname", jobInfo.getTaskClassname());
        row.set("status", "SCHEDULED");
        row.set("progress", 0);
        SaveServiceHelper.save(new DynamicObject[]{row});
        return taskId;
    }

    /** Runs a queued task, as a worker of the scheduler does. */
    public static void run(String taskId) {
        JobInfo jobInfo = JOBS.remove(taskId);
        DynamicObject row = BusinessDataServiceHelper.loadSingle(taskId, ENTITY);
        if (jobInfo == null || row == null) {
            throw new IllegalStateException("no queued task " + taskId);
        }
        row.set("status", "RUNNING");
        SaveServiceHelper.save(new DynamicObject[]{row});
        String status = "COMPLETED";
        String reason = null;
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskId(taskId);
            task.execute(RequestContext.get(), jobInfo.getParams());
        } catch (Exception e) {
            status = "FAILED";
            reason = String.valueOf(e);
        }
        row = BusinessDataServiceHelper.loadSingle(taskId, ENTITY);
        if (!"COMPLETED".equals(row.getString("status")) || "FAILED".equals(status)) {
            row.set("status", status);
            row.set("failurereason", reason);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    public static TaskInfo queryTask(String taskId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(taskId, ENTITY);
        if (row == null) {
            return null;
        }
        TaskInfo info = new TaskInfo();
        info.setId(taskId);
        info.setJobName(row.getString("name"));
        info.setStatus(row.getString("status"));
        info.setProgress(row.getInt("progress"));
        info.setData(row.getString("data"));
        info.setFailureReason(row.getString("failurereason"));
        return info;
    }
}
