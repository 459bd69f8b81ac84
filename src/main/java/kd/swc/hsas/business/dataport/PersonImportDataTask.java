package kd.swc.hsas.business.dataport;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.ImportLogHelper;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsas.business.person.PersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 引入任务
 */
public class PersonImportDataTask implements Callable<Object> {

    /**
     * 日志记录器
     */
    private static Log log = LogFactory.getLog(PersonImportDataTask.class);

    /**
     * 每批次引入的数据上限
     */
    private static final int BATCH_IMPORT_SIZE = 300;

    /**
     * 引入缓存的key格式
     */
    private static final String IMPORT_NUMBER_FORMAT = "IMPORT_%s_%s";

    /**
     * Request 上下文
     */
    private RequestContext ctx;

    /**
     * 引入配置
     */
    private PersonImportConfig conf;

    /**
     * 引入操作
     */
    private String action;

    /**
     * 构造方法
     *
     * @param ctx
     *            Request 上下文
     * @param conf
     *            引入配置信息
     * @param action
     *            引入操作类型
     */
    public PersonImportDataTask(RequestContext ctx, PersonImportConfig conf, String action) {
        // The context is captured on the submitting thread so that call can install a copy of it
        // on the worker thread.
        this.ctx = ctx;
        this.conf = conf;
        this.action = action;
    }

    /**
     * 获取引入缓存的key
     */
    public static String getCacheKey(String mainEntityId, String pageId) {
        // Builds "IMPORT_<entity>_<page>" and cuts it to at most 50 characters, so a formatted key
        // of 60 characters keeps only its first 50, while a 30-character key is returned whole.
        String cacheKey = String.format(IMPORT_NUMBER_FORMAT, mainEntityId, pageId);
        return cacheKey.substring(0, Math.min(cacheKey.length(), 50));
    }

    /**
     * 分别执行解析数据或引入数据
     */
    @Override
    public Object call() throws Exception {
        try {
            // Installs a copy of the captured request context on this thread, so
            // RequestContext.get() in removeImportCache and setValueIfValNotExist resolves the
            // importing user; it is reset to null in the finally block.
            RequestContext.copyAndSet(ctx);
            // Only "resolveExcel" and "importData" do any work; any other action falls to the
            // empty default and the method returns null.
            switch (action) {
                case "resolveExcel":
                    log.info(conf.getFormView().getPageId() + "。。。引入线程开始解析数据。。。");
                    resolve(conf.getUrlLoggers());
                    log.info(conf.getFormView().getPageId() + "。。。引入线程开始解析数据。。。结束");
                    break;
                case "importData":
                    log.info(conf.getFormView().getPageId() + "。。。引入线程开始引入数据。。。");
                    importData();
                    log.info(conf.getFormView().getPageId() + "。。。引入线程开始引入数据。。。结束");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            log.error(e);
            // On any failure the cache entries for every file of this config are released before
            // the exception is rethrown wrapped in a RuntimeException; for the import stage the
            // finally block releases them again, which removeImportCache tolerates because
            // removing absent names changes nothing and a missing set returns early.
            removeImportCache(conf.getImportEntityRel().getMainEntity().getEntityId(), conf.getUrlLoggers().keySet());
            throw new RuntimeException(e);
        } finally {

            // Only the import stage releases the cache entries on normal completion; after a
            // successful parse they stay in place for the import stage that follows.
            if (SWCStringUtils.equals("importData", action)) {
                removeImportCache(conf.getImportEntityRel().getMainEntity().getEntityId(), conf.getUrlLoggers().keySet());
            }

            // Clears the thread's request context so it does not outlive this task.
            RequestContext.set(null);
        }
        return null;
    }

    /*
     * 解析需要引入的数据。
     */
    private void resolve(Map<String, PersonImportLogger> urlLoggers) {
        // One file service and one reader serve every file, while each file gets its own sheet
        // handler bound to the queue registered under its path.
        FileService service = FileServiceFactory.getAttachmentFileService();
        ExcelReader excelReader = new ExcelReader();
        PersonImportSheetHandler importSheetHandler;

        for (Map.Entry<String, PersonImportLogger> urlLogger : urlLoggers.entrySet()) {
            String path = urlLogger.getKey();
            log.info(conf.getFormView().getPageId() + "----引入准备下载文件----" + path);
            // try-with-resources closes each file's stream, whether its sheet is read fully or
            // fails.
            try (InputStream in = service.getInputStream(path)) {
                importSheetHandler = new PersonImportSheetHandler(conf, path,
                    conf.getDataQueues().get(path));
                excelReader.read(in, importSheetHandler);
            } catch (Throwable e) {
                // When the failure wraps a KDBizException, its own message is logged against row
                // 0; any other failure is logged at row 0 as a formatted exception.
                Throwable cause = e.getCause();
                if (cause instanceof KDBizException) {
                    urlLogger.getValue().putRowError(0, cause.getMessage());
                } else {
                    urlLogger.getValue().putRowError(0, ImportLogger.formatException(e));
                }
                log.error(e);
                log.error("path: " + path);
                // Pushes a row built from an empty JSONObject with indexes 0 and marks the path
                // complete, so the import loop for this file can drain the queue and stop instead
                // of waiting for rows that will never come.
                conf.getDataQueues().get(path).add(new ImportBillData(new JSONObject(), 0, 0));
                conf.addCompleteUrl(path);
            }
        }
    }

    /**
     * 引入数据，包括参数校验和保存
     *
     */
    private void importData() throws Exception {
        // Files are handled one after another in the iteration order of getUrlLoggers, each with
        // its own reimport queue.
        Map<String, LinkedBlockingQueue<ImportBillData>> dataQueueMap = null;
        boolean isTimeOut;
        try {
            dataQueueMap = conf.getDataQueues();
            for (Map.Entry<String, PersonImportLogger> urlloggers : conf.getUrlLoggers().entrySet()) {
                LinkedBlockingQueue<ImportBillData> dataQueue = dataQueueMap.get(urlloggers.getKey());
                PersonImportLogger importLogger = urlloggers.getValue();
                // Capacity is 3 × 300 = 900 rows; putReimportDataIntoQueue uses put, which blocks
                // while the queue is full.
                LinkedBlockingQueue<ImportRowInfo> reimportDataQueue = new LinkedBlockingQueue<>(3 * BATCH_IMPORT_SIZE);

                ImportEntityRel importEntityRel = conf.getImportEntityRel();
                Map<String, String> entityOpRel = importEntityRel.getEntityOpRel();
                isTimeOut = doImport(urlloggers, dataQueue, reimportDataQueue, importEntityRel, entityOpRel,
                    importLogger);
                // The reimport pass is skipped when the main loop gave up after repeated empty
                // polls.
                if (!isTimeOut) {
                    doReimport(urlloggers, reimportDataQueue, importEntityRel, entityOpRel, importLogger);
                }
            }
        } catch (Exception e) {
            // Logs the database write failure; the original exception is rethrown on both paths,
            // whether or not closing the buffer fails.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                log.error("写数据库操作报错。" + baos, e);
            } catch (Exception error) {
                log.error("解析导入的错误报告发生错误。" + error);
                throw e;
            }
            throw e;
        } finally {
            // Runs whether or not the import failed, so the log record and final progress are
            // always written, with the per-file loggers stored under "info".
            Map<String, Object> retdata = new HashMap<>(16);
            retdata.put("complete", Boolean.TRUE);
            retdata.put("info", conf.getUrlLoggers());

            PersonImportLogger totalImportLogger = new PersonImportLogger();
            for (Map.Entry<String, PersonImportLogger> urlLogger : conf.getUrlLoggers().entrySet()) {
                PersonImportLogger importLogger = urlLogger.getValue();
                // The failed count is the number of distinct row indexes holding errors, not the
                // number of messages, so a row with three messages counts once.
                int failQty = importLogger.getLogCache().size();
                importLogger.setFailed(failQty);

                // Total, success, failed and both row indexes are summed across files into one
                // aggregate logger used for the log record and the final progress.
                totalImportLogger.setTotal(totalImportLogger.getTotal() + importLogger.getTotal());
                totalImportLogger.setSuccess(totalImportLogger.getSuccess() + importLogger.getSuccess());
                totalImportLogger.setFailed(totalImportLogger.getFailed() + failQty);
                totalImportLogger.setRowIndex(totalImportLogger.getRowIndex() + importLogger.getRowIndex());
                totalImportLogger.setLastRowIndex(totalImportLogger.getLastRowIndex() + importLogger.getLastRowIndex());

                // A file is skipped only when it has no failed rows and its row index reached
                // lastRowIndex - 1; for example, with lastRowIndex 101 a row index of 100 counts
                // as complete, while 90 still writes a failed-data file.
                if (failQty <= 0 && importLogger.getRowIndex() >= (importLogger.getLastRowIndex() - 1)) {
                    continue; // 没有失败行且导入完成
                }
                outputFailedData(urlLogger); // 存在失败的行或者没有导入完整的数据，记录
            }
            // Runs after the failed-data files have been written, so those handlers see the
            // unshifted row keys, while the serialized result carries keys reduced by one.
            resetErrorMsgIndex(retdata);
            // Stores the whole result as JSON under the config's log id, together with the
            // aggregate total and failed counts.
            ImportLogHelper.logAll(conf.getLogId(), JSON.toJSONString(retdata), totalImportLogger.getTotal(),
                totalImportLogger.getFailed());

            // Only this final report sets 100%, because syncFeedbackProgree caps batch progress at
            // 99.
            conf.feedbackProgress(100, totalImportLogger, null);
        }
    }

