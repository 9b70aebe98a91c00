/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return caches.computeIfAbsent(region, k -> new DistributeSessionlessCache());
    }
}
