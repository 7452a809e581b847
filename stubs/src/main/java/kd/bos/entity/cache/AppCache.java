// Stand-in for the host platform: app caches, one in-memory map per app id.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {
    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId == null ? "" : appId, k -> new AppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object v = values.get(key);
        return type.isInstance(v) ? type.cast(v) : null;
    }

    @Override
    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
