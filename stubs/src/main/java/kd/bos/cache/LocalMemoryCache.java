// Stand-in for the host platform: a local in-memory cache.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries here never expire or get evicted, unlike a configured host cache.
 */
public class LocalMemoryCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void clear() {
        values.clear();
    }

    public void remove(String key) {
        values.remove(key);
    }
}
