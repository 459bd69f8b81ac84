/*
 * Runs the two import phases for salary file change records through the platform import logger.
 * validateImportData sends every row still free of logged errors through one batch operation, then
 * writes each failing record's messages back to the rows whose entity id matches.
 * executeImportData then saves the surviving rows one at a time. Row skipping relies on shared
 * state: a row index with any entry in the logger's log cache is filtered out, so errors logged
 * during validation keep those rows out of the save phase. Each save runs in its own transaction;
 * a saved row is queued on the logger's delete-row list, and a failed row gets its messages joined
 * with semicolons and appended to its log.
 */
package kd.swc.hsas.business.salaryfile;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 处理导入数据的校验与保存
 */
public class SalaryFileImportDataOperate {

    private static final Log LOGGER = LogFactory.getLog(SalaryFileImportDataOperate.class);

    // 导入校验时执行的操作标识
    private static final String OPKEY = "donothing_import";
    // 先校验操作
    private static final String OP_VALIDATE = "validate";
    /**
     * Property on the imported change record that holds its salary file; that file's status and
     * number decide how the row is saved.
     */
    private static final String SALARYFILE = "salaryfile";
    // 保存操作
    private static final String OP_FORMSAVE = "formsave";
    /**
     * Operation used instead of formsave when a stored record exists and its salary file status is
     * neither A nor B.
     */
    private static final String OP_SAVEAFTERAUDIT = "saveafteraudit";

