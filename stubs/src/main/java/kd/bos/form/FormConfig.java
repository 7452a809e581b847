// Stand-in for the host platform: a form's configuration, read from the store entity "host_formconfig"
// (number, caption, entitytype, bizappid, showtype, height, width; "fields": field types and
// "defaults": default values, see host.FormHost; "plugins": the form's plug-in classes, comma-separated;
// "mobile": true for a mobile form).
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class FormConfig implements java.io.Serializable {
    private String formId;
    private LocaleString caption = new LocaleString();
    private String entityTypeId;
    private String appId;
    private String height;
    private String width;
    private ShowType showType = ShowType.Default;
    private String listFormId = "bos_list";
    private String plugins;
    private boolean mobile;

    FormConfig(String formId, DynamicObject row) {
        this.formId = formId;
        this.entityTypeId = formId;
        if (row != null) {
            Object c = row.get("caption");
            caption = c instanceof LocaleString ? (LocaleString) c : new LocaleString(c == null ? null : c.toString());
            if (row.getString("entitytype") != null) {
                entityTypeId = row.getString("entitytype");
            }
            appId = row.getString("bizappid") != null ? row.getString("bizappid") : row.getString("appid");
            if (row.getString("listformid") != null) {
                listFormId = row.getString("listformid");
            }
            height = row.getString("height");
            width = row.getString("width");
            plugins = row.getString("plugins");
            mobile = row.getBoolean("mobile");
            if (row.getString("showtype") != null) {
                showType = ShowType.valueOf(row.getString("showtype"));
            }
        }
    }

    public String getFormId() {
        return formId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getAppId() {
        return appId;
    }

    /** The list form that shows the bill: "listformid" of the row, else the standard list "bos_list". */
    public String getListFormId() {
        return listFormId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public String getHeight() {
        return height;
    }

    public String getWidth() {
        return width;
    }

    /** The class names of the form's plug-ins, comma-separated, or null. */
    public String getPlugins() {
        return plugins;
    }

    /** Whether the form is a mobile form ("mobile": true), which the host shows in a mobile view. */
    public boolean isMobile() {
        return mobile;
    }

    public ShowType getShowType() {
        return showType;
    }
}
