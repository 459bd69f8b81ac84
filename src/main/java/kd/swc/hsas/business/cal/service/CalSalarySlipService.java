/*
 * Starts batched payslip release and recovery for calculation tasks. Each public method first
 * queries the matching calculation tables and releases its lock and returns if none match. It
 * sorts the table ids per task and marks every table as in progress. Then, in a new transaction,
 * it writes the status, one record, one row per task and chunked batch rows. The batch details go
 * into an application cache named from the record id. Finally it calls the remote hscs service
 * with that record id. On any failure the transaction is rolled back, the locks are released and
 * the error is rethrown.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.PaySalarySlipHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipListDTO;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipOperationDTO;
import kd.swc.hsbp.common.enums.ReleaseStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

/**
 * 发薪（批量）如果批次多需要更新引用计算单据-发薪状态，通知工薪发
 */
public class CalSalarySlipService {
    private static final Log logger = LogFactory.getLog(CalSalarySlipService.class);

    /** 一个batch拆分的核算表个数 */
    private static final int DEFAULT_COUNT = 10000;

    /**
     * Release path: tables that already failed release or were never released go to the first
     * list, and all others go to the repeat list. Only tables whose calmainid is 0 are counted and
     * batched.
     */
    public void sendSalarySlip(CalSalarySlipOperationDTO calSalarySlipOperationDTO) throws Exception {
        List<Long> taskIdList = calSalarySlipOperationDTO.getTaskIdList();
        logger.info("salary begin,calTaskIds = " + taskIdList);
        Boolean isPayUnCreate = calSalarySlipOperationDTO.getPayUnCreate();
        Boolean isPayCreate = calSalarySlipOperationDTO.getPayCreate();
        List<Long> calList = calSalarySlipOperationDTO.getCalList();
        // <taskId,calSalarySlipListDto>
        Map<Long, CalSalarySlipListDTO> mapCalTaskIdSalarySlips = new HashMap<>(taskIdList.size());
        // 初始化map
        for (Long taskId : taskIdList) {
            // Every requested task gets an entry with a zero count and empty lists up front. The
            // record step therefore writes a row for each task, even one with no matching tables.
            int calTableCount = 0;
            List<Long> idsFirstList = new ArrayList<>(10);
            List<Long> idsRepeatList = new ArrayList<>(10);
            CalSalarySlipListDTO calSalarySlipListDTO = new CalSalarySlipListDTO(calTableCount, idsFirstList, idsRepeatList);
            mapCalTaskIdSalarySlips.put(taskId, calSalarySlipListDTO);
        }
        // 获取筛选条件
        List<QFilter> filters = PaySalarySlipHelper.getQFilterData(taskIdList, isPayUnCreate, isPayCreate,true, true,calList);
        // Filters are built from the task ids, the two create flags and the optional table id list
        // in calList.
        DynamicObject[] calTables = getCalTableData(getQFilter(filters));

        // 核算数据为空即核算表为空
        int totalNum = calTables.length;
        // With nothing to release, both the paying and the payed lock are released here, because
        // the later steps that handle them never run.
        if (totalNum == 0) {
            PaySalarySlipHelper.unSalarySlipLock(calSalarySlipOperationDTO.getPayingLock(), "paySalarySlip");
            PaySalarySlipHelper.payedUnLock(calSalarySlipOperationDTO.getPayedLock());
            return;
        }

        for (DynamicObject calTable : calTables) {
            Long taskId = calTable.getLong("caltask.id");
            CalSalarySlipListDTO calSalarySlipListDTO = mapCalTaskIdSalarySlips.get(taskId);
            String salarySlipStatus = calTable.getString("salarystatus");
            Long calMainId = calTable.getLong("calmainid");
            // 只处理不属于核算主单的核算表数据
            if (calMainId == 0) {
                // Classification by current salarystatus: RELEASEFAILED or UNRELEASE goes to the
                // first list, and any other status goes to the repeat list.
                if (ReleaseStateEnum.RELEASEFAILED.getCode().equals(salarySlipStatus) || ReleaseStateEnum.UNRELEASE.getCode().equals(salarySlipStatus)) {
                    // 发薪失败和未发薪的数据归为firstList
                    calSalarySlipListDTO.getCalFirst().add(calTable.getLong("id"));
                } else {
                    // 重发的为repeatList
                    calSalarySlipListDTO.getCalRepeat().add(calTable.getLong("id"));
                }
                calSalarySlipListDTO.setCalTableCount(calSalarySlipListDTO.getCalTableCount() + 1);
            } else {
                // Tables that belong to a main bill are left out of the record total, but they
                // still get the RELEASEING status below and are updated with the rest.
                totalNum--;
            }

            // 把所有的发薪状态修改为发薪中
            calTable.set("salarystatus", ReleaseStateEnum.RELEASEING.getCode());
            mapCalTaskIdSalarySlips.put(taskId, calSalarySlipListDTO);
        }

        ISWCAppCache appCache = null;
        String calCacheKey = "";
        String userId = RequestContext.get().getUserId();
        // Opens a new transaction, separate from any the caller holds, so the rollback below
        // undoes only these writes.
        TXHandle txHandle = TX.requiresNew();
        try {
            SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
            // 修改核算表状态
            calTableHelper.update(calTables);
            // 解锁
            String payingLock = calSalarySlipOperationDTO.getPayingLock();
            // The paying lock is released once the status update is done, while the payed lock is
            // kept and passed into the cache below.
            PaySalarySlipHelper.unSalarySlipLock(payingLock, "paySalarySlip");
            // 存储record
            Long recordId = saveCalSalarySlipRecordData(userId, totalNum, "1", "1");

            // 缓存
            appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));
            // 存储record_caltask
            Map<Long, Long> recordIdByCalTask = saveCalSalarySlipCalTaskRecordData(recordId, mapCalTaskIdSalarySlips, userId, "1", "1");
            // 存储batch
            List<String> calBatchIdList = saveCalBatchDataRelease(mapCalTaskIdSalarySlips, recordIdByCalTask, appCache, userId);
            // Stores, next to the per-batch entries setCalBatchData already wrote, the batch ids,
            // task ids, view DTO, payed lock and old-view flag under the cache named from the
            // record id.
            appCache.put("calBatchIdList", calBatchIdList);
            appCache.put("calTaskIdList", taskIdList);
            appCache.put("calSalarySlipView", calSalarySlipOperationDTO.getCalSalarySlipViewDTO());
            appCache.put("payedlock", calSalarySlipOperationDTO.getPayedLock());
            appCache.put("calIsUseOldView", calSalarySlipOperationDTO.getUseOldView());