    /**
     * 执行导入数据的基本操作：先从缓存队列获取数据，根据数据还原组装出需要实体的动态对象实例，进行校验，
     * 再执行保存，保存失败时批次中没有错误的数据存放到重新导入的队列里，延后再次保存。
     */
    private boolean doImport(Map.Entry<String, PersonImportLogger> urlloggers, LinkedBlockingQueue<ImportBillData> dataQueue,
        LinkedBlockingQueue<ImportRowInfo> reimportDataQueue, ImportEntityRel importEntityRel,
        Map<String, String> entityOpRel, PersonImportLogger importLogger) throws InterruptedException {
        // Returns true only when the loop stopped because of repeated empty polls rather than
        // because the file was fully consumed.
        boolean isTimeOut = false;
        int timeout = 0;
        // Keeps polling while the parser has not marked this file complete, or while rows remain
        // queued after it has.
        while (!conf.isComplete(urlloggers.getKey()) || !dataQueue.isEmpty()) {
            // Each empty poll waits up to one minute and increments the counter, and any batch
            // with data resets it to 0; the sixth consecutive empty poll raises it to 6, so the
            // next pass stops the loop after roughly six idle minutes.
            if (timeout > 5) {
                isTimeOut = true;
                break;
            }
            List<ImportBillData> rowdatas = new ArrayList<>(10);
            // Blocks up to one minute for the first row of a batch; null means nothing arrived in
            // that time.
            ImportBillData rowdata = dataQueue.poll(1, TimeUnit.MINUTES);
            if ((null != rowdata) && (!rowdata.isEmpty())) {
                rowdatas.add(rowdata);
                // Takes up to 300 more waiting rows, so a batch holds at most 301, and then empty
                // marker rows are filtered out of it.
                dataQueue.drainTo(rowdatas, BATCH_IMPORT_SIZE);
                rowdatas = rowdatas.stream().filter(data -> !data.isEmpty()).collect(Collectors.toList());
                timeout = 0;
            } else {
                // A timed-out poll and an empty marker row both count as an idle poll.
                log.info(conf.getFormView().getPageId() + "...read...null");
                timeout++;
                continue;
            }

            // Converts raw rows to row infos, leaving out rows that already have errors logged,
            // for example from parsing.
            List<ImportRowInfo> rowInfos = getImportRowInportantInfo(rowdatas, importLogger);

            // Each following step only works on rows that have no errors so far, because objects
            // are filtered through getQualifiedMultiEntityDyobjs, so an error raised in assembly
            // keeps that row out of validation and saving.
            assembleImportData(importEntityRel, rowInfos, importLogger);

            // Validation errors are logged by row index and exclude those rows from the save
            // below.
            validateImportData(importEntityRel, entityOpRel, rowInfos, importLogger);

            // 调用插件API
            fireImplementAPIEvent(rowInfos, importLogger);

            // Saves the batch; if any entity's save fails, the batch is rolled back and its
            // error-free rows go to reimportDataQueue.
            importData(importEntityRel, entityOpRel, rowInfos, reimportDataQueue, importLogger);

            // 反馈进度
            syncFeedbackProgree(rowdatas, importLogger);
        }
        return isTimeOut;
    }

    /**
     * 执行数据重新导入
     */
    private void doReimport(Map.Entry<String, PersonImportLogger> urlloggers,
        LinkedBlockingQueue<ImportRowInfo> reimportDataQueue, ImportEntityRel importEntityRel,
        Map<String, String> entityOpRel, PersonImportLogger importLogger) throws InterruptedException {

        // Repeats the main loop's shape over the reimport queue, but only the save step runs,
        // since rows were already assembled and validated.
        int timeout = 0;

        while (!conf.isComplete(urlloggers.getKey()) || !reimportDataQueue.isEmpty()) {

            if (timeout > 5) {
                break;
            }

            List<ImportRowInfo> rowInfos = new ArrayList<>(10);
            // When the poll times out it returns null, the batch list stays empty, and importData
            // finds nothing to save because the main entity's list is empty.
            ImportRowInfo rowInfo = reimportDataQueue.poll(1, TimeUnit.MINUTES);
            if ((null != rowInfo) && (!rowInfo.isEmpty())) {
                rowInfos.add(rowInfo);

                reimportDataQueue.drainTo(rowInfos, BATCH_IMPORT_SIZE);
                rowInfos = rowInfos.stream().filter(data -> !data.isEmpty()).collect(Collectors.toList());
            } else if (null != rowInfo && rowInfo.isEmpty()) {
                log.info(conf.getFormView().getPageId() + "...read...null");
                timeout++;
                continue;
            }

            // Saves through the same path as the first pass, passing the same reimport queue.
            importData(importEntityRel, entityOpRel, rowInfos, reimportDataQueue, importLogger);
        }
    }

    /**
     * 日志表中存储的行号减一
     * 
     * @param retdata
     *            日志数据
     */
    @SuppressWarnings("unchecked")
    private void resetErrorMsgIndex(Map<String, Object> retdata) {

        // The "info" entry holds the same logger map as conf.getUrlLoggers(), so replacing each
        // logger's cache here changes the loggers themselves.
        Map<String, PersonImportLogger> personImportLoggers = (Map<String, PersonImportLogger>)retdata.get("info");

        for (Map.Entry<String, PersonImportLogger> personImportLoggerEntry : personImportLoggers.entrySet()) {

            PersonImportLogger personImportLogger = personImportLoggerEntry.getValue();

            Map<Integer, List<ImportLogger.ImportLog>> importLogs = personImportLogger.getLogCache();

            Map<Integer, List<ImportLogger.ImportLog>> tempImpotLogs = new HashMap<>(16);

            for (Map.Entry<Integer, List<ImportLogger.ImportLog>> importLogEntry : importLogs.entrySet()) {

                // Row indexes were stored as startIndex + 1, so shifting down by one restores the
                // start index; an error logged at row 8 is stored under key 7.
                tempImpotLogs.put(importLogEntry.getKey() - 1, importLogEntry.getValue());
            }

            personImportLogger.setLogCache(tempImpotLogs);
        }
    }

