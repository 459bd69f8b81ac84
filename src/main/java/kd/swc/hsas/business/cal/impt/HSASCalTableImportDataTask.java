/*
 * Imports edited payroll calculation results from uploaded Excel files into the calculation-table
 * records of one calculation task, running as a Callable on a worker thread. The "resolveExcel"
 * action reads each file through a sheet handler that is given the shared config, and the config
 * holds the per-file queues and completion flags. The "importData" action drains those queues in
 * batches. For each batch it loads the matching records by salary file number and period, checks
 * each row's identity and state, and turns the cell values into cover, add or clear edits on the
 * item entries. It then recomputes the parent summary records, saves everything, and passes the
 * item operation logs to a pooled background task. Per-file loggers in the config collect the row
 * errors, the counts and the saved rows. Progress goes out through conf.feedbackProgress, and at
 * the end a summary is written and error files are generated from the logged failures.
 */
package kd.swc.hsas.business.cal.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportDataTask;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.swc.hsas.business.cal.helper.HSASCalListHelper;
import kd.swc.hsas.business.cal.service.HSASCalTableExrateService;
import kd.swc.hsas.business.cal.thread.CalItemOperateLogSaveTask;
import kd.swc.hsas.business.cal.vo.CalTableExrateValueInfo;
import kd.swc.hsas.business.cal.vo.CalTableItemCurrencyInfo;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCNumberValidateUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * One instance carries a single action. The caller creates one with "resolveExcel" to feed the
 * queues and one with "importData" to consume them, and both share the same
 * HSASCalTableImportConfig.
 */
public class HSASCalTableImportDataTask implements Callable<Object> {

    /**
     * The logger is obtained for the platform's ImportDataTask class, so the messages from this
     * task are filed under that class's name.
     */
    private static Log log = LogFactory.getLog(ImportDataTask.class);

    /**
     * The two placeholders take the form id and the page id, in that order, in getCacheKey.
     */
    private static final String IMPORT_NUMBER_FORMAT = "SWCCALTABLE_IMPORT_%s_%s";

    /**
     * The day-precision pattern is used for every row key and for date comparison. Imported and
     * stored dates are both formatted with it before they are matched.
     */
    private static String fmt = "yyyy-MM-dd";

    private static final String HSAS_CALTABLEENTRY = "hsas_caltableentry";

    /**
     * The request context is captured on the calling thread and installed on the worker thread
     * inside call, because the worker thread has no context of its own.
     */
    private RequestContext ctx;

    /**
     * Builds the key from the form id and page id and truncates it to at most 50 characters. For
     * example, formId "abc" and pageid "xyz" give "SWCCALTABLE_IMPORT_abc_xyz", which is 26
     * characters and is kept whole.
     */
    public static String getCacheKey(String formId, String pageid) {
        String cacheKey = String.format(IMPORT_NUMBER_FORMAT, formId, pageid);
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }

    /**
     * The action string selects which phase call runs. Any value other than "resolveExcel" or
     * "importData" makes call do nothing and return null.
     */
    public HSASCalTableImportDataTask(RequestContext ctx, HSASCalTableImportConfig conf, String action) {
        this.conf = conf;
        this.action = action;
        this.ctx = ctx;
    }

    private HSASCalTableImportConfig conf;

    private String action;

    /**
     * Always returns null; all results are delivered through conf.feedbackProgress and the
     * loggers. Any exception from either phase is logged and reported as 100% progress with the
     * formatted exception text, which ends the progress display for the page.
     */
    @Override
    public Object call() {
        try {
            // Installs the captured context on this pooled thread so that the data services called
            // below run as the importing user. The finally block resets it to null so the thread
            // does not carry the context on to its next task.
            RequestContext.copyAndSet(ctx);
            HSASCalTableExrateService exrateService = new HSASCalTableExrateService(conf.getView());
            // Clears the exchange-rate cache held by the view's service before either phase
            // starts, so this run does not reuse rates cached by an earlier run on the same view.
            exrateService.clearExrateCache();
            switch (action) {
                case "resolveExcel":
                    log.info(conf.getPageId() + "。。。引入线程开始解析数据。。。");
                    resolveExcel();
                    log.info(conf.getPageId() + "。。。引入线程开始解析数据。。。结束");
                    break;
                case "importData":
                    log.info(conf.getPageId() + "。。。引入线程开始引入数据。。。");
                    importData();
                    log.info(conf.getPageId() + "。。。引入线程开始引入数据。。。结束");
                    break;
                default:
            }
        } catch (Exception e) {
            log.error(e);
            // Progress 100 tells the page that the run has ended; a null logger means no per-file
            // statistics accompany the error message.
            conf.feedbackProgress(100, null, ImportLogger.formatException(e));
            return null;
        } finally {
            // Runs on success and on failure alike, so the worker thread never keeps this
            // request's context.
            RequestContext.set(null);
        }
        return null;
    }

