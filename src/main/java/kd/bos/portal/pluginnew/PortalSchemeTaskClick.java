/*
 * Reacts to clicks on a background portal scheme import or export task. While the task is running
 * it opens one modal progress form, picking the export or import form from the job's
 * "progressType" parameter. Once the task has ended it shows the result or the failure and asks
 * for the task to be cleared. After either branch, the main view's queued actions are sent along
 * with the parent view's response when the two are different pages.
 */
package kd.bos.portal.pluginnew;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public class PortalSchemeTaskClick extends AbstractTaskClick{

	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	@Override
	public void click(ClickEventArgs e) {
		super.click(e);
		TaskInfo taskInfo = this.queryTask();
		if (taskInfo == null) {
			return;
		}
		// A running task only gets its progress form; results are read and the task cleared only
		// once it has ended.
		if (!taskInfo.isTaskEnd()) {
			showProgress();
		} else {
			this.complete(taskInfo);
			e.setClearTask(true);
		}

		IFormView view = this.getParentView();
		// Only when the parent page differs from the main page is forwarding needed for messages
		// shown there to reach the client.
		if (view != null && !StringUtils.equals(this.getMainView().getPageId(),view.getPageId())) {
			this.getMainView().sendFormAction(view);
		}
	}

	private void showProgress() {
		// Repeated clicks while a progress form is open do nothing.
		if (this.isExistProgressForm()) {
			return;
		}
		IFormView view = this.getParentView();
		JobFormInfo jobFormInfo = getJobFormInfo();
		if (view == null || jobFormInfo == null) {
			this.getMainView().showMessage(ResManager.loadKDString("启动任务的列表界面已关闭，无法再打开导出进度界面。", "PortalSchemeTaskClick_0", "bos-portal-plugin", new Object[0]));
		} else {
			Map<String, Object> params = jobFormInfo.getJobInfo().getParams();
			Object progressType = params.get("progressType");

			FormShowParameter showParameter = new FormShowParameter();
			// Any progressType other than "export", including a missing one, opens the import
			// progress form.
			showParameter.setFormId(("export".equals(progressType) ? "bos_portal_schexpprogress" : "bos_portal_schimpprogress"));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.getCustomParams().putAll(jobFormInfo.getParams());
			showParameter.getCustomParams().put("export_jobforminfo", SerializationUtils.toJsonString(jobFormInfo));
			showParameter.getCustomParams().put("export_taskid", this.getTaskId());
			view.showForm(showParameter);
			// Records the opened form's page id for this task.
			this.setProgressPageId(showParameter.getPageId());
		}
	}

	private void complete(TaskInfo taskInfo) {
		IFormView view = this.getParentView();
		// Falls back to the main view when the starting view is gone.
		if (view == null) {
			view = this.getMainView();
		}
		String strData = taskInfo.getData();
		if (taskInfo.isFailure()) {
			showFailMessage(view, taskInfo.getFailureReason());
		} else if (!StringUtils.isBlank(strData)) {
			// 显示后台任务返回的消息
			Map<String, Object> data = SerializationUtils.fromJsonString(strData, Map.class);
			// The message and its "detail" are shown on the parent of the chosen view, or on the view
			// itself when it has no parent.
			if (data.get("message") != null) {
				IFormView target = view.getParentView() != null ? view.getParentView() : view;
				target.showMessage(data.get("message").toString(), data.get("detail").toString(),
						MessageTypes.Permission);
				if (target != view) {
					view.sendFormAction(target);
				}
			}

			// 显示失败信息
			if (data.containsKey("fail") && data.containsKey("failmessage")) {
				// The task data must carry "fail" as a Boolean; an error text is shown only when
				// fail is true and failmessage is not blank.
				boolean fail = (Boolean) data.get("fail");
				String failmessage = (String) data.get("failmessage");
				if (fail) {
					if (StringUtils.isNotBlank(failmessage)) {
						view.showErrMessage(failmessage, "");
					}
				}
			}

		}
	}

	private void showFailMessage(IFormView view, String message) {
		if (StringUtils.isBlank(message)) {
			message = ResManager.loadKDString("后台任务已终止，请刷新页面。", "PortalSchemeTaskClick_1", "bos-portal-plugin", new Object[0]);
		}

		// Long texts mentioning an exception go to an error dialog; shorter or plain ones become a
		// notification. Example: "Timeout" gives a notification.
		if (message.length() > 50 && (message.contains("Exception") || message.contains("exception"))) {
			view.showErrMessage(message, "");
		} else {
			view.showErrorNotification(message);
		}
	}


}
