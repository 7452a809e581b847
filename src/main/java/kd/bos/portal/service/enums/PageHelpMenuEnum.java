/*
 * Lists the page-help menu items that can be hidden, each bound to the lowercase code the front
 * end matches on.
 */
package kd.bos.portal.service.enums;

import kd.sdk.annotation.SdkPublic;

/**
 * 页面帮助中的默认菜单项，扩展服务可声明隐藏其中若干项；前端按编码识别
 */
@SdkPublic
public enum PageHelpMenuEnum {

    /**
     * 新手引导
     */
    NEWGUIDE("newguide"),

    /**
     * 社区
     */
    COMMUNTITY("community");

    private final String number;

    PageHelpMenuEnum(String number) {
        this.number = number;
    }

    /**
     * Returns the front-end code, e.g. "community" for COMMUNTITY.
     */
    public String getNumber() {
        return number;
    }
}
