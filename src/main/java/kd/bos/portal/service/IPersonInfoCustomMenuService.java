package kd.bos.portal.service;

import java.util.List;

import kd.bos.portal.service.bo.PersonInfoCustomMenu;

/**
 * 个人设置扩展菜单服务（扩展点 BOS_SVC_PORTAL_PERSONINFO_CUSTOMMENU）
 */
public interface IPersonInfoCustomMenuService {

    /**
     * 返回追加到个人设置左侧菜单的菜单项
     */
    List<PersonInfoCustomMenu> getCustomMenu();
}
