/*
 * Wraps one distributed sessionless cache for two kinds of entries. Card counts are stored as a
 * "value"/"timeStamp" map under a key built from account, user, app, menu, form, scheme, field and
 * count type. The current user's "my current app" string is kept for 100 days. Every key includes
 * the account ID read from RequestContext, so these methods need an active request context.
 */
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.portal.model.CardCountType;
import kd.sdk.annotation.SdkInternal;

public class CacheUtil {
    /**
     * The cache is created once when the class loads and is shared by every method below.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_portal_plugin", new DistributeCacheHAPolicy(true, true));

    @SdkInternal
    public static void putCardCountCache(String key, String value, String timeStamp, int timeOut, TimeUnit timeUnit) {
        // The two fields go into one map so getCardCountCacheVal can return both with a single
        // getAll.
        Map<String, String> valMap = new HashMap<>();
        valMap.put("value", value);
        valMap.put("timeStamp", timeStamp);
        cache.put(key, valMap, timeOut, timeUnit);
    }

    /**
     * 格式：card_count_{租户id}{userId}{appId}{menuId}{formNum}{filterSchemeId}{field}{统计类型}
     */
    @SdkInternal
    public static String getCardCountKey(String userId, String appId, String menuId, String formNum,
                                         String filterSchemeId, String field, CardCountType cardCountType) {
        // Parts are appended without separators, and a null argument appends "null"; e.g. account
        // "t1", user "u9", app "fi", menu "m1", form "bill", scheme null gives
        // "card_count_t1u9fim1billnull" followed by the type value.
        StringBuilder key = new StringBuilder();
        key.append("card_count_");
        key.append(RequestContext.get().getAccountId());
        key.append(userId);
        key.append(appId);
        key.append(menuId);
        key.append(formNum);
        key.append(filterSchemeId);
        // An empty or null field adds nothing, so the deprecated overload with "" builds the same
        // key as a call with no field.
        if (StringUtils.isNotEmpty(field)) {
            key.append(field);
        }
        key.append(cardCountType.getValue());
        return key.toString();
    }

    @Deprecated
    public static String getCardCountKey(String userId, String appId, String menuId, String formNum,
                                         String filterSchemeId, CardCountType cardCountType) {
        return getCardCountKey(userId, appId, menuId, formNum, filterSchemeId, "", cardCountType);
    }

    /**
     * 返回以'value'为key 值和 'timeStamp'为key的时间戳的Map
     */
    @SdkInternal
    public static Map<String, String> getCardCountCacheVal(String key) {
        // BillCountCardUtils treats a null or empty result as a cache miss.
        return cache.getAll(key);
    }

    public static void removeCardCountCache(String key) {
        cache.remove(key);
    }

    /**
     * Account and user are separated by '_', e.g. account "t1" and user 42 give
     * "my_current_use_app_t1_42".
     */
    public static String getMyCurrentAppKey() {
        StringBuilder key = new StringBuilder();
        key.append("my_current_use_app_");
        key.append(RequestContext.get().getAccountId());
        key.append('_');
        key.append(RequestContext.get().getCurrUserId());
        return key.toString();
    }

    public static void putMyCurrentAppCache(String myCurrentApp) {
        // The entry expires after 100 days unless it is overwritten sooner.
        cache.put(getMyCurrentAppKey(), myCurrentApp, 100, TimeUnit.DAYS);
    }

    public static String getMyCurrentAppCache() {
        return cache.get(getMyCurrentAppKey());
    }
}
