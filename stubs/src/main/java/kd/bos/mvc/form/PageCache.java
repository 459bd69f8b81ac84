// Part of the platform stand-in: the page cache of a page id, kept in memory for the process.
package kd.bos.mvc.form;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, PageCache> PAGES = new ConcurrentHashMap<>();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static PageCache of(String pageId) {
        return PAGES.computeIfAbsent(pageId, k -> new PageCache());
    }

    public static void clearAll() {
        PAGES.clear();
    }

    public String get(String key) {
        return values.get(key);
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public void put(Map<String, String> map) {
        for (Map.Entry<String, String> e : map.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    public void remove(String key) {
        values.remove(key);
    }

    public Map<String, String> getAll() {
        return new LinkedHashMap<>(values);
    }

    public void saveChanges() {
        // values are kept at once
    }
}
