/*
 * Turns a batch of payroll calculation records into unsaved cost-allocation detail objects and
 * feedback objects, and can also remove such details. For each record, createAllotDetail runs
 * checks in a set order: on-hold status, then calculation and allocation status, then a setting
 * matching the payout date, then that setting's entries. Any failed check writes a feedback object
 * and skips the record. Records that pass have their calculation entries spread over cost centers
 * by fixed amount, by percentage or into a summary line. Currency conversion goes through a rate
 * service built for each call, and all results collect in shared batch objects saved at the end.
 */
package kd.swc.hsas.business.cal.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;
import kd.swc.hsas.business.cal.vo.AllotCostDealInfo;
import kd.swc.hsas.business.cal.vo.AllotDetailDealInfo;
import kd.swc.hsas.business.cal.vo.AllotDetailEntryInfo;
import kd.swc.hsas.common.enums.AllotFeedbackEnum;
import kd.swc.hsas.common.enums.CalStateEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.SWCExrateInfo;

/**
 * Holds per-call state in its fields: createAllotDetail sets the task id and the exchange-rate
 * service, and the private steps read them. A second createAllotDetail call on the same instance
 * replaces both.
 */
public class HSASAllotDetailService {

    private static final Log LOGGER = LogFactory.getLog(HSASAllotDetailService.class);

    private static final int ARR_ZERO = 0;

    private static final int ARR_ONE = 1;

    /**
     * Key under which AllotDetailHelper.packgeCalInfo returns the salary file ids whose allocation
     * settings are loaded.
     */
    private static final String KEY_SALARYKEYLIST = "salaryKeyList";

    /**
     * Task id written onto every feedback object and every allocation detail object.
     * createAllotDetail sets it at the start; deleteAllotDetail does not read it.
     */
    private Long calTaskId;

    /**
     * 汇率service
     */
    private HSASAllotExrateService allotExrateService;

    /**
     * 生成费用分摊明细
     * @param caltableArr 核算记录
     * @param failList 失败信息list
     * @param salaryitemMap 工资项目
     * @param calTaskId 核算任务id
     * @return 结果Map（failedCount: 失败数量，totalWarningCount：预警数量）
     */
    public Map<String, Integer> createAllotDetail(DynamicObject[] caltableArr, List<String> failList,
                                                  Map<Long, DynamicObject> salaryitemMap, Long calTaskId) {
        // The record count is passed to updateOrSaveAllot as the batch size.
        int len = caltableArr.length;
        LOGGER.info("############费用分摊开始，此次分摊批次核算总记录数：" + len);
        this.calTaskId = calTaskId;
        // A new rate service is built for each call. Its page cache is cleared after the loop,
        // once all rate lookups for the batch are done.
        this.allotExrateService = new HSASAllotExrateService(calTaskId);
        long startTime = System.currentTimeMillis();

        Map<String, Integer> resultMap = new HashMap<>();

        // Only the salary file id list is read from this map here; the whole map is handed to
        // updateOrSaveAllot at the end.
        Map<String, List<Long>> packgeCalInfo = AllotDetailHelper.packgeCalInfo(caltableArr);
        // 核算用到的工资核算档案id集合
        List<Long> salaryKeyList = packgeCalInfo.get(KEY_SALARYKEYLIST);
        // 费用分摊设置
        DynamicObject[] costallothisArr = AllotDetailHelper.getCostallotArr(salaryKeyList);

        // Collector for the whole batch. It holds the feedback objects, detail objects, records to
        // update, failure and warning counters and the salary item lookup, and the per-record
        // steps fill it.
        AllotDetailDealInfo allotDetailDealInfo = new AllotDetailDealInfo(salaryitemMap);
        // 分摊不成功列表
        DynamicObjectCollection saveFeedbackDetailColl = allotDetailDealInfo.getSaveFeedbackDetailColl();
        // 费用分摊明细列表
        DynamicObjectCollection saveAllotDetailColl = allotDetailDealInfo.getSaveAllotDetailColl();
       // 核算记录列表
        List<DynamicObject> updateCaltableList = allotDetailDealInfo.getUpdateCaltableList();
        // 更新核算记录集合，不包含异常的
        List<Long> correctCaltableIdList = new ArrayList<>(10);

        // Caches calculation-state descriptions by state code, so getValidateCalErrorInfo resolves
        // each text once per batch. The on-hold check also receives the map but does not read it.
        Map<Integer, String> calStateMap = new HashMap<>(16);
        // Each record must pass four gates in order. A gate that rejects a record has already
        // written its feedback and raised the failure count, so the loop only has to skip.
        for (DynamicObject caltable : caltableArr) {
            if (!validateOnHoldStatus(caltable, allotDetailDealInfo, calStateMap)) {
                continue;
            }

            if (!validateCalStatus(caltable, allotDetailDealInfo, calStateMap)) {
                continue;
            }

            // 核算记录发放期间
            Date allotSetDate = AllotDetailHelper.getAllotSetDate(caltable);

            Long salaryfileId = caltable.getLong("salaryfile.id");
            Long caltableId = caltable.getLong("id");
            // Picks the first setting of this salary file whose validity window contains the
            // payout date. A null result means the NOALLOTSET feedback is already recorded.
            DynamicObject costallot = getCostallot(costallothisArr, salaryfileId, allotSetDate, allotDetailDealInfo, caltable);

            if (costallot == null) {
                continue;
            }
            // entryentity holds the setting's lines; validateAllotEntry checks them before any
            // amount is touched.
            DynamicObjectCollection costallothisEntry = costallot.getDynamicObjectCollection("entryentity");
            // 校验费用分摊明细设置
            if (!validateAllotEntry(costallothisEntry, caltable, allotDetailDealInfo, salaryitemMap)) {
                continue;
            }
            // Working state for one record. A new object is made for each record, so residues,
            // cost-center totals and the update flag never carry over from one record to the next.
            AllotCostDealInfo allotCostDealInfo = new AllotCostDealInfo();
            Map<String, Map<String, Object>> totalAllotInfoMap = allotCostDealInfo.getTotalAllotInfoMap();
            Map<String, Map<String, Object>> salaryitemInfoMap = allotCostDealInfo.getSalaryitemInfoMap();
            Map<Long, Map<String, AllotDetailEntryInfo>> centerAllotInfoMap = allotCostDealInfo.getCenterAllotInfoMap();
            // 分摊设置排序
            List<Map<String, Object>> costAllotList = AllotDetailHelper.getSortedEntryList(costallothisEntry, totalAllotInfoMap);
            // 按分摊设置逐条处理本条核算记录
            dealCostAllotList(costAllotList,caltable,allotDetailDealInfo,allotCostDealInfo);

            // dealCaltableEntry gathers warnings for this record, and each becomes a TOOBIG
            // feedback object. The set belongs to the batch, so it is added to totalWarningCount
            // and cleared before the next record. Warnings do not clear the update flag, so a
            // record with warnings can still be saved.
            Set<String> salaryWarningSet = allotDetailDealInfo.getSalaryWarningSet();
            if (!salaryWarningSet.isEmpty()) {
                for (String warnmingMsg : salaryWarningSet) {
                    saveFeedbackDetailColl.add(createAllotFeedback(caltable, AllotFeedbackEnum.TOOBIG, warnmingMsg));
                }
            }
            Integer totalWarningCount = allotDetailDealInfo.getTotalWarningCount();
            totalWarningCount += salaryWarningSet.size();
            allotDetailDealInfo.setTotalWarningCount(totalWarningCount);
            salaryWarningSet.clear();
            salaryitemInfoMap.clear();
            // addFeedBack clears this flag on any failure inside dealCostAllotList: missing salary
            // item, no entries, missing rate, bad amount or zero total. Only records that keep the
            // flag get detail objects and allotstatus B.
            Boolean updateAllotFlag = allotCostDealInfo.isUpdateAllotFlag();
            // 标志位true时，保存费用分摊明细（费用分摊明细实体和费用分摊明细分录），更新核算记录分摊状态
            if (updateAllotFlag) {
                // Produces one detail object per cost center in centerAllotInfoMap. This is the
                // only place where a record is marked B and queued for update.
                saveAllotDetailColl.addAll(saveAllotDetail(caltable, costallot, centerAllotInfoMap));
                caltable.set("allotstatus", "B");
                correctCaltableIdList.add(caltableId);
                updateCaltableList.add(caltable);
            }
        }
        // Drops the rate lookups cached during the batch before the data is saved.
        allotExrateService.clearPageCache();
        // Persists the collected feedback, the details, and the records whose ids are in
        // correctCaltableIdList. failList and the batch size go to the helper unchanged.
        AllotDetailHelper.updateOrSaveAllot(failList, allotDetailDealInfo, len, packgeCalInfo, correctCaltableIdList);

        // failedCount counts records, not feedback rows. Each gate adds one when it rejects a
        // record, and addFeedBack adds one only for a record's first failure.
        resultMap.put("failedCount", allotDetailDealInfo.getTotalFailedCount());
        resultMap.put("totalWarningCount", allotDetailDealInfo.getTotalWarningCount());
        long endTime = System.currentTimeMillis();
        LOGGER.info("本批次费用分摊结束，总耗时：" + (endTime - startTime));

        return resultMap;
    }

