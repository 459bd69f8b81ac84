// Working replacement of the salary base module's page cache (kd.swc.hsbp.common.cache): a view's page cache, values
// kept as JSON (see CacheJson).
package kd.swc.hsbp.common.cache;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.PageCache;

public class SWCPageCache {
    private final IPageCache pageCache;

    public SWCPageCache(IFormView view) {
        this.pageCache = view.getPageCache();
    }

    public SWCPageCache(String pageId) {
        this.pageCache = PageCache.of(pageId);
    }

    public <T> T get(String key, Class<T> cls) {
        return CacheJson.read(pageCache.get(key), cls);
    }

    public void put(String key, Object value) {
        if (value == null) {
            pageCache.remove(key);
        } else {
            pageCache.put(key, CacheJson.write(value));
        }
    }

    public void remove(String key) {
        pageCache.remove(key);
    }

    public void saveChanges() {
        pageCache.saveChanges();
    }

    public IPageCache getPageCache() {
        return pageCache;
    }
}
