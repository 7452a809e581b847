// Stand-in for the host platform: the cache of each app's newest feature (an in-memory map per app number).
package kd.bos.sysint.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PortalAppFeaturesCache {
    private static final Map<String, Map<String, String>> FEATURES = new ConcurrentHashMap<>();

    public Map<String, String> getAppFeatrue(String appNumber) {
        Map<String, String> feature = FEATURES.get(appNumber);
        return feature == null ? null : new HashMap<>(feature);
    }

    public void updateAppFeature(String appNumber, Map<String, String> feature) {
        FEATURES.put(appNumber, new HashMap<>(feature));
    }
}