    /**
     * 先校验操作
     * 
     * @param mainEntityType
     * @param rowInfos
     * @param logger
     * @param ctx
     */
    public static void validateImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos,
            ImportLogger logger, ImportContext ctx) {
        //过滤掉已有错误信息的行
        List<ImportRowEntity> importableRowInfos = filterImportableData(mainEntityType, rowInfos, logger);
        // 所有的实体
        List<DynamicObject> multiEntityDyobjRel = new ArrayList<>(importableRowInfos.size());

        // The entity name is the key for pulling each row's object and the key the single validate
        // result is stored under, which assembleErrorRowInfo later uses to fetch the objects
        // again.
        String entityId = mainEntityType.getName();

        for (ImportRowEntity rowEntity : importableRowInfos) {
            DynamicObject entityDyobj = rowEntity.getEntityDyobj(entityId);
            multiEntityDyobjRel.add(entityDyobj);
        }
        Map<String, OperationResult> operationResults = new HashMap<String, OperationResult>();
        DynamicObject[] multiEntityDyobjRelArray = multiEntityDyobjRel.stream().toArray(DynamicObject[]::new);
        // The operation is invoked only when at least one row survived filtering; with none, the
        // result map stays empty and nothing is logged.
        if (multiEntityDyobjRelArray != null && multiEntityDyobjRelArray.length > 0) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("op", OP_VALIDATE);
            operateOption.setVariableValue("import", "1");
            // One call validates the whole batch, and failures come back keyed by each object's
            // primary key rather than by row, so they are mapped back to rows afterwards.
            OperationResult operationResult = OperationServiceHelper.executeOperate(OPKEY, entityId,
                    multiEntityDyobjRelArray, operateOption);
            operationResults.put(entityId, operationResult);
        }

        // 将校验不通过的错误信息写入错误日志
        assembleErrorInfosDuringValidate(operationResults, importableRowInfos, logger);
    }

    /**
     * 保存操作
     * 
     * @param mainEntityType
     * @param rowInfos
     * @param ctx
     * @param logger
     */
    public static void executeImportData(MainEntityType mainEntityType, List<ImportRowEntity> rowInfos,
            ImportContext ctx, ImportLogger logger) {
        // 过滤出成功导入的行列表(即不包含错误信息的行列表)
        List<ImportRowEntity> importableRowInfos = filterImportableData(mainEntityType, rowInfos, logger);
        // 逐行保存
        dealImportableData(importableRowInfos, mainEntityType, logger);
    }

    /**
     * Runs one operation on a single object in its own required transaction, so a failure on one
     * row does not roll back rows saved earlier. If the operation returns a failed result without
     * throwing, dealOperationResult logs it and the transaction still commits; only a thrown
     * exception marks rollback and logs the exception message against the row. The handle is
     * closed in every case.
     */
    private static void executeOp(String opName, DynamicObject importDy, ImportRowEntity rowEntity, ImportLogger logger) {
        TXHandle txHandle = TX.required();
        try {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("opType", "insert");
            OperationServiceImpl opImpl = new OperationServiceImpl();
            OperationResult operationResult = opImpl.localInvokeOperation(opName,
                new DynamicObject[] {importDy}, operateOption);
            dealOperationResult(importDy, operationResult, rowEntity, logger);
            txHandle.commit();
        } catch (Exception e) {
            LOGGER.error("executeOp error, msg: ", e);
            // 设置回滚状态
            txHandle.markRollback();
            log(rowEntity.getRowIndex(), e.getMessage(), logger);
        } finally {
            txHandle.close();
        }
    }

    /**
     * 过滤出导入正常的行组成的列表(即导入校验无误的行列表)
     * 
     * @param mainEntityType
     * @param rowInfos
     * @param logger
     * @return
     */
    public static List<ImportRowEntity> filterImportableData(MainEntityType mainEntityType,
            List<ImportRowEntity> rowInfos, ImportLogger logger) {
        // A row is dropped if its index has any entry in the log cache, whether it came from
        // earlier parsing or from validateImportData; for example rows 3, 4 and 5 with only row 4
        // logged yield rows 3 and 5, in input order.
        Set<Integer> errorRowIndexs = logger.getLogCache().keySet();
        List<ImportRowEntity> importableRowInfos = new ArrayList<>();
        for (ImportRowEntity rowInfo : rowInfos) {
            if (!errorRowIndexs.contains(rowInfo.getRowIndex())) {
                importableRowInfos.add(rowInfo);
            }
        }
        return importableRowInfos;
    }

    /**
     * 根据档案状态的不同进行不同操作
     * @param importableRowInfos
     * @param mainEntityType
     * @param logger
     */
    private static void dealImportableData(List<ImportRowEntity> importableRowInfos, MainEntityType mainEntityType, ImportLogger logger) {
        // Nothing to save when every row was filtered out.
        if (CollectionUtils.isEmpty(importableRowInfos)) {
            return;
        }
        // Built once and reused for every row.
        Set<String> ignoreKeysSet = getIgnoreKeysSet();
        String currEntity = mainEntityType.getName();
        // 该实体需要导入的所有新数据
        for (ImportRowEntity importableRowInfo : importableRowInfos) {
            // 导入的实体
            DynamicObject currEntityDyObj = importableRowInfo.getEntityDyobj(currEntity);
            // 档案信息
            DynamicObject salaryfileObj = currEntityDyObj.getDynamicObject(SALARYFILE);
            // 档案状态
            String status = salaryfileObj.getString("status");
            // 变动历史的状态与档案保持一致
            currEntityDyObj.set("status", status);
            // 通过档案编号取得数据库已存在的数据
            DynamicObject dbDynamicObj = importableRowInfo.getEntityDyobj(salaryfileObj.getString("number"));
            // The stored record is looked up under the salary file number; when nothing is
            // registered under it, the row is treated as new and the imported object itself is
            // saved.
            if (dbDynamicObj == null) {
                // 若该行为导入新增数据，则走保存
                executeOp(OP_FORMSAVE, currEntityDyObj, importableRowInfo, logger);
                continue;
            }
            // For an existing record the imported values are copied onto the stored object,
            // passing the ignore set, and the stored object is what gets saved; status A or B goes
            // through formsave, and any other status, null included, goes through saveafteraudit.
            if ("A".equals(status) || "B".equals(status)) {
                // 档案状态为A或B，更新后走保存
                SWCHisBaseDataHelper.transferDynamicObject(currEntityDyObj, dbDynamicObj, ignoreKeysSet, null);
                executeOp(OP_FORMSAVE, dbDynamicObj, importableRowInfo, logger);
            } else {
                // 其他档案状态，更新后走saveafteraudit操作
                SWCHisBaseDataHelper.transferDynamicObject(currEntityDyObj, dbDynamicObj, ignoreKeysSet, null);
                executeOp(OP_SAVEAFTERAUDIT, dbDynamicObj, importableRowInfo, logger);
            }
        }
    }

    /**
     * 忽略更新的字段
     * @return
     */
    private static Set<String> getIgnoreKeysSet() {
        // Passed to transferDynamicObject as the keys not to update when imported values are
        // copied onto a stored record; a new set is built on each call.
        Set<String> keySet = Sets.newHashSetWithExpectedSize(6);
        keySet.add("status");
        keySet.add("enable");
        keySet.add("creator");
        keySet.add("createtime");
        keySet.add("masterid");
        keySet.add("vid");
        return keySet;
    }

    /**
     * 1.对于成功导入的数据，其数据需要删除掉（因为已经成功导入了） 2.对于失败导入的数据，将错误信息写入导入日志
     * 
     * @param importDy
     * @param operationResult
     * @param rowEntity
     * @param logger
     */
    private static void dealOperationResult(DynamicObject importDy, OperationResult operationResult,
            ImportRowEntity rowEntity, ImportLogger logger) {
        // A HashSet drops duplicate messages but gives no fixed order, unlike the TreeSet used
        // during validation.
        Set<String> errorMsgs = new HashSet<>();
        // 对于操作成功的情况(即数据保存成功)
        if (operationResult.isSuccess()) {
            // 将该行的起止行号加入待删除行
            List<int[]> delRows = logger.getDelRows();
            delRows.add(new int[] {rowEntity.getRowIndex(), rowEntity.getEndRowIndex()});
            logger.setDelRows(delRows);
        } else {
            // 操作不成功的情况下，取出错误信息记录入日志
            List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo operateInfo : operateInfos) {
                errorMsgs.add(operateInfo.getMessage());
            }
            String msg = operationResult.getMessage();
            // The overall message is a fallback, used only when no detailed infos exist; if both
            // are empty, the row is logged with an empty string.
            if (CollectionUtils.isEmpty(operateInfos) && StringUtils.isNotEmpty(msg)) {
                errorMsgs.add(msg);
            }
            log(rowEntity.getRowIndex(), assembleErrorMsg(errorMsgs), logger);
        }
    }

    /**
     * 将校验不通过的错误信息写入错误日志
     * 
     * @param operationResults
     */
    private static void assembleErrorInfosDuringValidate(Map<String, OperationResult> operationResults,
                                                         List<ImportRowEntity> rowInfos, ImportLogger importLogger) {
        // At most one entry exists, keyed by the entity name, because validateImportData issues a
        // single batch operation.
        for (Map.Entry<String, OperationResult> operationResultMap : operationResults.entrySet()) {
            String entityId = operationResultMap.getKey();
            OperationResult operationResult = operationResultMap.getValue();
            // 各业务实体校验操作报错信息，key是实体记录id，value是实体校验失败信息集合
            Map<String, Set<String>> opErrorInfos = new HashMap<>();
            // 校验操作
            if (!operationResult.isSuccess()) {
                List<IOperateInfo> operateInfos = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo operateInfo : operateInfos) {
                    // Errors are grouped by primary key turned into a string. A TreeSet per key
                    // sorts and de-duplicates the messages, so infos "b", "a" and "b" on one key
                    // become "a;b".
                    String pkId = String.valueOf(operateInfo.getPkValue());
                    if (!opErrorInfos.containsKey(pkId)) {
                        Set<String> errorMsg = new TreeSet<>();
                        opErrorInfos.put(pkId, errorMsg);
                    }
                    opErrorInfos.get(pkId).add(operateInfo.getMessage());
                }
            }
            // 将错误信息写入对应行的导入日志
            assembleErrorRowInfo(entityId, opErrorInfos, rowInfos, importLogger);
        }
    }

    /**
     * 将所有的错误信息以;分隔组装成字符串
     * 
     * @param errors
     * @return
     */
    private static String assembleErrorMsg(Set<String> errors) {
        // An empty set gives an empty string, and a single message is returned with no separator.
        return StringUtils.join(errors.toArray(), ";");
    }

    /**
     * Compares each failing primary key with the id of every row's entity object as strings, so
     * every row carrying that id gets the same joined message, and a key matching no row logs
     * nothing. Work grows with failing keys times rows.
     */
    private static void assembleErrorRowInfo(String entityId, Map<String, Set<String>> opErrorInfos,
                                             List<ImportRowEntity> rowInfos, ImportLogger importLogger) {
        for (Map.Entry<String, Set<String>> opErrorInfosMap : opErrorInfos.entrySet()) {
            String entityPkId = opErrorInfosMap.getKey();
            Set<String> errorMsgs = opErrorInfosMap.getValue();
            for (ImportRowEntity rowInfo : rowInfos) {
                DynamicObject dyobj = rowInfo.getEntityDyobj(entityId);
                String originEntityPkId = dyobj.getString("id");
                if (SWCStringUtils.equals(entityPkId, originEntityPkId)) {
                    // 此时该行记录为错误记录，需要记入导入错误日志中，组装错误信息
                    log(rowInfo.getRowIndex(), assembleErrorMsg(errorMsgs), importLogger);
                }
            }
        }
    }

    /**
     * 将错误信息写入错误日志
     * 
     * @param rowIndex
     * @param errorMsg
     * @param logger
     */
    public static void log(int rowIndex, String errorMsg, ImportLogger logger) {
        // For a row already in the cache, the message is appended to its existing list, so
        // repeated calls for one row add entries instead of replacing them. A row without a list
        // yet is logged through logger.log and marked failed.
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        // 此处之前有错误记录时，需要往后继续添加
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            logger.log(rowIndex, errorMsg).fail();
        }
    }
}
