// Stand-in for the host platform: the parameters a form is shown with.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

public class FormShowParameter implements java.io.Serializable {
    private int invokeTimeout;
    private String formId;
    private String caption;
    private String pageId;
    private String parentPageId;
    private String parentFormId;
    private String rootPageId;
    private String appId;
    private String serviceAppId;
    private String checkRightAppId;
    private String permissionItemId;
    private boolean hasRight;
    private boolean showTitle = true;
    private boolean showClose = true;
    private boolean sendToClient;
    private boolean multiSelect;
    private OperationStatus status = OperationStatus.ADDNEW;
    private OpenStyle openStyle = new OpenStyle();
    private CloseCallBack closeCallBack;
    private String width;
    private String height;
    private Map<String, Object> customParams = new LinkedHashMap<>();
    private transient FormConfig formConfig;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    /** The page id; a new page gets one the first time it is asked for. */
    public String getPageId() {
        if (pageId == null) {
            pageId = java.util.UUID.randomUUID().toString().replace("-", "");
        }
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getServiceAppId() {
        return serviceAppId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public boolean isHasRight() {
        return hasRight;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public boolean isShowClose() {
        return showClose;
    }

    public void setShowClose(boolean showClose) {
        this.showClose = showClose;
    }

    public boolean isSendToClient() {
        return sendToClient;
    }

    public void setSendToClient(boolean sendToClient) {
        this.sendToClient = sendToClient;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public OperationStatus getStatus() {
        return status;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public void setOpenStyle(OpenStyle openStyle) {
        this.openStyle = openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams == null ? new LinkedHashMap<>() : customParams;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    /** Seconds the client waits for this page's requests. */
    public void setInvokeTimeout(int invokeTimeout) {
        this.invokeTimeout = invokeTimeout;
    }

    public int getInvokeTimeout() {
        return invokeTimeout;
    }

    public FormConfig getFormConfig() {
        if (formConfig == null) {
            formConfig = FormMetadataCache.getFormConfig(formId);
        }
        return formConfig;
    }

    /**
     * Builds show parameters from a map: "type" "list" gives list parameters, "bill" or "base" bill
     * parameters; formId, billFormId, caption, appId and customParams are taken over.
     */
    @SuppressWarnings("unchecked")
    public static FormShowParameter createFormShowParameter(Map<String, Object> map) {
        Object type = map == null ? null : map.get("type");
        FormShowParameter p = "list".equals(type) ? new kd.bos.list.ListShowParameter()
                : "bill".equals(type) || "base".equals(type) ? new kd.bos.bill.BillShowParameter() : new FormShowParameter();
        if (map == null) {
            return p;
        }
        if (map.get("formId") != null) {
            p.setFormId(map.get("formId").toString());
        }
        if (map.get("caption") instanceof String) {
            p.setCaption((String) map.get("caption"));
        }
        if (map.get("appId") != null) {
            p.setAppId(map.get("appId").toString());
        }
        if (map.get("customParams") instanceof Map) {
            p.getCustomParams().putAll((Map<String, Object>) map.get("customParams"));
        }
        if (p instanceof kd.bos.list.ListShowParameter && map.get("billFormId") != null) {
            ((kd.bos.list.ListShowParameter) p).setBillFormId(map.get("billFormId").toString());
        }
        return p;
    }

    /** What the host would send to the client, for the view's record. */
    public String describe() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("{formId=").append(formId);
        if (caption != null) {
            sb.append(", caption=").append(caption);
        }
        sb.append(", showType=").append(openStyle.getShowType());
        if (openStyle.getTargetKey() != null) {
            sb.append(", targetKey=").append(openStyle.getTargetKey());
        }
        if (openStyle.getCustParam() != null && !openStyle.getCustParam().isEmpty()) {
            sb.append(", custParam=").append(host.FormHost.str(openStyle.getCustParam()));
        }
        if (pageId != null) {
            sb.append(", pageId=").append(pageId);
        }
        if (appId != null) {
            sb.append(", appId=").append(appId);
        }
        if (status != OperationStatus.ADDNEW) {
            sb.append(", status=").append(status);
        }
        if (!customParams.isEmpty()) {
            sb.append(", customParams=").append(host.FormHost.str(customParams));
        }
        if (closeCallBack != null) {
            sb.append(", closeCallBack=").append(closeCallBack);
        }
        describeMore(sb);
        return sb.append('}').toString();
    }

    protected void describeMore(StringBuilder sb) {
    }
}
