/*
 * Immutable target of one menu migration: the new app's id and number and the new menu id, all set
 * once by the constructor and read back as given.
 */
package kd.bos.portal.upgradeservice.dto;

/**
 * 菜单迁移后的目标应用与菜单
 */
public class AppAndMenuData {

    private final String appId;

    private final String appNumber;

    private final String menuId;

    public AppAndMenuData(String appId, String appNumber, String menuId) {
        this.appId = appId;
        this.appNumber = appNumber;
        this.menuId = menuId;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppNumber() {
        return appNumber;
    }

    public String getMenuId() {
        return menuId;
    }
}
