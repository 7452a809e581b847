// Stand-in for the host platform: a shared cache, kept in memory with expiry times.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Long until = expiry.get(key);
        if (until != null && until < System.currentTimeMillis()) {
            remove(key);
        }
        return (T) values.get(key);
    }

    /** The fields of a value saved as a map (a hash); empty when there is none. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getAll(String key) {
        Object v = get(key);
        Map<String, String> out = new HashMap<>();
        if (v instanceof Map) {
            ((Map<Object, Object>) v).forEach((k, val) -> out.put(String.valueOf(k), val == null ? null : String.valueOf(val)));
        }
        return out;
    }

    /** Puts the value; a null value leaves no entry. */
    public void put(String key, Object value) {
        if (value == null) {
            remove(key);
            return;
        }
        values.put(key, value);
        expiry.remove(key);
    }

    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value, timeoutSeconds, TimeUnit.SECONDS);
    }

    public void put(String key, Object value, long timeout, TimeUnit unit) {
        if (value == null) {
            remove(key);
            return;
        }
        values.put(key, value);
        expireAfter(key, (int) Math.min(Integer.MAX_VALUE, unit.toSeconds(timeout)));
    }

    public void expireAfter(String key, int seconds) {
        expiry.put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    public void clear() {
        values.clear();
        expiry.clear();
    }

    public void remove(String key) {
        values.remove(key);
        expiry.remove(key);
    }
}