    /**
     * Consumes the queued rows file by file. Each file is polled until it is marked complete and
     * its queue is empty, or until six polls in a row come back empty. Each batch is validated,
     * applied and saved before the next poll. After all files are done, one summary is written to
     * the import log, and an error file is generated for files with failures.
     */
    private void importData() throws InterruptedException {
        HSASCalTableImportBillData rowdata = null;
        String errorMsg = null;

        // 获取薪酬项目信息
        HSASCalListHelper calListHelper = new HSASCalListHelper();
        // Item metadata is keyed by salary item number. The checks below read dataType, showType,
        // name, dataLength, scale, allowresultcover and proratesummarytype from each entry.
        Map<String, Map<String, Object>> itemMap = calListHelper.getGridItemInfo(conf.getTaskId(), conf.getPageId());

        // 分表获取队列数据
        Map<String, LinkedBlockingQueue<HSASCalTableImportBillData>> dataQueues = conf.getDataQueues();
        // Each uploaded file has its own logger, and its queue is looked up by the same path key.
        // Files are processed one after another on this single thread.
        for (Map.Entry<String, HSASCalTableImportLogger> url : conf.getUrlLoggers().entrySet()) {
            LinkedBlockingQueue<HSASCalTableImportBillData> dataQueue = dataQueues.get(url.getKey());

            // 准备delrows，记录数据在excel文件中行数
            List<int[]> delRows = new ArrayList<>();
            HSASCalTableImportLogger importLogger = url.getValue();
            // timeout counts consecutive one-minute polls that produced no data. It is reset on
            // any real batch, so only idle time ends the loop early.
            int timeout = 0; // 连续取不到数据的次数，如果过多终止
            // The loop keeps going while the resolver is still producing rows or rows remain
            // queued. With timeout <= 5, the sixth empty poll in a row, after roughly six minutes
            // of waiting, stops the file even if it was never marked complete.
            while ((!conf.isComplete(url.getKey()) || !dataQueue.isEmpty()) && timeout <= 5) {
                List<HSASCalTableImportBillData> rowdatas = new ArrayList<>();
                // 等待1分钟
                rowdata = dataQueue.poll(1, TimeUnit.MINUTES);
                // An empty bill data is the marker that resolve enqueues when parsing fails.
                // Because rowdatas was created empty just above, this branch always counts the
                // empty poll and restarts the loop.
                if (rowdata == null || rowdata.isEmpty()) {
                    if (rowdatas.isEmpty()) {
                        log.info(conf.getView().getPageId() + "...read...null");
                        timeout++; // 取不到数据timeout+1
                        continue; // 继续循环
                    }
                } else {
                    // After the first row, up to 100 more rows already waiting are drained into
                    // the same batch, so one batch holds at most 101 rows. Any empty markers
                    // drained along with them are then filtered out.
                    rowdatas.add(rowdata);
                    // 合批进行导入
                    dataQueue.drainTo(rowdatas, 100);
                    // 移除脏数据
                    rowdatas = rowdatas.stream().filter(data -> !data.isEmpty()).collect(Collectors.toList());
                }
                // Reached only with real data, so the idle counter starts again from zero.
                timeout = 0;
                if (rowdatas.size() > 0) {
                    List<String> keys = new ArrayList<>();
                    // 档案编号查询条件
                    for (HSASCalTableImportBillData billData : rowdatas) {
                        JSONObject jsonData = billData.getData();
                        Map<String, Object> dataMap = (Map<String, Object>)JSONObject.toJavaObject(jsonData, Map.class);
                        String key = (String)dataMap.get("salaryfileNum");
                        if (SWCStringUtils.isNotEmpty(key)) {
                            keys.add(key);
                        }
                    }

                    SWCDataServiceHelper calTablehelper = new SWCDataServiceHelper("hsas_caltable");
                    SWCDataServiceHelper operatelogHelper = new SWCDataServiceHelper("hsas_calitemoperatelog");

                    // The three maps share record ids. The key "fileNum_start_end" maps to an id,
                    // a parent calmainid maps to its child ids, and an id maps to the loaded
                    // record.
                    Map<String, Map> dbMap = getAllDataToMap(calTablehelper, keys, conf.getTaskId());
                    Map<String, Long> keyAndIdMap = dbMap.get("keyandidmap");
                    Map<Long, Set<Long>> pidAndIdMap = dbMap.get("pidandidmap");
                    Map<Long, DynamicObject> dbResult = dbMap.get("dbresult");

                    List<int[]> tmpDelRows = new ArrayList<>(10);
                    DynamicObjectCollection objColl = new DynamicObjectCollection();
                    DynamicObjectCollection itemLogs = new DynamicObjectCollection();
                    DynamicObjectCollection tempItemLogs = new DynamicObjectCollection();
                    // Collects, for each parent summary record, the ids of the salary items
                    // changed in any of its children in this batch. Only those items are
                    // recomputed on the parent.
                    Map<Long, Set<Long>> pidAndItemIdMap = new HashMap<>(16);

                    // The currency type decides which amount field is the displayed one: 1 selects
                    // calamountvalue and 2 selects oriamountvalue, as getFieldKey shows.
                    int currencyType = conf.getCurrencyType();
                    // One service per batch is given the item metadata and is reused for every
                    // row's currency conversion.
                    HSASCalTableExrateService exrateService =
                        new HSASCalTableExrateService(conf.getView(), itemMap);

                    for (HSASCalTableImportBillData billData : rowdatas) {
                        // The start index identifies the row in the Excel file. It keys the row's
                        // error list in the log cache and is the value recorded in delRows for
                        // saved rows.
                        int rowIndex = billData.getStartIndex();
                        JSONObject jsonData = billData.getData();
                        Map<String, Object> dataMap = (Map<String, Object>)JSONObject.toJavaObject(jsonData, Map.class);

                        // 校验档案编号数据
                        ResultInfo result = checkFileNum(dataMap, keyAndIdMap);
                        // checkFileNum also rewrites belongstartdate and belongenddate in dataMap
                        // as yyyy-MM-dd strings. The key built below depends on that rewrite to
                        // match the keys from getAllDataToMap.
                        if (!result.isSuccess()) {
                            List<ImportLogger.ImportLog> value = new ArrayList<>(10);
                            for (String errMsg : result.getErrorMsgList()) {
                                value.add(new ImportLogger.ImportLog(errMsg));
                            }
                            // A failed row stores all of its messages under its row index and
                            // raises the logger's failed count by one, whatever the number of
                            // messages. The row then goes no further.
                            conf.getUrlLoggers().get(url.getKey()).getLogCache().put(rowIndex, value);
                            importLogger.setFailed(importLogger.getFailed() + 1);
                            continue;
                        }

                        // 关键字
                        String salaryFileNum = MapUtils.getString(dataMap, "salaryfileNum");
                        // These reads return the normalized date strings that checkFileNum placed
                        // in dataMap.
                        String belongStartDate = MapUtils.getString(dataMap, "belongstartdate");
                        String belongEndDate = MapUtils.getString(dataMap, "belongenddate");
                        String key = getDataKey(salaryFileNum, belongStartDate, belongEndDate);
                        // The key is known to exist here, because checkFileNum rejects any row
                        // whose key is missing. So the id and the record are both found.
                        Long id = keyAndIdMap.get(key);
                        DynamicObject dynamicObject = dbResult.get(id);

                        // 校验人员信息和是否可导入
                        result = checkCanImport(result, dataMap, dynamicObject, salaryFileNum, belongStartDate,
                            belongEndDate);
                        // checkCanImport appends to the same ResultInfo, which is still successful
                        // at this point. A failure here therefore carries only the identity and
                        // state messages.
                        if (!result.isSuccess()) {
                            List<ImportLogger.ImportLog> value = new ArrayList<>(10);
                            for (String errMsg : result.getErrorMsgList()) {
                                value.add(new ImportLogger.ImportLog(errMsg));
                            }
                            conf.getUrlLoggers().get(url.getKey()).getLogCache().put(rowIndex, value);
                            importLogger.setFailed(importLogger.getFailed() + 1);
                            continue;
                        }

                        // 操作类型是 --,跳过该行数据
                        String actionType = MapUtils.getString(dataMap, "actiontype");
                        // A "--" row passes the file-number and identity checks but changes
                        // nothing. It is neither saved nor counted as failed.
                        if (SWCStringUtils.equals(actionType, "--")) {
                            continue;
                        }

                        // 校验每行数据
                        tempItemLogs = new DynamicObjectCollection();
                        // A fresh tempItemLogs collects only this row's item changes. When the
                        // check succeeds, the changes have already been applied to the entries of
                        // dynamicObject.
                        result = checkRowData(result, dynamicObject, exrateService, itemMap, dataMap, currencyType,
                            tempItemLogs);
                        if (!result.isSuccess()) {
                            List<ImportLogger.ImportLog> value = new ArrayList<>(10);
                            for (String errMsg : result.getErrorMsgList()) {
                                value.add(new ImportLogger.ImportLog(errMsg));
                            }
                            conf.getUrlLoggers().get(url.getKey()).getLogCache().put(rowIndex, value);
                            importLogger.setFailed(importLogger.getFailed() + 1);
                            continue;
                        }
                        // A record is saved only if at least one item value actually changed. A
                        // row that repeats the stored values produces no logs, is not saved and is
                        // not added to delRows.
                        if (tempItemLogs.size() > 0) {
                            // The edited record is reset to the uncalculated state, and its row
                            // index is remembered as saved for this batch.
                            dynamicObject.set("calstate", CalStateEnum.UNCAL.getCode());
                            objColl.add(dynamicObject);// 待保存的核算数据集合
                            tmpDelRows.add(new int[] {rowIndex});
                            Long pid = dynamicObject.getLong("calmainid");
                            // getLong yields 0 when there is no parent. Only records that belong
                            // to a parent summary add their changed item ids to pidAndItemIdMap.
                            // The set for a parent grows across all rows of its children in this
                            // batch.
                            if (pid != 0) {
                                Set<Long> itemIdList = pidAndItemIdMap.get(pid);
                                if (itemIdList == null) {
                                    itemIdList = new HashSet<Long>(16);
                                }
                                for (DynamicObject itemLog : tempItemLogs) {
                                    itemIdList.add(itemLog.getLong("salaryitem.id"));
                                }
                                pidAndItemIdMap.put(pid, itemIdList);
                            }
                            // All logs from one row share the current user as creator and modifier
                            // and share one timestamp, and each is tied to the task id before it
                            // joins the batch's log list.
                            String creator = RequestContext.get().getUserId();
                            Date operateDate = new Date();
                            for (DynamicObject log : tempItemLogs) {
                                log.set("creator", creator);
                                log.set("modifier", creator);
                                log.set("createtime", operateDate);
                                log.set("modifytime", operateDate);
                                log.set("caltask", conf.getTaskId());
                                itemLogs.add(log);
                            }
                        }
                    }
                    // 计算总表数据
                    if (pidAndItemIdMap.size() > 0) {
                        // Parents are recomputed after every row of the batch has been applied, so
                        // a parent with several edited children in one batch is computed from all
                        // of them at once.
                        dealAllCalMainObj(pidAndItemIdMap, dbResult, pidAndIdMap, itemMap, objColl);
                    }
                    if (objColl.size() > 0) {
                        // Child and parent records are saved in one call. The item operation logs
                        // are then handed to a pooled task, so they are written on another thread
                        // after this save.
                        calTablehelper.save(objColl);
                        CalItemOperateLogSaveTask task = new CalItemOperateLogSaveTask(itemLogs);
                        ThreadPools.executeOnce("CalItemOperateLogSaveTask", task);
                        // delRows is extended and handed to the logger only for batches that saved
                        // something.
                        delRows.addAll(tmpDelRows);
                        importLogger.setDelRows(delRows);
                    }
                    // The total counts every row in the batch, including failed rows and "--"
                    // rows.
                    int total = importLogger.getTotal() + rowdatas.size();
                    importLogger.setTotal(importLogger.getTotal() + rowdatas.size());
                    int progress = 0;
                    // 导入进度=导入行数/总行数
                    if (importLogger.getLastRowIndex() > 3) {
                        progress = Math.min(99, total * 100 / (importLogger.getLastRowIndex() - 3));
                    }

                    conf.feedbackProgress(progress, importLogger, errorMsg);
                }
            }
            // Runs once for each file after its queue loop ends, so a task that took several files
            // is initialized several times.
            CalPayrollTaskHelper.initCalTaskStatus(conf.getTaskId());
        }

        // 完成导入
        Map<String, Object> retdata = new HashMap<>();
        // The complete flag and the per-file loggers are serialized as the result detail of the
        // import log.
        retdata.put("complete", Boolean.TRUE);
        retdata.put("info", conf.getUrlLoggers());

        // Both counts are summed over all files for the single summary written below.
        int totalQty = 0;
        int failQty = 0;
        for (Map.Entry<String, HSASCalTableImportLogger> urlLogger : conf.getUrlLoggers().entrySet()) {
            HSASCalTableImportLogger importLogger = urlLogger.getValue();
            totalQty = totalQty + importLogger.getTotal();
            failQty = failQty + importLogger.getFailed();
            // failQty is a running sum, so a failure in an earlier file also triggers an error
            // file for each later file. The other trigger is a logger row index below lastRowIndex
            // - 1.
            if (failQty > 0 || importLogger.getRowIndex() < importLogger.getLastRowIndex() - 1) {
                // 根据上传失败记录生成错误文件
                outputFailedData(urlLogger);
            }
        }
        // Writes one import-log entry with the serialized result, the total row count and the
        // failed row count.
        ImportLogHelper.logAll(conf.getLogId(), JSON.toJSONString(retdata), totalQty, failQty);
        // The final 100% report is always sent after the summary. errorMsg stays null in this
        // method.
        conf.feedbackProgress(100, null, errorMsg);
    }

