// Working replacement of the salary base module's app cache interface (kd.swc.hsbp.common.cache).
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    <T> T get(String key, Class<T> cls);

    String get(String key);

    void put(String key, Object value);

    void remove(String key);

    void clear();
}