    /**
     * 校验停缓发状态
     * @param caltable 核算记录
     * @param allotDetailDealInfo 费用分摊批次处理参数
     * @param calStateMap 核算状态描述国际化字段
     * @return
     */
    public boolean validateOnHoldStatus(DynamicObject caltable, AllotDetailDealInfo allotDetailDealInfo, Map<Integer, String> calStateMap) {
        // getValidateOnHoldStatusErrorInfo returns "code#message". Part 0 decides pass or fail,
        // and part 1 becomes the feedback text.
        String errorDesc = this.getValidateOnHoldStatusErrorInfo(caltable, calStateMap);
        String errorCode = errorDesc.split("#")[0];
        String errorMsg = errorDesc.split("#")[1];
        DynamicObjectCollection saveFeedbackDetailColl = allotDetailDealInfo.getSaveFeedbackDetailColl();
        Integer totalFailedCount = allotDetailDealInfo.getTotalFailedCount();
        // Any code other than NORMAL fails the record. getValidateOnHoldStatusErrorInfo returns
        // only STOPPAY or NORMAL, so STOPPAY is the only failure type seen here.
        if (!AllotFeedbackEnum.NORMAL.getCode().equals(errorCode)) {
            AllotFeedbackEnum feedbackEnum = AllotFeedbackEnum.NORMAL;
            if(AllotFeedbackEnum.STOPPAY.getCode().equals(errorCode)){
                feedbackEnum = AllotFeedbackEnum.STOPPAY;
            }
            saveFeedbackDetailColl.add(createAllotFeedback(caltable, feedbackEnum, errorMsg));
            totalFailedCount++;
            allotDetailDealInfo.setTotalFailedCount(totalFailedCount);
            return false;
        }

        return true;
    }