    /**
     * 去重之后计算pid for object
     */
    private void dealAllCalMainObj(Map<Long, Set<Long>> pidAndItemIdMap, Map<Long, DynamicObject> dbResult,
        Map<Long, Set<Long>> pidAndIdMap, Map<String, Map<String, Object>> itemMap,
        DynamicObjectCollection objColl) {
        // Only parents that had at least one item changed in this batch are visited. dbResult must
        // contain the parent record under its pid, because the parent is read from it directly.
        for (Map.Entry<Long, Set<Long>> pidAndItemId : pidAndItemIdMap.entrySet()) {
            Long pid = pidAndItemId.getKey();
            Set<Long> modifyItemIds = pidAndItemId.getValue();
            DynamicObject calMainObject = dbResult.get(pid);
            // The child ids come from the batch query in query order, since the set is a
            // LinkedHashSet. "First" and "last" in changeCalMainObject therefore follow that
            // order, and only children returned by this batch's query take part.
            Set<Long> sonIdList = pidAndIdMap.get(pid);
            List<DynamicObject> sonObjectList = new ArrayList<>(sonIdList.size());
            for (Long sonId : sonIdList) {
                sonObjectList.add(dbResult.get(sonId));
            }
            calMainObject = changeCalMainObject(calMainObject, sonObjectList, modifyItemIds, itemMap);
            // The recomputed parent is marked uncalculated like its children and is saved in the
            // same collection.
            calMainObject.set("calstate", CalStateEnum.UNCAL.getCode());
            objColl.add(calMainObject);
        }
    }

