package kd.bos.portal.util;

import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.service.PortalMenuService;

import org.apache.commons.lang3.StringUtils;

/**
 * 记录当前用户正在使用的应用和菜单：当前应用写入缓存，同时计入最近使用的应用、菜单（应用id须存在）
 */
public class MyCurrentAppUtil {

    private static final Log logger = LogFactory.getLog(MyCurrentAppUtil.class);

    /**
     * 记录当前使用的应用
     *
     * @param appId 应用id
     */
    public static void putMyCurrentAppCache(String appId) {
        // 只记录存在的应用
        if (StringUtils.isBlank(appId) || AppMetadataCache.getAppInfo(appId) == null) {
            return;
        }
        // 记录失败不影响打开应用
        try {
            CacheUtil.putMyCurrentAppCache(appId);
            new PortalMenuService().addCurrentUseApp(appId);
        } catch (Exception e) {
            logger.info("putMyCurrentAppCache error", e);
        }
    }

    /**
     * 记录当前使用的应用及菜单，菜单为空时只记录应用
     *
     * @param appId  应用id
     * @param menuId 菜单id
     */
    public static void putMyCurrentUseAppMenu(String appId, String menuId) {
        putMyCurrentAppCache(appId);
        if (StringUtils.isBlank(appId) || StringUtils.isBlank(menuId)) {
            return;
        }
        try {
            new PortalMenuService().addCurrentUseAppMenu(appId, menuId);
        } catch (Exception e) {
            logger.info("putMyCurrentUseAppMenu error", e);
        }
    }
}
