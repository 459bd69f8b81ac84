/*
 * Starts a payroll calculation for a set of calculation tables under one calculation task. cal
 * builds and dependency-sorts the formula list, marks the matching tables as calculating, and then
 * opens a new transaction. Inside it, the method writes a calculation record, its batches and an
 * operation log. It also fills an app cache keyed by the record id and then calls the remote
 * "hscs" calculate service with the task and record ids. saveCalBatchData must run after
 * saveCalRecordData, because the batches and cache entries use the record id. The cache must be
 * filled before the remote call, which takes only the task and record ids.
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
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.vo.FormulaVO;

/**
 * @Description 算薪项目进行计算
 *
 */
public class CalTableCalService {

    private static final Log   logger      = LogFactory.getLog(CalTableCalService.class);
    /**
     * Largest number of calculation table ids placed in one batch by saveCalBatchData.
     */
    private static final int   DEFAULT_COUNT = 10000;
    /**
     * Table name passed to DB.genLongIds so the batch ids are generated in that table's id
     * sequence.
     */
    private static final String TABLE_NAME = "t_hsas_calbatch";

    /**
     * Returns the new calculation record id, which names the cache ("SWC_CAL_<recordId>") and its
     * keys. Any failure is logged, rolled back, and rethrown wrapped in a plain Exception.
     */
    public Long cal(Long calTaskId, List<Long> calTableIdList, Map<String, Object> param) throws Exception {
        logger.info(String.format("cal begin,calTaskId = %s", calTaskId));
        //算薪泛型中需要的参数
        Map<String, Object> calCacheParamMap = new HashMap<>(16);
        // Filled by getFormulaListAndCacheCalParam and then used by sortFormulasByDependItems to
        // order the formulas by the items they depend on.
        Map<String, String> salaryItemMap = new HashMap<>(16);
        List<FormulaVO> formulaList = CalTableCalHelper.getFormulaListAndCacheCalParam(param, calCacheParamMap, salaryItemMap);
        formulaList = CalTableCalHelper.sortFormulasByDependItems(formulaList,salaryItemMap);
        logger.info(String.format("query calTable data begin,calTaskId = %s", calTaskId));
        //锁定算薪项目
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        // Matches tables whose own id or whose calmainid is in the list, so dependent tables are
        // locked along with the main ones.
        QFilter idQFilter = new QFilter("id", "in", calTableIdList);
        idQFilter.or("calmainid" ,"in" ,calTableIdList);
        QFilter calTaskQFilter = new QFilter("caltask", "=", calTaskId);
        DynamicObject[] result = caltableHelper
                .query("id,calstate", new QFilter[] { idQFilter, calTaskQFilter });
        logger.info(String.format("query calTable data end,calTaskId = %s", calTaskId));
        // Keeps each table's state from before the run, keyed by the id as a string, before the
        // loop overwrites calstate with CALING.
        Map<String,String> calTableStatusMap = new HashMap<>(result.length);
        for (DynamicObject calTable : result) {
            calTableStatusMap.put(String.valueOf(calTable.getLong("id")), calTable.getString("calstate"));
            calTable.set("calstate", CalStateEnum.CALING.getCode());
        }
        ISWCAppCache appCache = null;
        Long recordId = null;
        // The state change is queried and set before this point but is only written inside this
        // new transaction, so a rollback also undoes it.
        TXHandle txHandle = TX.requiresNew();
        String calCacheKey = "";
        try {
            //修改算薪项目
            caltableHelper.update(result);
            String userId = RequestContext.get().getUserId();
            Integer salaryItemCount = (Integer) param.get("salaryItemCount");
            // The totalcount stored on the record is the size of the requested id list, not the
            // number of rows the query matched.
            recordId = saveCalRecordData(userId, calTaskId, calTableIdList.size(), salaryItemCount);
            appCache = SWCAppCache.get(String.format("SWC_CAL_%s", recordId));
            //保存批次与算薪项目的关系
            List<String> calBatchIdList = saveCalBatchData(calTableIdList, recordId, calTaskId, appCache);
            //缓存算薪泛型过程中需要的参数，用于计算过程中参数获取
            calCacheKey = String.format("%s_%s", calTaskId, recordId);
            // The cached parameters carry the batch ids and the sorted formulas, so the
            // calculation can read its inputs through the key "<calTaskId>_<recordId>".
            calCacheParamMap.put("calBatchIdList", calBatchIdList);
            calCacheParamMap.put("formulaList", formulaList);
            calCacheParamMap.put("startdate", param.get("calTaskStartDate"));
            calCacheParamMap.put("enddate", param.get("calTaskEndDate"));
            calCacheParamMap.put("paySubjectHisId", param.get("paySubjectHisId"));
            appCache.put(calCacheKey, calCacheParamMap);
            //key:算薪项目ID  value：算薪项目原始状态
            appCache.put(String.format("cache_caltablestate_key_%s", recordId), calTableStatusMap);
            //缓存需要计算的算薪项目
            appCache.put(String.format("cache_caltableIdList_key_%s", recordId), calTableIdList);
            //调用计算服务发起批量算薪任务
            String taskId = (String) SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "calculate",
                    new Object[] { calTaskId, recordId });
            // Logged after the remote call so that the returned task id can be stored in the
            // description.
            saveCalOperationData((Date) param.get("starttime"), userId, recordId, taskId);
            logger.info(String.format("cal end,calTaskId = %s", calTaskId));
        } catch (Exception e) {
            logger.error(e);
            txHandle.markRollback();
            // The cache exists only if the failure happened after the record was saved. In that
            // case the parameter entry is removed; the state and id-list entries are not touched
            // here.
            if (appCache != null) {
                appCache.remove(calCacheKey);
            }
            throw new Exception(e);
        } finally {
            txHandle.close();
        }
        return recordId;
    }

    /**
     * Stores a new record with calstatus "1", the same timestamp for start, create and modify, and
     * a report number. It returns the id read back from the object after saveOne.
     */
    private Long saveCalRecordData(String userId, Long calTaskId, int dataSize, Integer salaryItemCount) {
        //保存计算记录数据
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        Date nowDate = new Date();
        DynamicObject calRecord = calRecordHelper.generateEmptyDynamicObject();
        calRecord.set("caltask", calTaskId);
        calRecord.set("totalcount", dataSize);
        calRecord.set("starttime",nowDate);
        calRecord.set("calstatus", "1");
        calRecord.set("salaryitemcount", salaryItemCount);
        calRecord.set("createtime", nowDate);
        calRecord.set("modifytime", nowDate);
        calRecord.set("creator", userId);
        calRecord.set("modifier", userId);
        calRecord.set("reportnum", getReportNum());
        calRecordHelper.saveOne(calRecord);
        return calRecord.getLong("id");
    }

    /**
     * Writes one log row of optype "1" for the record. It spans from the caller-supplied start
     * time to now, and its description stores the remote task id.
     */
    private void saveCalOperationData(Date startDate, String userId, Long recordId, String taskId) {
        //保存运行日志数据
        SWCDataServiceHelper calOperationHelper = new SWCDataServiceHelper("hsas_caloperation");
        DynamicObject operationObj = calOperationHelper.generateEmptyDynamicObject();
        operationObj.set("record", recordId);
        operationObj.set("optype", "1");
        operationObj.set("endtime", new Date());
        operationObj.set("starttime", startDate);
        operationObj.set("createtime", new Date());
        operationObj.set("modifytime", new Date());
        operationObj.set("creator", userId);
        operationObj.set("modifier", userId);
        operationObj.set("description", "taskId = "+taskId);
        calOperationHelper.saveOne(operationObj);
    }

    /**
     * Splits the ids into chunks of at most DEFAULT_COUNT and creates one batch row per chunk.
     * Each chunk's ids are cached under "calbatch_<batchId>". For example, 25000 ids give three
     * batches of 10000, 10000 and 5000.
     */
    private List<String> saveCalBatchData(List<Long> calTableIdList , Long recordId , Long calTaskId , ISWCAppCache appCache) {
        //算薪项目按默认10000个一批缓存
        List<List<Long>> splitCalTableIdList = SWCListUtils.split(calTableIdList,DEFAULT_COUNT);
        // Exactly one id is generated per chunk, so index stays in range while the loop walks the
        // chunks in order.
        long[] calBatchIdArray = DB.genLongIds(TABLE_NAME, splitCalTableIdList.size());
        String userId = RequestContext.get().getUserId();
        int index = 0;
        //更新批次与算薪项目的关系数据
        SWCDataServiceHelper calBatchHelper = new SWCDataServiceHelper("hsas_calbatch");
        DynamicObject calBatch = null;
        Map<String, Object> calBatchMap = null;
        String calBatchId = null;
        List<String> calBatchIdList = new ArrayList<>(calBatchIdArray.length);
        DynamicObjectCollection calBatchCollection = new DynamicObjectCollection();
        for (List<Long> tempIdList : splitCalTableIdList) {
            calBatch = calBatchHelper.generateEmptyDynamicObject();
            calBatch.set("record", recordId);
            calBatch.set("totalcount", tempIdList.size());
            calBatch.set("calstatus", "1");
            calBatch.set("createtime", new Date());
            calBatch.set("modifytime", new Date());
            calBatch.set("creator", userId);
            calBatch.set("modifier", userId);
            calBatchId = String.valueOf(calBatchIdArray[index]);
            // The id is set explicitly so the saved row, the returned list and the cache key all
            // share the same pre-generated value.
            calBatch.set("id", calBatchId);
            calBatchIdList.add(calBatchId);
            index++;
            calBatchCollection.add(calBatch);
            calBatchMap = new HashMap<>(2);
            // key:批次ID value:对应的算薪项目ID
            calBatchMap.put("calTableIdList", tempIdList);
            appCache.put(String.format("calbatch_%s", calBatchId), calBatchMap);
        }
        // All batch rows are saved in one call after the loop, while the cache entries were
        // already put during it.
        calBatchHelper.save(calBatchCollection);
        return calBatchIdList;
    }

    /**
     * Formats the current time to the second, for example 20240102030405. Records started within
     * the same second get the same number.
     */
    private String getReportNum() {
        String reportNum = null;

        Date date = new Date();
        reportNum = DateUtils.formatDate(date, new Object[]{"yyyyMMddHHmmss"});
        return reportNum;
    }
}
