// Stand-in for the host platform: the login page's cached data, one in-memory map per region.
package kd.bos.login;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheLoginData {
    private static final Map<String, Map<String, Object>> REGIONS = new ConcurrentHashMap<>();

    public static void remove(String region, String key) {
        Map<String, Object> map = REGIONS.get(region);
        if (map != null) {
            map.remove(key);
        }
    }
}
