/*
 * Tells the home page whether to pop up a form when it opens, which form to show, whether the form
 * has a close button and what parameters it receives.
 */
package kd.bos.portal.model;

import java.util.Map;

/**
 * 主页打开时由扩展服务指定弹出的表单
 */
public class PortalFormShowInfo {
    private boolean isShowForm;//是否弹出
    private String formId;
    private boolean showClose;//是否显示关闭按钮
    private Map<String, Object> customParams;//传给表单的自定义参数

    /**
     * The getter is named getIsShowForm to match the setter. Both booleans default to false until
     * set.
     */
    public boolean getIsShowForm() {
        return isShowForm;
    }

    public void setIsShowForm(boolean isShowForm) {
        this.isShowForm = isShowForm;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
