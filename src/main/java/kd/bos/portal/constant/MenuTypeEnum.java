/*
 * Menu types carrying the string codes "page" and "link", which getCode returns.
 */
package kd.bos.portal.constant;

/**
 * 菜单类型
 */
public enum MenuTypeEnum {
    /** 页面菜单，打开表单 */
    PAGE("page"),
    /** 外部链接菜单 */
    LINK("link");

    private final String code;

    MenuTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
