/*
 * Configures the shared scheme progress form for imports: it builds the label and job name from
 * the entity name, names PortalSchemeImportTask as the task, and passes progressType import plus
 * the urlArr custom parameter this form was opened with, when it has one. When the task's data
 * carries a message, that message and its detail are shown in the parent view, and sendFormAction
 * is called for the parent view.
 */
package kd.bos.portal.pluginnew;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.portal.pluginnew.common.PortalSchemeProgressAbstract;

public class PortalSchemeImpProgressPlugin extends PortalSchemeProgressAbstract {
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    protected String getProgressLabelName() {
        return String.format(
                ResManager.loadKDString("正在导入%s。", "PortalSchemeImpProgressPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]),
                this.getEntityName());
    }

    @Override
    protected String getJobName() {
        return String.format(ResManager.loadKDString("导入 - %s", "PortalSchemeImpProgressPlugin_1", BOS_PORTAL_PLUGIN,
                new Object[0]), this.getEntityName());
    }

    @Override
    protected String getTaskClassMame() {
        return "kd.bos.portal.pluginnew.PortalSchemeImportTask";
    }

    @Override
    protected Map<String, Object> getCustomData() {
        Map<String, Object> map = new HashMap<>();
        // 进度类型
        map.put("progressType", "import");
        Object urlArr = this.getView().getFormShowParameter().getCustomParam("urlArr");
        // urlArr is added only when present, so the task data has no urlArr key otherwise.
        if (urlArr != null) {
            map.put("urlArr", urlArr);
        }
        return map;
    }

    @Override
    protected void afterComplete(IFormView view, Map<String, Object> taskData) {
        // 任务处理完成后执行
        if (taskData.get("message") != null) {
            // Both message and detail are read with toString, so the task needs to set detail
            // whenever it sets message.
            this.getView().getParentView().showMessage(taskData.get("message").toString(),
                    taskData.get("detail").toString(), MessageTypes.Default);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

}
