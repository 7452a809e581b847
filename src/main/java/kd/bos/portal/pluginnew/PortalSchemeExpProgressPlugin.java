/*
 * Configures the shared scheme progress form for exports: it builds the progress label and job
 * name from the entity name, names PortalSchemeExportTask as the task to run, and tags the task
 * data with progressType export. When the task finishes, the browser downloads the URL the task
 * left under downloadurl, if that key is present and not blank.
 */
package kd.bos.portal.pluginnew;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.portal.pluginnew.common.PortalSchemeProgressAbstract;

import org.apache.commons.lang3.StringUtils;

public class PortalSchemeExpProgressPlugin extends PortalSchemeProgressAbstract {
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    protected String getProgressLabelName() {
        return String.format(
                ResManager.loadKDString("正在导出%s，完成后将自动下载。", "PortalSchemeExpProgressPlugin_0", BOS_PORTAL_PLUGIN, new Object[0]),
                this.getEntityName());
    }

    @Override
    protected String getJobName() {
        return String.format(ResManager.loadKDString("导出 - %s", "PortalSchemeExpProgressPlugin_1", BOS_PORTAL_PLUGIN,
                new Object[0]), this.getEntityName());
    }

    @Override
    protected String getTaskClassMame() {
        return "kd.bos.portal.pluginnew.PortalSchemeExportTask";
    }

    @Override
    protected Map<String, Object> getCustomData() {
        Map<String, Object> map = new HashMap<>();
        // 进度类型
        map.put("progressType", "export");
        return map;
    }

    @Override
    protected void afterComplete(IFormView view, Map<String, Object> taskData) {
        if (!taskData.containsKey("downloadurl")) {
            return;
        }
        String url = (String)taskData.get("downloadurl");
        if (StringUtils.isNotBlank(url)) {
            view.download(url);
        }
    }

}
