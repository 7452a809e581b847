// Stand-in for the host platform: print previews; on a mobile form the preview opens the mobile preview form
// "bos_printpreview_mobile" with the task id and the attachment ids.
package kd.bos.form.plugin.print;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.svc.util.print.PrtTaskResult;

public class PrintOperationHelper {
    public static void mobilePreview(IFormView view, IFormView parentView, String taskId, List<PrtTaskResult.Attach> attachList) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bos_printpreview_mobile");
        p.getOpenStyle().setShowType(ShowType.Floating);
        p.setCustomParam("taskId", taskId);
        List<String> attachIds = new ArrayList<>();
        for (PrtTaskResult.Attach attach : attachList) {
            attachIds.add(attach.getAttachId());
        }
        p.setCustomParam("attachIds", attachIds);
        view.showForm(p);
    }
}
