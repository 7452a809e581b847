// Stand-in for the host platform: hands out the in-memory caches, one per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();
    private final Map<String, LocalMemoryCache> locals = new ConcurrentHashMap<>();
    private final TempFileCache tempFiles = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }

    /**
     * This stub ignores the high-availability policy and returns the same region cache as the
     * one-argument overload, while the host applies the policy to the shared cache.
     */
    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return getDistributeSessionlessCache(region);
    }

    public TempFileCache getTempFileCache() {
        return tempFiles;
    }

    /** Empties every cache handed out, as a restarted host would start. */
    public void clear() {
        regions.values().forEach(DistributeSessionlessCache::clear);
        locals.values().forEach(LocalMemoryCache::clear);
    }

    /**
     * This stub ignores the timeout and item limit in the config, so entries never expire and are
     * never evicted.
     */
    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
        return locals.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache());
    }
}
