// Stand-in for the host platform: the notifications kept per user, in an in-memory cache region.
package kd.bos.notification;

import kd.bos.cache.CacheFactory;

public class NotificationClientCache {
    public static void putNotificationFormInfo(String userId, String notificationId, NotificationFormInfo info) {
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("notification")
                .put(userId + "_" + notificationId, com.alibaba.fastjson.JSON.toJSONString(info));
    }
}