    public String getValidateOnHoldStatusErrorInfo(DynamicObject caltable, Map<Integer, String> calStateMap) {
        // Packs the code and the description around a '#'. Callers read split parts 0 and 1, so a
        // description must not itself contain '#'.
        String format = "%s#%s";
        String onHoldStatus = caltable.getString("onholdstatus");
        // onholdstatus is compared as a string with the STOPPAY enum code turned into text. Every
        // other value, including null, passes as NORMAL.
        if(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onHoldStatus)){
            LOGGER.error("生成费用分摊失败：12 停缓发状态为终止发放");
            return String.format(format, AllotFeedbackEnum.STOPPAY.getCode(),
                    AllotFeedbackEnum.STOPPAY.getDesc().getDescription());
        }
        return String.format(format, AllotFeedbackEnum.NORMAL.getCode(),
                AllotFeedbackEnum.NORMAL.getDesc().getDescription());
    }
    
    /**
     * 校验核算状态
     *
     * @param caltable 核算记录
     * @return
     */
    private boolean validateCalStatus(DynamicObject caltable, AllotDetailDealInfo allotDetailDealInfo, Map<Integer, String> calStateMap) {
        // Uses the same code#message contract as the on-hold check; getValidateCalErrorInfo fills
        // the calStateMap cache itself.
        String errorDesc = this.getValidateCalErrorInfo(caltable, calStateMap);
        String errorCode = errorDesc.split("#")[0];
        String errorMsg = errorDesc.split("#")[1];
        DynamicObjectCollection saveFeedbackDetailColl = allotDetailDealInfo.getSaveFeedbackDetailColl();
        Integer totalFailedCount = allotDetailDealInfo.getTotalFailedCount();
        // ALLOTCREATED and NOAUDIT are the only failure codes that getValidateCalErrorInfo
        // returns.
        if (!AllotFeedbackEnum.NORMAL.getCode().equals(errorCode)) {
            AllotFeedbackEnum feedbackEnum = AllotFeedbackEnum.NORMAL;
            if(AllotFeedbackEnum.ALLOTCREATED.getCode().equals(errorCode)){
                feedbackEnum = AllotFeedbackEnum.ALLOTCREATED;
            }else if (AllotFeedbackEnum.NOAUDIT.getCode().equals(errorCode)) {
                feedbackEnum = AllotFeedbackEnum.NOAUDIT;
            }
            saveFeedbackDetailColl.add(createAllotFeedback(caltable, feedbackEnum, errorMsg));
            totalFailedCount++;
            allotDetailDealInfo.setTotalFailedCount(totalFailedCount);
            return false;
        }

        return true;
    }

    /**
     * 根据日期获取费用分摊
     *
     * @param costallothisArr        费用分摊设置
     * @param salaryfileId           工资核算档案id
     * @param allotSetDate           费用分摊设置中的日期
     * @param allotDetailDealInfo    费用分摊批次处理参数
     * @param caltable               核算记录
     * @return 核算记录对应的费用分摊设置
     */
    private DynamicObject getCostallot(DynamicObject[] costallothisArr, Long salaryfileId, Date allotSetDate, AllotDetailDealInfo allotDetailDealInfo, DynamicObject caltable) {
        DynamicObject costallot = null;
        DynamicObjectCollection saveFeedbackDetailColl = allotDetailDealInfo.getSaveFeedbackDetailColl();
        Integer totalFailedCount = allotDetailDealInfo.getTotalFailedCount();
        // Linear scan that matches the salary file and a half-open window, with bsed inclusive and
        // bsled exclusive. A payout date equal to bsed matches, while one equal to bsled falls to
        // the next version. The first match in array order wins.
        for (DynamicObject costallothisTemp : costallothisArr) {
            Long allotSetSalaryfileId = costallothisTemp.getLong("salaryfile.id");
            Date bsed = AllotDetailHelper.timestampToDate(costallothisTemp.getDate("bsed"));
            Date bsled = AllotDetailHelper.timestampToDate(costallothisTemp.getDate("bsled"));
            if (salaryfileId.equals(allotSetSalaryfileId)
                    && !allotSetDate.before(bsed)
                    && allotSetDate.before(bsled)) {
                costallot = costallothisTemp;
                break;
            }
        }
        // No setting matched: the payout date, formatted yyyy-MM-dd, goes into the NOALLOTSET
        // text, and the record counts as one failure.
        if (costallot == null) {
            saveFeedbackDetailColl.add(createAllotFeedback(caltable, AllotFeedbackEnum.NOALLOTSET,
                    String.format(AllotFeedbackEnum.NOALLOTSET.getDesc().getDescription(), SWCDateTimeUtils.format(allotSetDate, "yyyy-MM-dd"))));
            totalFailedCount++;
            allotDetailDealInfo.setTotalFailedCount(totalFailedCount);
        }

        return costallot;
    }

    /**
     * 核验费用分摊明细设置
     * @param costallothisEntry 费用分摊明细设置里的所有分录
     * @param caltable 核算记录
     * @param allotDetailDealInfo 费用分摊批次处理参数
     * @param salaryitemMap 工资项目
     * @return
     */
    private boolean validateAllotEntry(DynamicObjectCollection costallothisEntry, DynamicObject caltable, AllotDetailDealInfo allotDetailDealInfo, Map<Long, DynamicObject> salaryitemMap) {
        // getAllotEntryErrorInfo looks up exchange rates through allotExrateService, so this check
        // runs only after createAllotDetail has built that service.
        String feedbackInfo = this.getAllotEntryErrorInfo(costallothisEntry, caltable, salaryitemMap);
        DynamicObjectCollection saveFeedbackDetailColl = allotDetailDealInfo.getSaveFeedbackDetailColl();
        Integer totalFailedCount = allotDetailDealInfo.getTotalFailedCount();
        String feedbackType = feedbackInfo.split("#")[0];
        String feedbackDesc = feedbackInfo.split("#")[1];
        // Maps the returned code back to its enum. These five codes are all the failures
        // getAllotEntryErrorInfo can return.
        if(!AllotFeedbackEnum.NORMAL.getCode().equals(feedbackType)){
            AllotFeedbackEnum feedbackEnum = AllotFeedbackEnum.NORMAL;
            if(AllotFeedbackEnum.NOALLOTSET.getCode().equals(feedbackType)){
                feedbackEnum = AllotFeedbackEnum.NOALLOTSET;
            }else if(AllotFeedbackEnum.NOSALARYITEM.getCode().equals(feedbackType)){
                feedbackEnum = AllotFeedbackEnum.NOSALARYITEM;
            }else if(AllotFeedbackEnum.NOCURRENCY.getCode().equals(feedbackType)){
                feedbackEnum = AllotFeedbackEnum.NOCURRENCY;
            }else if(AllotFeedbackEnum.NOEXRATE.getCode().equals(feedbackType)){
                feedbackEnum = AllotFeedbackEnum.NOEXRATE;
            }else if(AllotFeedbackEnum.NOCAL_ALLOT_SALARYITEM.getCode().equals(feedbackType)){
                feedbackEnum = AllotFeedbackEnum.NOCAL_ALLOT_SALARYITEM;
            }
            saveFeedbackDetailColl.add(createAllotFeedback(caltable, feedbackEnum, feedbackDesc));
            totalFailedCount++;
            allotDetailDealInfo.setTotalFailedCount(totalFailedCount);
            return false;
        }
        return true;
    }

    /**
     * 保存费用分摊明细
     * @param caltable 核算记录
     * @param costallot 费用分摊
     * @param centerAllotInfoMap 分摊成本中心及总核算金额、总填报金额
     * @return
     */
    private DynamicObjectCollection saveAllotDetail(DynamicObject caltable, DynamicObject costallot, Map<Long, Map<String, AllotDetailEntryInfo>> centerAllotInfoMap) {
        // Only builds objects and saves nothing; the caller adds the returned collection to the
        // batch.
        DynamicObjectCollection saveAllotDetailColl = new DynamicObjectCollection();
        // Each cost-center key yields one header object that carries the record's person,
        // organisation, status and rate context, plus one entry row per accumulated salary item
        // key.
        for(Map.Entry<Long, Map<String, AllotDetailEntryInfo>> entry : centerAllotInfoMap.entrySet()){
            SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("hsas_allotdetail");
            DynamicObject allotDetailObj = allotDetailHelper.generateEmptyDynamicObject();

            DynamicObject person = caltable.getDynamicObject("person");
            DynamicObject company = caltable.getDynamicObject("company");
            DynamicObject department = caltable.getDynamicObject("department");
            DynamicObject payrollgroupv = caltable.getDynamicObject("payrollgroupv");
            Long persongroup = caltable.getLong("salaryfile.empgroup.id");
            DynamicObject laborreltype = caltable.getDynamicObject("laborreltype");
            DynamicObject adminorg = caltable.getDynamicObject("adminorg");
            DynamicObject laborrelstatus = caltable.getDynamicObject("laborrelstatus");
            Long costcenterId = entry.getKey();

            Date exratedate = caltable.getDate("exratedate");
            String exquotation = caltable.getString("exquotation");
            String onHoldStatus = caltable.getString("onholdstatus");
            DynamicObject dataprecision = caltable.getDynamicObject("paysubjectv.dataprecision");


            allotDetailObj.set("onholdstatus", onHoldStatus);
            allotDetailObj.set("exquotation", exquotation);
            // The setting field and the setting version field both receive the same setting id.
            allotDetailObj.set("costallot", costallot.getLong("id"));
            allotDetailObj.set("costallotv", costallot.getLong("id"));
            allotDetailObj.set("caltask", calTaskId);
            allotDetailObj.set("dataprecision", dataprecision);
            allotDetailObj.set("createtime", new Date());
            allotDetailObj.set("exratedate", exratedate);

            allotDetailObj.set("caltableid", caltable.getLong("id"));
            allotDetailObj.set("calcur", caltable.getDynamicObject("calcurrency"));
            allotDetailObj.set("salaryfile", caltable.getDynamicObject("salaryfile"));
            allotDetailObj.set("org", caltable.getDynamicObject("org"));
            allotDetailObj.set("person", person);
            // New details start enabled, with status A and allotbillstatus A. deleteAllotDetail
            // refuses to remove details whose allotbillstatus is B.
            allotDetailObj.set("enable", "1");
            allotDetailObj.set("status", "A");
            allotDetailObj.set("allotbillstatus", "A");

            allotDetailObj.set("adminorg", adminorg);
            allotDetailObj.set("company", company);
            allotDetailObj.set("department", department);
            allotDetailObj.set("payrollgroup", payrollgroupv);
            allotDetailObj.set("persongroup", persongroup);
            allotDetailObj.set("laborreltype", laborreltype);
            allotDetailObj.set("laborrelstatus",laborrelstatus);
            allotDetailObj.set("costcenter", costcenterId);

            Map<String, AllotDetailEntryInfo> salaryitemInfo = entry.getValue();
            // Rows are written in the key order that getKeySortedMap returns, so row order follows
            // the salaryitem_index_currency keys.
            Map<String, AllotDetailEntryInfo> sortedLinkedMap = AllotDetailHelper.getKeySortedMap(salaryitemInfo);

            for(Map.Entry<String, AllotDetailEntryInfo> allotDetailEntry : sortedLinkedMap.entrySet()){
                AllotDetailEntryInfo allotDetail = allotDetailEntry.getValue();
                DynamicObject allotDetailEntryObj = allotDetailHelper.generateEmptyEntryDynamicObject("hsas_allotdetailentry");
                allotDetailEntryObj.set("salaryitem", allotDetail.getSalaryitem());
                allotDetailEntryObj.set("calcurrency", allotDetail.getCalcurrency());
                allotDetailEntryObj.set("calamount", allotDetail.getCalamount());

                allotDetailEntryObj.set("oricurrency", allotDetail.getOricurrency());
                allotDetailEntryObj.set("oriamount", allotDetail.getOriamount());
                allotDetailEntryObj.set("assucurrency", allotDetail.getAssucurrency());
                allotDetailEntryObj.set("assuamount", allotDetail.getAssuamount());
                // Each of the three rate objects supplies the rate value and the id of the rate
                // row it came from. They are the rates captured when dealCaltableEntry or
                // dealRevealAllot first created the entry.
                allotDetailEntryObj.set("coexrate", allotDetail.getCoexrate().getExrateValue());
                allotDetailEntryObj.set("caexrate", allotDetail.getCaexrate().getExrateValue());
                allotDetailEntryObj.set("acexrate", allotDetail.getAcexrate().getExrateValue());
                allotDetailEntryObj.set("coexrateinfo", allotDetail.getCoexrate().getExrateRowId());
                allotDetailEntryObj.set("caexrateinfo", allotDetail.getCaexrate().getExrateRowId());
                allotDetailEntryObj.set("acexrateinfo", allotDetail.getAcexrate().getExrateRowId());
                allotDetailObj.getDynamicObjectCollection("hsas_allotdetailentry").add(allotDetailEntryObj);
            }

            saveAllotDetailColl.add(allotDetailObj);
        }

        return saveAllotDetailColl;
    }

    /**
     * 批量删除费用分摊明细
     * @param caltableArr 核算记录
     * @param failSet 失败结果集合
     * @return
     */
    public Map<String, Integer> deleteAllotDetail(DynamicObject[] caltableArr, Set<String> failSet) {
        Map<String, Integer> resultMap = new HashMap<>();
        long startTime = System.currentTimeMillis();
        List<Long> caltableIdList = new ArrayList<>();
        // Only records already marked B, meaning details were generated, go forward. Every other
        // record gets a message keyed by its salary file number and is left untouched.
        for (DynamicObject caltable : caltableArr) {
            String allotstatus = caltable.getString("allotstatus");
            if ("B".equals(allotstatus)) {
                caltableIdList.add(caltable.getLong("id"));
            } else {
                String message = String.format(ResManager.loadKDString("档案编号为%s的核算记录未生成费用分摊明细，无法删除",
                        "HSASAllotDetailService_2", "swc-hsas-business"), caltable.getString("salaryfile.number"));
                failSet.add(message);
            }
        }

        SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("hsas_allotdetail");
        //核算表id
        QFilter caltableIdFilter = new QFilter("caltableid", "in", caltableIdList);
        String properties = "id,allotbillstatus,salaryfile,caltableid";
        DynamicObject[] allotDetailArr = allotDetailHelper.query(properties, new QFilter[]{caltableIdFilter});

        //分摊已生成核算记录集合
        Set<Long> allPkIdSet = new HashSet<Long>(16);
        // 分摊单已生成核算记录集合
        Set<Long> forbidPkIdSet = new HashSet<>();
        // A record is blocked as soon as any one of its detail rows has allotbillstatus B, even
        // when its other rows do not.
        for (int i = 0; i < allotDetailArr.length; i++) {
            DynamicObject allotDetail = allotDetailArr[i];
            Long caltableId = allotDetail.getLong("caltableid");
            allPkIdSet.add(caltableId);
            String allotbillstatus = allotDetail.getString("allotbillstatus");
            if("B".equals(allotbillstatus)){
                String message = String.format(ResManager.loadKDString("档案编号为%s的费用分摊明细已生成分配单，无法删除",
                        "HSASAllotDetailService_1", "swc-hsas-business"), allotDetail.getString("salaryfile.number"));
                failSet.add(message);
                forbidPkIdSet.add(caltableId);

            }
        }

        // 删除费用分摊明细，更新核算记录
        // 生成了分摊单的核算记录不删除、不更新
        allPkIdSet.removeAll(forbidPkIdSet);
        // Records in caltableIdList with no detail rows are missing from allPkIdSet, so they are
        // neither reset nor reported. Example: ids 1, 2 and 3, with details for 1 and 2, where 2
        // has a billed row: only record 1 has its details deleted and is reset to A.
        Long[] calTableIds = new Long[allPkIdSet.size()];
        allPkIdSet.toArray(calTableIds);
        SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
        QFilter caltableFilter = new QFilter("id", "in", calTableIds);
        // Only allotstatus is loaded and set back to A; these records are saved inside the
        // transaction below.
        DynamicObject[] caltableDelArr = calTableHelper.query("allotstatus", new QFilter[]{caltableFilter});
        for(DynamicObject caltable : caltableDelArr){
            caltable.set("allotstatus", "A");
        }

        // 分摊项目校验是否已经生成单据
        // 没有生成分摊单的
        DynamicObject[] childDataArr = AllotDetailHelper.getNoCreatedChildArr(new ArrayList<>(allPkIdSet));

        // Deletion and both updates run in a new transaction. On any exception the transaction is
        // marked for rollback, the error is logged, and resultMap comes back without
        // succeessCount.
        TXHandle txHandle = TX.requiresNew();
        try {
            QFilter deleteCalIdFilter = new QFilter("caltableid", "in", calTableIds);
            DeleteServiceHelper.delete("hsas_allotdetail", new QFilter[]{deleteCalIdFilter});
            // Child records from getNoCreatedChildArr are saved through the caltable helper, and
            // only when the helper returned some.
            if (childDataArr != null && childDataArr.length > 0) {
                calTableHelper.update(childDataArr);
            }
            Object[] obj = calTableHelper.update(caltableDelArr);
            // succeessCount is the number of results from saving the reset records.
            resultMap.put("succeessCount", AllotDetailHelper.getArrayLength(obj));
            long endTime = System.currentTimeMillis();
            LOGGER.info("本批次费用分摊删除结束，总耗时：" + (endTime - startTime));
        } catch (Exception e) {
            LOGGER.error("删除分摊明细出错：" + e.getMessage());
            txHandle.markRollback();
        } finally {
            txHandle.close();
        }

        return resultMap;
    }

    /**
     * 按分摊设置逐条处理核算记录
     * @param costAllotList 分摊设置
     * @param caltable 核算记录
     * @param allotDetailDealInfo 费用分摊批次处理参数
     * @param allotCostDealInfo 费用分摊处理参数
     */
    private void dealCostAllotList(List<Map<String, Object>> costAllotList, DynamicObject caltable, AllotDetailDealInfo allotDetailDealInfo, AllotCostDealInfo allotCostDealInfo) {
        // Settings come in the order given by getSortedEntryList. Each one is either a summary
        // line (salary item 0) or a named salary item. The flag read at the top reflects failures
        // from earlier settings of the same record.
        for (Map<String, Object> costallotset : costAllotList) {
            Map<String, Map<String, Object>> salaryitemInfoMap = allotCostDealInfo.getSalaryitemInfoMap();
            Map<Long, Map<String, AllotDetailEntryInfo>> centerAllotInfoMap = allotCostDealInfo.getCenterAllotInfoMap();
            // 工资项目
            Map<Long, DynamicObject> salaryitemMap = allotDetailDealInfo.getSalaryitemMap();
            // 标志位
            Boolean updateAllotFlag = allotCostDealInfo.isUpdateAllotFlag();
            // 费用分摊设置分录里工资项目字段的值
            Long allotsetSalaryItemId = (Long) costallotset.get("salaryitem");
            Boolean isrevealdetail = (Boolean) costallotset.get("isrevealdetail");
            // 费用分摊设置分录没有列明的工资项目，即汇总科目
            if (allotsetSalaryItemId == 0) {
                // 费用分摊设置没有列明，且也未设置汇总科目
                if (!isrevealdetail) {
                    // A zero salary item without the summary flag names no salary item at all, so
                    // it fails the whole record.
                    addFeedBack(caltable, allotDetailDealInfo, allotCostDealInfo, AllotFeedbackEnum.NOSALARYITEM, null);
                    continue;
                }

                // 处理汇总科目，标志位为false时，不往下进行了
                if (!updateAllotFlag) {
                    continue;
                }
                // 删除金额为0的汇总项目
                AllotDetailHelper.removeZeroSalaryItem(salaryitemInfoMap);
                // Summary line: after zero items are removed, every item still holding residue
                // from earlier settings is placed in this cost center. An item enters
                // salaryitemInfoMap only once a named setting has processed it, so a summary line
                // sorted before those settings finds nothing.
                if (!salaryitemInfoMap.isEmpty()) {
                    this.dealRevealAllot(costallotset, caltable, salaryitemInfoMap, centerAllotInfoMap, salaryitemMap);
                }
            }

            // 处理核算记录的分录，标志位为false时，不往下进行了
            DynamicObjectCollection caltableentry = caltable.getDynamicObjectCollection("hsas_caltableentry");
            // A record with no calculation entries fails at the first setting and the loop stops,
            // because later settings would meet the same empty collection. The summary branch also
            // falls through to this check.
            if (caltableentry == null || caltableentry.isEmpty()) {
                addFeedBack(caltable, allotDetailDealInfo, allotCostDealInfo, AllotFeedbackEnum.CALTABLNOSALARYITEM, null);
                break;
            }
            if(!updateAllotFlag){
                continue;
            }
            // Allocates at most one matching calculation entry for this setting.
            this.dealCaltableEntry(costallotset, caltableentry, allotDetailDealInfo, allotCostDealInfo, caltable);
        }
        // 找不到需要分摊的薪酬项目
        if (allotCostDealInfo.isUpdateAllotFlag() && allotCostDealInfo.getCalAmountSum().compareTo(BigDecimal.ZERO) == 0) {
            // When the flag is still set but the matched signed amounts sum to zero, or nothing
            // matched at all, the record fails with NOCALAMOUNT.
            addFeedBack(caltable, allotDetailDealInfo, allotCostDealInfo, AllotFeedbackEnum.NOCALAMOUNT, null);
        }
    }

    /**
     * 处理核算记录的分录
     * @param costallotset 分摊设置
     * @param caltableentry 核算记录分录
     * @param allotDetailDealInfo 费用分摊批次处理参数
     * @param allotCostDealInfo 费用分摊处理参数
     * @param caltable 核算记录
     */
    private void dealCaltableEntry(Map<String, Object> costallotset, DynamicObjectCollection caltableentry, AllotDetailDealInfo allotDetailDealInfo, AllotCostDealInfo allotCostDealInfo, DynamicObject caltable) {
        // calAmountSum is read into a local and written back after each addition, so the running
        // total for the record carries across settings.
        Set<String> salaryWarningSet = allotDetailDealInfo.getSalaryWarningSet();
        BigDecimal calAmountSum = allotCostDealInfo.getCalAmountSum();
        Map<String, Map<String, Object>> totalAllotInfoMap = allotCostDealInfo.getTotalAllotInfoMap();
        Map<String, Map<String, Object>> salaryitemInfoMap = allotCostDealInfo.getSalaryitemInfoMap();
        Map<Long, Map<String, AllotDetailEntryInfo>> centerAllotInfoMap = allotCostDealInfo.getCenterAllotInfoMap();

        Long allotsetSalaryItemId = (Long) costallotset.get("salaryitem");
        Integer salaryitemIndex = (Integer) costallotset.get("salaryitemIndex");
        Long allotsetCurrency = (Long) costallotset.get("currency");
        String allotsetSalaryItemIdStr = String.valueOf(allotsetSalaryItemId);
        Date exratedate = caltable.getDate("exratedate");
        Long exratetable = caltable.getLong("exratetable.id");
        String exratetype = caltable.getString("exratetype");
        Long calCurrencyId = caltable.getLong("calcurrency.id");

        // Looks for the first entry whose salary item equals the setting's and whose amount is
        // non-null and non-zero. The scan ends after one entry is allocated successfully or after
        // a rate check fails.
        for (DynamicObject calEnt : caltableentry) {

            BigDecimal calAmount = calEnt.getBigDecimal("calamountvalue");
            // 核算金额为空
            if (calAmount == null) {
                continue;
            }
            // 核算表中对应核算分录的核算金额的绝对值
            BigDecimal calAbsedAmount = calAmount.abs();
            DynamicObject calSalaryitemObj = calEnt.getDynamicObject("salaryitem");
        	if(calSalaryitemObj == null) {
        		continue;
        	}

            long calSalaryitemId = calSalaryitemObj.getLong("id");
            // 金额为0或者核算分录的工资项目与分摊设置分录的工资项目不匹配，不处理
            if (calAbsedAmount.compareTo(BigDecimal.ZERO) == 0 || !allotsetSalaryItemId.equals(calSalaryitemId)) {
                continue;
            }

            // A missing calculation-to-original rate fails the record and ends this scan.
            if (!validateCalEntry(calEnt, caltable, allotDetailDealInfo, allotCostDealInfo)) {
                break;
            }

            // The signed amount is summed, so two settings that match entries of +100 and -100
            // total zero and later trigger NOCALAMOUNT.
            calAmountSum = calAmountSum.add(calAmount);
            allotCostDealInfo.setCalAmountSum(calAmountSum);

            //本次处理核算记录的分摊项目在本次分摊设置分摊项目总的填报金额和笔数
            Map<String, Object> totalAllotInfo = totalAllotInfoMap.get(allotsetSalaryItemIdStr);
            // totalAllotInfo holds the count and total amount that getSortedEntryList recorded for
            // this item. When more than one setting targets the item and the total exceeds this
            // entry's amount, a TOOBIG warning naming the item is added, and the set keeps one
            // copy per message. Example: totals 1100 over two settings against an entry of 1000.
            if(totalAllotInfo != null) {
                Integer totalAllotCount = (Integer) totalAllotInfo.get("totalAllotCount");
                BigDecimal totalAllotAmount = (BigDecimal) totalAllotInfo.get("totalAllotAmount");
                if (totalAllotCount != null && totalAllotCount > 1 && totalAllotAmount != null && totalAllotAmount.compareTo(calAmount) > 0) {
                    String warnmingMsg = String.format(AllotFeedbackEnum.TOOBIG.getDesc().getDescription(), calSalaryitemObj.getString("name"));
                    salaryWarningSet.add(warnmingMsg);
                    allotDetailDealInfo.setSalaryWarningSet(salaryWarningSet);
                }
            }

            DynamicObject oricurrency = calEnt.getDynamicObject("oricurrency");
            Long oriCurId = oricurrency.getLong("id");
            Map<String, Object> salaryitemInfo = salaryitemInfoMap.get(allotsetSalaryItemIdStr);
            // The first setting to reach an item seeds both residues with the full signed amount
            // and records the item's original currency. Later settings for the same item reuse
            // these values and reduce them.
            if (salaryitemInfo == null) {
                // 初始化本次处理分摊项目的数据
                salaryitemInfo = new HashMap<>();
                salaryitemInfo.put("oricurrency", oricurrency);
                // 初始化分摊项目总的可分摊金额
                salaryitemInfo.put("totalResidueAllotAmount", calAmount);
                // 初始化分摊项目剩余可分摊金额
                salaryitemInfo.put("residueAmount", calAmount);
                salaryitemInfoMap.put(allotsetSalaryItemIdStr, salaryitemInfo);
            }

            allotCostDealInfo.setSalaryitemInfoMap(salaryitemInfoMap);
            BigDecimal totalResidueAllotAmount = (BigDecimal) salaryitemInfo.get("totalResidueAllotAmount");
            //剩余分摊金额为0不做处理
            if (totalResidueAllotAmount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }

            Long costcenterId = (Long) costallotset.get("costcenter");
            //每一个分摊计算项按核算币别、原币、填报币别得到的分摊明细分录信息
            Map<String, AllotDetailEntryInfo> salaryitemAllotInfo = centerAllotInfoMap.get(costcenterId);
            if (salaryitemAllotInfo == null) {
                salaryitemAllotInfo = new HashMap<>();
                centerAllotInfoMap.put(costcenterId, salaryitemAllotInfo);
            }

            // The key has the form salaryitem_index_currency, for example 1001_3_1. Settings on
            // the same cost center with the same item and reporting currency add into one entry,
            // and dealRevealAllot builds keys of the same form.
            String salaryitemAllotKey =  String.format("%d_%d_%d", allotsetSalaryItemId, salaryitemIndex, allotsetCurrency);
            AllotDetailEntryInfo allotDetailEntryInfo = salaryitemAllotInfo.get(salaryitemAllotKey);
            // Rates are looked up once, when the entry is created, and kept on it for
            // saveAllotDetail: calculation to reporting, calculation to original, and reporting to
            // calculation.
            if (allotDetailEntryInfo == null) {
                allotDetailEntryInfo = new AllotDetailEntryInfo();
                // 核算币与填报币汇率信息
                SWCExrateInfo cal2AllotExrateInfo = allotExrateService.getExrate(calCurrencyId, allotsetCurrency, exratedate, exratetable, exratetype);

                // 核算币与原币汇率信息
                SWCExrateInfo cal2OriExrateInfo = allotExrateService.getExrate(calCurrencyId, oriCurId, exratedate, exratetable, exratetype);

                // 填报币与核算币汇率信息
                SWCExrateInfo allot2calExrateInfo = allotExrateService.getExrate(allotsetCurrency, calCurrencyId, exratedate, exratetable, exratetype);
                allotDetailEntryInfo.setCoexrate(cal2OriExrateInfo);
                allotDetailEntryInfo.setCaexrate(cal2AllotExrateInfo);
                allotDetailEntryInfo.setAcexrate(allot2calExrateInfo);

                allotDetailEntryInfo.setCalcurrency(calCurrencyId);
                allotDetailEntryInfo.setOricurrency(oriCurId);
                allotDetailEntryInfo.setAssucurrency(allotsetCurrency);
                allotDetailEntryInfo.setSalaryitem(allotsetSalaryItemId);
                allotDetailEntryInfo.setCalamount(BigDecimal.ZERO);
                allotDetailEntryInfo.setAssuamount(BigDecimal.ZERO);
                salaryitemAllotInfo.put(salaryitemAllotKey, allotDetailEntryInfo);
            }

            // 根据每一条分摊设置详情，处理对应核算记录的核算分录金额
            boolean dealAllotResultFlag = this.packageAllotDetailEntryInfo(allotDetailDealInfo, costallotset, allotDetailEntryInfo, calEnt, allotCostDealInfo, caltable);
            // 处理成功时结束本条分摊设置的处理
            if (dealAllotResultFlag){
                // A false result means amount validation failed. The record is then already marked
                // failed, and the scan goes on to the next entry.
                break;
            }
        }
    }

    /**
     * 校验分录信息
     */
    private boolean validateCalEntry(DynamicObject calEnt, DynamicObject caltable, AllotDetailDealInfo allotDetailDealInfo, AllotCostDealInfo allotCostDealInfo) {
        // Only the calculation-to-original rate is checked here. getAllotEntryErrorInfo already
        // checked the reporting-currency rates for the settings it reached.
        DynamicObject oricurrency = calEnt.getDynamicObject("oricurrency");
        Long oriCurId = oricurrency.getLong("id");

        String oriCurName = oricurrency.getString("name");
        DynamicObject calcurrency = caltable.getDynamicObject("calcurrency");
        Long calCurrencyId = calcurrency.getLong("id");
        String calCurName = calcurrency.getString("name");

        Date exratedate = caltable.getDate("exratedate");
        Long exratetable = caltable.getLong("exratetable.id");
        String exratetype = caltable.getString("exratetype");
        String exratetableName =  caltable.getString("exratetable.name");
        // 核算币与原币汇率信息
        SWCExrateInfo cal2OriExrateInfo = allotExrateService.getExrate(calCurrencyId, oriCurId, exratedate, exratetable, exratetype);
        // The NOEXRATE text receives the rate table name, the formatted date, the calculation
        // currency name and the original currency name, in that order.
        if(cal2OriExrateInfo == null) {
            String exrateErrorMsg = String.format(AllotFeedbackEnum.NOEXRATE.getDesc().getDescription(), exratetableName,
                    SWCDateTimeUtils.formatDate(exratedate), calCurName, oriCurName);
            this.addFeedBack(caltable, allotDetailDealInfo, allotCostDealInfo, AllotFeedbackEnum.NOEXRATE, exrateErrorMsg);
            return false;
        }

        return true;
    }

    /**
     * 处理剩余可分摊金额
     *
     * @param allotDetailDealInfo  费用分摊批次处理参数
     * @param costallotset        分摊设置中的一条分摊明细
     * @param allotDetailEntryInfo 费用分摊明细分录信息
     * @param calEnt               核算记录中的一条核算记录的核算分录信息
     * @param allotCostDealInfo    费用分摊处理参数
     * @param caltable             核算記錄
     */
    private boolean packageAllotDetailEntryInfo(AllotDetailDealInfo allotDetailDealInfo, Map<String, Object> costallotset, AllotDetailEntryInfo allotDetailEntryInfo, DynamicObject calEnt, AllotCostDealInfo allotCostDealInfo, DynamicObject caltable) {
        // Works on the running totals of one cost-center entry and on the item's two residues.
        // totalResidueAllotAmount is what remains to be allocated. residueAmount falls only with
        // fixed amounts and is the base for percentages.
        DynamicObject oricurrency = calEnt.getDynamicObject("oricurrency");
        DynamicObject calSalaryitemObj = calEnt.getDynamicObject("salaryitem");
        BigDecimal calAmount = calEnt.getBigDecimal("calamountvalue");
        BigDecimal centerAlloteAmt = allotDetailEntryInfo.getAssuamount();
        BigDecimal centerAlloteCalAmt = allotDetailEntryInfo.getCalamount();
        BigDecimal allotrate = (BigDecimal) costallotset.get("allotrate");
        BigDecimal allotSetAmount = (BigDecimal) costallotset.get("allotamount");
        Long allotsetSalaryItemId = (Long) costallotset.get("salaryitem");
        Long allotsetCurrency = (Long) costallotset.get("currency");
        String allotsetSalaryItemIdStr = String.valueOf(allotsetSalaryItemId);
        Date exratedate = caltable.getDate("exratedate");
        Long exratetable = caltable.getLong("exratetable.id");
        String exratetype = caltable.getString("exratetype");
        DynamicObject calcurrency = caltable.getDynamicObject("calcurrency");
        Long calCurrencyId = calcurrency.getLong("id");
        Map<String, Map<String, Object>> salaryitemInfoMap = allotCostDealInfo.getSalaryitemInfoMap();
        Map<String, Object> salaryitemInfo = salaryitemInfoMap.get(allotsetSalaryItemIdStr);
        BigDecimal totalResidueAllotAmount = (BigDecimal) salaryitemInfo.get("totalResidueAllotAmount");
        BigDecimal residueAmount = (BigDecimal) salaryitemInfo.get("residueAmount");

        // 分录设置的分摊金额采用指定金额的计算方式
        if (allotSetAmount != null && allotSetAmount.compareTo(BigDecimal.ZERO) > 0) {
            // 分摊金额转换为核算币的金额
            BigDecimal allotSetCalAmount = allotExrateService.getExratedAmount(allotsetCurrency, calCurrencyId, exratedate, exratetable, allotSetAmount, exratetype);
            // 核算金额是正数，分摊金额处理过程与负数的处理过程稍有不同
            if (calAmount.compareTo(BigDecimal.ZERO) > 0) {
                // 分摊金额大于等于剩余可分摊金额，直接分摊金额为剩余可分摊金额
                if (allotSetCalAmount.compareTo(totalResidueAllotAmount) >= 0) {
                    // The fixed amount is at least the residue: the whole residue goes to this
                    // center and both residues drop to zero. Example: residue 700 and a setting
                    // worth 800 in calculation currency; the center gains 700, and its reporting
                    // amount is 700 converted back.
                    BigDecimal assumeAmount = allotExrateService.getExratedAmount(calCurrencyId, allotsetCurrency, exratedate, exratetable, totalResidueAllotAmount, exratetype);
                    centerAlloteAmt = centerAlloteAmt.add(assumeAmount);
                    centerAlloteCalAmt = centerAlloteCalAmt.add(totalResidueAllotAmount);
                    totalResidueAllotAmount = BigDecimal.ZERO;
                    residueAmount = BigDecimal.ZERO;
                } else {
                    // The fixed amount is below the residue: the reporting amount is added as
                    // entered, and its calculation-currency value is added and taken off both
                    // residues. Example: residue 1000 and a setting worth 300; the center gains
                    // 300 and 700 remains.
                    centerAlloteAmt = centerAlloteAmt.add(allotSetAmount);
                    centerAlloteCalAmt = centerAlloteCalAmt.add(allotSetCalAmount);
                    totalResidueAllotAmount = totalResidueAllotAmount.subtract(allotSetCalAmount);
                    residueAmount = residueAmount.subtract(allotSetCalAmount);
                }
            } else {
                // Negative calculation amount: the fixed amount is compared with the residue's
                // absolute value and applied with a minus sign. Example: residue -1000 and a
                // setting worth 300 give the center -300 and leave -700. A setting worth 800
                // against -700 then takes all of -700.
                if (allotSetCalAmount.compareTo(totalResidueAllotAmount.abs()) >= 0) {
                    BigDecimal assumeAmount = allotExrateService.getExratedAmount(calCurrencyId, allotsetCurrency, exratedate, exratetable, totalResidueAllotAmount, exratetype);
                    centerAlloteAmt = centerAlloteAmt.add(assumeAmount);
                    centerAlloteCalAmt = centerAlloteCalAmt.add(totalResidueAllotAmount);
                    totalResidueAllotAmount = BigDecimal.ZERO;
                    residueAmount = BigDecimal.ZERO;
                } else {
                    centerAlloteAmt = centerAlloteAmt.add(allotSetAmount.negate());
                    centerAlloteCalAmt = centerAlloteCalAmt.add(allotSetCalAmount.negate());
                    totalResidueAllotAmount = totalResidueAllotAmount.subtract(allotSetCalAmount.negate());
                    residueAmount = residueAmount.subtract(allotSetCalAmount.negate());
                }
            }

        } else if (allotrate != null && allotrate.compareTo(BigDecimal.ZERO) > 0) {
            // The percentage is stored as a whole number, so 30 becomes 0.30.
            allotrate = allotrate.divide(new BigDecimal("100"));
            // 本次分摊核算金额
            BigDecimal currentAllotAmt = allotrate.multiply(residueAmount);
            // 本次分摊填报金额
            BigDecimal assumeAmount = allotExrateService.getExratedAmount(calCurrencyId, allotsetCurrency, exratedate, exratetable, currentAllotAmt, exratetype);
            // The rate applies to residueAmount, which percentages never reduce. Example: entry
            // 1000 and a fixed 200 leave both residues at 800. A 50% setting then takes 400,
            // leaving totalResidueAllotAmount at 400, and a second 50% setting takes another 400,
            // bringing it to 0.
            centerAlloteCalAmt = centerAlloteCalAmt.add(currentAllotAmt);
            centerAlloteAmt = centerAlloteAmt.add(assumeAmount);
            totalResidueAllotAmount = totalResidueAllotAmount.subtract(currentAllotAmt);
        }
        // When neither a positive amount nor a positive rate is set, the residues are written back
        // unchanged and the entry's totals stay as they were.
        salaryitemInfo.put("totalResidueAllotAmount", totalResidueAllotAmount);
        salaryitemInfo.put("residueAmount", residueAmount);
        // 转化原币
        Long oriCurId = oricurrency.getLong("id");
        // The original-currency amount is recomputed from the center's whole calculation total,
        // not only from this step's share.
        BigDecimal oriCurAmt = allotExrateService.getExratedAmount(calCurrencyId, oriCurId, exratedate, exratetable, centerAlloteCalAmt, exratetype);
        // 合法性校验
        String validateAmtResult = AllotDetailHelper.validateAmtArr(calSalaryitemObj.getString("name"), centerAlloteCalAmt, centerAlloteAmt, oriCurAmt);
        // A non-empty message from validateAmtArr fails the record with AMT_FORMAT_ERROR. The
        // entry keeps its previous amounts, but the residues above are already written.
        if (!StringUtils.isEmpty(validateAmtResult)) {
            this.addFeedBack(caltable, allotDetailDealInfo, allotCostDealInfo, AllotFeedbackEnum.AMT_FORMAT_ERROR, validateAmtResult);
            return false;
        }

        // The rounding mode comes from the salary item's dataround number. Precision comes from
        // each currency: the calculation and original currencies from their objects, the reporting
        // currency from the setting's amtprecision.
        int round = allotExrateService.exchangeDataround(calSalaryitemObj.getString("dataround.number"));
        // 核算币精度
        int calCruPrecision = calcurrency.getInt("amtprecision");
        int oriCruPrecision = oricurrency.getInt("amtprecision");
        Integer assCruPrecision = (Integer) costallotset.get("amtprecision");
        // Stored totals are rounded, so the next setting on the same entry adds to the rounded
        // values.
        allotDetailEntryInfo.setCalamount(allotExrateService.getScaleFormatValue(centerAlloteCalAmt, calCruPrecision, round));
        allotDetailEntryInfo.setAssuamount(allotExrateService.getScaleFormatValue(centerAlloteAmt, assCruPrecision, round));
        allotDetailEntryInfo.setOriamount(allotExrateService.getScaleFormatValue(oriCurAmt, oriCruPrecision, round));
        return true;
    }

    public String getValidateCalErrorInfo(DynamicObject caltable, Map<Integer, String> calStateMap) {
        String format = "%s#%s";
        int calstate = caltable.getInt("calstate");
        String allotstatus = caltable.getString("allotstatus");
        // An already allocated record (allotstatus B) fails with ALLOTCREATED before its
        // calculation state is looked at.
        if ("B".equals(allotstatus)){
            LOGGER.error("生成费用分摊失败：07 已生成分摊明细");
            return String.format(format, AllotFeedbackEnum.ALLOTCREATED.getCode(),
                    AllotFeedbackEnum.ALLOTCREATED.getDesc().getDescription());
        } else if (calstate == CalStateEnum.UNCAL.getCode() || (calstate == CalStateEnum.CALED.getCode() && calstate != CalStateEnum.SETTLE_ACCOUNTS.getCode())) {
            String calStateDesc = calStateMap.get(calstate);
            // An empty cached description counts as missing and is fetched from CalStateEnum.
            if(SWCStringUtils.isEmpty(calStateDesc)){
                calStateDesc = CalStateEnum.getDesc(calstate);
                calStateMap.put(calstate, calStateDesc);
            }
            LOGGER.error("生成费用分摊失败：01 核算状态为：" + calStateDesc);
            return String.format(format, AllotFeedbackEnum.NOAUDIT.getCode(),
                    String.format(AllotFeedbackEnum.NOAUDIT.getDesc().getDescription(), calStateDesc));
        }

        return String.format(format, AllotFeedbackEnum.NORMAL.getCode(),
                AllotFeedbackEnum.NORMAL.getDesc().getDescription());
    }

    public String getAllotEntryErrorInfo(DynamicObjectCollection costallothisEntry, DynamicObject caltable, Map<Long, DynamicObject> salaryitemMap) {
        String format = "%s#%s";
        // Checks run in a fixed order and return the first failure: no entries, a lone summary
        // entry, no salary item map, no counted entry, no currency, then the two missing-rate
        // cases.
        if (costallothisEntry == null || costallothisEntry.isEmpty()) {
            LOGGER.error("【validateAllotEntry】未找到费用分摊设置。");
            return String.format(format, AllotFeedbackEnum.NOALLOTSET.getCode(),
                    AllotFeedbackEnum.NOALLOTSET.getDesc().getDescription());
        }

        // A setting whose only entry is the summary line names nothing to allocate, so it fails
        // with NOSALARYITEM.
        if(costallothisEntry != null && costallothisEntry.size() == 1){
            DynamicObject dynamicObject = (DynamicObject) costallothisEntry.get(0);
            Boolean isrevealdetail = dynamicObject.getBoolean("isrevealdetail");
            if(isrevealdetail){
                LOGGER.error("【validateAllotEntry】分摊设置中，未列明需要分摊的薪酬项目。  ");
                return String.format(format, AllotFeedbackEnum.NOSALARYITEM.getCode(),
                        AllotFeedbackEnum.NOSALARYITEM.getDesc().getDescription());
            }
        }

        if (salaryitemMap == null) {
            LOGGER.error("【validateAllotEntry】1核算列表中都未找到需要分摊的薪酬项目");
            return String.format(format, AllotFeedbackEnum.NOCAL_ALLOT_SALARYITEM.getCode(),
                    AllotFeedbackEnum.NOCAL_ALLOT_SALARYITEM.getDesc().getDescription());
        }

        //遍历费用分摊设置，若核算列表中都未找到需要分摊的薪酬项目
        int allotCount = 0;
        DynamicObject calcurrency = caltable.getDynamicObject("calcurrency");
        Long calCurrencyId = calcurrency.getLong("id");
        Date exratedate = caltable.getDate("exratedate");
        Long exratetable = caltable.getLong("exratetable.id");
        String exratetype = caltable.getString("exratetype");
        String exratetableName =  caltable.getString("exratetable.name");
        String calcurrencyName =  caltable.getString("calcurrency.name");
        SWCExrateInfo allot2CaltableExrate = null;
        SWCExrateInfo caltable2AllotsetExrate = null;
        DynamicObject currency =  null;
        Map<String, BigDecimal> allotmountMap = new HashMap<>();
        String allotsetCurName = "";
        String salaryitemIdAndCurId = "";
        // Sums allotamount per salaryitemId-currencyId key and counts entries whose item is in
        // salaryitemMap or which are summary lines. Uncounted entries skip the currency and rate
        // checks. The loop breaks at the first counted entry that lacks a currency or a rate.
        for (DynamicObject dynamicObject : costallothisEntry) {
            currency = dynamicObject.getDynamicObject("currency");
            allotsetCurName = dynamicObject.getString("currency.name");
            Long salaryitemId = dynamicObject.getLong("salaryitem.id");

            // 同一工资项目与填报币别的分摊金额求和
            String salaryitemIdStr = dynamicObject.getString("salaryitem.id");
            String allotsetCurId = dynamicObject.getString("currency.id");
            salaryitemIdAndCurId = String.join("-", salaryitemIdStr, allotsetCurId);
            BigDecimal allotCurAmountSum = allotmountMap.get(salaryitemIdAndCurId);
            if(allotCurAmountSum == null){
                allotCurAmountSum = dynamicObject.getBigDecimal("allotamount");
            }else {
                allotCurAmountSum = allotCurAmountSum.add(dynamicObject.getBigDecimal("allotamount"));
            }
            allotmountMap.put(salaryitemIdAndCurId, allotCurAmountSum);

            Boolean isrevealdetail = (Boolean)dynamicObject.get("isrevealdetail");
            if (salaryitemMap.get(salaryitemId) != null || isrevealdetail) {
                allotCount++;
            }else {
                continue;
            }
            // 未设置填报币别时结束校验
            if(currency == null){
                break;
            }
            Long allotsetCurrencyId = currency.getLong("id");
            allot2CaltableExrate = allotExrateService.getExrate(allotsetCurrencyId, calCurrencyId, exratedate, exratetable, exratetype);
            // 分摊到核算币汇率为空且分摊金额大于0时无法计算核算币金额
            if(allot2CaltableExrate == null && allotCurAmountSum.compareTo(BigDecimal.ZERO) > 0){
                break;
            }
            caltable2AllotsetExrate = allotExrateService.getExrate(calCurrencyId, allotsetCurrencyId, exratedate, exratetable, exratetype);
            if(caltable2AllotsetExrate == null){
                break;
            }
        }
        // currency, the two rates and salaryitemIdAndCurId keep their values from the last entry
        // reached, so the checks below judge the entry where the loop broke, or else the final
        // entry. currency is also updated for uncounted entries; the rates are not.
        if (allotCount == 0) {
            LOGGER.error("【validateAllotEntry】2核算列表中都未找到需要分摊的薪酬项目");
            return String.format(format, AllotFeedbackEnum.NOCAL_ALLOT_SALARYITEM.getCode(),
                    AllotFeedbackEnum.NOCAL_ALLOT_SALARYITEM.getDesc().getDescription());
        }

        // 填报币别为空
        if (currency == null){
            LOGGER.error("【validateAllotEntry】设置币别为空");
            return String.format(format, AllotFeedbackEnum.NOCURRENCY.getCode(),
                    AllotFeedbackEnum.NOCURRENCY.getDesc().getDescription());
        }

        // 分摊到核算币汇率为空且分摊金额大于0时无法计算核算币金额
        if(allot2CaltableExrate == null && allotmountMap.get(salaryitemIdAndCurId).compareTo(BigDecimal.ZERO) > 0) {
            // The text names the reporting currency before the calculation currency here, and the
            // next check uses the reverse order.
            LOGGER.error(String.format("核算币转原币未找到汇率，汇率表：%s，汇率日期：%s，汇率类型：%s，%s转%s",
                    exratetableName, exratedate, exratetype, allotsetCurName, calcurrencyName));
            String exrateErrorMsg = String.format(AllotFeedbackEnum.NOEXRATE.getDesc().getDescription(),
                    exratetableName, SWCDateTimeUtils.formatDate(exratedate), allotsetCurName, calcurrencyName);
            return String.format(format, AllotFeedbackEnum.NOEXRATE.getCode(), exrateErrorMsg);
        }

        if(caltable2AllotsetExrate == null) {
            LOGGER.error(String.format("核算币转原币未找到汇率，汇率表：%s，汇率日期：%s，汇率类型：%s，%s转%s",
                    exratetableName, exratedate, exratetype, calcurrencyName, allotsetCurName));
            String exrateErrorMsg = String.format(AllotFeedbackEnum.NOEXRATE.getDesc().getDescription(),
                    exratetableName, SWCDateTimeUtils.formatDate(exratedate), calcurrencyName, allotsetCurName);
            return String.format(format, AllotFeedbackEnum.NOEXRATE.getCode(), exrateErrorMsg);
        }

        return String.format(format, AllotFeedbackEnum.NORMAL.getCode(),
                AllotFeedbackEnum.NORMAL.getDesc().getDescription());
    }

    /**
     * 组装分摊不成功数据
     *
     * @param caltable
     * @return
     */
    private DynamicObject createAllotFeedback(DynamicObject caltable, AllotFeedbackEnum allotFeedbackEnum, String desc) {
        // Builds an unsaved feedback object that the caller adds to the batch. A null desc falls
        // back to the enum's own description.
        SWCDataServiceHelper allotFeedbackHelper = new SWCDataServiceHelper("hsas_allotfeedback");
        DynamicObject allotFeedbackObj = allotFeedbackHelper.generateEmptyDynamicObject();
        allotFeedbackObj.set("caltableid", caltable.getLong("id"));
        allotFeedbackObj.set("salaryfile", caltable.getDynamicObject("salaryfile"));
        allotFeedbackObj.set("person", caltable.getDynamicObject("person"));
        allotFeedbackObj.set("caltask", calTaskId);
        allotFeedbackObj.set("feedbacktime", new Date());
        allotFeedbackObj.set("feedbacktype", allotFeedbackEnum.getCode());
        allotFeedbackObj.set("feedbackdetail", desc == null ? allotFeedbackEnum.getDesc().getDescription() : desc);

        return allotFeedbackObj;
    }

    /**
     * 处理核算记录中记录分摊不成功的反馈信息
     * @param caltable 核算记录
     * @param allotDetailDealInfo 费用分摊批次处理参数
     * @param allotCostDealInfo 费用分摊处理参数
     * @param allotFeedbackEnum 反馈信息枚举
     * @param exrateErrorMsg 反馈信息
     */
    private void addFeedBack(DynamicObject caltable, AllotDetailDealInfo allotDetailDealInfo, AllotCostDealInfo allotCostDealInfo, AllotFeedbackEnum allotFeedbackEnum, String exrateErrorMsg) {
        // Logs the given message, or the enum description when the message is empty.
        LOGGER.info(StringUtils.isEmpty(exrateErrorMsg) ? allotFeedbackEnum.getDesc().getDescription() : exrateErrorMsg);
        int totalFailedCount = allotDetailDealInfo.getTotalFailedCount();
        DynamicObjectCollection saveFeedbackDetailColl = allotDetailDealInfo.getSaveFeedbackDetailColl();
        int failedCount = allotCostDealInfo.getFailedCount();
        saveFeedbackDetailColl.add(createAllotFeedback(caltable, allotFeedbackEnum, exrateErrorMsg));
        // Every call adds a feedback row and clears the update flag, but the batch failure count
        // rises only on a record's first failure. With failedCount 0 it adds one; with failedCount
        // 1 or more it adds nothing.
        totalFailedCount = failedCount == 0 ? totalFailedCount + 1 : totalFailedCount;
        allotCostDealInfo.setFailedCount(++failedCount);
        allotCostDealInfo.setUpdateAllotFlag(Boolean.FALSE);
        allotDetailDealInfo.setTotalFailedCount(totalFailedCount);
        allotDetailDealInfo.setSaveFeedbackDetailColl(saveFeedbackDetailColl);
    }

    /**
     * 处理汇总科目的费用分摊
     * @param costallotset 费用分摊设置
     * @param caltable 核算记录
     * @param salaryitemInfoMap 本次处理分摊项目的数据
     * @param centerAllotInfoMap 分摊成本中心及总核算金额、总填报金额
     * @param salaryitemMap 工资项目
     */
    private void dealRevealAllot(Map<String, Object> costallotset, DynamicObject caltable,
                                 Map<String, Map<String, Object>> salaryitemInfoMap, Map<Long, Map<String, AllotDetailEntryInfo>> centerAllotInfoMap,
                                 Map<Long, DynamicObject> salaryitemMap) {
        // Puts each item's remaining residue into this summary setting's cost center. The amount
        // merges with any entry already stored under the same salaryitem_index_currency key.
        Long costcenterId = (Long) costallotset.get("costcenter");
        // 分摊成本中心及总核算金额、总填报金额
        Map<String, AllotDetailEntryInfo> salaryitemAllotInfo = centerAllotInfoMap.get(costcenterId);
        if (salaryitemAllotInfo == null) {
            salaryitemAllotInfo = new HashMap<>();
            centerAllotInfoMap.put(costcenterId, salaryitemAllotInfo);
        }

        DynamicObject calCurrency = caltable.getDynamicObject("calcurrency");
        String exratetype = caltable.getString("exratetype");
        Long calCurrencyId = calCurrency.getLong("id");
        Long allotsetCurrency = (Long) costallotset.get("currency");

        for (Map.Entry<String, Map<String, Object>> entry : salaryitemInfoMap.entrySet()) {
            // 本次处理核算记录的分摊项目的数据
            Map<String, Object> salaryitemInfo = entry.getValue();
            // 分摊项目剩余可分摊金额
            BigDecimal totalResidueAllotAmount = (BigDecimal) salaryitemInfo.get("totalResidueAllotAmount");
            // Items whose residue is null or zero are skipped.
            if (totalResidueAllotAmount == null || totalResidueAllotAmount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            String salaryItemIdStr = entry.getKey();
            // The salary item must be present in salaryitemMap; its index forms part of the key,
            // and its dataround number sets the rounding.
            DynamicObject salaryitem = salaryitemMap.get(Long.valueOf(salaryItemIdStr));
            int salaryItemIndex = salaryitem.getInt("index");
            DynamicObject oriCurrency = (DynamicObject) salaryitemInfo.get("oricurrency");
            Long oricurCurrency = oriCurrency.getLong("id");
            String salaryitemAllotKey = String.format("%s_%d_%d", salaryItemIdStr, salaryItemIndex, allotsetCurrency);
            // 每一个分摊计算项按核算币别、原币、填报币别得到的分摊明细分录信息
            AllotDetailEntryInfo allotDetailEntryInfo = salaryitemAllotInfo.get(salaryitemAllotKey);

            Date exratedate = caltable.getDate("exratedate");
            Long exratetable = caltable.getLong("exratetable.id");

            // A new entry gets the three rates and a zero calculation amount; its reporting and
            // original amounts are set below.
            if (allotDetailEntryInfo == null) {
                allotDetailEntryInfo = new AllotDetailEntryInfo();
                // 核算币与填报币汇率信息
                SWCExrateInfo cal2AllotExrateInfo = allotExrateService.getExrate(calCurrencyId, allotsetCurrency, exratedate, exratetable, exratetype);
                // 核算币与原币汇率信息
                SWCExrateInfo cal2OriExrateInfo = allotExrateService.getExrate(calCurrencyId, oricurCurrency, exratedate, exratetable, exratetype);
                // 填报币与核算币汇率信息
                SWCExrateInfo allot2CalExrateInfo = allotExrateService.getExrate(allotsetCurrency, calCurrencyId, exratedate, exratetable, exratetype);
                allotDetailEntryInfo.setCoexrate(cal2OriExrateInfo);
                allotDetailEntryInfo.setCaexrate(cal2AllotExrateInfo);
                allotDetailEntryInfo.setAcexrate(allot2CalExrateInfo);
                allotDetailEntryInfo.setCalcurrency(calCurrencyId);
                allotDetailEntryInfo.setOricurrency(oricurCurrency);
                allotDetailEntryInfo.setAssucurrency(allotsetCurrency);
                allotDetailEntryInfo.setSalaryitem(Long.valueOf(salaryItemIdStr));
                allotDetailEntryInfo.setCalamount(BigDecimal.ZERO);

                salaryitemAllotInfo.put(salaryitemAllotKey, allotDetailEntryInfo);

            }

            // 剩余可分摊金额全部计入汇总科目
            BigDecimal centerAlloteCalAmt = allotDetailEntryInfo.getCalamount();
            // The whole residue is added, and the residue in salaryitemInfo is left as it is.
            // Example: a residue of 300 on an entry already holding 200 gives 500, and both
            // converted amounts are derived from 500.
            centerAlloteCalAmt = centerAlloteCalAmt.add(totalResidueAllotAmount);
            BigDecimal oriCurAmt = allotExrateService.getExratedAmount(calCurrencyId, oricurCurrency, exratedate, exratetable, centerAlloteCalAmt, exratetype);
            // Unlike the fixed-amount path, the reporting amount is converted from the calculation
            // total rather than taken as entered.
            BigDecimal allotCurAmt = allotExrateService.getExratedAmount(calCurrencyId, allotsetCurrency, exratedate, exratetable, centerAlloteCalAmt, exratetype);

            DynamicObject caltableSalaryitem = salaryitemMap.get(Long.valueOf(salaryItemIdStr));
            int round = allotExrateService.exchangeDataround(caltableSalaryitem.getString("dataround.number"));
            // 核算币精度
            int calCruPrecision = calCurrency.getInt("amtprecision");
            int oriCruPrecision = oriCurrency.getInt("amtprecision");
            Integer assCruPrecision = (Integer) costallotset.get("amtprecision");
            // Uses the same rounding rule as packageAllotDetailEntryInfo: the currency's precision
            // plus the item's rounding mode.
            allotDetailEntryInfo.setCalamount(allotExrateService.getScaleFormatValue(centerAlloteCalAmt, calCruPrecision, round));
            allotDetailEntryInfo.setAssuamount(allotExrateService.getScaleFormatValue(allotCurAmt, assCruPrecision, round));
            allotDetailEntryInfo.setOriamount(allotExrateService.getScaleFormatValue(oriCurAmt, oriCruPrecision, round));

        }
    }

}
