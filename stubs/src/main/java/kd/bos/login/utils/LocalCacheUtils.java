// Stand-in for the host platform: the login module's local cache, an in-memory map.
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalCacheUtils {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }

    public static Object get(String key) {
        return CACHE.get(key);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
