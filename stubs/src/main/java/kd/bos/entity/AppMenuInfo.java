// Stand-in for the host platform: an app menu, built from its row in the store entity "bos_devportal_appmenu"
// (id, appid = the app's number, parentid, name, formid, menutype page/link, paramtype, params (JSON), permission,
// seq, linkurl, opentype, shortcuticon, icon).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {
    private final DynamicObject row;

    public AppMenuInfo() {
        this(new DynamicObject());
    }

    public AppMenuInfo(DynamicObject row) {
        this.row = row;
    }

    public String getId() {
        return row.getString("id");
    }

    /** The number of the app that holds the menu. */
    public String getAppId() {
        return row.getString("appid");
    }

    public String getParentId() {
        return row.getString("parentid");
    }

    public LocaleString getName() {
        return (LocaleString) row.getLocaleString("name");
    }

    public String getFormId() {
        return row.getString("formid");
    }

    /** "page" (default) or "link". */
    public String getMenuType() {
        String type = row.getString("menutype");
        return type == null ? "page" : type;
    }

    public String getParamType() {
        return row.getString("paramtype");
    }

    public String getParams() {
        return row.getString("params");
    }

    public String getPermission() {
        return row.getString("permission");
    }

    public Short getSeq() {
        return (short) row.getInt("seq");
    }

    public String getLinkUrl() {
        return row.getString("linkurl");
    }

    public String getOpenType() {
        return row.getString("opentype");
    }

    public String getShortcutIcon() {
        return row.getString("shortcuticon");
    }

    /** The entity of the menu's form: "entitynumber", else the form id. */
    public String getEntityNumber() {
        String entity = row.getString("entitynumber");
        return entity == null ? getFormId() : entity;
    }

    public String getIcon() {
        return row.getString("icon");
    }

    public LocaleString getDescription() {
        return (LocaleString) row.getLocaleString("description");
    }

    public void setId(String id) {
        row.set("id", id);
    }

    public void setAppId(String appId) {
        row.set("appid", appId);
    }

    public void setParentId(String parentId) {
        row.set("parentid", parentId);
    }

    public void setName(LocaleString name) {
        row.set("name", name);
    }

    public void setFormId(String formId) {
        row.set("formid", formId);
    }

    public void setFormName(LocaleString formName) {
        row.set("formname", formName);
    }

    public void setDescription(LocaleString description) {
        row.set("description", description);
    }

    public void setMenuType(String menuType) {
        row.set("menutype", menuType);
    }

    public void setParamType(String paramType) {
        row.set("paramtype", paramType);
    }

    public void setSeq(Short seq) {
        row.set("seq", seq);
    }

    public void setShortcutIcon(String shortcutIcon) {
        row.set("shortcuticon", shortcutIcon);
    }

    public void setEntityNumber(String entityNumber) {
        row.set("entitynumber", entityNumber);
    }

    public void setNaviVector(String naviVector) {
        row.set("navivector", naviVector);
    }

    public void setData(String data) {
        row.set("data", data);
    }

    @Override
    public String toString() {
        return getId();
    }
}
