/*
 * Keeps salary files linked to tax files. Tax-file data is staged in a temporary entity and pushed
 * to the tax file service of a country or region application. On success it becomes salary–tax
 * relation records and the staged rows are deleted; failures are written back and retried on a
 * background pool with growing delays, and can be picked up again later from the staging table.
 * Relations can also be created directly after a date-overlap and duplicate check, replacing an
 * older relation inside one transaction, and are deleted by changing their status. validateTaxCfg
 * writes the application number that the push methods later group and route by.
 */
package kd.swc.hsas.business.salaryfile;

import com.kingdee.bos.ctrl.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsas.common.enums.ResultStatusEnum;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.BatchResult;
import kd.swc.hsas.common.utils.HsasDateUtil;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

public class SalaryTaxFileRelServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(SalaryTaxFileRelServiceHelper.class);
    public static final String HSAS_SALARY_FILE = "hsas_salaryfile";
    public static final String SWC_HSAS_BUSINESS = "swc-hsas-business";
    public static final String HSAS_TAX_FILE_TMP = "hsas_taxfiletmp";
    public static final String HSAS_SALARY_TAX_FILE_REL = "hsas_salarytaxfilerel";
    public static final String ITC_TAX_FILE = "itc_taxfile";
    // 失败原因码小于此值的中间数据才会被重新推送
    public static final int FAIL_REASON_CEIL_FOR_DEAL = 200;
    /**
     * Staged rows whose pushcount has reached this value are no longer selected by
     * pushTaxFileFormTemp; pushcount grows by one on each failed push in packageDefaultFailInfo.
     */
    public static final int MAX_PUSH_TIMES = 5;
    /**
     * Upper bound for a stored failure message; longer messages keep only their first 254
     * characters.
     */
    public static final int MAX_MSG_LENGTH = 254;

    /**
     * A nested holder class is initialised only on first access, so the pool is created only when
     * the first push is scheduled.
     */
    private static class ScheduledThreadPoolHolder {
        /**
         * Delay in minutes before each attempt, indexed by the attempt count in
         * pushTaxFileAndCycle. The array length caps a cycle at five attempts when it starts from
         * index 0.
         */
        private static final long[] JOB_EXEC_INTERVAL = {0, 1, 10, 20, 30};
        private static final ThreadPool EXECUTOR = ThreadPools.newCachedThreadPool("swc-hsas-salary-tax");
    }

    /**
     * Builds the staged tax-file row for one salary file. If a row with taxFileTmpId already
     * exists it is reused, so the fields copied below overwrite it.
     */
    public static DynamicObject copySalaryPropToTax(SWCDataServiceHelper dataServiceHelper, DynamicObject salaryModel, final DynamicObject taxEntity, long salaryFileId, long taxFileTmpId) {
        DynamicObject taxFileTmp;
        if (dataServiceHelper.isExists(taxFileTmpId)) {
            taxFileTmp = dataServiceHelper.loadSingle(taxFileTmpId);
        } else {
            taxFileTmp = dataServiceHelper.generateEmptyDynamicObject();
        }

        // The copy runs first so that the fields set after it take priority over the copied
        // values.
        HRDynamicObjectUtils.copy(taxEntity, taxFileTmp);
        taxFileTmp.set("id", taxFileTmpId);
        taxFileTmp.set("person", salaryModel.get("person"));
        // An existing salaryfile reference is kept; zero means no salary file is given, so nothing
        // is set.
        if (salaryFileId != 0 && SWCObjectUtils.isEmpty(taxFileTmp.get("salaryfile"))) {
            taxFileTmp.set("salaryfile", dataServiceHelper.generateDynamicObject(HSAS_SALARY_FILE, salaryFileId, "id"));
        }
        // For example, with adminorg A and attachadminorg B the flag is true; with both equal to A
        // it is false.
        taxFileTmp.set("isescrowstaff", !SWCObjectUtils.equals(taxFileTmp.get("adminorg"), taxFileTmp.get("attachadminorg")));
        // A newly staged row starts with no failed pushes, which makes it eligible for
        // pushTaxFileFormTemp.
        taxFileTmp.set("pushcount", 0);
        assignSystemFieldValue(taxFileTmp);
        return taxFileTmp;
    }

    /**
     * Stamps the current request user and one shared timestamp on creator, modifier and both time
     * fields, so creation and modification times are equal.
     */
    private static void assignSystemFieldValue(DynamicObject object) {
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        object.set("creator", userId);
        object.set("modifier", userId);
        object.set("createtime", now);
        object.set("modifytime", now);
    }

    /**
     * On failure, the message and status returned are taken from the entity's failmsg and
     * failreason, which packageDefaultFailInfo has just written.
     */
    public static BatchResult<DynamicObject> pushTaxFilesByApp(int todoType, DynamicObject taxEntity) {
        BatchResult<DynamicObject> result = pushTaxFilesByApp(taxEntity.getString("taxappnumber"), todoType, Collections.singletonList(taxEntity));
        if (!result.isSuccess()) {
            result.setMessage(taxEntity.getString("failmsg"));
            result.setStatus(taxEntity.getInt("failreason"));
        }
        return result;
    }

    /**
     * Sends all entities in one service call and maps each reply item back to its entity through
     * the tmpid that convertTaxDynamicObjToMap puts in every request map.
     */
    public static BatchResult<DynamicObject> pushTaxFilesByApp(String taxAppNumber, int todoType, List<DynamicObject> taxEntities) {
        // The default application number is also written back into each entity. Later code groups
        // these entities by taxappnumber with Collectors.groupingBy, which rejects a null key.
        if (SWCStringUtils.isEmpty(taxAppNumber)) {
            taxAppNumber = "sitbs";
            for (DynamicObject dynamicObject : taxEntities) {
                dynamicObject.set("taxappnumber", taxAppNumber);
            }
        }
        Map<String, Object> params = new HashMap<>(2);
        List<Map<String, Object>> data = new ArrayList<>(taxEntities.size());
        params.put("data", data);
        params.put("todoType", todoType);

        // Indexed by staging id, so each reply item's tmpid can find its entity.
        Map<Long, DynamicObject> taxMap = new HashMap<>(taxEntities.size());
        for (DynamicObject taxEntity : taxEntities) {
            data.add(convertTaxDynamicObjToMap(taxEntity));
            taxMap.put(taxEntity.getLong("id"), taxEntity);
        }
        Map<String, Object> result;
        try {
            result = (Map<String, Object>) SWCMServiceUtils.invokeSITService(taxAppNumber, "ITaxFileService", "saveTaxFile", new Object[]{params});
        } catch (KDException e) {
            String message = e.getMessage();
            // This message text is taken to mean that the chosen region has no linked application,
            // and a localised message is shown in its place. Any other service exception keeps its
            // own message, or its toString when the message is empty.
            if (message != null && message.contains("ServiceFactory not find")) {
                result = new HashMap<>(4);
                result.put("success", Boolean.FALSE);
                result.put("message", ResManager.loadKDString("所选个税管理属地没有关联的国家地区应用，请重新选择。", "SalaryFileTaxAddNewPlugin_21", SWC_HSAS_BUSINESS));
            } else {
                LOGGER.error("Error occurs when push taxFile from HSAS to " + taxAppNumber, e);
                result = new HashMap<>(4);
                result.put("success", Boolean.FALSE);
                result.put("message", StringUtil.isEmptyString(message) ? e.toString() : message);
            }
        } catch (Exception e) {
            LOGGER.error("Error occurs when push taxFile from HSAS to " + taxAppNumber, e);
            result = new HashMap<>(4);
            result.put("success", Boolean.FALSE);
            result.put("message", StringUtil.isEmptyString(e.getMessage()) ? e.toString() : e.getMessage());
        }

        if (MapUtils.getBoolean(result, "success", Boolean.FALSE) && todoType == SalaryTaxFileRelHelper.TODO_VALIDATE) {
            // todoType为1时，服务整体调用成功即视为全部成功
            return new BatchResult<>(true, taxEntities);
        }
        // A reply without a data list is a call-level failure: every entity receives the reply's
        // message, or the default timeout message, and the whole batch is marked failed.
        List<Map<String, Object>> resData = (List<Map<String, Object>>) result.get("data");
        if (resData == null) {
            for (DynamicObject taxEntity : taxEntities) {
                packageDefaultFailInfo(result, taxEntity);
            }
            return new BatchResult<>(false, taxEntities);
        }

        BatchResult<DynamicObject> batchResult = new BatchResult<>(true, new ArrayList<>(taxEntities.size()));
        for (Map<String, Object> res : resData) {
            Long tmpId = MapUtils.getLong(res, "tmpid", 0L);
            // remove, rather than get, makes a repeated tmpid in the reply find null the second
            // time. That repeat is logged and skipped instead of being counted twice.
            DynamicObject taxEntity = taxMap.remove(tmpId);
            if (taxEntity == null) {
                LOGGER.error("Return data not matched when push taxFile from HSAS to " + taxAppNumber);
                continue;
            }
            if (MapUtils.getBoolean(res, "success", Boolean.FALSE)) {
                // The id returned by the service is the tax file id; dealSuccessRecords later uses
                // it to build the relation.
                taxEntity.set("taxfile", res.get("id"));
                batchResult.addSuccessItem(taxEntity);
            } else {
                batchResult.setSuccess(false);
                batchResult.addFailItem(taxEntity, null);
                packageDefaultFailInfo(res, taxEntity);
            }
        }
        // Entities that no reply item matched still get the default failure info (count plus one,
        // timeout message, reason 0). They are not added to the success or fail lists, and the
        // batch success flag is not changed for them.
        for (DynamicObject taxEntity : taxMap.values()) {
            packageDefaultFailInfo(null, taxEntity);
        }
        return batchResult;
    }

    /**
     * With a null map, MapUtils returns the defaults, giving the timeout message and failreason 0.
     * Because 0 is below FAIL_REASON_CEIL_FOR_DEAL, such rows stay eligible for a later push until
     * pushcount reaches MAX_PUSH_TIMES.
     */
    public static void packageDefaultFailInfo(Map<String, Object> res, DynamicObject taxEntity) {
        taxEntity.set("pushcount", taxEntity.getInt("pushcount") + 1);
        String message = MapUtils.getString(res, "message", ResManager.loadKDString("网络超时", "SalaryFileTaxAddNewPlugin_9", SWC_HSAS_BUSINESS));
        if (message.length() > MAX_MSG_LENGTH) {
            message = message.substring(0, MAX_MSG_LENGTH);
        }
        taxEntity.set("failmsg", message);
        taxEntity.set("failreason", MapUtils.getInteger(res, "status", 0));
    }

    /**
     * Reference fields are flattened to their ids, so the remote service receives plain values and
     * not DynamicObjects.
     */
    public static Map<String, Object> convertTaxDynamicObjToMap(DynamicObject taxEntity) {
        Map<String, Object> map = new HashMap<>(32);
        map.put("person", taxEntity.get("person.id"));
        map.put("org", taxEntity.get("org.id"));
        map.put("taxregion", taxEntity.get("taxregion.id"));
        map.put("depcytype", taxEntity.get("depcytype.id"));
        map.put("adminorg", taxEntity.get("adminorg.id"));
        map.put("attachadminorg", taxEntity.get("attachadminorg.id"));
        map.put("empgroup", taxEntity.get("empgroup.id"));
        map.put("taxunit", taxEntity.get("taxunit.id"));
        map.put("admindivision", taxEntity.get("admindivision.id"));
        map.put("starttaxdate", taxEntity.get("starttaxdate"));
        map.put("bsed", taxEntity.get("bsed"));
        map.put("bsled", taxEntity.get("bsled"));
        map.put("isescrowstaff", taxEntity.get("isescrowstaff"));
        // 创建人、修改人等系统字段
        map.put("creator", taxEntity.get("creator"));
        map.put("createtime", taxEntity.get("createtime"));
        map.put("modifier", taxEntity.get("modifier"));
        map.put("modifytime", taxEntity.get("modifytime"));
        // 薪酬档案id
        map.put("salaryfileid", taxEntity.get("salaryfile.id"));
        // 中间数据id，用于匹配返回结果
        map.put("tmpid", taxEntity.get("id"));
        return map;
    }

    /**
     * Saves the single row first, so a failed background push can update it later. The cycle
     * starts at index 1, so the first try waits one minute and at most four attempts follow
     * (indexes 1 to 4).
     */
    public static void backUpForPushTaxFail(DynamicObject taxEntity) {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        dataServiceHelper.saveOne(taxEntity);
        pushTaxFileAndCycle(taxEntity.getString("taxappnumber"), 1, Collections.singletonList(taxEntity));
    }

    /**
     * Rows are grouped by application number because each call to pushTaxFilesByApp targets one
     * application. Each group starts at index 0, so the first try is immediate and up to five
     * attempts are made.
     */
    public static void backUpForPushTaxFail(List<DynamicObject> taxEntities) {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        dataServiceHelper.save(taxEntities.toArray(new DynamicObject[0]));

        Map<String, List<DynamicObject>> groupData = taxEntities.stream().collect(Collectors.groupingBy(e -> e.getString("taxappnumber")));
        for (Map.Entry<String, List<DynamicObject>> entry : groupData.entrySet()) {
            pushTaxFileAndCycle(entry.getKey(), 0, entry.getValue());
        }
    }

    /**
     * Runs one attempt on the pool and, while failures remain, schedules the next attempt with
     * count plus one. It stops once count reaches the interval array length, and rows that still
     * fail are left in the staging table.
     */
    public static void pushTaxFileAndCycle(final String taxAppNumber, final int count, final List<DynamicObject> taxEntities) {
        if (count >= ScheduledThreadPoolHolder.JOB_EXEC_INTERVAL.length) {
            return;
        }
        // The caller's request context is captured here because the pool thread has no context of
        // its own. copyAndSet installs it before the push, so the user and service calls work on
        // that thread.
        RequestContext ctx = RequestContext.get();
        ScheduledThreadPoolHolder.EXECUTOR.execute(() -> {
            try {
                // On interrupt the delay is cut short and the attempt runs at once.
                TimeUnit.MINUTES.sleep(ScheduledThreadPoolHolder.JOB_EXEC_INTERVAL[count]);
            } catch (InterruptedException ignore) {
            }
            RequestContext.copyAndSet(ctx);
            BatchResult<DynamicObject> result = pushTaxFilesByApp(taxAppNumber, 3, taxEntities);
            SWCDataServiceHelper tempDataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);

            List<DynamicObject> successResult = result.getSuccessResult();
            if (!SWCListUtils.isEmpty(successResult)) {
                dealSuccessRecords(tempDataServiceHelper, successResult);
            }
            if (!result.isSuccess()) {
                List<DynamicObject> failResult = result.getFailResult();
                // Failed rows are saved with their raised pushcount and new failmsg. A failed save
                // is only logged, so the retry below is still scheduled.
                try {
                    tempDataServiceHelper.save(failResult.toArray(new DynamicObject[0]));
                } catch (Exception e) {
                    LOGGER.error("Error occurs when update tax file temp data", e);
                }
                // Only entities the reply marked as failed are retried. Unmatched entities, which
                // sit in neither list, are not retried in this cycle.
                pushTaxFileAndCycle(taxAppNumber, count + 1, failResult);
            }
        }, ctx);
    }

    /**
     * Turns each successfully pushed staged row into a salary–tax relation, then deletes the
     * staged rows. Example: with three successes, three relations are saved and three staging ids
     * deleted.
     */
    public static void dealSuccessRecords(SWCDataServiceHelper tempDataServiceHelper, List<DynamicObject> successResult) {
        SWCDataServiceHelper relDataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        Object[] pkIds = new Object[successResult.size()];
        List<DynamicObject> relations = new ArrayList<>(pkIds.length);
        for (int i = 0; i < pkIds.length; i++) {
            DynamicObject taxEntity = successResult.get(i);
            pkIds[i] = taxEntity.get("id");
            relations.add(convertTaxFileTempToRel(relDataServiceHelper, taxEntity));
        }
        // The delete runs only after the relation save succeeds. If the save throws, the staged
        // rows stay, are logged, and can be pushed again by pushTaxFileFormTemp.
        try {
            relDataServiceHelper.save(relations.toArray(new DynamicObject[0]));
            tempDataServiceHelper.delete(pkIds);
        } catch (Exception e) {
            LOGGER.error("Error occurs when relate salary and tax files", e);
        }
    }

    /**
     * Returns the existing relation for the same tax file and salary file if there is one, so
     * repeated pushes do not create duplicate relations. Otherwise it builds a new active relation
     * with status C.
     */
    private static DynamicObject convertTaxFileTempToRel(SWCDataServiceHelper relDataServiceHelper, DynamicObject taxEntity) {
        QFilter taxFileId = new QFilter("taxfile.id", "=", taxEntity.get("taxfile"));
        QFilter salaryFileId = new QFilter("salaryfile.id", "=", taxEntity.get("salaryfile.id"));
        DynamicObject relEntity = relDataServiceHelper.queryOne("id", new QFilter[]{taxFileId, salaryFileId});
        if (relEntity != null) {
            return relEntity;
        }
        relEntity = relDataServiceHelper.generateEmptyDynamicObject();
        relEntity.set("creator", taxEntity.get("creator"));
        relEntity.set("createtime", new Date());
        relEntity.set("modifier", taxEntity.get("modifier"));
        relEntity.set("modifytime", new Date());
        relEntity.set("status", "C");
        relEntity.set("person", taxEntity.get("person"));
        relEntity.set("salaryfile", taxEntity.get("salaryfile"));
        // taxfile on the staged row holds only the returned id, so it is wrapped as an itc_taxfile
        // reference here.
        relEntity.set("taxfile", relDataServiceHelper.generateDynamicObject(ITC_TAX_FILE, taxEntity.get("taxfile"), "id"));
        return relEntity;
    }

    /**
     * Retries staged rows with fewer than MAX_PUSH_TIMES attempts and a fail reason below
     * FAIL_REASON_CEIL_FOR_DEAL. The selected fields are those convertTaxDynamicObjToMap and the
     * relation building read.
     */
    public static void pushTaxFileFormTemp() {
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_TAX_FILE_TMP);
        QFilter filterCount = new QFilter("pushcount", "<", MAX_PUSH_TIMES);
        QFilter filterReason = new QFilter("failreason", "<", FAIL_REASON_CEIL_FOR_DEAL);
        DynamicObject[] taxEntities = dataServiceHelper.query("id,person,org,taxregion,depcytype,adminorg,attachadminorg,empgroup,taxunit,admindivision,starttaxdate,bsed,bsled,isescrowstaff,salaryfile,taxappnumber,taxfile,pushcount,failreason,failmsg,creator,createtime,modifier,modifytime", new QFilter[]{filterCount, filterReason});
        if (SWCArrayUtils.isEmpty(taxEntities)) {
            return;
        }
        // Grouping needs a non-null taxappnumber on every row; pushTaxFilesByApp fills in the
        // default before rows are saved on failure.
        Map<String, List<DynamicObject>> groupData = Arrays.stream(taxEntities).collect(Collectors.groupingBy(e -> e.getString("taxappnumber")));
        for (Map.Entry<String, List<DynamicObject>> entry : groupData.entrySet()) {
            pushTaxFileAndCycle(entry.getKey(), 0, entry.getValue());
        }
    }

    /**
     * @param cond 薪酬档案id，个税档案id，旧的关联关系id
     * @return 保存结果，成功则有id
     */
    public static Map<String, Object> saveOrUpdateSalaryTaxFileRel(Map<String, Object> cond) {
        // MapUtils.getLong returns null for a missing key, so a missing salary file or tax file id
        // is rejected by the check below.
        Long salaryFile = MapUtils.getLong(cond, "salaryFile");
        Long taxFile = MapUtils.getLong(cond, "taxFile");
        Long oldRelId = MapUtils.getLong(cond, "oldRelId");
        if (SWCObjectUtils.isEmpty(salaryFile) || SWCObjectUtils.isEmpty(taxFile)) {
            String msg = ResManager.loadKDString("参数不完整。", "HSASService_03", "swc-hsas-mservice");
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }

        SWCDataServiceHelper taxFileHelper = new SWCDataServiceHelper(ITC_TAX_FILE);
        SWCDataServiceHelper salaryFileHelper = new SWCDataServiceHelper(HSAS_SALARY_FILE);
        // person.id is loaded here so the overload below can copy the person reference onto the
        // relation.
        DynamicObject salaryFileObj = salaryFileHelper.queryOne("id,bsed,bsled,person.id", salaryFile);
        if (salaryFileObj == null) {
            String msg = ResManager.loadKDString("个人发薪档案参数错误。", "HSASService_04", "swc-hsas-mservice");
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }
        DynamicObject taxFileObj = taxFileHelper.queryOne("id,bsed,bsled", taxFile);
        if (taxFileObj == null) {
            String msg = ResManager.loadKDString("个税业务档案参数错误。", "HSASService_05", "swc-hsas-mservice");
            return BaseResult.packageResult(false, ResultStatusEnum.ERROR.getCode(), msg, null);
        }

        return saveOrUpdateSalaryTaxFileRel(taxFileObj, salaryFileObj, salaryFileObj.getDynamicObject("person"), oldRelId).toMap(false);
    }

    /**
     * 保存薪酬档案个税档案关联关系
     *
     * @param taxFile     个税档案
     * @param salaryFile  薪酬档案
     * @param person      员工
     * @param oldRelId    旧的关联关系id，nullable
     * @return 关联关系的id主键
     */
    public static BaseResult<Object> saveOrUpdateSalaryTaxFileRel(DynamicObject taxFile, DynamicObject salaryFile, DynamicObject person, Long oldRelId) {
        // Creates a new active relation and, when oldRelId is set, marks the old one deleted
        // within the same transaction. The result carries the new primary key.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);

        BaseResult<Object> result = validateRel(taxFile, salaryFile, oldRelId, false, dataServiceHelper);
        // 已存在相同的关联关系时只返回提示，不再重复保存
        if (!result.isSuccess() || result.getMessage() != null) {
            return result;
        }

        DynamicObject dynamicObjectRel = dataServiceHelper.generateEmptyDynamicObject();
        dynamicObjectRel.set("salaryFile", salaryFile);
        dynamicObjectRel.set("taxFile", taxFile);
        dynamicObjectRel.set("person", person);
        dynamicObjectRel.set("status", "C");
        assignSystemFieldValue(dynamicObjectRel);
        // TX.required joins a surrounding transaction or opens one. markRollback discards the new
        // relation if deleting the old one fails, and close in finally always ends the handle.
        TXHandle required = TX.required();
        Object pk;
        try {
            pk = dataServiceHelper.saveOne(dynamicObjectRel);
            // Null and 0 both mean there is no old relation to replace.
            if (oldRelId != null && !Long.valueOf(0).equals(oldRelId) && !deleteSalaryTaxFileRel(Collections.singletonList(oldRelId)).isSuccess()) {
                throw new RuntimeException("Data delete failed");
            }
        } catch (Exception e) {
            LOGGER.error("Error occurs when save or update salary tax file relation", e);
            required.markRollback();
            return BaseResult.fail(ResManager.loadKDString("数据保存失败", "SalaryFileTaxAddNewPlugin_18", SWC_HSAS_BUSINESS));
        } finally {
            required.close();
        }
        return BaseResult.success(pk);
    }

    /**
     * 校验个税档案是否能和薪酬档案实现关联
     * 1.个税档案和薪酬档案的生效时间段必须有重叠；
     * 2.bothAdd为true时不再校验已有的关联关系；
     * 3.同一薪酬档案已关联相同个税档案时返回成功并附带提示，已关联时间段重叠的其他个税档案时返回失败
     *
     * @param taxFile            个税档案
     * @param salaryFile         薪酬档案
     * @param oldRelId           旧关联关系id，校验时忽略
     * @param bothAdd            是否都是新增
     * @param dataServiceHelper  查询关联关系的dataServiceHelper
     */
    public static BaseResult<Object> validateRel(DynamicObject taxFile, DynamicObject salaryFile, Long oldRelId, boolean bothAdd, SWCDataServiceHelper dataServiceHelper) {
        // Null end dates stand for open-ended ranges and never trigger the rejection below.
        Date taxBred = taxFile.getDate("bsed");
        Date taxExpire = taxFile.getDate("bsled");
        Date salaryBred = salaryFile.getDate("bsed");
        Date salaryExpire = salaryFile.getDate("bsled");

        // Ranges that only touch are treated as not overlapping. For example, if the tax file ends
        // on day 10 and the salary file starts on day 10, then taxExpire.after(salaryBred) is
        // false, so the link is rejected.
        boolean taxFileExpireBeforeSalary = taxExpire != null && salaryBred != null && !taxExpire.after(salaryBred);
        boolean salaryFileExpireBeforeTax = salaryExpire != null && taxBred != null && !salaryExpire.after(taxBred);
        if (taxFileExpireBeforeSalary || salaryFileExpireBeforeTax) {
            return BaseResult.fail(ResManager.loadKDString("当前个税业务档案生效时间段内，没有有效的个人发薪档案。", "SalaryFileTaxAddNewPlugin_3", SWC_HSAS_BUSINESS));
        }
        if (bothAdd) {
            return BaseResult.success(null);
        }

        // Only active relations of this salary file are checked, and relations whose tax file has
        // status E are left out.
        long taxId = taxFile.getLong("id");
        long salaryId = salaryFile.getLong("id");
        QFilter salaryFilter = new QFilter("salaryFile.id", "=", salaryId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter taxStatusFilters = new QFilter("taxfile.status", "!=", "E");
        DynamicObject[] query = dataServiceHelper.query("id,taxFile.id,salaryFile.id,taxFile.bsed,salaryFile.bsed,taxFile.bsled,salaryFile.bsled",
                new QFilter[]{salaryFilter, statusFilter, taxStatusFilters});
        if (!SWCArrayUtils.isEmpty(query)) {
            Date effect = taxFile.getDate("bsed");
            Date expire = taxFile.getDate("bsled");
            // Returns on the first relation that hits a rule, so a same-tax-file match found
            // before an overlapping one yields success with a message, not a failure.
            for (DynamicObject obj : query) {
                if (obj.get("id").equals(oldRelId)) {   // 旧的关联关系不参与校验
                    continue;
                }
                if (SWCObjectUtils.isEmpty(obj.get("taxFile.id")) || SWCObjectUtils.isEmpty("salaryFile.id")) {
                    continue;
                }
                if (taxId == obj.getLong("taxFile.id")) {
                    return BaseResult.success(null).ofMessage(ResManager.loadKDString("已存在相同的关联关系，请重新选择。", "SalaryFileTaxAddNewPlugin_18", SWC_HSAS_BUSINESS));
                }
                Date anotherEffect = obj.getDate("taxfile.bsed");
                Date anotherExpire = obj.getDate("taxfile.bsled");
                if (HsasDateUtil.isDateRangeOverlap(effect, expire, anotherEffect, anotherExpire)) {
                    return BaseResult.fail(ResManager.loadKDString("在同一时间段内已经存在关联的个税档案，请重新选择。", "SalaryFileTaxAddNewPlugin_19", SWC_HSAS_BUSINESS));
                }
            }
        }
        return BaseResult.success(null);
    }

    /**
     * 删除关联关系
     * @param ids 关联关系的id主键
     */
    public static BaseResult<Object> deleteSalaryTaxFileRel(List<Long> ids) {
        // Deletion only sets status E, so rows stay stored but drop out of validateRel's status C
        // filter. It returns success even when no id matched.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(HSAS_SALARY_TAX_FILE_REL);
        QFilter qFilter = new QFilter("id", "in", ids.toArray());
        DynamicObject[] query = dataServiceHelper.query("id,status", new QFilter[] {qFilter});
        if (!SWCArrayUtils.isEmpty(query)) {
            for (DynamicObject obj : query) {
                obj.set("status", "E");
            }
            dataServiceHelper.save(query);
        }
        return BaseResult.success(null);
    }

    /**
     * 校验所选个税管理属地是否关联了国家/地区应用，是否存在可用的视图方案
     *
     * @param taxFile 个税档案
     * @return 校验结果；查到关联应用时会将应用编码设置到taxFile
     */
    public static BaseResult<DynamicObject> validateTaxCfg(DynamicObject taxFile) {
        // Looks up enabled, active application links for the tax file's region.
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("sitbs_appcountryrel");
        long taxRegionId = taxFile.getLong("taxregion.id");
        QFilter qFilterRegion = new QFilter("country.id", "=", taxRegionId);
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");

        DynamicObject[] query = dataServiceHelper.query("app.id,app.number", new QFilter[]{qFilterRegion, qFilterStatus, qFilterEnable});
        if (SWCArrayUtils.isEmpty(query)) {
            return BaseResult.fail(ResManager.loadKDString("所选个税管理属地没有关联的国家地区应用，请重新选择。", "SalaryFileTaxAddNewPlugin_21", SWC_HSAS_BUSINESS));
        }
        // With several linked applications, the first returned one is used. The number is written
        // onto taxFile before the view check, so it is set even if that check fails.
        taxFile.set("taxappnumber", query[0].getString("app.number"));

        // 校验视图方案
        dataServiceHelper = new SWCDataServiceHelper("sitbs_combinepagecfg");
        // The same region, status and enable filters are applied to the view configuration entity.
        if (!dataServiceHelper.isExists(new QFilter[]{qFilterRegion, qFilterStatus, qFilterEnable})) {
            return BaseResult.fail(ResManager.loadKDString("所选个税管理属地没有可用的视图方案，请重新选择。", "SalaryFileTaxAddNewPlugin_22", SWC_HSAS_BUSINESS));
        }

        return BaseResult.success(null);
    }
}
