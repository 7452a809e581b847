/*
 * Records the app, and optionally the menu, the current user is working in: the app id goes into
 * the current-app cache and the recent-use records, but only for non-blank ids known to the
 * metadata cache.
 */
package kd.bos.portal.util;

import kd.bos.entity.AppMetadataCache;
import kd.bos.portal.service.PortalMenuService;

import org.apache.commons.lang3.StringUtils;

/**
 * 记录当前用户正在使用的应用和菜单：当前应用写入缓存，同时计入最近使用的应用、菜单（应用id须存在）
 */
public class MyCurrentAppUtil {

    /**
     * 记录当前使用的应用
     *
     * @param appId 应用id
     */
    public static void putMyCurrentAppCache(String appId) {
        // 只记录存在的应用：打开失败的应用（如运行期元数据不存在）不记入
        if (StringUtils.isBlank(appId) || AppMetadataCache.getAppInfo(appId) == null) {
            return;
        }
        CacheUtil.putMyCurrentAppCache(appId);
        new PortalMenuService().addCurrentUseApp(appId);
    }

    /**
     * 记录当前使用的应用及菜单
     *
     * @param appId  应用id
     * @param menuId 菜单id
     */
    public static void putMyCurrentUseAppMenu(String appId, String menuId) {
        if (StringUtils.isBlank(appId) || AppMetadataCache.getAppInfo(appId) == null) {
            return;
        }
        // Delegating repeats the same check, and the menu is recorded only after its app, so a
        // blank or unknown app records neither.
        putMyCurrentAppCache(appId);
        new PortalMenuService().addCurrentUseAppMenu(appId, menuId);
    }
}
