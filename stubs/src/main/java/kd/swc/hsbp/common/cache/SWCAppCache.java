// Working replacement of the salary base module's app cache (kd.swc.hsbp.common.cache): one in-memory region per
// name, values kept as JSON (see CacheJson).
package kd.swc.hsbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SWCAppCache {
    private static final Map<String, ISWCAppCache> REGIONS = new ConcurrentHashMap<>();

    public static ISWCAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, k -> new Region());
    }

    /** Empties every region (a host starting afresh). */
    public static void clearAll() {
        REGIONS.clear();
    }

    private static final class Region implements ISWCAppCache {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        public <T> T get(String key, Class<T> cls) {
            return CacheJson.read(values.get(key), cls);
        }

        public String get(String key) {
            return get(key, String.class);
        }

        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, CacheJson.write(value));
            }
        }

        public void remove(String key) {
            values.remove(key);
        }

        public void clear() {
            values.clear();
        }
    }
}
