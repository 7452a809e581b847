/*
 * Handles the closing of a theme-package dialog. It reads a JSON TaskInfo from the returned map
 * under "taskinfo", parses the task's own data as JSON and starts a download of its "downloadurl"
 * on the closing view. A missing view, return data, key or value ends the chain with no message.
 */
package kd.bos.portal.pluginnew;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;

/**
 * 主题包回调
 */
public class PortalSchemeCallBack implements ICloseCallBack {

    /**
     * 弹窗关闭后，按返回的任务信息下载文件
     *
     */
    public void closedCallBack(ClosedCallBackEvent e) {

        if (e.getView() == null) {
            return;
        }
        if (e.getReturnData() == null) {
            return;
        }
        // The return data must be a map; any other type fails this cast with an exception.
        Map<String, String> returnData = (Map<String, String>) e.getReturnData();
        if (!returnData.containsKey("taskinfo")) {
            return;
        }

        String str = returnData.get("taskinfo");
        if (StringUtils.isBlank(str)) {
            return;
        }
        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(str, TaskInfo.class);
        downloadFile(e.getView(), taskInfo);

    }

    private void downloadFile(IFormView view, TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return;
        }
        // The task data is a second JSON layer, and only its downloadurl entry is used.
        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(strData, Map.class);
        String url = (String) data.get("downloadurl");
        if (StringUtils.isNotBlank(url)) {
            view.download(url);
        }

    }


}