            Object[] args = new Object[] {recordId};
            // Only the record id is passed; the batch details are reachable through the cache
            // named SWC_CAL_SALARY_ plus that id.
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "calSalarySlipRelease", args);
        } catch (Exception e) {
            // 异常
            logger.error("release salaryslip error", e);
            // Marks the transaction for rollback before the locks are released, so the status,
            // record and batch writes are discarded when close runs in finally.
            txHandle.markRollback();
            if (appCache != null) {
                appCache.remove(calCacheKey);
            }
            PaySalarySlipHelper.unSalarySlipLock(calSalarySlipOperationDTO.getPayingLock(), "paySalarySlip");
            PaySalarySlipHelper.payedUnLock(calSalarySlipOperationDTO.getPayedLock());
            // Wraps the original exception as the cause of a checked Exception.
            throw new Exception(e);
        } finally {
            // Closing the handle either commits or applies the rollback mark set in the catch
            // block.
            txHandle.close();
        }
    }

    /**
     * Recovery path: only tables in the RELEASED state are selected and marked RECOVEREING. Every
     * taskIdList element must be a Long, because each is cast when the map is built.
     */
    public void recoverSalarySlip(List<Object> taskIdList, List<Long> calList, String recoverLock) throws Exception {
        // <taskId,calSalarySlipListDto>
        Map<Long, CalSalarySlipListDTO> mapCalTaskIdSalarySlips = new HashMap<>(taskIdList.size());
        // 获取筛选条件
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        // When calList is non-empty, the task filter is narrowed to those table ids; a null or
        // empty calList selects every table of the tasks.
        QFilter taskIdFilter = new QFilter("caltask", "in", taskIdList);
        if (null != calList && !calList.isEmpty()) {
            taskIdFilter = taskIdFilter.and(new QFilter("id", "in", calList));
        }
        QFilter salaryFilter = new QFilter("salarystatus", "=", ReleaseStateEnum.RELEASED.getCode());
        DynamicObject[] calTables = calTableHelper.query("id,salarystatus,caltask,calmainid", new QFilter[] {taskIdFilter, salaryFilter});

        // 核算表数量
        int totalNum = calTables.length;
        // Only the recover lock is held on this path, so it is the only one released when nothing
        // matches.
        if (totalNum == 0) {
            PaySalarySlipHelper.unSalarySlipLock(recoverLock, "recoverSalarySlip");
            return;
        }
        // 初始化map
        for (Object taskId : taskIdList) {
            List<Long> idsList = new ArrayList<>(10);
            CalSalarySlipListDTO calSalarySlipListDTO = new CalSalarySlipListDTO(0, idsList);
            // Unlike sendSalarySlip, the map is built only after the empty check, with a single
            // recover list per task.
            mapCalTaskIdSalarySlips.put((Long)taskId, calSalarySlipListDTO);
        }

        for (DynamicObject calTable : calTables) {
            Long taskId = calTable.getLong("caltask.id");
            Long calMainId = calTable.getLong("calmainid");
            // 把所有的发薪状态修改为收回中
            calTable.set("salarystatus", ReleaseStateEnum.RECOVEREING.getCode());
            // Only tables whose calmainid is 0 are collected for recovery and counted in the task
            // total; the others are subtracted from totalNum.
            if (calMainId == 0) {
                CalSalarySlipListDTO calSalarySlipListDTO = mapCalTaskIdSalarySlips.get(taskId);
                calSalarySlipListDTO.getCalRecover().add(calTable.getLong("id"));
                calSalarySlipListDTO.setCalTableCount(calSalarySlipListDTO.getCalTableCount() + 1);
                mapCalTaskIdSalarySlips.put(taskId, calSalarySlipListDTO);
            } else {
                totalNum--;
            }
        }

        ISWCAppCache appCache = null;
        String calCacheKey = "";
        String userId = RequestContext.get().getUserId();
        TXHandle txHandle = TX.requiresNew();
        try {
            // Writes the RECOVEREING status for every selected table, including those with a main
            // bill.
            calTableHelper.update(calTables);
            // 存储record
            Long recordId = saveCalSalarySlipRecordData(userId, totalNum, "1", "3");
            // 缓存
            appCache = SWCAppCache.get(String.format("SWC_CAL_SALARY_%s", recordId));
            // 存储record_caltask
            Map<Long, Long> recordIdByCalTask = saveCalSalarySlipCalTaskRecordData(recordId, mapCalTaskIdSalarySlips, userId, "1", "3");
            // 存储batch
            List<String> calBatchIdList = saveCalBatchDataRecover(mapCalTaskIdSalarySlips, recordIdByCalTask, appCache, userId);
            appCache.put("calBatchIdList", calBatchIdList);
            appCache.put("calTaskIdList", taskIdList);
            // On success the recover lock is not released here; it is stored in the cache under
            // recoverSalarySlip.
            appCache.put("recoverSalarySlip", recoverLock);

            Object[] args = new Object[] {recordId};
            // Passes only the record id to calSalarySlipRecover; the batch ids and tables are
            // found through the record-keyed cache.
            SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "calSalarySlipRecover", args);
        } catch (Exception e) {
            // 抛出异常
            logger.error("recover salaryslip error", e);
            txHandle.markRollback();
            if (appCache != null) {
                appCache.remove(calCacheKey);
            }
            // The recover lock is released only on failure or on the empty-result path.
            PaySalarySlipHelper.unSalarySlipLock(recoverLock, "recoverSalarySlip");
            throw new Exception(e);
        } finally {
            txHandle.close();
        }
    }

    /**
     * list转数组
     * 
     * @param filters
     * @return
     */
    private QFilter[] getQFilter(List<QFilter> filters) {
        // The array is sized exactly to the list, so toArray fills it in place and keeps the list
        // order.
        QFilter[] newFilters = new QFilter[filters.size()];
        newFilters = filters.toArray(newFilters);
        return newFilters;
    }

    /**
     * 获取核算表数据
     * 
     * @param newFilters 筛选条件数组
     * @return 核算表
     */
    private DynamicObject[] getCalTableData(QFilter[] newFilters) {
        // Loads only id, salarystatus, caltask and calmainid, which are the fields the callers
        // read or set before updating.
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] dynamicObjects = calTableHelper.query("id,salarystatus,caltask,calmainid", newFilters);
        return dynamicObjects;
    }

    /**
     * 存储CalSalarySliprecord主表数据
     * 
     * @param userId 人员ID
     * @param totalNum 核算表总数
     * @param salaryStatus 状态value
     * @param operationType 类型value
     */
    private Long saveCalSalarySlipRecordData(String userId, int totalNum, String salaryStatus, String operationType) {
        // Creates the single record row that holds the total table count and the status and
        // operation codes given by the caller.
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calsalarysliprecord");
        Date nowDate = new Date();
        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();
        // 核算表数量
        calRecord.set("totalcount", totalNum);
        // 开始时间
        calRecord.set("starttime", nowDate);
        // 发薪（重发）状态
        calRecord.set("salarystatus", salaryStatus);
        // 操作类型
        calRecord.set("operationtype", operationType);
        // 创建日期
        calRecord.set("createtime", nowDate);
        // 修改日期
        calRecord.set("modifytime", nowDate);
        // 创建者
        calRecord.set("creator", userId);
        // 修改者
        calRecord.set("modifier", userId);

        calRecordHelper.saveOne(calRecord);
        // The id is read only after saveOne, and the caller then uses it as the record reference
        // and as part of the cache name.
        return calRecord.getLong("id");
    }

    /**
     * 存储CalSalarySliprecord子表数据
     * 
     * @param record recordId
     * @param mapCalTaskIdSalarySlips calTaskId对应的批信息
     * @param userId 人员Id
     * @param salaryStatus 进度
     * @param operationType 操作
     * @return <taskId，taskRecordId>
     */
    private Map<Long, Long> saveCalSalarySlipCalTaskRecordData(Long record, Map<Long, CalSalarySlipListDTO> mapCalTaskIdSalarySlips, String userId, String salaryStatus,
        String operationType) {
        // Writes one hsas_caltasksalarybatch row per map entry, linked to the record, with that
        // task's table count.
        SWCDataServiceHelper calTaskRecordHelper = new SWCDataServiceHelper("hsas_caltasksalarybatch");
        DynamicObjectCollection calTaskCollection = new DynamicObjectCollection();
        int size = mapCalTaskIdSalarySlips.size();
        // Ids are generated in advance, one per entry, and used in the map's iteration order
        // through index.
        long[] calTaskRecordIdArray = DB.genLongIds("hsas_caltasksalarybatch", size);
        int index = 0;
        // taskId - caltaskId
        Date nowDate = new Date();
        Map<Long, Long> recordIdByCalTask = new HashMap<>(size);
        for (Map.Entry<Long, CalSalarySlipListDTO> entry : mapCalTaskIdSalarySlips.entrySet()) {
            Long calTaskId = entry.getKey();
            CalSalarySlipListDTO dto = entry.getValue();
            DynamicObject calTaskRecord = calTaskRecordHelper.generateEmptyDynamicObject();
            Long calTaskRecordId = calTaskRecordIdArray[index];
            index++;
            calTaskRecord.set("id", calTaskRecordId);
            // 主表
            calTaskRecord.set("record", record);
            // 批次
            calTaskRecord.set("caltask", calTaskId);
            // 核算表数量
            calTaskRecord.set("totalcount", dto.getCalTableCount());
            // 发薪（重发）状态
            calTaskRecord.set("salarystatus", salaryStatus);
            // 操作类型
            calTaskRecord.set("operationtype", operationType);
            // 创建日期
            calTaskRecord.set("createtime", nowDate);
            // 修改日期
            calTaskRecord.set("modifytime", nowDate);
            // 创建者
            calTaskRecord.set("creator", userId);
            // 修改者
            calTaskRecord.set("modifier", userId);
            calTaskCollection.add(calTaskRecord);
            // The task-to-row id mapping returned here becomes the caltaskbatch value on each
            // batch row.
            recordIdByCalTask.put(calTaskId, calTaskRecordId);

        }
        // All task rows are saved in one call after the loop.
        calTaskRecordHelper.save(calTaskCollection);
        return recordIdByCalTask;
    }

    /**
     * 存储CalSalarySliprecord子表的子表数据
     * 
     * @param mapCalTaskIdSalarySlips taskID 已经校验过的核算表IDList
     * @param recordIdByCalTask taskId taskRecordId
     * @param appCache 缓存
     * @param userId 人员id
     * @return 核算批次id list
     */
    private List<String> saveCalBatchDataRelease(Map<Long, CalSalarySlipListDTO> mapCalTaskIdSalarySlips, Map<Long, Long> recordIdByCalTask, ISWCAppCache appCache, String userId) {
        // Release batches: each task's first and repeat lists are chunked and written as separate
        // batches, so a batch never mixes both kinds.
        List<String> calBatchIdList = new ArrayList<>(10);
        SWCDataServiceHelper calBatchHelper = new SWCDataServiceHelper("hsas_calsalaryslipbatch");
        DynamicObjectCollection calBatchCollection = new DynamicObjectCollection();
        for (Map.Entry<Long, CalSalarySlipListDTO> entry : mapCalTaskIdSalarySlips.entrySet()) {
            Long calTaskId = entry.getKey();
            Long recordTask = recordIdByCalTask.get(calTaskId);
            CalSalarySlipListDTO dto = entry.getValue();
            // Chunks hold at most DEFAULT_COUNT (10000) ids; 25000 first-list ids become batches
            // of 10000, 10000 and 5000.
            List<List<Long>> splitCalTableIdFirstList = SWCListUtils.split(dto.getCalFirst(), DEFAULT_COUNT);
            List<List<Long>> splitCalTableIdRepeatList = SWCListUtils.split(dto.getCalRepeat(), DEFAULT_COUNT);
            // First-list chunks get operation type 1, repeat chunks get type 3, and both get
            // salary status 1.
            setCalBatchData(splitCalTableIdFirstList, calBatchHelper, recordTask, userId, calBatchIdList, calBatchCollection, appCache, "1", calTaskId, "1");
            setCalBatchData(splitCalTableIdRepeatList, calBatchHelper, recordTask, userId, calBatchIdList, calBatchCollection, appCache, "3", calTaskId, "1");
        }
        // Batches from all tasks gather in one collection and are saved together.
        calBatchHelper.save(calBatchCollection);
        return calBatchIdList;
    }

    /**
     * 设置批次DynamicObject数据
     * 
     * @param splitCalTableIdList 数据
     * @param calBatchHelper hsas_calsalaryslipbatch
     * @param recordTask record_calTask的id值
     * @param userId 人员id
     * @param calBatchIdList 批次id list
     * @param calBatchCollection 批次DynamicObjectCollection
     * @param appCache 缓存
     * @param type operationType
     * @param calTaskId taskId
     * @param salaryStatus 进度
     */
    private void setCalBatchData(List<List<Long>> splitCalTableIdList, SWCDataServiceHelper calBatchHelper, Long recordTask, String userId, List<String> calBatchIdList,
        DynamicObjectCollection calBatchCollection, ISWCAppCache appCache, String type, Long calTaskId, String salaryStatus) {
        // Adds one batch row per chunk to the shared collection and id list; saving is left to the
        // caller.
        int index = 0;
        DynamicObject calBatch = null;
        // 每条批生成id
        long[] calBatchIdArray = DB.genLongIds("hsas_calsalaryslipbatch", splitCalTableIdList.size());

        for (List<Long> tempIdList : splitCalTableIdList) {
            calBatch = calBatchHelper.generateEmptyDynamicObject();
            // 批次task的id
            calBatch.set("caltaskbatch", recordTask);
            // 总条数
            calBatch.set("totalcount", tempIdList.size());
            // 发薪状态
            calBatch.set("salarystatus", salaryStatus);
            // 操作类型
            calBatch.set("operationtype", type);
            // 创建日期
            calBatch.set("createtime", new Date());
            // 修改日期
            calBatch.set("modifytime", new Date());
            // 创建者
            calBatch.set("creator", userId);
            // 修改者
            calBatch.set("modifier", userId);
            // The id is stored as a String, both on the row and in calBatchIdList.
            String calBatchId = String.valueOf(calBatchIdArray[index]);
            calBatch.set("id", calBatchId);
            calBatchIdList.add(calBatchId);
            index++;
            calBatchCollection.add(calBatch);
            // 批次Id，calTaskId，CalTableIdList

            Map<String, Object> calBatchMap = new HashMap<>(3);
            // Each batch's cache entry holds its task id, its chunk of table ids and its operation
            // type, so the ids need not be stored on the batch row.
            calBatchMap.put("calTaskId", calTaskId);
            calBatchMap.put("calTableIdList", tempIdList);
            calBatchMap.put("operationtype", type);

            // Keyed calbatch_ plus the batch id inside the record-keyed cache.
            appCache.put(String.format("calbatch_%s", calBatchId), calBatchMap);
        }
    }

    /**
     * 存储CalSalarySliprecord子表的子表 取消发薪模式
     * 
     * @param mapCalTaskIdSalarySlips taskID 已经校验过的核算表IDList
     * @param recordIdByCalTask taskId taskRecordId
     * @param appCache 缓存
     * @param userId 人员id
     * @return 核算批次id list
     */
    private List<String> saveCalBatchDataRecover(Map<Long, CalSalarySlipListDTO> mapCalTaskIdSalarySlips, Map<Long, Long> recordIdByCalTask, ISWCAppCache appCache, String userId) {
        // Recovery batches: each task's recover list is chunked in the same way and saved in one
        // call at the end.
        List<String> calBatchIdList = new ArrayList<>(10);
        SWCDataServiceHelper calBatchHelper = new SWCDataServiceHelper("hsas_calsalaryslipbatch");
        DynamicObjectCollection calBatchCollection = new DynamicObjectCollection();
        for (Map.Entry<Long, CalSalarySlipListDTO> entry : mapCalTaskIdSalarySlips.entrySet()) {
            Long calTaskId = entry.getKey();
            Long recordTask = recordIdByCalTask.get(calTaskId);
            CalSalarySlipListDTO dto = entry.getValue();
            List<List<Long>> splitCalTableIdList = SWCListUtils.split(dto.getCalRecover(), DEFAULT_COUNT);
            // Recover chunks use operation type 2 with salary status 3.
            setCalBatchData(splitCalTableIdList, calBatchHelper, recordTask, userId, calBatchIdList, calBatchCollection, appCache, "2", calTaskId, "3");
        }
        calBatchHelper.save(calBatchCollection);
        return calBatchIdList;
    }

}
