/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory cache whose entries expire after their seconds. */
public class DistributeSessionlessCache {

    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    public void put(String key, Object value, int seconds) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + seconds * 1000L});
    }

    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry == null || (Long) entry[1] <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry[0];
    }

    public void remove(String key) {
        entries.remove(key);
    }
}
