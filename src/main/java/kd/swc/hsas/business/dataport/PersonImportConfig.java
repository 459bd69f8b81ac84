/*
 * Shared configuration and state for one person import run: the form view, log id, entity
 * relations and plugins, and for each file URL its own logger and bounded data queue. Completed
 * URLs go into a concurrent set so several threads can mark and check completion. Progress is
 * reported by merging values into a JSON string in the page cache under a fixed key; that method
 * is synchronized so concurrent updates on this instance do not overwrite each other's read, merge
 * and write.
 */
package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 人员引入参数配置
 */
public class PersonImportConfig {

    private static Log log = LogFactory.getLog(PersonImportConfig.class);

    public static final String IMPORTCACHEKEY = "Cached_Import_Logger";

    private IFormView formView; // 导入依赖视图对象

    private Object logId; // 日志主键

    private ImportEntityRel importEntityRel; // 引入实体关系

    private List<IPersonImportPlugin> importPlugins; // 引入插件

    /**
     * Each URL gets a queue of capacity 300; once 300 items wait, put blocks and offer fails.
     */
    private Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues = new LinkedHashMap<>(16); // 队列

    // 扩展日志记录类，记录的日志会写入excel文件
    private Map<String, PersonImportLogger> urlLoggers = new LinkedHashMap<>(16);

    private Set<String> completeUrls = ConcurrentHashMap.newKeySet(); // 导入完成文件集合

    public PersonImportConfig(IFormView formView, Object logId, List<String> urls, ImportEntityRel importEntityRel,
        List<IPersonImportPlugin> importPlugins) {
        this.formView = formView;
        this.logId = logId;
        this.importEntityRel = importEntityRel;
        this.importPlugins = importPlugins;
        // A URL listed twice ends up with one logger and one queue, the later ones replacing the
        // earlier.
        for (String url : urls) {
            urlLoggers.put(url, new PersonImportLogger(url));
            dataQueues.put(url, new LinkedBlockingQueue<>(300));
        }
    }

    public IFormView getFormView() {
        return formView;
    }

    public Object getLogId() {
        return logId;
    }

    public ImportEntityRel getImportEntityRel() {
        return importEntityRel;
    }

    public List<IPersonImportPlugin> getImportPlugins() {
        return importPlugins;
    }

    public Map<String, PersonImportLogger> getUrlLoggers() {
        return urlLoggers;
    }

    public Map<String, LinkedBlockingQueue<ImportBillData>> getDataQueues() {
        return dataQueues;
    }

    public boolean isComplete(String url) {
        return completeUrls.contains(url);
    }

    public void addCompleteUrl(String url) {
        // Blank URLs are ignored, so isComplete never reports true for a blank one.
        if (StringUtils.isNotBlank(url)) {
            completeUrls.add(url);
        }
    }

    /**
     * 反馈引入进度到页面缓存
     */
    public synchronized void feedbackProgress(int progress, PersonImportLogger logger, String errMsg) {
        IPageCache cache = formView.getService(IPageCache.class);
        String cachedLogStr = cache.get(IMPORTCACHEKEY);
        // An absent or blank cache entry starts from a new JSON object.
        JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();

        // Progress only moves forward: a value lower than the cached one is ignored, and 0 keeps
        // the cached progress while still updating the other fields. For example, cached 60 and
        // new 40 leaves 60.
        if (progress > map.getIntValue("progress")) {
            map.put("progress", progress);
        }

        // With a logger, its counts and error file overwrite the cached ones in full; with null,
        // the cached values stay.
        if (logger != null) {
            map.put("rowindex", logger.getRowIndex());
            map.put("lastrowindex", logger.getLastRowIndex());
            map.put("total", logger.getTotal());
            map.put("succeed", logger.getSuccess());
            map.put("failed", logger.getFailed());
            map.put("errfile", logger.getErrFile());
        }

        // A blank message leaves any earlier error text in place.
        if (StringUtils.isNotBlank(errMsg)) {
            map.put("err", errMsg);
        }

        cachedLogStr = JSON.toJSONString(map);
        log.info(IMPORTCACHEKEY + "---->" + cachedLogStr);

        cache.put(IMPORTCACHEKEY, cachedLogStr);
        cache.saveChanges();
    }
}
