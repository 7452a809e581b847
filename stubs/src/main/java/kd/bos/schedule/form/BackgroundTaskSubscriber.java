// Stand-in for the host platform: watches a task moved to the background and records its state in the
// client's task list; once the task has ended it fires the job's close callback on the page that started
// it, returning {"taskinfo": the task state as JSON}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.SessionManager;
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
                if (taskInfo.isTaskEnd()) {
                    fireCloseCallBack(taskInfo);
                }
            }
        } finally {
            RequestContext.set(caller);
        }
    }

    private void fireCloseCallBack(TaskInfo taskInfo) {
        CloseCallBack callBack = jobFormInfo == null ? null : jobFormInfo.getCloseCallBack();
        if (callBack == null || callBack.getClassName() == null) {
            return;
        }
        IFormView view = SessionManager.getCurrent().getView(jobFormInfo.getParentPageId());
        Map<String, String> returnData = new HashMap<>();
        returnData.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
        ClosedCallBackEvent e = new ClosedCallBackEvent(view, callBack.getActionId(), returnData);
        e.setView(view);
        try {
            Object target = Class.forName(callBack.getClassName()).getDeclaredConstructor().newInstance();
            if (target instanceof ICloseCallBack) {
                ((ICloseCallBack) target).closedCallBack(e);
            }
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("cannot call back " + callBack.getClassName(), ex);
        }
    }
}