    /**
     * 释放缓存
     */
    private void removeImportCache(String entityId, Set<String> urls) {
        ISWCAppCache appCache = SWCAppCache.get("hsasimport");
        String userId = RequestContext.get().getUserId();
        Set<String> fileNames = (Set<String>)appCache.get(userId, Set.class);

        // 缓存可能已被释放
        if (null == fileNames) {
            return;
        }

        for (String url : urls) {
            fileNames.remove(entityId + "_" + PersonImportHelper.getImportFileName(url));
        }

        // Writes the reduced set back while entries remain, and drops the user's key once the set
        // becomes empty.
        if (!fileNames.isEmpty()) {
            appCache.put(userId, fileNames);
        } else {
            appCache.remove(userId);
        }
    }

    /**
     * 对导入的数据对象进行校验
     */
    private void validateImportData(ImportEntityRel importEntityRel, Map<String, String> entityOpRel,
        List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        // Only objects of rows without logged errors are validated.
        Map<String, List<DynamicObject>> multiEntityDyobjRel =
            getQualifiedMultiEntityDyobjs(importEntityRel, rowInfos, importLogger);
        Map<String, OperationResult> operationResults = new HashMap<>(16);

        // Validation is skipped when the main entity has no qualifying objects, even if other
        // entities do.
        if (!isImportDataEmpty(importEntityRel, multiEntityDyobjRel)) {
            for (Map.Entry<String, List<DynamicObject>> entrySet : multiEntityDyobjRel.entrySet()) {
                String entityId = entrySet.getKey();
                String opKey = entityOpRel.get(entityId);
                // Entities with no operation key in entityOpRel are not validated, and their
                // objects pass to the save step unchecked.
                DynamicObject[] multiEntityDyobjRelArray = entrySet.getValue().stream().toArray(DynamicObject[]::new);

                if (!SWCStringUtils.isEmpty(opKey)) {
                    OperateOption operateOption = OperateOption.create();
                    // The "op" = "validate" and "import" = "1" variables are passed to the
                    // operation through OperateOption.
                    operateOption.setVariableValue("op", "validate");
                    operateOption.setVariableValue("import", "1");

                    OperationResult operationResult =
                        OperationServiceHelper.executeOperate(opKey, entityId, multiEntityDyobjRelArray, operateOption);
                    operationResults.put(entityId, operationResult);
                }
            }

            // Maps each error back to the row whose object carries the failing primary key, which
            // excludes that row from the save.
            assembleErrorInfosDuringValidate(operationResults, importEntityRel, rowInfos, importLogger);
            operationResults.clear();
        }
    }

    /**
     * 保存数据，如果保存报错，将数据放入重新导入队列里，等待下一次导入
     */
    public void importData(ImportEntityRel importEntityRel, Map<String, String> entityOpRel,
        List<ImportRowInfo> rowInfos, LinkedBlockingQueue<ImportRowInfo> reimportDataQueue,
        PersonImportLogger importLogger) {

        // Recomputes qualifying objects, so rows that failed validation or were rejected by
        // plugins are not saved.
        Map<String, List<DynamicObject>> multiEntityDyobjRel =
            getQualifiedMultiEntityDyobjs(importEntityRel, rowInfos, importLogger);
        Map<String, OperationResult> operationResults = new HashMap<>(16);

        if (!isImportDataEmpty(importEntityRel, multiEntityDyobjRel)) {
            // All entity saves of the batch share one transaction, which is marked for rollback
            // when any save fails or a KDBizException is thrown, and the handle is always closed.
            TXHandle txHandle = TX.required();
            OperationResult localOperationResult = new OperationResult();

            try {
                localImportData(importEntityRel, multiEntityDyobjRel, operationResults, entityOpRel,
                    localOperationResult, rowInfos, reimportDataQueue, importLogger);
            } catch (KDBizException e) {
                localOperationResult.setSuccess(false);
                log.error("写数据库操作报错。", e);
                // A KDBizException marks every row of the batch with its message, because the
                // rolled-back transaction saved none of them.
                for (ImportRowInfo rowInfo : rowInfos) {
                    importLogger.putRowError(rowInfo.getRowIndex(), e.getMessage());
                }
            } finally {
                if (!localOperationResult.isSuccess()) {
                    txHandle.markRollback();
                }
                txHandle.close();
            }
        }
    }

    public void localImportData(ImportEntityRel importEntityRel, Map<String, List<DynamicObject>> multiEntityDyobjRel,
        Map<String, OperationResult> operationResults, Map<String, String> entityOpRel,
        OperationResult localOperationResult, List<ImportRowInfo> rowInfos,
        LinkedBlockingQueue<ImportRowInfo> reimportDataQueue, PersonImportLogger importLogger) {
        // Operations run in-process through localInvokeOperation, so they join the transaction
        // opened by the caller.
        OperationServiceImpl opImpl = new OperationServiceImpl();

        // Entities are saved in the insertion order of the LinkedHashMap, which follows
        // getMultiEntityIds.
        for (Map.Entry<String, List<DynamicObject>> entrySet : multiEntityDyobjRel.entrySet()) {
            String entityId = entrySet.getKey();
            String opKey = entityOpRel.get(entityId);
            DynamicObject[] multiEntityDyobjRelArray = entrySet.getValue().stream().toArray(DynamicObject[]::new);
            if (!SWCStringUtils.isEmpty(opKey)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("normalsave", "true");
                operateOption.setVariableValue("import", "1");

                OperationResult operationResult =
                    opImpl.localInvokeOperation(opKey, multiEntityDyobjRelArray, operateOption);
                operationResults.put(entityId, operationResult);
            }
        }

        // Errors from every entity are logged before the overall result is decided, so rows get
        // messages from each failing entity.
        boolean isSuccess = assembleErrorInfosDuringImport(operationResults, importEntityRel, rowInfos, importLogger);

        // Because the whole batch rolls back, rows that saved correctly are lost too, which is why
        // error-free rows are queued again; a 10-row batch with one failing row queues the other
        // 9.
        if (!isSuccess) {
            localOperationResult.setSuccess(false);

            putReimportDataIntoQueue(rowInfos, importLogger, reimportDataQueue);
        }
    }

    /**
     * 将批次中没有错误的数据放入重新导入队列
     *
     */
    private void putReimportDataIntoQueue(List<ImportRowInfo> rowInfos, PersonImportLogger importLogger,
        LinkedBlockingQueue<ImportRowInfo> reimportDataQueue) {
        // Any row that has an error logged by now, from any step, is not queued again.
        Set<Integer> errorRowIndexs = importLogger.getLogCache().keySet();
        try {
            for (ImportRowInfo rowInfo : rowInfos) {
                if (!errorRowIndexs.contains(rowInfo.getRowIndex())) {
                    reimportDataQueue.put(rowInfo);
                }
            }
        } catch (Throwable e) {
            log.error("重新导入异常。", e);
            // Any failure, including an interrupted put, becomes a KDBizException, which
            // importData catches to mark every row of the batch with an error.
            throw new KDBizException(ResManager.loadKDString("重新导入异常。", "PersonImportDataTask_1",
                "swc-hsas-business", new Object[0]));
        }
    }

