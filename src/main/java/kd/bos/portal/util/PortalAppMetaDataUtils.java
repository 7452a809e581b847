/*
 * Looks up portal app metadata in AppMetadataCache by app id or number and collects each app's
 * menus, optionally merged with Qing menus fetched through reflection. Each lookup method returns
 * an empty map for empty input and has two paths. A single element is fetched on its own, with any
 * failure logged and swallowed; several elements are filtered out of the cache's full app or menu
 * maps. getAppIdAndAllMenuByAppIds ties the rest together: it maps app numbers to ids, loads
 * standard menus by number and Qing menus by id, and returns the merged lists keyed by app id.
 */
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang.reflect.MethodUtils;

/**
 * 轻舟应用名称和portal内应用编号名称兼容,编写更新获取app实体转换工具类
 *
 */
public class PortalAppMetaDataUtils {
    /**
     * Lookup failures are logged at info level rather than rethrown, so callers see a missing or
     * empty entry instead of an exception.
     */
    private static final Log logger = LogFactory.getLog(PortalAppMetaDataUtils.class);

    /**
     * 根据应用id批量获取应用实体
     *
     * @param appIds
     * @return key->appid, val -> appInfo
     */
    public static Map<String, AppInfo> getAppIdInfo(Set<String> appIds) {
        // The same empty map is returned on empty input, and also when the single lookup fails.
        Map<String, AppInfo> allIdAppInfo = new HashMap<>(0);
        if (CollectionUtils.isEmpty(appIds)) {
            return allIdAppInfo;
        }
        // 只有一个应用时单独查询
        if (appIds.size() == 1) {
            // With one id it asks the cache for that app directly; any exception, including one
            // from reading the result, is logged and leaves the map empty.
            String appId = new ArrayList<>(appIds).get(0);
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                allIdAppInfo.put(appInfo.getId(), appInfo);
            } catch (Exception e) {
                logger.info("getAppInfo error", e);
            }
            return allIdAppInfo;
        }
        // 把所有应用都查出来,再根据应用id进行过滤
        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
        // Ids not found in the cache are simply absent from the result; toMap requires the ids to
        // be unique and throws IllegalStateException on a duplicate.
        allIdAppInfo = allAppInfo.values().stream().filter(appInfo -> appIds.contains(appInfo.getId()))
                .collect(Collectors.toMap(AppInfo::getId, i -> i));
        return allIdAppInfo;
    }

    /**
     * 根据应用号批量获取应用实体
     *
     * @param appNums
     * @return key->appNum, val -> appInfo
     */
    public static Map<String, AppInfo> getAppNumInfo(Set<String> appNums) {
        Map<String, AppInfo> allIdAppInfo = new HashMap<>(0);
        if (CollectionUtils.isEmpty(appNums)) {
            return allIdAppInfo;
        }
        // 只有一个应用时单独查询
        if (appNums.size() == 1) {
            String appNum = new ArrayList<>(appNums).get(0);
            try {
                // The single number is passed to the same getAppInfo call used for ids, and the
                // result is keyed by getNumber.
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
                allIdAppInfo.put(appInfo.getNumber(), appInfo);
            } catch (Exception e) {
                logger.info("getAppInfo error", e);
            }
            return allIdAppInfo;
        }
        // 把所有应用都查出来,再根据应用号进行过滤
        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
        // Filters the full cache by number; two apps sharing a number would make toMap throw.
        allIdAppInfo = allAppInfo.values().stream().filter(appInfo -> appNums.contains(appInfo.getNumber()))
                .collect(Collectors.toMap(AppInfo::getNumber, i -> i));
        return allIdAppInfo;
    }

    /**
     * 获取轻舟应用菜单，参数：应用id
     *
     * @param appIds 应用id
     * @return
     */
    public static Map<String, List<AppMenuInfo>> getAppIdAndAllMenuByAppIds(Set<String> appIds) {
        // Qing menus are included by default.
        return getAppIdAndAllMenuByAppIds(appIds, true);
    }

    /**
     * 获取轻舟应用菜单
     *
     * @param appIds           应用id/number
     * @param includeQingMenu  是否包含轻舟菜单
     * @return
     */
    public static Map<String, List<AppMenuInfo>> getAppIdAndAllMenuByAppIds(Set<String> appIds, boolean includeQingMenu) {
        // A null number-to-id map makes the full method build one from appIds.
        return getAppIdAndAllMenuByAppIds(appIds, null, includeQingMenu);
    }


    /**
     * 获取应用菜单包含轻舟菜单
     *
     * @param appIds
     * @param appNumAndIdMapParams
     * @param includeQingMenu
     * @return  key->appid value->应用菜单
     */
    public static Map<String, List<AppMenuInfo>> getAppIdAndAllMenuByAppIds(Set<String> appIds,
                                                                            Map<String, String> appNumAndIdMapParams, boolean includeQingMenu) {
        if (CollectionUtils.isEmpty(appIds)) {
            return new HashMap<>(0);
        }
        // Keys are app numbers and values are app ids; a non-empty map passed in by the caller is
        // used as is and not checked against appIds.
        Map<String, String> appNumAndIdMap = getAppNumAndIdMap(appIds, appNumAndIdMapParams);
        Map<String, List<AppMenuInfo>> result = new HashMap<>(appNumAndIdMap.size());
        Map<String, List<AppMenuInfo>> qingMenuByAppIds = null;
        if (includeQingMenu) {
            // Qing menus are requested by app id; the result may be null if the reflective call
            // fails or returns nothing, and the null checks below handle that.
            qingMenuByAppIds = getQingMenuByAppIds(new ArrayList<>(appNumAndIdMap.values()));
        }
        // appNums
        Map<String, List<AppMenuInfo>> allAppMenus = getAppMenusByAppNums(appNumAndIdMap.keySet());
        for (Map.Entry<String, String> appEntry : appNumAndIdMap.entrySet()) {
            String appNum = appEntry.getKey();
            String appId = appEntry.getValue();
            // 轻舟应用首页处理
            // 返回的结果只有一个元素
            if (appIds.size() == 1) {
                // 有轻舟菜单时合并轻舟菜单
                if (qingMenuByAppIds != null && !qingMenuByAppIds.isEmpty()) {
                    // With exactly one requested id, only the first map entry is handled and the
                    // loop stops there; help menus end up after the Qing menus.
                    result.put(appId, processQingAppMenuInfos(allAppMenus.get(appNum), qingMenuByAppIds.get(appNum)));
                } else {
                    // Without Qing menus the cached list is stored unchanged, and it is null when
                    // that number has no menus.
                    result.put(appId, allAppMenus.get(appNum));
                }
                break;
            }
            // For several apps, a missing menu list becomes an empty one and is copied, so the
            // Qing menus are appended to a new list rather than to the list from the cache.
            List<AppMenuInfo> appMenuInfos = allAppMenus.get(appNum);
            if (appMenuInfos == null) {
                appMenuInfos = new ArrayList<>();
            }
            List<AppMenuInfo> appMenuInfoList = new ArrayList<>(appMenuInfos);
            if (qingMenuByAppIds != null && qingMenuByAppIds.get(appNum) != null) {
                // 再合并轻舟菜单
                appMenuInfoList.addAll(qingMenuByAppIds.get(appNum));
            }

            result.put(appId, appMenuInfoList);
        }
        return result;
    }

    /**
     * 只有一个应用时, 合并轻舟菜单, 帮助菜单(#hpce)排在轻舟菜单之后
     *
     * @param menusInfos
     * @param qingMenuInfos
     * @return
     */
    private static List<AppMenuInfo> processQingAppMenuInfos(List<AppMenuInfo> menusInfos, List<AppMenuInfo> qingMenuInfos) {
        // Works on a copy, so the caller's list is never reordered; a null input counts as an
        // empty list.
        List<AppMenuInfo> menuResult = menusInfos == null ? new ArrayList<>() : new ArrayList<>(menusInfos);
        if (CollectionUtils.isEmpty(qingMenuInfos)) {
            return menuResult;
        }
        // 帮助菜单移到最后
        List<AppMenuInfo> helpMenuInfos = menuResult.stream().filter(menu -> menu.getId().endsWith("#hpce"))
                .collect(Collectors.toList());
        menuResult.removeAll(helpMenuInfos);
        menuResult.addAll(qingMenuInfos);
        if (CollectionUtils.isNotEmpty(helpMenuInfos)) {
            menuResult.addAll(helpMenuInfos);
        }
        return menuResult;
    }

    private static Map<String, String> getAppNumAndIdMap(Set<String> appIds, Map<String, String> appNumAndIdMapParams) {
        // A caller-supplied mapping is used only when it has entries; otherwise it is derived from
        // the cache.
        if (appNumAndIdMapParams == null || appNumAndIdMapParams.isEmpty()) {
            return getAppNumAndIdMap(appIds);
        }
        return appNumAndIdMapParams;
    }

    /**
     * 获取应用编号与应用id的映射
     *
     * @param appIds
     * @return key->应用编号, value->应用id
     */
    public static Map<String, String> getAppNumAndIdMap(Set<String> appIds) {
        if (CollectionUtils.isEmpty(appIds)) {
            return new HashMap<>(0);
        }
        Map<String, String> appNumAndIdMap = new HashMap<>(0);
        // The single-id path keys the map by the app info's getAppId value, while the multi-id
        // path below uses getNumber.
        if (appIds.size() == 1) {
            String appId = new ArrayList<>(appIds).get(0);
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                appNumAndIdMap.put(appInfo.getAppId(), appInfo.getId());
            } catch (Exception e) {
                logger.info("getAppInfo error", e);
            }
        } else {
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            // Indexes every cached app by id so that inputs can be matched either against the
            // cache's own keys or against app ids.
            Map<String, AppInfo> allIdAppInfo = allAppInfo.values().stream()
                    .collect(Collectors.toMap(AppInfo::getId, i -> i));
            // Each input is looked up first by the cache map's key and then by app id; inputs
            // matching neither are dropped, and duplicate numbers make toMap throw.
            appNumAndIdMap = appIds.stream().map(appId -> {
                AppInfo appInfo = allAppInfo.get(appId);
                if (appInfo == null) {
                    appInfo = allIdAppInfo.get(appId);
                }
                return appInfo;
            }).filter(Objects::nonNull).collect(Collectors.toMap(AppInfo::getNumber, AppInfo::getId));
        }
        return appNumAndIdMap;
    }


    /**
     * 获取应用对应的菜单
     * @param appNums
     * @return
     */
    private static Map<String, List<AppMenuInfo>> getAppMenusByAppNums(Set<String> appNums) {
        Map<String, List<AppMenuInfo>> appMenus = new HashMap<>(0);
        if (CollectionUtils.isEmpty(appNums)) {
            return appMenus;
        }
        if (appNums.size() == 1) {
            // The single element is used both for the app lookup and for the menu lookup, and its
            // menus are stored under the app's getAppId value.
            String appId = new ArrayList<>(appNums).get(0);
            try {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
                List<AppMenuInfo> menusInfos = AppMetadataCache.getAppMenusInfoByAppId(appId);
                appMenus.put(appInfo.getAppId(), menusInfos);
            } catch (Exception e) {
                logger.info("getAppInfo error", e);
            }
        } else {
            // <应用编号, List<AppMenuInfo>>
            Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
            // For several numbers, those with no entry in the cache's menu map are left out rather
            // than mapped to null.
            appNums.forEach(appNum -> {
                List<AppMenuInfo> appMenuInfos = allAppMenus.get(appNum);
                if (appMenuInfos != null) {
                    appMenus.put(appNum, appMenuInfos);
                }
            });
        }
        return appMenus;
    }


    /**
     * 获取轻舟应用菜单
     * @param appIds
     * @return
     */
    public static Map<String, List<AppMenuInfo>> getQingMenuByAppIds(List<String> appIds) {
        if (CollectionUtils.isEmpty(appIds)) {
            return new HashMap<>(0);
        }
        Class qingAppMenuUtil;
        try {
            // The Qing utility is loaded by name, so this module compiles without it; if the class
            // is absent, the exception is caught and the method returns null.
            qingAppMenuUtil = Class.forName("kd.bos.qing.plugin.appmenu.PublishedAppMenuUtil");
            List<AppMenuInfo> qingMenus = (List<AppMenuInfo>) MethodUtils.invokeStaticMethod(qingAppMenuUtil, "getPublishedAppQingMenuListByAppIds", appIds);
            if (qingMenus == null) {
                return null;
            }
            logger.info("getQingMenuByAppIds:" + SerializationUtils.toJsonString(qingMenus));
            // The flat Qing menu list is grouped into one list per menu getAppId value.
            return qingMenus.stream().collect(Collectors.groupingBy(AppMenuInfo::getAppId));
        } catch (Exception e) {
            logger.info("getQingMenuByAppIds--error", e);
        }
        // Any failure returns null, unlike the empty map returned for empty input, so callers must
        // check for both.
        return null;
    }

}
