/*
 * Stand-in for the platform's algorithm engine, not the product: it keeps cached data sets by id.
 */
package kd.bos.algo;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps cached row sets in a static map under random ids until closed; a missing id throws.
 */
public abstract class Algo {

    private static final Map<String, CachedDataSet> CACHES = new ConcurrentHashMap<>();

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cache = cacheId == null ? null : CACHES.get(cacheId);
        if (cache == null) {
            throw new IllegalStateException("No cached data set " + cacheId);
        }
        return cache;
    }

    static CachedDataSet register(List<Row> rows) {
        CachedDataSet cache = new CachedDataSet(UUID.randomUUID().toString(), rows);
        CACHES.put(cache.getCacheId(), cache);
        return cache;
    }

    static void remove(String cacheId) {
        CACHES.remove(cacheId);
    }
}
