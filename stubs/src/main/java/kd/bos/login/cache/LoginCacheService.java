// Stand-in for the host platform: the login cache, one shared in-memory cache region per name.
package kd.bos.login.cache;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class LoginCacheService {
    private final DistributeSessionlessCache cache;

    public LoginCacheService(String region) {
        this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
    }

    public String get(String key) {
        Object value = cache.get(key);
        return value == null ? null : value.toString();
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }

    public void put(String key, String value, int timeoutSeconds) {
        cache.put(key, value, timeoutSeconds);
    }

    public void put(String key, String value, int timeout, java.util.concurrent.TimeUnit unit) {
        cache.put(key, value, timeout, unit);
    }

    public void expireAfter(String key, int timeout, java.util.concurrent.TimeUnit unit) {
        cache.expireAfter(key, (int) unit.toSeconds(timeout));
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