    /**
     * 设置总表数据
     */
    private DynamicObject changeCalMainObject(DynamicObject calMainObject, List<DynamicObject> sonObjectList,
        Set<Long> modifyItemIds, Map<String, Map<String, Object>> itemMap) {
        // The parent's entries are matched to each child's entries by position i, so this
        // recomputation assumes every child's entry collection has the same order and length as
        // the parent's.
        DynamicObjectCollection entryColl = calMainObject.getDynamicObjectCollection(HSAS_CALTABLEENTRY);
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject item = (DynamicObject)entryColl.get(i);
            // Entries whose salary item was not edited keep their stored values; only
            // modifyItemIds are recomputed.
            if (modifyItemIds.contains(item.getLong("salaryitem.id"))) {
                String itemNumber = item.get("salaryitem.number").toString();
                Map<String, Object> map = itemMap.get(itemNumber);
                String dataType = MapUtils.getString(map, "dataType");
                // For amount items the key depends on the currency type, but the amount branch
                // below writes calamountvalue and oriamountvalue directly and does not use it.
                String fieldKey = getFieldKey(dataType);
                String prorateSummaryType = MapUtils.getString(map, "proratesummarytype");
                // isNull starts true, so in the summing case the parent is null only if every
                // child entry is null.
                boolean isNull = true;
                // 汇率
                long exrateRowId = 0;
                BigDecimal exrateValue = BigDecimal.ZERO;

                BigDecimal calAmountValue = BigDecimal.ZERO;
                BigDecimal oriAmountValue = BigDecimal.ZERO;
                BigDecimal numValue = BigDecimal.ZERO;
                String textValue = " ";
                Date dateValue = null;
                // The proration summary type chooses how children combine: "0" sums them, "1"
                // takes the first child and "2" takes the last. For example, child values 100 and
                // 250 give 350, 100 or 250 respectively.
                switch (dataType) {
                    case "num":
                        switch (prorateSummaryType) {
                            case "0":
                                for (DynamicObject sonObj : sonObjectList) {
                                    DynamicObject sonItem =
                                        sonObj.getDynamicObjectCollection(HSAS_CALTABLEENTRY).get(i);
                                    // The sum starts from zero and adds each child's value in
                                    // turn. The parent's own stored value plays no part.
                                    numValue = sonItem.getBigDecimal(fieldKey).add(numValue);
                                    isNull = isNull && sonItem.getBoolean("isnull");
                                }
                                item.set("numvalue", numValue);
                                break;
                            case "1":
                            case "2":
                                // Types "1" and "2" share the code path and differ only in which
                                // end of the child list is read. The parent copies that one
                                // child's value and its null flag.
                                DynamicObject sonObject = null;
                                if (StringUtils.equals(prorateSummaryType, "1")) {
                                    sonObject = sonObjectList.get(0);
                                } else {
                                    sonObject = sonObjectList.get(sonObjectList.size() - 1);
                                }
                                DynamicObject sonItem =
                                    sonObject.getDynamicObjectCollection(HSAS_CALTABLEENTRY).get(i);
                                numValue = sonItem.getBigDecimal(fieldKey);
                                isNull = sonItem.getBoolean("isnull");
                                item.set("numvalue", numValue);
                                break;
                            default:
                        }
                        break;
                    case "amount":
                        switch (prorateSummaryType) {
                            // When summing amounts, both amount fields are added up over the
                            // children, while exrate and exratevalue end up as those of the last
                            // child in the loop.
                            case "0":
                                for (DynamicObject sonObj : sonObjectList) {
                                    DynamicObject sonItem =
                                        sonObj.getDynamicObjectCollection(HSAS_CALTABLEENTRY).get(i);
                                    exrateRowId = sonItem.getLong("exrate");
                                    exrateValue = sonItem.getBigDecimal("exratevalue");
                                    calAmountValue = sonItem.getBigDecimal("calamountvalue").add(calAmountValue);
                                    oriAmountValue = sonItem.getBigDecimal("oriamountvalue").add(oriAmountValue);
                                    isNull = isNull && sonItem.getBoolean("isnull");
                                }
                                break;
                            case "1":
                            case "2":
                                DynamicObject sonObject = null;
                                if (StringUtils.equals(prorateSummaryType, "1")) {
                                    sonObject = sonObjectList.get(0);
                                } else {
                                    sonObject = sonObjectList.get(sonObjectList.size() - 1);
                                }
                                DynamicObject sonItem =
                                    sonObject.getDynamicObjectCollection(HSAS_CALTABLEENTRY).get(i);
                                exrateRowId = sonItem.getLong("exrate");
                                exrateValue = sonItem.getBigDecimal("exratevalue");
                                calAmountValue = sonItem.getBigDecimal("calamountvalue");
                                oriAmountValue = sonItem.getBigDecimal("oriamountvalue");
                                // isNull starts true, so this yields the chosen child's own null
                                // flag.
                                isNull = isNull && sonItem.getBoolean("isnull");
                                break;
                            default:
                        }
                        // Written after the inner switch, so the amount fields are set for every
                        // summary type that reaches here.
                        item.set("exrate", exrateRowId);
                        item.set("exratevalue", exrateValue);
                        item.set("calamountvalue", calAmountValue);
                        item.set("oriamountvalue", oriAmountValue);
                        break;
                    case "text":
                        // Text and date values cannot be summed. With type "0", continue skips the
                        // entry entirely, and its isnull and resultcover are not touched either.
                        if (StringUtils.equals(prorateSummaryType, "0")) {
                            continue;
                        }
                        DynamicObject sonObject = null;
                        if (StringUtils.equals(prorateSummaryType, "1")) {
                            sonObject = sonObjectList.get(0);
                        } else {
                            sonObject = sonObjectList.get(sonObjectList.size() - 1);
                        }
                        DynamicObject sonItem =
                            sonObject.getDynamicObjectCollection(HSAS_CALTABLEENTRY).get(i);
                        textValue = sonItem.getString(fieldKey);
                        isNull = sonItem.getBoolean("isnull");
                        item.set("textvalue", textValue);
                        break;
                    // Dates follow the same first-or-last rule as text and are read through the
                    // date field key.
                    case "date":
                        if (StringUtils.equals(prorateSummaryType, "0")) {
                            continue;
                        }
                        DynamicObject sonObject2 = null;
                        if (StringUtils.equals(prorateSummaryType, "1")) {
                            sonObject2 = sonObjectList.get(0);
                        } else {
                            sonObject2 = sonObjectList.get(sonObjectList.size() - 1);
                        }
                        DynamicObject sonItem2 =
                            (DynamicObject)sonObject2.getDynamicObjectCollection(HSAS_CALTABLEENTRY).get(i);
                        dateValue = sonItem2.getDate(fieldKey);
                        isNull = sonItem2.getBoolean("isnull");
                        item.set("datevalue", dateValue);
                        break;
                    default:
                }
                // Every entry that was recomputed is flagged as a result cover, with the null flag
                // from the children.
                item.set("isnull", isNull);
                item.set("resultcover", Boolean.TRUE);
            }
        }
        // The modified entries are written back to the same parent object, which is returned for
        // saving.
        calMainObject.set(HSAS_CALTABLEENTRY, entryColl);
        return calMainObject;
    }

    /**
     * 校验档案编号数据
     */
    private ResultInfo checkFileNum(Map<String, Object> dataMap, Map<String, Long> keyAndIdMap) {
        // Every missing required value adds its own message, so one row reports all of its blank
        // fields together. Date parsing and the key lookup run only when all four fields are
        // present.
        boolean isSuccess = true;
        List<String> errorMsgList = new ArrayList<>();
        String salaryFileNum = (String)dataMap.get("salaryfileNum");
        String actionType = (String)dataMap.get("actiontype");
        Object belongStartDateObj = dataMap.get("belongstartdate");
        Object belongEndDateObj = dataMap.get("belongenddate");

        if (SWCStringUtils.isEmpty(salaryFileNum)) {
            isSuccess = false;
            errorMsgList.add(String.format(
                ResManager.loadKDString("档案编号不能为空，请修改；", "HSASCalTableImportDataTask_0", "swc-hsas-business", new Object[0])));
        }
        if (null == belongStartDateObj) {
            isSuccess = false;
            errorMsgList.add(String.format(ResManager.loadKDString("起始日期不能为空，请修改；", "HSASCalTableImportDataTask_17",
                "swc-hsas-business", new Object[0])));
        }
        if (null == belongEndDateObj) {
            isSuccess = false;
            errorMsgList.add(String.format(ResManager.loadKDString("截止日期不能为空，请修改；", "HSASCalTableImportDataTask_18",
                "swc-hsas-business", new Object[0])));
        }
        if (SWCStringUtils.isEmpty(actionType)) {
            isSuccess = false;
            errorMsgList.add(String.format(ResManager.loadKDString("操作类型不能为空，请修改；", "HSASCalTableImportDataTask_19",
                "swc-hsas-business", new Object[0])));
        }
        if (isSuccess) {
            // Each date that fails to parse adds a message and yields null. Either null fails the
            // row without a lookup.
            Date belongStartDate = validateDate(
                ResManager.loadKDString("起始日期", "HSASCalTableImportDataTask_22", "swc-hsas-business", new Object[0]),
                belongStartDateObj, errorMsgList);
            Date belongEndDate = validateDate(
                ResManager.loadKDString("截止日期", "HSASCalTableImportDataTask_23", "swc-hsas-business", new Object[0]),
                belongEndDateObj, errorMsgList);
            if (null != belongStartDate && null != belongEndDate) {
                String belongStartDateStr = SWCDateTimeUtils.format(belongStartDate, fmt);
                String belongEndDateStr = SWCDateTimeUtils.format(belongEndDate, fmt);
                // The dates in dataMap are replaced with yyyy-MM-dd text. importData then builds
                // its key from these values, and checkCanImport uses them in its messages.
                dataMap.put("belongstartdate", belongStartDateStr);
                dataMap.put("belongenddate", belongEndDateStr);
                String key = getDataKey(salaryFileNum, belongStartDateStr, belongEndDateStr);
                // The key must name a record loaded for this task in the current batch. A row for
                // a period that does not exist in the task fails here.
                if (!keyAndIdMap.containsKey(key)) {
                    isSuccess = false;
                    String errorMsg=ResManager.loadKDString("在当前任务中未找到档案编号为{0}，起始日期为{1}，截止日期为{2}的记录，请修改；",
                            "HSASCalTableImportDataTask_1", "swc-hsas-business", new Object[0]);
                    errorMsgList.add(MessageFormat.format(errorMsg,salaryFileNum, belongStartDateStr, belongEndDateStr));
                }
            } else {
                isSuccess = false;
            }
            if (isSuccess) {
                // The valid operation types are "--" and the localized words for cover and add,
                // resolved through the same resource keys as processNotAmount and processAmount
                // use, so the comparison matches the running locale.
                Set<String> actionTypeList = Sets.newHashSet("--",
                    ResManager.loadKDString("覆盖", "SWCExportDataHelper_0", "swc-hsas-business", new Object[0]),
                    ResManager.loadKDString("累加", "SWCExportDataHelper_1", "swc-hsas-business", new Object[0]));
                if (!actionTypeList.contains(actionType)) {
                    isSuccess = false;
                    errorMsgList.add(
                        ResManager.loadKDString("操作类型无效，请修改；", "HSASCalTableImportDataTask_20", "swc-hsas-business",
                            new Object[0]));
                }
            }
        }
        return new ResultInfo(isSuccess, errorMsgList);
    }

    /**
     * A Number is read as epoch milliseconds; any other value goes through
     * SWCDateTimeUtils.parseDate. A number whose text is not a plain integer, such as a double,
     * fails Long.parseLong and is reported as an invalid date. itemObject must be non-null, which
     * checkFileNum ensures.
     */
    private Date validateDate(String itemName, Object itemObject, List<String> errorMsgList) {
        String itemValueStr = itemObject.toString();
        Date date = null;
        try {
            if (itemObject instanceof Number) {
                long dataLong = Long.parseLong(itemValueStr);
                date = new Date(dataLong);
            } else {
                date = SWCDateTimeUtils.parseDate(itemValueStr);
            }
        } catch (ParseException | NumberFormatException e) {
            errorMsgList.add(MessageFormat.format(
                ResManager.loadKDString("{0}的值{1}不合法，请输入日期；", "HSASCalTableImportDataTask_11", "swc-hsas-business",
                    new Object[0]),
                itemName, itemValueStr));
        }
        return date;
    }

    /**
     * 校验人员信息和是否可导入
     */
    private ResultInfo checkCanImport(ResultInfo result, Map<String, Object> dataMap, DynamicObject dynamicObject,
        String salaryFileNum, String belongStartDate, String belongEndDate) {
        // The identity columns are optional. Each is compared with the stored record only when the
        // import cell is non-empty, so blank cells skip that check.
        boolean isSuccess = true;
        List<String> errorMsgList = new ArrayList<>();
        String personName = dataMap.get("personName") == null ? "" : dataMap.get("personName").toString();
        String personNum = dataMap.get("personNum") == null ? "" : dataMap.get("personNum").toString();
        String idType = dataMap.get("idType") == null ? "" : dataMap.get("idType").toString();
        String idNo = dataMap.get("idNo") == null ? "" : dataMap.get("idNo").toString();
        // dynamicObject is the record found by key in importData and is never null here.
        String dbPersonName = dynamicObject.getString("personv.name");
        String dbPersonNum = dynamicObject.getString("personv.empnumber");
        String dbIdType = dynamicObject.getString("credentialstype.name");
        String dbIdNum = dynamicObject.getString("credentialsnumber");

        String errorMsg = "";
        if (SWCStringUtils.isNotEmpty(personName) && !SWCStringUtils.equals(personName, dbPersonName)) {
            isSuccess = false;
            errorMsg = ResManager.loadKDString("档案编号为{0}，起始日期为{1}，截止日期为{2}的核算人员姓名不匹配，请检查；",
                "HSASCalTableImportDataTask_2", "swc-hsas-business", new Object[0]);
            errorMsgList.add(MessageFormat.format(errorMsg, salaryFileNum, belongStartDate, belongEndDate));
        }
        if (SWCStringUtils.isNotEmpty(personNum) && !SWCStringUtils.equals(personNum, dbPersonNum)) {
            isSuccess = false;
            errorMsg = ResManager.loadKDString("档案编号为{0}，起始日期为{1}，截止日期为{2}的核算人员编号不匹配，请检查；",
                "HSASCalTableImportDataTask_3", "swc-hsas-business", new Object[0]);
            errorMsgList.add(MessageFormat.format(errorMsg, salaryFileNum, belongStartDate, belongEndDate));
        }
        if (SWCStringUtils.isNotEmpty(idType) && !SWCStringUtils.equals(idType, dbIdType)) {
            isSuccess = false;
            errorMsg = ResManager.loadKDString("档案编号为{0}，起始日期为{1}，截止日期为{2}的核算人员证件类型不匹配，请检查；",
                "HSASCalTableImportDataTask_4", "swc-hsas-business", new Object[0]);
            errorMsgList.add(MessageFormat.format(errorMsg, salaryFileNum, belongStartDate, belongEndDate));
        }
        if (SWCStringUtils.isNotEmpty(idNo) && !SWCStringUtils.equals(idNo, dbIdNum)) {
            isSuccess = false;
            errorMsg =
                ResManager.loadKDString("档案编号为{0}，起始日期为{1}，截止日期为{2}的核算人员证件号码不匹配，请检查；", "HSASCalTableImportDataTask_5", "swc-hsas-business", new Object[0]);
            errorMsgList.add(MessageFormat.format(errorMsg, salaryFileNum, belongStartDate, belongEndDate));
        }
        // The calculation state is compared as the string form of the enum code. Records in audit,
        // approval, settled, waiting approval, approving, approved or not-passed states cannot be
        // overwritten, and the message names the blocking state.
        if (SWCStringUtils.equals(dynamicObject.getString("calstate"), String.valueOf(CalStateEnum.AUDIT.getCode()))) {
            isSuccess = false;
            errorMsg = ResManager.loadKDString("档案编号为{0}，起始日期为{1}，截止日期为{2}的核算记录{3}，无法再次更新；",
                "HSASCalTableImportDataTask_6", "swc-hsas-business", new Object[0]);
            errorMsgList.add(MessageFormat.format(errorMsg, salaryFileNum, belongStartDate, belongEndDate,
                CalStateEnum.AUDIT.getDesc()));
        } else if (SWCStringUtils.equals(dynamicObject.getString("calstate"),
            String.valueOf(CalStateEnum.APPROVAL.getCode()))) {
            isSuccess = false;
            errorMsg = ResManager.loadKDString("档案编号为{0}，起始日期为{1}，截止日期为{2}的核算记录{3}，无法再次更新；",
                "HSASCalTableImportDataTask_6", "swc-hsas-business", new Object[0]);
            errorMsgList.add(MessageFormat.format(errorMsg, salaryFileNum, belongStartDate, belongEndDate,
                CalStateEnum.APPROVAL.getDesc()));
        } else if (SWCStringUtils.equals(dynamicObject.getString("calstate"),
            String.valueOf(CalStateEnum.SETTLE_ACCOUNTS.getCode()))) {
            isSuccess = false;
            errorMsg = ResManager.loadKDString("档案编号为{0}，起始日期为{1}，截止日期为{2}的核算记录{3}，无法再次更新；",
                "HSASCalTableImportDataTask_6", "swc-hsas-business", new Object[0]);
            errorMsgList.add(MessageFormat.format(errorMsg, salaryFileNum, belongStartDate, belongEndDate,
                CalStateEnum.SETTLE_ACCOUNTS.getDesc()));
        } else if (SWCStringUtils.equals(dynamicObject.getString("calstate"),
            String.valueOf(CalStateEnum.WAIT_APPROVALED.getCode()))) {
            isSuccess = false;
            errorMsg = ResManager.loadKDString("档案编号为{0}，起始日期为{1}，截止日期为{2}的核算记录{3}，无法再次更新；",
                "HSASCalTableImportDataTask_6", "swc-hsas-business", new Object[0]);
            errorMsgList.add(MessageFormat.format(errorMsg, salaryFileNum, belongStartDate, belongEndDate,
                CalStateEnum.WAIT_APPROVALED.getDesc()));
        } else if (SWCStringUtils.equals(dynamicObject.getString("calstate"),
            String.valueOf(CalStateEnum.APPROVALING.getCode()))) {
            isSuccess = false;
            errorMsg = ResManager.loadKDString("档案编号为{0}，起始日期为{1}，截止日期为{2}的核算记录{3}，无法再次更新；",
                "HSASCalTableImportDataTask_6", "swc-hsas-business", new Object[0]);
            errorMsgList.add(MessageFormat.format(errorMsg, salaryFileNum, belongStartDate, belongEndDate,
                CalStateEnum.APPROVALING.getDesc()));
        } else if (SWCStringUtils.equals(dynamicObject.getString("calstate"),
            String.valueOf(CalStateEnum.APPROVALED.getCode()))) {
            isSuccess = false;
            errorMsg = ResManager.loadKDString("档案编号为{0}，起始日期为{1}，截止日期为{2}的核算记录{3}，无法再次更新；",
                "HSASCalTableImportDataTask_6", "swc-hsas-business", new Object[0]);
            errorMsgList.add(MessageFormat.format(errorMsg, salaryFileNum, belongStartDate, belongEndDate,
                CalStateEnum.APPROVALED.getDesc()));
        } else if (SWCStringUtils.equals(dynamicObject.getString("calstate"),
            String.valueOf(CalStateEnum.APPROVALED_NOT_PASS.getCode()))) {
            isSuccess = false;
            errorMsg = ResManager.loadKDString("档案编号为{0}，起始日期为{1}，截止日期为{2}的核算记录{3}，无法再次更新；",
                "HSASCalTableImportDataTask_6", "swc-hsas-business", new Object[0]);
            errorMsgList.add(MessageFormat.format(errorMsg, salaryFileNum, belongStartDate, belongEndDate,
                CalStateEnum.APPROVALED_NOT_PASS.getDesc()));
        }

        // The shared result is changed only on failure, and the messages are appended to any
        // already present. On success it is returned unchanged.
        if (!isSuccess) {
            result.setSuccess(isSuccess);
            result.addErrorMsgList(errorMsgList);
        }
        return result;
    }

    private ResultInfo checkRowData(ResultInfo result, DynamicObject dynamicObject,
        HSASCalTableExrateService exrateService, Map<String, Map<String, Object>> itemMap, Map<String, Object> dataMap,
        int currencyType, DynamicObjectCollection tempItemLogs) {
        // The currency info describes the record's items. Amount conversions below register each
        // item's original currency in it before calling the exchange-rate service.
        CalTableItemCurrencyInfo newItemCurrencyMapInfo = exrateService.getCalTableItemCurrencyInfo(dynamicObject);

        // Entries are edited in place only at the end and only if every item passes. On any
        // failure this method returns without changing the entries.
        DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection(HSAS_CALTABLEENTRY);
        boolean isSuccess = true;
        boolean isItemSuccess = true;
        List<String> errorMsgList = new ArrayList<>();
        // 操作类型
        String actionType = dataMap.get("actiontype").toString();
        // 说明
        String description = MapUtils.getString(dataMap, "description");
        // The exchange-rate details of each converted amount item are kept by salary item id so
        // that setNewValue can copy them onto the entry.
        BigDecimal exrateValue = BigDecimal.ZERO;
        Map<Long, CalTableExrateValueInfo> exrateInfoMap = new HashMap<>(16);

        int collSize = entryColl.size();
        // Every entry is checked even after a failure, so a row reports the errors of all its
        // items together.
        for (int j = 0; j < collSize; j++) {
            isItemSuccess = true;
            DynamicObject entryObj = (DynamicObject)entryColl.get(j);
            String itemNumber = entryObj.get("salaryitem.number").toString();
            Map<String, Object> map = itemMap.get(itemNumber);
            String dataType = MapUtils.getString(map, "dataType");
            String showType = MapUtils.getString(map, "showType");
            String itemName = MapUtils.getString(map, "name");
            // 数据长度（整数位）
            int length = MapUtils.getIntValue(map, "dataLength");
            // 数据长度（小数位）
            int scale = MapUtils.getIntValue(map, "scale");
            // 是否允许结果编辑
            boolean allowresultcover = MapUtils.getBooleanValue(map, "allowresultcover");
            // Items that do not allow result editing are skipped silently, even if the file has a
            // value for them.
            if (!allowresultcover) {
                continue;
            }
            // A column missing from the row leaves the item alone. A column that is present but
            // blank means clearing the item.
            if (!dataMap.containsKey(itemNumber)) {
                continue;
            }
            // The stored field comes from dataType, while validation and parsing below are chosen
            // by showType.
            String fieldKey = getFieldKey(dataType);
            Object itemValueObj = dataMap.get(itemNumber);
            String itemValueStr = null;
            boolean isNull = false;
            if (null == itemValueObj) {
                itemValueStr = "";
            } else {
                itemValueStr = itemValueObj.toString();
            }

            // A null or empty cell sets isNull. For each show type a blank cell becomes a clear
            // with a zero, empty or null value.
            if (SWCStringUtils.isEmpty(itemValueStr)) {
                isNull = true;
            }
            // 操作日志
            DynamicObject itemModifyLog = null;
            switch (showType) {
                case "num":
                case "amount":
                    // A blank numeric or amount cell becomes a zero value with the null flag set.
                    // Under cover this clears a stored value, and under add the zero changes
                    // nothing.
                    if (isNull) {
                        BigDecimal itemValue = BigDecimal.ZERO;
                        if (SWCStringUtils.equals(showType, "num")) {
                            itemModifyLog = processNotAmount(isNull, fieldKey, itemValue, entryObj, actionType);
                        } else {
                            itemModifyLog = processAmount(isNull, itemValue, itemValue, 0L, itemValue, entryObj,
                                actionType);
                        }
                    } else if (!SWCNumberValidateUtils.isRealNumber(itemValueStr)) {
                        // Text that is not a real number fails this item; no log is created for
                        // it.
                        isItemSuccess = false;
                        errorMsgList.add(MessageFormat.format(ResManager.loadKDString("{0}的值{1}不合法，请输入数值；",
                            "HSASCalTableImportDataTask_8", "swc-hsas-business", new Object[0]), itemName, itemValueStr));
                    } else if (isItemSuccess) {
                        // 数据精度 保存为数据库存储精度
                        BigDecimal itemValue = new BigDecimal(itemValueStr).setScale(scale, BigDecimal.ROUND_DOWN);
                        // 数据含小数位 字符长度为小数点+小数的长度；无小数位 字符长度为数字本身长度
                        int dataLength = 0;
                        // Digits are counted on the raw text. For example, "12345.678" with
                        // dataLength 5 and scale 2 gives 5 integer and 3 fraction digits and fails
                        // on the fraction. A minus sign counts as an integer digit, so "-123"
                        // counts 4.
                        int dataScale = 0;
                        if (itemValueStr.indexOf('.') != -1) {
                            dataLength = itemValueStr.substring(0, itemValueStr.indexOf('.')).length();
                            dataScale = itemValueStr.substring(itemValueStr.indexOf('.') + 1, itemValueStr.length())
                                .length();
                        } else {
                            dataLength = itemValueStr.length();
                        }
                        // 判断整数位和小数位是否超过上限
                        if (dataLength > length || dataScale > scale) {
                            // The value has already been truncated to scale with ROUND_DOWN, but
                            // the length check still uses the digits as typed.
                            isItemSuccess = false;
                            errorMsgList.add(MessageFormat.format(
                                ResManager.loadKDString("{0}的值{1}长度超长，整数位最长为{2}位,小数位最长为{3}位，请修改；",
                                    "HSASCalTableImportDataTask_16", "swc-hsas-business", new Object[0]),
                                itemName, itemValueStr, length, scale));
                        }
                        if (isItemSuccess) {
                            if (SWCStringUtils.equals(showType, "num")) {
                                itemModifyLog = processNotAmount(isNull, fieldKey, itemValue, entryObj, actionType);
                            } else {
                                BigDecimal calAmountValue = BigDecimal.ZERO;
                                BigDecimal oriAmountValue = BigDecimal.ZERO;
                                long exrateRowId = 0;
                                exrateValue = BigDecimal.ZERO;
                                // A zero amount skips currency conversion and is applied with zero
                                // amounts and exrate id 0, so setNewValue later writes a zero
                                // exchange rate for it.
                                if (BigDecimal.ZERO.compareTo(itemValue) != 0) {
                                    // The item's original currency and its amount precision are
                                    // put into the currency info under the item number before the
                                    // conversion reads it.
                                    long oriCurrencyId = entryObj.getLong("oricurrency.id");
                                    int oricurrencyScale = entryObj.getInt("oricurrency.amtprecision");
                                    // 设置更新后的item-oricurrency
                                    newItemCurrencyMapInfo.getOriCurrencyMap().put(itemNumber, oriCurrencyId);
                                    newItemCurrencyMapInfo.getOricurrencyScaleMap().put(itemNumber, oricurrencyScale);
                                    try {
                                        // 计算金额值
                                        CalTableExrateValueInfo exrateValueInfo =
                                            exrateService.getCalAmountValue(itemNumber,
                                                new BigDecimal(itemValue.toString()), currencyType,
                                                newItemCurrencyMapInfo);
                                        // The service returns both amounts together with the
                                        // exchange-rate row and value used. The details are kept
                                        // for setNewValue even if the length check below fails.
                                        calAmountValue = exrateValueInfo.getCalAmountValue();
                                        oriAmountValue = exrateValueInfo.getOriAmountValue();
                                        exrateRowId = exrateValueInfo.getExrateRowId();
                                        exrateValue = exrateValueInfo.getExrateValue();
                                        exrateInfoMap.put(entryObj.getLong("salaryitem.id"), exrateValueInfo);
                                        BigDecimal tranferValue = null;
                                        // With currency type 2 the length check is applied to
                                        // calAmountValue; otherwise it is applied to
                                        // oriAmountValue. In both cases the integer digits are
                                        // measured by getBigDecimalLen against the item's
                                        // dataLength.
                                        if (currencyType == 2) {
                                            tranferValue = calAmountValue;
                                        } else {
                                            tranferValue = oriAmountValue;
                                        }
                                        dataLength = getBigDecimalLen(tranferValue);
                                        if (dataLength > length) {
                                            isItemSuccess = false;
                                            errorMsgList.add(String.format(ResManager.loadKDString(
                                                "%s金额换算之后数值%s超长，整数位最长为%d位，请修改；", "HSASCalTableImportDataTask_10",
                                                "swc-hsas-business", new Object[0]), itemName, tranferValue.toString(),
                                                length));
                                        }
                                    } catch (KDBizException e) {
                                        // A business exception from conversion becomes an item
                                        // error: the item name followed by the exception text.
                                        isItemSuccess = false;
                                        errorMsgList.add(String.format("%s%s；", itemName, e.getMessage()));
                                    }
                                }
                                if (isItemSuccess) {
                                    itemModifyLog = processAmount(isNull, calAmountValue, oriAmountValue, exrateRowId,
                                        exrateValue, entryObj, actionType);
                                }
                            }
                        }
                    }
                    // The proration check runs only when the item would actually change. An edit
                    // to a prorated item fails the row, while an unchanged value on such an item
                    // passes.
                    if (itemModifyLog != null) {
                        String isItemProration = entryObj.getString("isitemproration");
                        // 检验薪酬项目是否存在项目分段
                        if (SWCStringUtils.equals("1", isItemProration)) {
                            isItemSuccess = false;
                            errorMsgList.add(String.format(
                                ResManager.loadKDString("薪酬项目%s存在项目分段，不允许引入修改；",
                                    "HSASCalTableImportDataTask_21", "swc-hsas-business", new Object[0]),
                                itemName));
                        }
                    }
                    break;
                case "int":
                    if (isNull) {
                        BigDecimal itemValue = BigDecimal.ZERO;
                        itemModifyLog = processNotAmount(isNull, fieldKey, itemValue, entryObj, actionType);
                    } else {
                        // Integer items use a fixed limit of 13 characters and scale 0 instead of
                        // the item's configured length and scale.
                        length = 13;
                        scale = 0;
                        if (!SWCNumberValidateUtils.isInteger(itemValueStr)) {
                            isItemSuccess = false;
                            errorMsgList.add(MessageFormat.format(ResManager.loadKDString("{0}的值{1}不合法，请输入整数；",
                                "HSASCalTableImportDataTask_7", "swc-hsas-business", new Object[0]), itemName,
                                itemValueStr, length));
                        }
                        if (isItemSuccess) {
                            // 数据精度 保存为数据库存储精度
                            BigDecimal itemValue = new BigDecimal(itemValueStr).setScale(scale, BigDecimal.ROUND_DOWN);
                            // The limit applies to the whole text, so a sign counts toward the 13
                            // characters.
                            if (itemValueStr.length() > length) {
                                isItemSuccess = false;
                                errorMsgList.add(MessageFormat
                                    .format(ResManager.loadKDString("{0}的值{1}长度超长，整数最长为{2}位，请修改；",
                                        "HSASCalTableImportDataTask_9", "swc-hsas-business", new Object[0]), itemName,
                                        itemValueStr, length));
                            }
                            if (isItemSuccess) {
                                itemModifyLog = processNotAmount(isNull, fieldKey, itemValue, entryObj, actionType);
                            }
                        }
                    }
                    if (itemModifyLog != null) {
                        String isItemProration = entryObj.getString("isitemproration");
                        // 检验是否存在项目分段
                        if (SWCStringUtils.equals("1", isItemProration)) {
                            isItemSuccess = false;
                            errorMsgList.add(String.format(ResManager.loadKDString("薪酬项目%s存在项目分段，不允许引入修改；",
                                "HSASCalTableImportDataTask_21", "swc-hsas-business", new Object[0]), itemName));
                        }
                    }
                    break;
                // Date cells follow the same rules as validateDate: a Number is read as epoch
                // milliseconds, and any other value is parsed as text.
                case "date":
                    Date dateItemValue = null;
                    if (isNull) {
                        itemModifyLog = processNotAmount(isNull, fieldKey, dateItemValue, entryObj, actionType);
                    } else {
                        try {
                            if (itemValueObj instanceof Number) {
                                long dataLong = Long.parseLong(itemValueStr);
                                dateItemValue = new Date(dataLong);
                            } else {
                                dateItemValue = SWCDateTimeUtils.parseDate(itemValueStr);
                            }
                        } catch (ParseException | NumberFormatException e) {
                            isItemSuccess = false;
                            errorMsgList.add(MessageFormat.format(
                                ResManager.loadKDString("{0}的值{1}不合法，请输入日期；", "HSASCalTableImportDataTask_11",
                                    "swc-hsas-business", new Object[0]),
                                itemName, itemValueStr));
                        }

                        if (isItemSuccess) {
                            itemModifyLog = processNotAmount(isNull, fieldKey, dateItemValue, entryObj, actionType);
                        }
                    }
                    break;
                // Text items use the item's dataLength as the maximum number of characters.
                case "text":
                    String textItemValue = "";
                    if (isNull) {
                        itemModifyLog = processNotAmount(isNull, fieldKey, textItemValue, entryObj, actionType);
                    } else {
                        // The length is measured before trimming, so surrounding spaces count
                        // toward the limit. The trimmed value is what gets stored.
                        if (SWCStringUtils.isNotEmpty(itemValueStr) && itemValueStr.length() > length) {
                            isItemSuccess = false;
                            String errorMsg = ResManager.loadKDString("{0}的值{1}超长，最长为{2}位，请修改；",
                                "HSASCalTableImportDataTask_12", "swc-hsas-business", new Object[0]);
                            errorMsgList.add(MessageFormat.format(errorMsg, itemName, itemValueStr, length));
                        }
                        if (isItemSuccess) {
                            textItemValue = itemValueStr.trim();
                            itemModifyLog = processNotAmount(isNull, fieldKey, textItemValue, entryObj, actionType);
                        }
                    }
                    break;
                // A blank boolean cell becomes "0" with the null flag set.
                case "bool":
                    String boolItemValue = "0";
                    if (isNull) {
                        itemModifyLog = processNotAmount(isNull, fieldKey, boolItemValue, entryObj, actionType);
                    } else {
                        // Accepts the localized yes and no words, "1" or "0", and "true" or
                        // "false" after trimming. Any other text fails the item.
                        if (!itemValueStr.trim()
                            .equals(ResManager.loadKDString("是", "HSASCalTableImportDataTask_13", "swc-hsas-business",
                                new Object[0]))
                            && !itemValueStr.trim().equals(
                                ResManager.loadKDString("否", "HSASCalTableImportDataTask_14", "swc-hsas-business",
                                    new Object[0]))
                            && !itemValueStr.trim().equals("1") && !itemValueStr.trim().equals("0")
                            && !itemValueStr.trim().equals("true") && !itemValueStr.trim().equals("false")) {
                            isItemSuccess = false;
                            errorMsgList.add(
                                String.format(ResManager.loadKDString("%s的值输入错误，请输入是或者否；", "HSASCalTableImportDataTask_15",
                                    "swc-hsas-business", new Object[0]), itemName, length));
                        }
                        if (isItemSuccess) {
                            itemValueStr = itemValueStr.trim();
                            // Accepted values are stored as "1" or "0". processNotAmount handles
                            // only the num, text and date field keys, so whether a log results
                            // depends on the item's dataType.
                            if (itemValueStr.equals(
                                ResManager.loadKDString("是", "HSASCalTableImportDataTask_13", "swc-hsas-business",
                                    new Object[0]))
                                || itemValueStr.equals("1") || itemValueStr.equals("true")) {
                                boolItemValue = "1";
                            } else if (itemValueStr.equals(
                                ResManager.loadKDString("否", "HSASCalTableImportDataTask_14", "swc-hsas-business",
                                    new Object[0]))
                                || itemValueStr.equals("0") || itemValueStr.equals("false")) {
                                boolItemValue = "0";
                            }
                            itemModifyLog = processNotAmount(isNull, fieldKey, boolItemValue, entryObj, actionType);
                        }
                    }
                    break;
                default:
            }

            // A successful change is filled in with the record's person, item, period, proration
            // task and the row's description before it joins the row's logs.
            if (isItemSuccess && itemModifyLog != null) {
                itemModifyLog.set("caltableid", dynamicObject.getLong("id"));
                itemModifyLog.set("personv", dynamicObject.getDynamicObject("personv"));
                itemModifyLog.set("salaryitem", entryObj.getDynamicObject("salaryitem"));
                itemModifyLog.set("belongperiod", dynamicObject.getDate("belongperiod"));
                itemModifyLog.set("belongstartdate", dynamicObject.getDate("belongstartdate"));
                itemModifyLog.set("belongenddate", dynamicObject.getDate("belongenddate"));
                itemModifyLog.set("index", dynamicObject.getInt("index"));
                itemModifyLog.set("prorationtask", dynamicObject.getDynamicObject("prorationtask"));
                itemModifyLog.set("description", description);
                itemModifyLog.set("isitemproration", entryObj.getString("isitemproration"));
                tempItemLogs.add(itemModifyLog);
            }
            // One failing item makes the whole row fail, and the remaining items are still checked
            // for their messages.
            if (isSuccess && !isItemSuccess) {
                isSuccess = isItemSuccess;
            }
        }

        // Only a fully valid row writes its changes to the entries and takes the row's
        // description. A row with no changes still gets the description set but is not saved by
        // importData.
        if (isSuccess) {
            if (tempItemLogs.size() > 0) {
                setNewValue(tempItemLogs, entryColl, exrateInfoMap);
            }
            dynamicObject.set("description", description);
            dynamicObject.set(HSAS_CALTABLEENTRY, entryColl);
        } else {
            // On failure the item messages are appended to the shared result, which marks the row
            // as failed in importData.
            result.setSuccess(isSuccess);
            result.addErrorMsgList(errorMsgList);
        }

        return result;

    }

    /**
     * Each changed entry receives the log's "after" values and null flag. resultcover is true
     * unless the new value is empty. Entries without a log in this row are left untouched.
     */
    private void setNewValue(DynamicObjectCollection tempItemLogs, DynamicObjectCollection entryColl,
        Map<Long, CalTableExrateValueInfo> exrateInfoMap) {
        // Logs are indexed by salary item id; at most one log per item exists because each entry
        // is checked once.
        Map<Long, DynamicObject> itemLogMap = new HashMap<>(tempItemLogs.size());
        tempItemLogs.forEach(obj -> {
            itemLogMap.put(obj.getLong("salaryitem.id"), obj);
        });
        for (DynamicObject entryObj : entryColl) {
            Long itemId = entryObj.getLong("salaryitem.id");
            DynamicObject itemLog = itemLogMap.get(itemId);
            if (null != itemLog) {
                boolean isNull = itemLog.getBoolean("aisnull");
                boolean resultCover = !isNull;
                CalTableExrateValueInfo exrateInfo = exrateInfoMap.get(itemId);
                entryObj.set("isnull", isNull);
                // Items with no conversion details, such as non-amount items or zero amounts, get
                // exchange-rate row 0 and rate zero.
                entryObj.set("exrate", null == exrateInfo ? 0L : exrateInfo.getExrateRowId());
                entryObj.set("exratevalue", null == exrateInfo ? BigDecimal.ZERO : exrateInfo.getExrateValue());
                // All five value fields are copied from the log whatever the item type. The log's
                // field for the item's type holds the new value.
                entryObj.set("calamountvalue", itemLog.getBigDecimal("acalamountvalue"));
                entryObj.set("oriamountvalue", itemLog.getBigDecimal("aoriamountvalue"));
                entryObj.set("textvalue", itemLog.getString("atextvalue"));
                entryObj.set("numvalue", itemLog.getBigDecimal("anumvalue"));
                entryObj.set("datevalue", itemLog.getDate("adatevalue"));
                entryObj.set("resultcover", resultCover);
            }
        }

    }

    /**
     * Returns a log only when the imported value changes the entry, and null otherwise. The entry
     * itself is not modified here. Only the num, text and date field keys are handled, and any
     * other key yields null.
     */
    private DynamicObject processNotAmount(boolean isNull, String fieldKey, Object itemValue, DynamicObject entryObj,
        String actionType) {
        // The localized cover and add words are resolved with the same resource keys that
        // checkFileNum uses for its check of the operation type.
        String cover = ResManager.loadKDString("覆盖", "SWCExportDataHelper_0", "swc-hsas-business", new Object[0]);
        String add = ResManager.loadKDString("累加", "SWCExportDataHelper_1", "swc-hsas-business", new Object[0]);
        // 是否有修改值
        boolean isModify = false;
        // 原数据是否为空
        boolean oldIsNull = entryObj.getBoolean("isnull");
        String action = "";
        String bFieldKey = "";
        String aFieldKey = "";
        Object oldItemValue = null;
        BigDecimal addValue = null;
        DynamicObject itemModifyLog = null;
        switch (fieldKey) {
            case "numvalue":
                bFieldKey = "bnumvalue";
                aFieldKey = "anumvalue";
                oldItemValue = entryObj.getBigDecimal(fieldKey);
                if (SWCStringUtils.equals(actionType, cover)) {
                    // Under cover, a change in nullness counts as a modification: a new null is a
                    // clear, and a new value over an old null is a cover. When both values are
                    // present they must differ numerically.
                    if (oldIsNull ^ isNull) {
                        isModify = true;
                        action = isNull ? "clear" : "cover";
                    } else if (!oldIsNull && !isNull && ((BigDecimal)oldItemValue).compareTo((BigDecimal)itemValue) != 0) {
                        isModify = true;
                        action = "cover";
                    }
                } else if (SWCStringUtils.equals(actionType, add)) {
                    // Adding applies to numbers only. A non-zero value is added to the stored
                    // value; for example, stored 200 and imported 50 give 250, with addvalue 50.
                    // Adding zero, including a blank cell, makes no change.
                    if (((BigDecimal)itemValue).compareTo(BigDecimal.ZERO) != 0) {
                        addValue = (BigDecimal)itemValue;
                        itemValue = ((BigDecimal)oldItemValue).add((BigDecimal)addValue);
                        isModify = true;
                        action = "add";
                    }
                }
                break;
            case "textvalue":
                bFieldKey = "btextvalue";
                aFieldKey = "atextvalue";
                // Text supports cover only. An add row on a text item produces no log.
                if (SWCStringUtils.equals(actionType, cover)) {
                    oldItemValue = entryObj.getString(fieldKey);
                    oldIsNull = SWCStringUtils.isEmpty((String)oldItemValue);
                    if (oldIsNull ^ isNull) {
                        isModify = true;
                        action = isNull ? "clear" : "cover";
                    } else if (!oldIsNull && !isNull
                        && !SWCStringUtils.equals((String)oldItemValue, (String)itemValue)) {
                        isModify = true;
                        action = "cover";
                    }
                }
                break;
            case "datevalue":
                bFieldKey = "bdatevalue";
                aFieldKey = "adatevalue";
                // Dates support cover only and are compared at day precision, so a different time
                // on the same day does not count as a change.
                if (SWCStringUtils.equals(actionType, cover)) {
                    oldItemValue = entryObj.getDate(fieldKey);
                    oldIsNull = (null == oldItemValue) ? true : false;
                    if (oldIsNull ^ isNull) {
                        isModify = true;
                        action = isNull ? "clear" : "cover";
                    } else if (!oldIsNull && !isNull
                        && !SWCStringUtils.equals(SWCDateTimeUtils.format((Date)oldItemValue, fmt),
                            SWCDateTimeUtils.format((Date)itemValue, fmt))) {
                        isModify = true;
                        action = "cover";
                    }
                }
                break;
            default:
        }
        if (isModify) {
            // The log is a new, unsaved operation-log object that records the before and after
            // null flags, the values, any added amount, the action and the "import" origin.
            SWCDataServiceHelper hsasCalItemOperatelogServiceHelper =
                new SWCDataServiceHelper("hsas_calitemoperatelog");
            itemModifyLog = hsasCalItemOperatelogServiceHelper.generateEmptyDynamicObject();
            itemModifyLog.set("bisnull", oldIsNull);
            itemModifyLog.set("aisnull", isNull);
            itemModifyLog.set(bFieldKey, oldItemValue);
            itemModifyLog.set(aFieldKey, itemValue);
            itemModifyLog.set("addvalue", addValue);
            itemModifyLog.set("actiontype", action);
            itemModifyLog.set("resultcovertype", "import");
        }
        return itemModifyLog;
    }

    /**
     * Works like processNotAmount but on both amount fields. Change is judged on the
     * original-currency amount, and calAmountValue and oriAmountValue arrive already converted by
     * the exchange-rate service.
     */
    private DynamicObject processAmount(boolean isNull, BigDecimal calAmountValue, BigDecimal oriAmountValue,
        long exrateRowId, BigDecimal exrateValue, DynamicObject entryObj, String actionType) {
        String cover = ResManager.loadKDString("覆盖", "SWCExportDataHelper_0", "swc-hsas-business", new Object[0]);
        String add = ResManager.loadKDString("累加", "SWCExportDataHelper_1", "swc-hsas-business", new Object[0]);
        // 是否有修改值
        boolean isModify = false;
        String action = "";
        DynamicObject itemModifyLog = null;
        // 原数据是否为空
        boolean oldIsNull = entryObj.getBoolean("isnull");
        BigDecimal oldCalamountvalue = entryObj.getBigDecimal("calamountvalue");
        BigDecimal oldOriAmountValue = entryObj.getBigDecimal("oriamountvalue");
        long oriCurrencyId = entryObj.getLong("oricurrency.id");
        BigDecimal addValue = BigDecimal.ZERO;
        // Under cover, a change in nullness is a clear or a cover. When both are present, only a
        // difference in the original amount counts, even if the local amount differs.
        if (SWCStringUtils.equals(actionType, cover)) {
            if (oldIsNull ^ isNull) {
                isModify = true;
                action = isNull ? "clear" : "cover";
            } else if (!oldIsNull && !isNull) {
                if (oldOriAmountValue.compareTo(oriAmountValue) != 0) {
                    isModify = true;
                    action = "cover";
                }
            }
        } else if (SWCStringUtils.equals(actionType, add)) {
            // A non-zero original amount is added to both stored amounts. For example, stored 1000
            // and 1000 plus converted 200 and 200 give 1200 and 1200, with addvalue 200.
            if (oriAmountValue.compareTo(BigDecimal.ZERO) != 0) {
                isModify = true;
                action = "add";
                addValue = oriAmountValue;
                calAmountValue = oldCalamountvalue.add(calAmountValue);
                oriAmountValue = oldOriAmountValue.add((BigDecimal)addValue);
            }
        }
        if (isModify) {
            SWCDataServiceHelper hsasCalItemOperatelogServiceHelper =
                new SWCDataServiceHelper("hsas_calitemoperatelog");
            itemModifyLog = hsasCalItemOperatelogServiceHelper.generateEmptyDynamicObject();
            itemModifyLog.set("bisnull", oldIsNull);
            itemModifyLog.set("bcalamountvalue", oldCalamountvalue);
            itemModifyLog.set("boriamountvalue", oldOriAmountValue);
            itemModifyLog.set("aisnull", isNull);
            itemModifyLog.set("acalamountvalue", calAmountValue);
            itemModifyLog.set("aoriamountvalue", oriAmountValue);
            itemModifyLog.set("addvalue", addValue);
            // The original currency id of the entry is recorded on the log so that the amounts can
            // be read in their currency.
            itemModifyLog.set("oricurrency", oriCurrencyId);
            itemModifyLog.set("actiontype", action);
            itemModifyLog.set("resultcovertype", "import");
        }
        return itemModifyLog;
    }

    /**
     * Counts the characters of the integer part after truncation. For example, 12345.67 gives 5,
     * and -12.3 gives "-12", which is 3.
     */
    private int getBigDecimalLen(BigDecimal value) {
        int dataLength = String.valueOf(value.setScale(0, BigDecimal.ROUND_DOWN)).length();
        return dataLength;
    }

    /**
     * Carries the success flag and error messages of one row. importData passes the same instance
     * through checkCanImport and checkRowData, and each appends only on failure.
     */
    static class ResultInfo {

        public ResultInfo(boolean isSuccess, List<String> errorMsgList) {
            this.isSuccess = isSuccess;
            // The messages are copied into a new mutable list, so later appends never touch the
            // caller's list.
            this.errorMsgList = new ArrayList<>(Collections.unmodifiableList(errorMsgList));
        }

        private boolean isSuccess;

        private List<String> errorMsgList;

        public boolean isSuccess() {
            return isSuccess;
        }

        public void setSuccess(boolean isSuccess) {
            this.isSuccess = isSuccess;
        }

        public List<String> getErrorMsgList() {
            // Callers get a read-only view and add messages only through addErrorMsgList.
            return Collections.unmodifiableList(errorMsgList);
        }

        public void addErrorMsgList(List<String> errorMsgList) {
            if (this.errorMsgList == null) {
                this.errorMsgList = new ArrayList<>();
            }
            this.errorMsgList.addAll(errorMsgList);
        }

    }

    /**
     * Maps an item's data type to the entry field that stores it. Amount items map by currency
     * type, 1 to calamountvalue and 2 to oriamountvalue. Any other data type or currency type
     * yields an empty string.
     */
    private String getFieldKey(String dataType) {
        // 分数据类型：金额、文本、数值、日期
        String type = "";
        switch (dataType) {
            case "num":
                type = "numvalue";
                break;
            case "text":
                type = "textvalue";
                break;
            case "date":
                type = "datevalue";
                break;
            case "amount":
                // 1--本位币金额；2--原币金额
                if (getCurrencyType() == 1) {
                    type = "calamountvalue";
                } else if (getCurrencyType() == 2) {
                    type = "oriamountvalue";
                }
                break;
            default:
        }
        return type;
    }

    /**
     * 金额显示类型（本位币/原币）
     */
    private int getCurrencyType() {
        return conf.getCurrencyType();
    }

    /**
     * 按档案编号和任务id查询数据
     */
    private Map<String, Map> getAllDataToMap(SWCDataServiceHelper swcHelper, List<String> keys, Long calTaskId) {
        // Loads the task's records for the given file numbers and indexes them three ways. If two
        // records share a file number and period, the later one in query order replaces the
        // earlier one in keyAndIdMap.
        HSASCalListHelper helper = new HSASCalListHelper();
        Map<String, Map> map = new HashMap<>(16);
        Map<String, Long> keyAndIdMap = new HashMap<>(16);
        Map<Long, Set<Long>> pidAndIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> dbResult = new HashMap<>(16);
        DynamicObject[] dys = helper.queryAllData(swcHelper, keys, calTaskId);
        for (int i = 0; i < dys.length; i++) {
            DynamicObject dy = dys[i];
            String salaryFileNum = dy.getString("salaryfile.number");
            // Dates are formatted with the same day pattern used by checkFileNum, so the keys from
            // the file and from the database match.
            String belongStartDateStr = SWCDateTimeUtils.format(dy.getDate("belongstartdate"), fmt);
            String belongEndDateStr = SWCDateTimeUtils.format(dy.getDate("belongenddate"), fmt);
            String key = getDataKey(salaryFileNum, belongStartDateStr, belongEndDateStr);
            Long id = dy.getLong("id");
            Long pid = dy.getLong("calmainid");
            // Child records are grouped under their parent calmainid in query order. Records with
            // pid 0 appear only in the other two maps.
            if (pid != 0) {
                Set<Long> idSet = pidAndIdMap.get(pid);
                if (idSet == null) {
                    idSet = new LinkedHashSet<>(16);
                }
                idSet.add(id);
                pidAndIdMap.put(pid, idSet);
            }
            keyAndIdMap.put(key, id);
            dbResult.put(id, dy);
        }
        // The map keys "keyandidmap", "pidandidmap" and "dbresult" are the ones importData reads
        // back, and the values are stored untyped.
        map.put("keyandidmap", keyAndIdMap);
        map.put("pidandidmap", pidAndIdMap);
        map.put("dbresult", dbResult);
        return map;
    }

    /**
     * Builds the row key as fileNum_start_end; the dates must already be yyyy-MM-dd strings for
     * keys to match.
     */
    private String getDataKey(String salaryFileNum, String belongStartDateStr, String belongEndDateStr) {
        return String.format("%s_%s_%s", salaryFileNum, belongStartDateStr, belongEndDateStr);
    }

    private void resolveExcel() {
        resolve(conf.getUrlLoggers());
    }

    /**
     * 解析excel文件
     *
     * @param urls
     */
    public void resolve(Map<String, HSASCalTableImportLogger> urls) {
        // Each file is opened twice: first as a full workbook to count rows, then as a stream for
        // the sheet handler.
        HSASCalTableImportSheetHandler sheetHandler = null;
        ExcelReader excelReader = null;
        for (Map.Entry<String, HSASCalTableImportLogger> url : urls.entrySet()) {
            String path = url.getKey();
            log.info(conf.getPageId() + "----准备解析文件----" + path);
            FileService service = FileServiceFactory.getAttachmentFileService();
            HSASCalTableImportLogger importLogger = conf.getUrlLoggers().get(path);
            // 根据文件url获取数据库存储的文档的input stream
            try (InputStream in = service.getInputStream(path); Workbook wb = WorkbookFactory.create(in)) {
                // getLastRowNum is zero-based, so adding one stores the row count of the first
                // sheet as lastRowIndex for progress and for the failed-row check. A failure here
                // is only logged, and reading continues.
                int rowCount = wb.getSheetAt(0).getLastRowNum();
                importLogger.setLastRowIndex(rowCount + 1);
            } catch (Exception e) {
                log.error(e);
            }
            try (InputStream in = service.getInputStream(path)) {
                excelReader = new ExcelReader();
                // The handler gets the shared config and this file's logger, and the config holds
                // the queue that importData drains for this path.
                sheetHandler = new HSASCalTableImportSheetHandler(conf, importLogger, path);
                excelReader.read(in, sheetHandler);
            } catch (Exception e) {
                Throwable cause = e.getCause();
                String errorMsg = "";
                // A business exception wrapped as the cause gives its own message. Any other
                // failure is logged with the formatted exception. Either way the message is
                // recorded against row 0 of the file's logger.
                if (cause instanceof KDBizException) {
                    url.getValue().log(0, cause.getMessage());
                    errorMsg = cause.getMessage();
                } else {
                    url.getValue().log(0, ImportLogger.formatException(e));
                    errorMsg = ImportLogger.formatException(e);
                }
                log.error(e);
                // 放入空数据并标记该文件解析结束
                conf.getDataQueues().get(path).add(new HSASCalTableImportBillData(new JSONObject(), 0, 0));
                conf.setComplete(path);
                conf.feedbackProgress(100, null, errorMsg);
            }
        }
    }

    /**
     * Rereads the original upload and passes it to the failed-row sheet handler together with the
     * file's logger. That logger holds the per-row messages and saved row indexes collected by
     * importData, and the handler uses them to build the error file. Any error, including an
     * Error, is logged and recorded against row 0 instead of being thrown.
     */
    private void outputFailedData(Map.Entry<String, HSASCalTableImportLogger> urlLogger) {
        InputStream input = null;
        FileService service = FileServiceFactory.getAttachmentFileService();
        try {
            log.info(conf.getPageId() + "。。。引入准备生成错误数据文件------" + urlLogger.getKey());
            // 根据文件url获取数据库存储的文档的input stream
            input = service.getInputStream(urlLogger.getKey());
            // 根据输入流生成sheetHandler
            HSASCalTableImportFailedSheetHandler sheetHandler =
                new HSASCalTableImportFailedSheetHandler(conf, urlLogger.getValue(), service);
            // 创建excel读取器
            ExcelReader excelReader = new ExcelReader();
            // 开始解析数据
            excelReader.read(input, sheetHandler);
        } catch (Throwable e) {
            log.error(e);
            urlLogger.getValue().log(0, e);
        }
    }
}
