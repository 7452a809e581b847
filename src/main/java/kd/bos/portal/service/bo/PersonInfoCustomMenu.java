/*
 * Immutable extension menu item: the constructor sets all three fields, there are no setters, and
 * nulls are kept as given.
 */
package kd.bos.portal.service.bo;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 个人设置扩展菜单：菜单标识、名称及点击时打开的表单
 */
public class PersonInfoCustomMenu {

    private String id;

    private LocaleString name;

    private String formId;

    public PersonInfoCustomMenu(String id, LocaleString name, String formId) {
        this.id = id;
        this.name = name;
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }
}
