/*
 * Holds the shared state of one import run: the form view, log id, task id, currency type, a
 * bounded data queue and a logger per source-file URL, and the set of URLs marked complete. The
 * constructor reads the app id, bill form id, task id and file URL from the view's show
 * parameters. It seeds one queue and one logger under that URL, then loads the bill form's entity
 * metadata. feedbackProgress merges progress and logger counters into a JSON string in the view's
 * page cache, under the key that IMPORTCACHEKEY also holds, so progress can be read back from that
 * cache.
 */
package kd.swc.hsas.business.cal.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.impt.ImportConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 导入参数配置
 */
public class HSASCalTableImportConfig implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * The logger is created for ImportConfig.class, so entries written here appear under that
	 * class name.
	 */
	private static Log log = LogFactory.getLog(ImportConfig.class);

	/**
	 * 批量导入-导入条数
	 */
	public static final int BATCH_IMPORT_SIZE = 100;
	/**
	 * 导入参数
	 */
	private IFormView view; // 导入依赖视图对象
	private Object logId; // 日志主键
	private Long taskId;// 计算任务id

	private int currencyType;// 导入币别

	/**
	 * Keyed by source-file URL, the same keys as urlLoggers, so a file's queue and its logger are
	 * found with one URL.
	 */
	private Map<String, LinkedBlockingQueue<HSASCalTableImportBillData>> dataQueues = new HashMap(); // 队列
	private String pageId; // 页面标识
	private String appId; // 应用标识
	// 扩展日志记录类，记录的日志会写入excel文件
	private Map<String, HSASCalTableImportLogger> urlLoggers = new HashMap();
	private MainEntityType entityType; // 业务单据实体
	private Set<String> completeUrls = new HashSet(); // 导入完成文件集合
	public static final String IMPORTCACHEKEY = "Cached_Import_Logger";

	public HSASCalTableImportConfig(IFormView view, Object logId, String pageId) {
		this.view = view;
		this.logId = logId;
		this.pageId = pageId;
		Map<String, Object> params = view.getFormShowParameter().getCustomParams();
		this.appId = (String) params.get("AppId"); // 应用标识
		String billFormId = (String) params.get("BillFormId"); // 一般单据标识
		// The cast requires the taskId parameter to be stored as a Long; any other numeric type
		// throws ClassCastException here.
		Long taskId = (Long) view.getFormShowParameter().getCustomParam("taskId");

		this.taskId = taskId;

		// 此版本只考虑导入1个文件的情况
		String url = (String) params.get("Url");
		urlLoggers.put(url, new HSASCalTableImportLogger(url));
		// With capacity 300, a producer using put blocks once 300 records are waiting, and offer
		// returns false instead.
		dataQueues.put(url, new LinkedBlockingQueue(300));

		if (this.entityType == null) {
			this.entityType = (MainEntityType) MetadataServiceHelper.getDataEntityType(billFormId);
		}
	}

	public String getPageId() {
		return this.pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getAppId() {
		return this.appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public Map<String, HSASCalTableImportLogger> getUrlLoggers() {
		return this.urlLoggers;
	}

	public void setUrlLoggers(Map<String, HSASCalTableImportLogger> urlLoggers) {
		this.urlLoggers = urlLoggers;
	}

	public Map<String, LinkedBlockingQueue<HSASCalTableImportBillData>> getDataQueues() {
		return this.dataQueues;
	}

	public void setDataQueues(Map<String, LinkedBlockingQueue<HSASCalTableImportBillData>> dataQueues) {
		this.dataQueues = dataQueues;
	}

	public MainEntityType getEntityType() {
		return this.entityType;
	}

	public void setEntityType(MainEntityType entityType) {
		this.entityType = entityType;
	}

	public int getCurrencyType() {
		return currencyType;
	}

	public void setCurrencyType(int currencyType) {
		this.currencyType = currencyType;
	}

	/**
	 * True only for URLs passed to setComplete earlier; a null key just returns false.
	 */
	public boolean isComplete(String key) {
		return this.completeUrls.contains(key);
	}

	public void setComplete(String url) {
		// Null or blank URLs are ignored, so they can never be reported as complete.
		if (StringUtils.isNotBlank(url)) {
			this.completeUrls.add(url);
		}
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public Object getLogId() {
		return logId;
	}

	public void setLogId(Object logId) {
		this.logId = logId;
	}

	public Long getTaskId() {
		return taskId;
	}

	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}

	/**
	 * Synchronized so that concurrent calls on this config do not interleave the read, merge and
	 * write of the cached entry and lose each other's fields.
	 */
	public synchronized void feedbackProgress(int progress, HSASCalTableImportLogger logger, String errMsg) {
		IPageCache cache = (IPageCache) this.view.getService(IPageCache.class);
		String cachedLogStr = cache.get("Cached_Import_Logger");
		// Fields already cached are kept and only overwritten below, so a call with a null logger
		// still keeps the earlier counters.
		JSONObject map = StringUtils.isNotBlank(cachedLogStr) ? JSON.parseObject(cachedLogStr) : new JSONObject();

		// Progress only moves forward: with 60 cached, a call passing 40 leaves 60; a missing key
		// reads as 0.
		if (progress > map.getIntValue("progress")) {
			map.put("progress", progress);
		}

		if (logger != null) {
			map.put("rowindex", logger.getRowIndex());
			map.put("lastrowindex", logger.getLastRowIndex());
			map.put("total", logger.getTotal());
			// The success count is the size of the logger's delete-row list, not a separate
			// counter.
			map.put("succeed", logger.getDelRows().size());
			map.put("failed", logger.getFailed());
			map.put("errfile", logger.getErrFile());
		}

		// A blank errMsg leaves any earlier error message in place.
		if (StringUtils.isNotBlank(errMsg)) {
			map.put("err", errMsg);
		}

		cachedLogStr = JSON.toJSONString(map);
		log.info("Cached_Import_Logger---->" + cachedLogStr);

		cache.put("Cached_Import_Logger", cachedLogStr);
		try {
			// saveChanges is found by reflection, so it runs only on cache classes that declare a
			// public no-argument saveChanges; any failure is ignored and only the put above
			// remains.
			Method method = cache.getClass().getMethod("saveChanges", new Class[0]);
			method.invoke(cache, new Object[0]);
		} catch (Exception e) {
		}
	}

}
