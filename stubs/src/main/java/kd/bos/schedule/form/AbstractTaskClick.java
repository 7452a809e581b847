// Stand-in for the host platform: what runs when the user clicks a task in the background task list. The
// host joins it to the main view, the task id and the job form info before calling click.
package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public abstract class AbstractTaskClick {
    private IFormView mainView;
    private String taskId;
    private JobFormInfo jobFormInfo;

    /** Set by the host before the click. */
    public void initialize(IFormView mainView, String taskId, JobFormInfo jobFormInfo) {
        this.mainView = mainView;
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
    }

    public void click(ClickEventArgs e) {
    }

    public IFormView getMainView() {
        return mainView;
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    /** The page that started the task, while it is still open. */
    public IFormView getParentView() {
        if (mainView == null || jobFormInfo == null || jobFormInfo.getParentPageId() == null) {
            return null;
        }
        if (jobFormInfo.getParentPageId().equals(mainView.getPageId())) {
            return mainView;
        }
        return mainView.getView(jobFormInfo.getParentPageId());
    }

    public TaskInfo queryTask() {
        return ScheduleServiceHelper.queryTask(taskId);
    }

    public boolean isExistProgressForm() {
        String pageId = TaskClientProxy.getProgressPageId(taskId);
        return pageId != null && !pageId.isEmpty() && mainView != null && mainView.getView(pageId) != null;
    }

    public void setProgressPageId(String pageId) {
        TaskClientProxy.setProgressPageId(taskId, pageId);
    }
}
