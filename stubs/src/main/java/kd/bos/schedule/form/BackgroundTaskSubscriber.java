// Stand-in for the host platform: watches a task moved to the background and records its state in the
// client's task list.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class BackgroundTaskSubscriber implements Runnable {
    private final RequestContext context;
    private final JobFormInfo jobFormInfo;
    private final String taskId;

    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo jobFormInfo, String taskId) {
        this.context = context;
        this.jobFormInfo = jobFormInfo;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        RequestContext caller = RequestContext.get();
        RequestContext.set(context == null ? caller : context);
        try {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (taskInfo != null) {
                TaskClientProxy.updateTask(taskInfo);
            }
        } finally {
            RequestContext.set(caller);
        }
    }
}
