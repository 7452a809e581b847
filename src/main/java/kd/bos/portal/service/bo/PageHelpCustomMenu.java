/*
 * Plain mutable bean with no validation. Its key is sent back when a custom help menu is clicked,
 * and its icon is a kdfont style.
 */
package kd.bos.portal.service.bo;

import kd.sdk.annotation.SdkPublic;

/**
 * 页面帮助自定义菜单项：名称、键（点击时回传给扩展服务）、图标（kdfont 样式）
 */
@SdkPublic
public class PageHelpCustomMenu {

    private String name;

    private String key;

    private String icon;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
