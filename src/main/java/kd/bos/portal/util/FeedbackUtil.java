/*
 * Opens the feedback form as a modal window over the given view, with a localised caption.
 */
package kd.bos.portal.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 意见反馈
 */
public class FeedbackUtil {

    /**
     * 意见反馈表单
     */
    public static final String FORM_FEEDBACK = "bos_portal_feedback";

    /**
     * 以模态窗口打开意见反馈
     */
    public static void openFeedback(IFormView view) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_FEEDBACK);
        // The caption is resolved through the resource manager by key and project, with the
        // Chinese literal as the default text.
        fsp.setCaption(ResManager.loadKDString("意见反馈", "FeedbackUtil_0", "bos-portal-plugin"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(fsp);
    }
}
