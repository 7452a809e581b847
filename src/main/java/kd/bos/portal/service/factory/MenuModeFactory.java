/*
 * Reads the tile-menu base parameter to decide the portal's menu layout and hands out the service
 * that opens apps and menus. A failed parameter lookup is logged and treated as absent, so tile
 * mode then reads as off; the view argument is not used and the app-menu singleton is always
 * returned.
 */
package kd.bos.portal.service.factory;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.MenuModeServiceAbstract;
import kd.bos.portal.service.impl.AppMenuModeServiceImpl;

/**
 * 菜单模式工厂：按基础参数判断门户的菜单模式，并给出打开应用、菜单的服务
 */
public class MenuModeFactory {
    private static Log logger = LogFactory.getLog(MenuModeFactory.class);

    /**
     * 平铺菜单模式开关（基础参数）
     */
    public static final String TILE_MENU_MODE_ENABLE = "tile_menu_mode_enable";

    /**
     * 读取基础参数，取不到时返回null
     */
    public static Object getBaseParam(String key) {
        // Any exception from the cache lookup is caught and logged at info level, so callers only
        // ever handle a null result.
        try {
            return BaseAppParameterServiceHelper.getParameterFromCache(key);
        } catch (Exception e) {
            logger.info("getBaseParam error, key:" + key, e);
            return null;
        }
    }

    /**
     * 是否开启平铺菜单模式：参数值为 true（忽略大小写）时开启
     */
    public static boolean tileMenuModeEnable() {
        Object enable = getBaseParam(TILE_MENU_MODE_ENABLE);
        // The value is parsed from its string form, so a Boolean true or the text "TRUE" enables
        // tile mode, while null, "yes" or "1" leave it off.
        return enable != null && Boolean.parseBoolean(enable.toString());
    }

    /**
     * 平铺菜单模式下顶部栏显示账套、组织及用户名
     */
    public static boolean accountAndOrgVisible() {
        return tileMenuModeEnable();
    }

    /**
     * 打开应用、菜单的服务；当前只有应用菜单模式（应用及其菜单在子主页签中打开）
     */
    public static MenuModeServiceAbstract createMenuModeService(IFormView view) {
        return AppMenuModeServiceImpl.getInstance();
    }
}
