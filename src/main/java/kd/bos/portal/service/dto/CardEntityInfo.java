/*
 * Immutable, serializable triple naming the app id, menu id and form number a card depends on; the
 * constructor fixes all three and checks none of them, so any may be null.
 */
package kd.bos.portal.service.dto;

import java.io.Serializable;

/**
 * 卡片依赖的业务对象：所属应用、菜单和表单编码
 */
public class CardEntityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appId;

    private String menuId;

    private String formNum;

    public CardEntityInfo(String appId, String menuId, String formNum) {
        this.appId = appId;
        this.menuId = menuId;
        this.formNum = formNum;
    }

    public String getAppId() {
        return appId;
    }

    public String getMenuId() {
        return menuId;
    }

    public String getFormNum() {
        return formNum;
    }
}