    /**
     * 组装保存错误信息
     */
    public boolean assembleErrorInfosDuringImport(Map<String, OperationResult> operationResults,
        ImportEntityRel importEntityRel, List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        // Starts true and is ANDed with each entity's result, so a single failed entity makes the
        // whole batch fail.
        boolean isSuccess = true;
        for (Map.Entry<String, OperationResult> entrySet : operationResults.entrySet()) {
            assembleImportErrorInfos(operationResults, importEntityRel, rowInfos, importLogger, entrySet, isSuccess);
            isSuccess = isSuccess && entrySet.getValue().isSuccess();
        }
        return isSuccess;
    }

    private void assembleImportErrorInfos(Map<String, OperationResult> operationResults,
        ImportEntityRel importEntityRel, List<ImportRowInfo> rowInfos, PersonImportLogger importLogger,
        Map.Entry<String, OperationResult> entrySet, boolean isSuccess) {

        // Messages are grouped by primary key as a string, and the HashSet drops repeated messages
        // for the same object.
        Map<String, Set<String>> opErrorInfos = new HashMap<>(16);
        String entityId = entrySet.getKey();
        OperationResult operationResult = entrySet.getValue();

        // Successful results add no errors.
        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                String pkId = String.valueOf(operateInfo.getPkValue());
                if (!opErrorInfos.containsKey(pkId)) {
                    Set<String> errorMsg = new HashSet<>();
                    opErrorInfos.put(pkId, errorMsg);
                }
                opErrorInfos.get(pkId).add(operateInfo.getMessage());
            }
            assembleErrorRowInfoInRowInfo(entityId, opErrorInfos, rowInfos, importLogger);
        }
    }

    /**
     * 同步反馈执行进度
     */
    private void syncFeedbackProgree(List<ImportBillData> rowdatas, PersonImportLogger importLogger) {
        // Uses the end index of the last row in the filtered batch; the first row was checked to
        // be non-empty, so the list is never empty here.
        int lastEndIndex = rowdatas.get(rowdatas.size() - 1).getEndIndex();
        int lastRowIndex = importLogger.getLastRowIndex();

        // With lastRowIndex 0 the percentage is not computed, which avoids dividing by zero.
        if (0 != lastRowIndex) {
            int failQty = importLogger.getLogCache().size();
            importLogger.setFailed(failQty);
            // Success is total minus failed, floored at 0.
            int sucessQty = importLogger.getTotal() - failQty;
            importLogger.setSuccess(sucessQty < 0 ? 0 : sucessQty);
            // Progress is lastEndIndex × 100 / lastRowIndex capped at 99; for example, 150 of 300
            // gives 50, and 300 of 300 still reports 99.
            conf.feedbackProgress(Math.min(99, (lastEndIndex * 100) / lastRowIndex), importLogger, null);
        }

        int failTotal = importLogger.getLogCache().size();
        log.info(String.format("----import %s --batch--succeed = %d--failed = %d", importLogger.getSrcFile(),
            (importLogger.getTotal() - failTotal), failTotal));
    }

    /**
     * 获取可以保存的数据对象：根据错误行号从全部数据中剔除有错误的行
     */
    public Map<String, List<DynamicObject>>
        getQualifiedMultiEntityDyobjs(ImportEntityRel importEntityRel, List<ImportRowInfo> rowInfos,
            PersonImportLogger importLogger) {

        // LinkedHashMap keeps the order of getMultiEntityIds, and every id gets a list, possibly
        // empty, so a lookup for a configured entity never returns null.
        Map<String, List<DynamicObject>> multiEntityDyobjs = new LinkedHashMap<>(16);
        List<String> entityIds = importEntityRel.getMultiEntityIds();

        for (String entityId : entityIds) {
            multiEntityDyobjs.put(entityId, new ArrayList<>(10));
        }

        Set<Integer> errorRowIndexs = importLogger.getLogCache().keySet();

        for (ImportRowInfo rowInfo : rowInfos) {
            // A row with any logged error contributes no object to any entity, so its related
            // objects are never saved on their own.
            if (!errorRowIndexs.contains(rowInfo.getRowIndex())) {

                for (String entityId : entityIds) {
                    if (null != rowInfo.getEntityDyobj(entityId)) {
                        multiEntityDyobjs.get(entityId).add(rowInfo.getEntityDyobj(entityId));
                    }
                }
            }
        }
        return multiEntityDyobjs;
    }

    /**
     * 判断导入数据是否为空
     */
    public boolean isImportDataEmpty(ImportEntityRel importEntityRel,
        Map<String, List<DynamicObject>> multiEntityDyobjRel) {
        boolean isEmpty = true;
        // Emptiness is judged by the main entity's list alone; rows that produced objects only for
        // other entities do not count.
        String mainEntityId = importEntityRel.getMainEntity().getEntityId();
        List<DynamicObject> mainEntityDyobjs = multiEntityDyobjRel.get(mainEntityId);

        if (!mainEntityDyobjs.isEmpty()) {
            isEmpty = false;
        }

        return isEmpty;
    }

    /**
     * 组装校验错误信息
     */
    private void assembleErrorInfosDuringValidate(Map<String, OperationResult> operationResults,
        ImportEntityRel importEntityRel, List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        for (Map.Entry<String, OperationResult> entrySet : operationResults.entrySet()) {
            assembleValidateErrorInfos(rowInfos, importLogger, entrySet);
        }
    }

    private void assembleValidateErrorInfos(List<ImportRowInfo> rowInfos, PersonImportLogger importLogger,
        Map.Entry<String, OperationResult> entrySet) {
        OperationResult operationResult = entrySet.getValue();
        // Unlike the save path, the row matching runs even on success, with an empty map that adds
        // no errors.
        Map<String, Set<String>> opErrorInfos = new HashMap<>(16);

        if (!operationResult.isSuccess()) {
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                String pkId = String.valueOf(operateInfo.getPkValue());
                if (!opErrorInfos.containsKey(pkId)) {
                    Set<String> errorMsg = new HashSet<>();
                    opErrorInfos.put(pkId, errorMsg);
                }
                opErrorInfos.get(pkId).add(operateInfo.getMessage());
            }
        }

        assembleErrorRowInfoInRowInfo(entrySet.getKey(), opErrorInfos, rowInfos, importLogger);
    }

    /**
     * 记录有问题行的错误信息
     */
    private void assembleErrorRowInfoInRowInfo(String entityId, Map<String, Set<String>> opErrorInfos,
        List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        // Each primary key is compared with the "id" of every row's object for this entity; ids
        // come from genLongId in genDynamicObject, so a pk such as 12345 matches the single row
        // whose object id is "12345", and all its messages go to that row's index.
        for (Map.Entry<String, Set<String>> entrySet : opErrorInfos.entrySet()) {

            for (ImportRowInfo rowInfo : rowInfos) {
                DynamicObject dyobj = rowInfo.getEntityDyobj(entityId);
                if (null != dyobj && SWCStringUtils.equals(entrySet.getKey(), dyobj.getString("id"))) {
                    importLogger.putRowError(rowInfo.getRowIndex(), entrySet.getValue());
                }
            }
        }
    }

    /**
     * 组装引入的数据：包括基础资料字段的赋值、引入数据的赋值、引入数据关联数据的赋值
     */
    private void assembleImportData(ImportEntityRel importEntityRel, List<ImportRowInfo> rowInfos,
        PersonImportLogger importLogger) {
        // Runs in two passes: each row first builds its objects and collects raw basedata values,
        // then one query per basedata entity and import key resolves the values for all rows at
        // once before the fields are filled.
        List<String> entityIds = importEntityRel.getMultiEntityIds();
        Map<String, Map<String, List<String>>> basedataValMap = new HashMap<>(16);

        // The map returned by the beforeGenDyobjData plugins is shared with the per-row assemble
        // event and the after-assembly event.
        Map<String, Object> data = new HashMap<>(16);
        fireBeforeGenDyobjDataEvent(data, rowInfos);

        for (ImportRowInfo rowInfo : rowInfos) {

            for (String entityId : entityIds) {
                genDynamicObject(entityId, rowInfo, importLogger, basedataValMap);
            }

            // Parent links are set only after every entity object of the row exists.
            fillImportDataRelPkId(importEntityRel, rowInfo);

            // A plugin that rejects the row logs an error for it, which keeps the row out of
            // validation and saving.
            fireAssembleDataEvent(rowInfo, importLogger, data);
        }

        // basedataValMap is keyed by basedata entity, then import key, then holds the raw values
        // collected from every row of the batch.
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = getBasedataRel(basedataValMap);
        Map<String, Object> fillData = new HashMap<>(16);

        // Plugins see the query results before any field is filled and can return data that the
        // fill step and later events receive.
        fireBeforeFillBasedataEvent(fillData, basedataValRels);
        fillBasedataIntoMultiEntityDyobjRel(importEntityRel, basedataValRels, rowInfos, importLogger, fillData);
        fireAfterAssembleDataEvent(rowInfos, fillData, importLogger, data);
    }

    private void fillBasedataIntoMultiEntityDyobjRel(ImportEntityRel importEntityRel,
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, List<ImportRowInfo> rowInfos,
        PersonImportLogger importLogger, Map<String, Object> fillData) {
        List<String> entityIds = importEntityRel.getMultiEntityIds();
        for (ImportRowInfo rowInfo : rowInfos) {
            for (String entityId : entityIds) {
                fillBasedataInEntityDyobj(importEntityRel, entityId, basedataValRels, rowInfo, importLogger, fillData);
            }
        }
    }

    /**
     * 填充基础资料字段：填充基础资料字段之前，需要经过两个插件的处理：特殊周期下的基础资料字段填充，特殊使用状态下的基础资料字段填充 如果特殊周期下的基础资料字段填充返回不通过，则不处理；
     * 如果 使用状态不符合要求，则取消赋值并且对错误数据进行记录。
     *
     */
    @SuppressWarnings("unchecked")
    private void fillBasedataInEntityDyobj(ImportEntityRel importEntityRel, String entityId,
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, ImportRowInfo rowInfo,
        PersonImportLogger importLogger, Map<String, Object> fillData) {
        // Row index and per-entity JSON come from the row; a row with no object for this entity is
        // skipped.
        int rowIndex = rowInfo.getRowIndex();
        JSONObject rowData = rowInfo.getData();
        DynamicObject dyobj = rowInfo.getEntityDyobj(entityId);

        if (null != dyobj) {
            DynamicObjectType dyobjType = dyobj.getDynamicObjectType();
            // Not null whenever dyobj exists, because genDynamicObject creates an object only when
            // the row has a JSON section for the entity.
            JSONObject entityDataJSON = rowData.getJSONObject(entityId);

            for (String fieldId : entityDataJSON.keySet()) {

                DynamicProperty basedataDP = dyobjType.getProperty(fieldId);

                // Only keys that are basedata properties of the object's type are resolved; other
                // keys were handled when the object was built.
                if (basedataDP instanceof BasedataProp) {
                    fillBasedata(entityDataJSON, fieldId, basedataDP, basedataValRels, dyobj, fillData, rowIndex,
                        importLogger);
                }
            }
        }
    }

    private void fillBasedata(JSONObject entityDataJSON, String fieldId, DynamicProperty basedataDP,
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels, DynamicObject dyobj,
        Map<String, Object> fillData, int rowIndex, PersonImportLogger importLogger) {
        // Each basedata cell is a JSON object whose "importprop" names the basedata property that
        // was imported, such as number or name, and that holds the value under that key.
        JSONObject basedataJSON = entityDataJSON.getJSONObject(fieldId);
        String importKey = basedataJSON.getString("importprop");
        BasedataProp basedataProp = (BasedataProp)basedataDP;
        String basedataEntityId = basedataProp.getBaseEntityId();

        // Results are looked up first by basedata entity, then by import key.
        Map<String, Map<String, List<DynamicObject>>> importPropVals = basedataValRels.get(basedataEntityId);
        if ((null != importPropVals) && (!importPropVals.isEmpty())) {
            Map<String, List<DynamicObject>> basedataValsMap = importPropVals.get(importKey);

            if ((null != basedataValsMap) && (!basedataValsMap.isEmpty())) {
                fillBasedataIfValExist(fieldId, basedataDP, basedataValsMap, basedataJSON, importKey, dyobj, fillData,
                    rowIndex, importLogger);

            // 当引入数据没有找到基础资料，即使取消原先存在的数据
            } else if (null != dyobj.get(fieldId)) { // 原有数据存在将之删除，不存在不处理直接跳过
                // At this point the field still holds the raw imported string, so the message
                // shows it before the field is cleared.
                importLogger.putRowError(rowIndex, getBasedNoMatchMsg(basedataDP, importKey, dyobj, fieldId));
                dyobj.set(fieldId, null);
            }
        } else {
            // When no lookup exists for the basedata entity, only must-input fields log an error,
            // but the raw value is cleared either way.
            if (basedataProp.isMustInput()) {
                importLogger.putRowError(rowIndex, getBasedNoMatchMsg(basedataDP, importKey, dyobj, fieldId));
            }
            dyobj.set(fieldId, null);
        }
    }

    /**
     * 存在基资料赋值的情况下，再执行特殊周期插件函数api方法。获取该条基资料数据并校验基资料状态。
     * 
     * @param fieldId
     *            字段
     * @param basedataDP
     *            字段属性
     * @param basedataValsMap
     *            基资料MAP
     * @param basedataJSON
     *            基础资料字段标志
     * @param importKey
     *            key
     * @param dyobj
     *            实体的动态对象
     * @param fillData
     *            填充数据
     * @param rowIndex
     *            读取数据时的真实行索引
     * @param importLogger
     *            引入的日志
     */
    private void fillBasedataIfValExist(String fieldId, DynamicProperty basedataDP,
        Map<String, List<DynamicObject>> basedataValsMap, JSONObject basedataJSON, String importKey,
        DynamicObject dyobj, Map<String, Object> fillData, int rowIndex, PersonImportLogger importLogger) {
        // Looks up the basedata records matching the raw imported value; null means no record
        // matched.
        List<DynamicObject> basedataDyobjs = basedataValsMap.get(basedataJSON.get(importKey));
        // Plugins are asked first, and the last plugin's answer decides; true leaves the field as
        // it is.
        boolean isBreak = fireFillSpecificBasedataBasedOnRelEvent(basedataDP, dyobj, basedataDyobjs, fillData, rowIndex,
            importLogger);
        if (!isBreak) {

            // Three cases: no match clears the field with an error, more than one match counts as
            // a duplicate (two records both numbered "A01" clear the field), and exactly one match
            // goes on to the status check.
            if (null == basedataDyobjs) {
                // 当引入数据没有找到基础资料，即使取消原先存在的数据
                importLogger.putRowError(rowIndex, getBasedNoMatchMsg(basedataDP, importKey, dyobj, fieldId));
                dyobj.set(fieldId, null);
            } else if (basedataDyobjs.size() != 1) {
                // 当引入数据存在多条基础资料，视为重复，取消原数据的值
                importLogger.putRowError(rowIndex, getDuplicateDataErrorMsg(basedataDP, importKey, basedataDyobjs));
                dyobj.set(fieldId, null);
            } else {
                executeSpecialUseStatusEvent(fieldId, basedataDP, basedataDyobjs, basedataJSON, importKey, dyobj,
                    fillData, rowIndex, importLogger);
            }
        }
    }

    /**
     * 执行特殊的使用状态下的基础资料字段的赋值 如果 使用状态和状态都符合要求，则执行赋值；不符合要求则不赋值
     *
     */
    private void executeSpecialUseStatusEvent(String fieldId, DynamicProperty basedataDP,
        List<DynamicObject> basedataDyobjs, JSONObject basedataJSON, String importKey, DynamicObject dyobj,
        Map<String, Object> fillData, int rowIndex, PersonImportLogger importLogger) {

        // The plugins' status hook runs first, and the last plugin's answer decides; true skips
        // the built-in status check.
        boolean isBreak = fireFillBasedataWithSpecialUseStatusEvent(basedataDP, dyobj, basedataDyobjs.get(0), rowIndex,
            importLogger);
        if (!isBreak) {
            DynamicObject basedata = basedataDyobjs.get(0);
            if (isUseStatusQualified(basedata)) {
                // Replaces the raw string with the resolved basedata object.
                dyobj.set(fieldId, basedata);
            } else {
                // The field keeps its raw value, but the logged error keeps the row out of
                // validation and saving.
                importLogger.putRowError(rowIndex,
                    getBasedataStatusUnqualifiedMsg(basedataDP, importKey, dyobj, fieldId));
            }
        }
    }

    /**
     * 判断使用状态是否符合要求
     */
    private boolean isUseStatusQualified(DynamicObject basedata) {
        // 判断基础资料的使用状态：状态是已审核 使用状态是可用
        boolean isQualified = true;
        // Both conditions must hold: status equal to "C" and enable equal to "1". Both properties
        // are among the default select properties, so every fetched record carries them.
        if (!SWCStringUtils.equals(basedata.getString("status"), "C")
            || !SWCStringUtils.equals(basedata.getString("enable"), "1")) {
            isQualified = false;
        }
        return isQualified;
    }

    /**
     * 基础资料数据不存在或不符合字段筛选条件
     * 
     * @param dp
     *            字段属性
     * @param importProp
     *            引入的字段
     * @param dyobj
     *            实体数据动态对象
     * @param fieldId
     *            字段
     * @return 返回错误信息
     */
    private String getBasedNoMatchMsg(DynamicProperty dp, String importProp, DynamicObject dyobj, String fieldId) {
        // Shows the field's display name, the label of the import property and the field's current
        // value, so it has to be built before the field is cleared.
        return String.format(
            ResManager.loadKDString("基础资料(%s)数据不存在或者不符合字段筛选条件：%s\"%s\"", "PersonImportDataTask_11",
                "swc-hsas-business", new Object[0]),
            dp.getDisplayName(), getImportPropDisName(importProp), dyobj.getString(fieldId));
    }

    /**
     * 基础资料数据使用状态不可用造成的不符合字段筛选条件错误信息
     * 
     * @param dp
     *            字段属性
     * @param importProp
     *            引入的字段
     * @param dyobj
     *            实体数据动态对象
     * @param fieldId
     *            字段
     * @return 返回错误信息
     */
    private String getBasedataStatusUnqualifiedMsg(DynamicProperty dp, String importProp, DynamicObject dyobj,
        String fieldId) {
        // Only the display name is used; the import property and the field value are not included
        // in the message.
        return String.format(ResManager.loadKDString("基础资料(%s)数据状态≠已审核 或者 使用状态≠可用", "PersonImportDataTask_10",
            "swc-hsas-business", new Object[0]),
            dp.getDisplayName());
    }

    /**
     * 基础资料数据重复问题
     */
    private String getDuplicateDataErrorMsg(DynamicProperty dp, String importProp,
        List<DynamicObject> basedataDyObjs) {
        // Shows the value from the first duplicate; all duplicates share it, because they were
        // grouped by that value.
        return String.format(ResManager.loadKDString("%s的值在系统中不唯一：%s", "PersonImportDataTask_4", "swc-hsas-business",
            new Object[0]),
            dp.getDisplayName(), basedataDyObjs.get(0).getString(importProp));
    }

    /**
     * 获取引入的字段名称
     */
    private String getImportPropDisName(String importProp) {
        // "number" and "empnumber" both map to the code label and "name" to the name label; any
        // other property gives an empty label.
        if (SWCStringUtils.equals(importProp, "number")
            || SWCStringUtils.equals(importProp, "empnumber")) {
            return ResManager.loadKDString("编码", "PersonImportDataTask_5", "swc-hsas-business", new Object[0]);
        } else if (SWCStringUtils.equals(importProp, "name")) {
            return ResManager.loadKDString("名称", "PersonImportDataTask_6", "swc-hsas-business", new Object[0]);
        }
        return "";
    }

    /**
     * 获取基础资料填充的关联数据
     */
    private Map<String, Map<String, Map<String, List<DynamicObject>>>>
        getBasedataRel(Map<String, Map<String, List<String>>> basedataValMap) {
        // Result shape: basedata entity, then import key, then imported value, then the matching
        // records.
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels = new HashMap<>(16);

        for (Map.Entry<String, Map<String, List<String>>> entrySet : basedataValMap.entrySet()) {
            Map<String, List<String>> importDataMap = entrySet.getValue();
            if (null != importDataMap) {
                for (Map.Entry<String, List<String>> importEntrySet : importDataMap.entrySet()) {
                    assembleBaseDataRel(importEntrySet, entrySet, basedataValRels);
                }
            }
        }
        return basedataValRels;
    }

    private void assembleBaseDataRel(Map.Entry<String, List<String>> importEntrySet,
        Map.Entry<String, Map<String, List<String>>> entrySet,
        Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        String importKey = importEntrySet.getKey();
        String basedataEntityId = entrySet.getKey();
        // Runs one query for each basedata entity and import key pair, using an "in" filter over
        // every value collected from the batch.
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(basedataEntityId);
        QFilter qFilter = new QFilter(importKey, "in", importEntrySet.getValue());

        // Plugins may add properties to the default set before the query runs, for example fields
        // their own fill hooks need.
        Set<String> selectProps = getDefSelectProps();

        fireSetDataBaseSelectPropEvent(basedataEntityId, selectProps);

        DynamicObject[] dyobjs = serviceHelper.query(String.join(",", selectProps), new QFilter[] {qFilter});
        Map<String, List<DynamicObject>> basedataRel = new HashMap<>(16);

        for (DynamicObject dyobj : dyobjs) {
            putBaseDataRel(basedataRel, dyobj, importKey);
        }
        // Merges into any map already stored for this entity, so several import keys of the same
        // basedata entity can coexist.
        Map<String, Map<String, List<DynamicObject>>> importPropVals =
            basedataValRels.getOrDefault(basedataEntityId, new HashMap<>(16));
        importPropVals.put(importKey, basedataRel);
        basedataValRels.put(basedataEntityId, importPropVals);
    }

    /**
     * 存入基资料信息的map
     * 
     * @param basedataRel
     *            基础资料信息
     * @param dbDyobj
     *            基础资料数据实体
     * @param importKey
     *            基础资料引入字段
     */
    private void putBaseDataRel(Map<String, List<DynamicObject>> basedataRel, DynamicObject dbDyobj, String importKey) {
        // Records are grouped by their value of the import key; a group with more than one record
        // is later reported as a duplicate.
        List<DynamicObject> existDyobjs = basedataRel.get(dbDyobj.getString(importKey));
        if (null != existDyobjs) {
            existDyobjs.add(dbDyobj);
        } else {
            existDyobjs = new ArrayList<>(10);
            existDyobjs.add(dbDyobj);
            basedataRel.put(dbDyobj.getString(importKey), existDyobjs);
        }
    }

    /**
     * 获取默认查询字段
     */
    private Set<String> getDefSelectProps() {
        Set<String> defSelectProps = new HashSet<>(16);
        // Splitting on commas and trimming gives exactly five property names.
        String def = "id, name, number, status, enable";
        for (String str : def.split(",")) {
            defSelectProps.add(str.trim());
        }

        return defSelectProps;
    }

    /**
     * 填充引入数据实体数据间的关联关系
     */
    private void fillImportDataRelPkId(ImportEntityRel importEntityRel, ImportRowInfo rowInfo) {
        // For each non-main entity, the field named by getParentFieldId is pointed at the parent
        // entity's record for the same row.
        Map<String, DynamicObject> multiEntityDyobjData = rowInfo.getDyobjs();
        List<ImportEntity> otherEntities = importEntityRel.getOtherEntities();

        for (ImportEntity otherEntity : otherEntities) {
            String entityId = otherEntity.getEntityId();
            String parentEntityId = otherEntity.getParentEntityId();

            DynamicObject dyobj = multiEntityDyobjData.get(entityId);

            if (null != dyobj) {
                // "hsas_taxfiletmp" receives the parent's in-memory object itself; every other
                // entity receives an object generated from the parent's id, which requires the
                // parent object to exist for this row.
                if (entityId.equals("hsas_taxfiletmp")) {
                    dyobj.set(otherEntity.getParentFieldId(), multiEntityDyobjData.get(parentEntityId));
                } else {
                    dyobj.set(otherEntity.getParentFieldId(), PersonHelper.genDyobjById(parentEntityId,
                        multiEntityDyobjData.get(parentEntityId).getLong("id")));
                }
            }
        }
    }

    /**
     * 生成数据对象
     */
    private void genDynamicObject(String entityId, ImportRowInfo rowInfo, PersonImportLogger importLogger,
        Map<String, Map<String, List<String>>> basedataValMap) {

        // A fresh empty object is made for each entity of each row.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityId);
        DynamicObject dyobj = serviceHelper.generateEmptyDynamicObject();
        JSONObject importJSONData = rowInfo.getData().getJSONObject(entityId);

        // Entities without a JSON section for this row get no object, and later steps skip them
        // for that row.
        if (null != importJSONData) {
            Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();

            // Every field of the entity is visited, not only the imported ones, so missing values
            // receive defaults.
            allFields.forEach((fieldKey, dp) -> fillDyobjValue(fieldKey, importJSONData, dyobj, importLogger,
                rowInfo.getRowIndex(), dp, basedataValMap));

            // A new long id is assigned before the object is registered; operation errors are
            // matched back to rows through this id.
            Long pkId = ORM.create().genLongId(entityId);
            dyobj.set("id", pkId);
            rowInfo.putEntityDyobj(entityId, dyobj);
        }
    }

    private void fillDyobjValue(String fieldKey, JSONObject importJSONData, DynamicObject dyobj,
        PersonImportLogger importLogger, int rowIndex, IDataEntityProperty dp,
        Map<String, Map<String, List<String>>> basedataValMap) {
        // A missing or empty cell falls back to defaults instead of being stored as an empty
        // value.
        String fieldValue = importJSONData.getString(fieldKey);
        if (!SWCStringUtils.isEmpty(fieldValue)) {
            setValueIfValExist(fieldKey, fieldValue, importJSONData, dyobj, importLogger, rowIndex, dp, basedataValMap);
        } else {
            setValueIfValNotExist(fieldKey, dyobj, dp);
        }
    }

    /**
     * 值不存在的情况下设置值，各相关字段默认值
     *
     */
    private void setValueIfValNotExist(String fieldKey, DynamicObject dyobj, IDataEntityProperty dp) {
        // Create and modify dates get the current time, creator and modifier get the current user
        // ID, and other field properties get their default value; any other property is left
        // unset.
        if (dp instanceof CreateDateProp || dp instanceof ModifyDateProp) {
            dyobj.set(fieldKey, new Date());
        } else if (dp instanceof CreaterProp || dp instanceof ModifierProp) {
            dyobj.set(fieldKey, RequestContext.get().getUserId());
        } else if (dp instanceof FieldProp) {
            dyobj.set(fieldKey, ((FieldProp)dp).getDefValue());
        }
    }

    /**
     * 值存在的情况下，根据不同的字段类型进行不同的赋值操作
     *
     */
    private void setValueIfValExist(String fieldKey, String fieldValue, JSONObject importJSONData,
        DynamicObject dyobj, PersonImportLogger importLogger, int rowIndex, IDataEntityProperty dp,
        Map<String, Map<String, List<String>>> basedataValMap) {
        // Text, varchar, multi-language text and combo values are stored as the raw string.
        if (dp instanceof TextProp || dp instanceof LargeTextProp) {
            dyobj.set(fieldKey, fieldValue);
        } else if (dp instanceof VarcharProp || dp instanceof MuliLangTextProp || dp instanceof ComboProp) {
            dyobj.set(fieldKey, fieldValue);
        } else if (dp instanceof DecimalProp) {
            try {
                // For example, "12.5" is stored as 12.5; "abc" logs a conversion error and leaves
                // the field unset.
                dyobj.set(fieldKey, new BigDecimal(fieldValue));
            } catch (NumberFormatException e) {
                log.error("数值转换错误。" + e);
                importLogger.putRowError(rowIndex, dp.getDisplayName() + "：" + ImportLogger.formatException(e));
            }
        } else if (dp instanceof DateProp) {
            putDatePropData(fieldKey, fieldValue, dyobj, rowIndex, importLogger, dp);
        } else if (dp instanceof DateTimeProp) {
            putDateTimePropData(fieldKey, fieldValue, dyobj, rowIndex, importLogger, dp);
        } else if (dp instanceof BooleanProp) {
            // Only a value equal to "true" gives TRUE; every other value stores FALSE.
            if (SWCStringUtils.equals(fieldValue, "true")) {
                dyobj.set(fieldKey, Boolean.TRUE);
            } else {
                dyobj.set(fieldKey, Boolean.FALSE);
            }

        } else if (dp instanceof BasedataProp) {
            // Basedata fields hold the raw string for now, and the value is recorded so that all
            // rows can be resolved in one query later.
            putBasedataPropData(fieldKey, dyobj, dp, basedataValMap, importJSONData);
        } else {
            // Property types not handled above receive the raw string.
            dyobj.set(fieldKey, fieldValue);
        }
    }

    private void putDatePropData(String fieldKey, String fieldValue, DynamicObject dyobj, int rowIndex,
        PersonImportLogger importLogger, IDataEntityProperty dp) {
        try {
            // Uses the pattern yyyy-MM-dd; a value that does not parse logs an error and leaves
            // the field unset.
            dyobj.set(fieldKey, SWCDateTimeUtils.parseDate(fieldValue, "yyyy-MM-dd"));
        } catch (ParseException e) {
            log.error("日期转换错误。" + e);
            importLogger.putRowError(rowIndex,
                String.format(ResManager.loadKDString("%s：日期转换错误。", "PersonImportDataTask_7", "swc-hsas-business",
                    new Object[0]),
                    dp.getDisplayName()));
        }
    }

    private void putDateTimePropData(String fieldKey, String fieldValue, DynamicObject dyobj, int rowIndex,
        PersonImportLogger importLogger, IDataEntityProperty dp) {
        try {
            // Date-time values use the default pattern of SWCDateTimeUtils.parseDate.
            dyobj.set(fieldKey, SWCDateTimeUtils.parseDate(fieldValue));
        } catch (ParseException e) {
            log.error("日期转换错误。" + e);
            importLogger.putRowError(rowIndex,
                String.format(ResManager.loadKDString("%s：日期转换错误。", "PersonImportDataTask_7", "swc-hsas-business",
                    new Object[0]),
                    dp.getDisplayName()));
        }
    }

    /**
     * The raw value is read from the nested object under the key named by its "importprop".
     */
    @SuppressWarnings("unchecked")
    private void putBasedataPropData(String fieldKey, DynamicObject dyobj, IDataEntityProperty dp,
        Map<String, Map<String, List<String>>> basedataValSum, JSONObject JSONObj) {
        JSONObject basedataJson = JSONObj.getJSONObject(fieldKey);
        String importProp = basedataJson.getString("importprop");
        String basedataVal = basedataJson.getString(importProp);
        String basedataEntityId = ((BasedataProp)dp).getBaseEntityId();
        Map<String, List<String>> importPropVals = basedataValSum.get(basedataEntityId);

        // The nested maps are created on first use for each basedata entity and import key.
        if (null == importPropVals) {
            importPropVals = new HashMap<>(16);
            basedataValSum.put(basedataEntityId, importPropVals);
        }

        List<String> importProps = importPropVals.get(importProp);
        if (null == importProps) {
            importProps = new ArrayList<>(10);
            importPropVals.put(importProp, importProps);
        }

        // Values are appended for every row without removing duplicates, and all of them go into
        // the "in" filter.
        importProps.add(basedataVal);
        dyobj.set(fieldKey, basedataVal);
    }

    /**
     * 填充重要的数据
     *
     */
    private List<ImportRowInfo> getImportRowInportantInfo(List<ImportBillData> rowdatas,
        PersonImportLogger importLogger) {
        List<ImportRowInfo> rowInfos = new ArrayList<>(10);
        Set<Integer> errorRowIndexs = importLogger.getLogCache().keySet();
        for (ImportBillData rowdata : rowdatas) {
            // Row index is the start index plus one; resetErrorMsgIndex later subtracts that one
            // again.
            ImportRowInfo rowInfo = new ImportRowInfo(rowdata.getStartIndex() + 1, rowdata.getData());
            // tick is called for every row, including rows left out below.
            importLogger.tick();
            // Rows that already have an error at this index are not processed further.
            if (!errorRowIndexs.contains(rowInfo.getRowIndex())) {
                rowInfos.add(rowInfo);
            }
        }
        return rowInfos;
    }

    /**
     * 生成错误数据文件
     */
    private void outputFailedData(Map.Entry<String, PersonImportLogger> urlLogger) {
        // Reads the source file again with a handler that writes out the failed rows; any failure
        // is only logged, so the final report is still written.
        FileService service = FileServiceFactory.getAttachmentFileService();
        try {
            log.info(conf.getFormView().getPageId() + "。。。引入准备生成错误数据文件------" + urlLogger.getKey());
            new ExcelReader().read(service.getInputStream(urlLogger.getKey()),
                new PersonImportFailedSheetHandler(conf, urlLogger.getValue(), service));
        } catch (Throwable e) {
            log.error(e);
        }
    }

    /**
     * @param data
     *            存储需要写入返回值的变量
     * @param rowInfos
     *            行数据信息，会根据插件的处理进行修改
     */
    private void fireBeforeGenDyobjDataEvent(Map<String, Object> data, List<ImportRowInfo> rowInfos) {
        // Plugins run in order, and keys returned by a later plugin overwrite earlier ones.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            Map<String, Object> returnMap = plugin.beforeGenDyobjData(rowInfos);

            if (null != returnMap) {
                data.putAll(returnMap);
            }
        }
    }

    /**
     * 执行组装各相关联实体的数据对象
     * 
     * @return true代表执行不通过，false代表需要执行下一个
     */
    private boolean fireAssembleDataEvent(ImportRowInfo rowInfo, PersonImportLogger importLogger,
        Map<String, Object> data) {
        // Stops at the first plugin that returns true, and logs an error naming that plugin's
        // class.
        boolean pluginBreak = false;

        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            pluginBreak = plugin.assembleMultiEntityRel(data, rowInfo.getDyobjs());
            if (pluginBreak) {
                importLogger.putRowError(rowInfo.getRowIndex(),
                    ResManager.loadKDString("引入插件",
                        "PersonImportDataTask_8", "swc-hsas-business", new Object[0]) + plugin.getClass().getName()
                            + ResManager.loadKDString("校验不通过。", "PersonImportDataTask_9", "swc-hsas-business",
                                new Object[0]));
                break;
            }
        }
        return pluginBreak;
    }

    /**
     * 在填充基资料之前 返回值处理特殊的基资料字段
     *
     * @param basedataValRels
     *            基资料引入汇总
     */
    private void
        fireBeforeFillBasedataEvent(Map<String, Object> fillData,
            Map<String, Map<String, Map<String, List<DynamicObject>>>> basedataValRels) {
        // Returned maps are merged, with later plugins overwriting earlier keys.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            Map<String, Object> returnMap = plugin.beforeFillBasedata(basedataValRels);
            if (null != returnMap) {
                fillData.putAll(returnMap);
            }
        }
    }

    /**
     * 在填充具体基础资料之前的特殊处理事件 返回值：最后一个插件的返回结果，true即不填充
     */
    private boolean fireFillSpecificBasedataBasedOnRelEvent(DynamicProperty dp, DynamicObject dyobj,
        List<DynamicObject> basedataDyObjs, Map<String, Object> fillData, int rowIndex,
        PersonImportLogger importLogger) {
        // Every plugin runs, but only the last plugin's return value is kept.
        boolean isBreak = false;
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            isBreak = plugin.fillSpecificBasedataBasedOnRel(dp, dyobj, basedataDyObjs, fillData, rowIndex, importLogger);
        }
        return isBreak;
    }

    /**
     * 填充基础资料数据的特殊处理事件
     */
    private boolean fireFillBasedataWithSpecialUseStatusEvent(DynamicProperty dp, DynamicObject dyobj,
        DynamicObject basedataDyObj, int rowIndex, PersonImportLogger importLogger) {
        // Every plugin runs, but only the last plugin's return value is kept.
        boolean isBreak = false;
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            isBreak = plugin.fillBasedataWithSpecialUseStatus(dp, dyobj, basedataDyObj, rowIndex, importLogger);
        }
        return isBreak;
    }

    /**
     * 组装数据的后置处理事件
     */
    private void fireAfterAssembleDataEvent(List<ImportRowInfo> rowInfos, Map<String, Object> fillData,
        PersonImportLogger importLogger, Map<String, Object> data) {
        // Receives the shared data, the fill data and the row infos after every row's basedata
        // fields are filled.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            plugin.afterAssembleData(data, fillData, importLogger, rowInfos);
        }
    }

    /**
     * 获取基础资料信息的插件事件
     */
    private void fireSetDataBaseSelectPropEvent(String entityId, Set<String> selectProps) {
        // Plugins change the select set in place before the basedata query is built from it.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            plugin.setDataBaseSelectProp(entityId, selectProps);
        }
    }

    /**
     * 调用引入插件开放的API
     * 
     * @param rowInfos
     *            引入数据
     * @param importLogger 错误日志记录器。
     */
    private void fireImplementAPIEvent(List<ImportRowInfo> rowInfos, PersonImportLogger importLogger) {
        // Runs after validation and before the save, so errors plugins log here keep those rows
        // out of the save.
        for (IPersonImportPlugin plugin : conf.getImportPlugins()) {
            plugin.implementAPI(rowInfos, importLogger);
        }
    }
}
