package kd.bos.portal.service;

import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.portal.service.bo.PageHelpCustomMenu;
import kd.bos.portal.service.enums.PageHelpMenuEnum;
import kd.sdk.annotation.SdkPublic;

/**
 * @Description 桌面-用户中心-自定义菜单
 */
@SdkPublic
public interface IPageHelpCustomMenuService {
    /**
     * 自定义的功能列表
     *
     * @return 实际自定义的功能列表
     */
    List<PageHelpCustomMenu> getPageHelpCustomMenus();

    /**
     * 点击事件执行方法
     *
     * @param menuId
     * @param view
     */
    void click(String menuId, IFormView view);

    /**
     * 隐藏的默认项，与获取的自定义项没有任何关系
     * 若返回null，则表示不隐藏默认项
     *
     * @return 隐藏的默认项
     */
    default Set<PageHelpMenuEnum> getHiddenItem() {
        // Null is the default and means no default item is hidden, so callers must accept null as
        // well as an empty set.
        return null;
    }
}
