/*
 * Static query helpers and one instance method supporting payroll cost allocation. They read
 * allocation settings, allocation details, feedback bills, calculation rules and cal-table rows
 * through SWCDataServiceHelper, each helper built for one entity. The main write path runs in
 * order: packgeCalInfo splits a batch of cal-table rows into id lists under three string keys,
 * then updateOrSaveAllot reads those lists to delete old feedback and detail rows. In one new
 * transaction it then saves the rebuilt rows and updates the cal tables and their proration
 * children. Other helpers sort allocation entries while totalling fixed amounts per salary item,
 * work out the allocation date, check amount length, page arrays and build the result dialog.
 */
package kd.swc.hsas.business.cal.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.swc.hsas.business.cal.vo.AllotDetailDealInfo;
import kd.swc.hsas.business.cal.vo.AllotDetailEntryInfo;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsas.common.enums.AllotFeedbackEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * @Description: 成本分摊的工具类
 */
public class AllotDetailHelper {

    private static final Log LOGGER = LogFactory.getLog(AllotDetailHelper.class);

    /**
     * Maximum number of characters allowed in the integer part of an amount in validateAmt.
     * 1234567890123.99 truncates to 13 characters and passes; 12345678901234 has 14 and fails.
     */
    private final static int MAX_LEN = 13;

    /**
     * Key of the list holding one salary file id per cal-table row, built by packgeCalInfo.
     */
    private static final String KEY_SALARYKEYLIST = "salaryKeyList";

    /**
     * Key of the list holding only cal-table ids whose allotstatus is "A"; updateOrSaveAllot
     * deletes allocation details for these ids.
     */
    private static final String KEY_CALTABLEIDLIST = "caltableIdList";

    /**
     * Key of the list holding every cal-table id in the batch; updateOrSaveAllot deletes feedback
     * bills for these ids.
     */
    private static final String KEY_FEEDBACKCALIDLIST = "feedBackCalIdList";


    /**
     *  根据薪资档案列表查询成本分摊设置表
     * @param salaryKeyList 薪资档案Id列表
     * @return 成本分摊设置表数据包
     */
    public static DynamicObject[] getCostallotArr(List<Long> salaryKeyList){
        // Reads allocation setting history rows for the given salary files, keeping only rows
        // whose datastatus is "1".
        SWCDataServiceHelper helper_costallot = new SWCDataServiceHelper("hsas_costallothis");
        QFilter filter_allotsethis_salaryfileId = new QFilter("salaryfile.id", QCP.in, salaryKeyList);
        QFilter filter_allotsethis_status = new QFilter("datastatus", QCP.equals, "1");
        String properties_costallothis = "fid,salaryfile.id,bsed,bsled,salaryitem,costcenter,allotrate,allotamount,currency,isrevealdetail,vid";
        DynamicObject[] costallothisArr = helper_costallot.query(properties_costallothis, new QFilter[]{
                filter_allotsethis_salaryfileId,filter_allotsethis_status
        });
        return costallothisArr;
    }

    /**
     *  查询calTable表数据包的主键id列表
     * @param dataEntities 数据包
     * @return 主键id列表
     */
    public static List<Long> getPkIds(DynamicObject[] dataEntities){
        // Presized to the input length; each row's "id" is read as a long in array order.
        List<Long> pkIds = new ArrayList<>(dataEntities.length);
        for(DynamicObject dataEntity : dataEntities){
            pkIds.add(dataEntity.getLong("id"));
        }
        return pkIds;
    }

    /**
     *  根据主键列表查询分摊明细表的数据包
     * @param selectProperties 所要查询的字段
     * @param pkIds 主键列表
     * @return 分摊明细表的数据包
     */
    public static DynamicObject[] queryAllotDetailArr(String selectProperties, List<Long> pkIds){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotdetail");
        QFilter qFilter = new QFilter("id", QCP.in, pkIds);
        // Rows whose allotbillstatus is not "A" are dropped even when their id is in pkIds, so the
        // result can be shorter than the id list.
        QFilter qFilter_allotBill = new QFilter("allotbillstatus", QCP.equals, "A");

        DynamicObject[] allotDetailArr = serviceHelper.query(selectProperties, new QFilter[]{
                qFilter,qFilter_allotBill
        });
        return allotDetailArr;
    }

    /**
     *  根据主键查询分摊明细表
     * @param selectProperties 所要查询的字段
     * @param pkId 主键id
     * @return 分摊明细表数据包
     */
    public static DynamicObject queryAllotDetail(String selectProperties, Long pkId){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotdetail");
        // Unlike queryAllotDetailArr, this applies no allotbillstatus filter.
        QFilter qFilter = new QFilter("id", QCP.equals, pkId);
        DynamicObject allotDetail = serviceHelper.queryOne(selectProperties, new QFilter[]{
                qFilter
        });
        return allotDetail;
    }

    /**
     * 根据caltable主键列表查询成本分摊明细
     * @param selectProperties 所要查询的字段
     * @param calTableIds 薪资核算结果表主键列表
     * @return 成本分摊明细数据包
     */
    public static DynamicObject[] queryAllotDetailArrByCaltableIds(String selectProperties, List<Long> calTableIds){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotdetail");
        QFilter qFilter = new QFilter("caltableid", QCP.in, calTableIds);
        // Only details whose allotbillstatus is "B" are returned; this is the opposite status to
        // queryAllotDetailArr.
        QFilter qFilter_billed = new QFilter("allotbillstatus", QCP.equals, "B");

        DynamicObject[] allotDetailArr = serviceHelper.query(selectProperties, new QFilter[]{
                qFilter,qFilter_billed
        });
        return allotDetailArr;
    }

    /**
     * 根据过滤条件删除分摊明细
     * @param filters
     * @return
     */
    public static int deleteAllotDetail(QFilter[] filters){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotdetail");
        // Returns the count reported by deleteByFilter for the rows matching every filter.
        return serviceHelper.deleteByFilter(filters);
    }

    /**
     * 根据主键查询成本分摊反馈单
     * @param selectProperties 查询字段
     * @param feedbackPkId 主键
     * @return 成本分摊反馈单数据包
     */
    public static DynamicObject queryFeedbackByPkId(String selectProperties, Long feedbackPkId){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_allotfeedback");
        QFilter[] qFilters = {new QFilter("id", QCP.equals, feedbackPkId)};
        DynamicObject feedback = helper.queryOne(selectProperties, qFilters);
        return feedback;
    }

    /**
     * 根据分摊明细主键pkid查询billno
     * @param pkId
     * @return
     */
    public static String queryBillNoByAllotDetailId(Long pkId){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotdetail");
        QFilter qFilter = new QFilter("id", QCP.equals, pkId);
        // Requires status "B". If the id exists with any other status, or does not exist, the
        // method returns null.
        QFilter qFilter_billStatus = new QFilter("allotbillstatus", QCP.equals, "B");

        DynamicObject dyobj = serviceHelper.queryOne("allotbill", new QFilter[]{qFilter,qFilter_billStatus});

        if(dyobj != null){
            String billNo = dyobj.getString("allotbill");
            return billNo;
        }

        return null;
    }

    /**
     * 根据分摊明细主键集合pkIds查询分摊明细表分数据包、
     * @param pkIds
     * @return
     */
    public static DynamicObject[] queryAllotDetailByPkIds(Collection pkIds){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotdetail");
        // The selected field list is fixed, so callers always get the same six fields whatever
        // they need.
        QFilter qFilter = new QFilter("id", QCP.in, pkIds);
        DynamicObject[] allotDetaiArr = serviceHelper.query("id,allotbillfeedback,allotbillstatus,allot,allotbill,salaryfile",
                new QFilter[]{qFilter});

        return allotDetaiArr;
    }

    /**
     * 获取数据精度的映射（精度ID作为KEY，精度位数作为value）
     * @return 数据精度的映射
     */
    public static Map<Long,Integer> getDataPrecisionMap(){
        // Each precision id maps to its "scale". Example: a precision row with scale 2 yields id →
        // 2, used as the digit count.
        Map<Long,Integer> map = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        DynamicObject[] dys = helper.query("id,scale", new QFilter[]{null});

        for(DynamicObject dynamicObject : dys){
            map.put(dynamicObject.getLong("id"),dynamicObject.getInt("scale"));
        }

        return map;
    }

    /**
     * 根据核算任务id查询薪酬组件的映射关系
     * @param calTaskId 核算任务id
     * @return 薪酬组件的映射关系
     */
    public static Map<Long,DynamicObject> getCalTaskSalaryitem(Long calTaskId){
        // Two-step lookup: the payroll task gives its calrulev id, and that rule-history row gives
        // its salary item entry.
        SWCDataServiceHelper helper_calpayrolltask = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter_calTaskId = new QFilter("id", QCP.equals, calTaskId);
        String properties_calRule = "calrulev";
        DynamicObject calTaskObj = helper_calpayrolltask.queryOne(properties_calRule, new QFilter[]{
                filter_calTaskId
        });

        // Returns null, not an empty map, when the task is not found and also when the rule has no
        // entries, so callers must test for null.
        if(calTaskObj == null){
            return null;
        }

        // Only "calrulev" was selected, but the referenced object's id is still read through the
        // dotted path.
        Long calrulevId = calTaskObj.getLong("calrulev.id");

        SWCDataServiceHelper helper_calrulehis = new SWCDataServiceHelper("hsas_calrulehis");
        QFilter filter_calrulehisId = new QFilter("id", QCP.equals, calrulevId);
        String properties_salaryitem = "salaryitem";
        DynamicObject calrulehisObj = helper_calrulehis.queryOne(properties_salaryitem, new QFilter[]{
                filter_calrulehisId
        });

        DynamicObjectCollection calRuleEntry = calrulehisObj.getDynamicObjectCollection("calruleitementry");
        if(calRuleEntry == null || calRuleEntry.isEmpty()){
            return null;
        }
        // Keyed by salary item id; if the same item appears twice in the entry, the later row
        // replaces the earlier one.
        Map<Long,DynamicObject> salaryitemMap = new HashMap<>();
        Long salaryitem;
        DynamicObject salaryitemObj;
        for(DynamicObject obj : calRuleEntry){
            salaryitem = obj.getLong("salaryitem.id");
            salaryitemObj = obj.getDynamicObject("salaryitem");
            salaryitemMap.put(salaryitem,salaryitemObj);
        }

        return salaryitemMap;
    }

    /**
     * 保存分摊单和分摊反馈单，更新核算结果表
     * @param failList 批量操作任务执行结果集合
     * @param allotDetailDealInfo 分摊明细表信息
     * @param len 核算结果总数量
     * @param correctCaltableIdList
     */
    public static void updateOrSaveAllot(List<String> failList, AllotDetailDealInfo allotDetailDealInfo, int len, Map<String, List<Long>> packgeCalInfo, List<Long> correctCaltableIdList) {
        DynamicObjectCollection saveFeedbackDetailColl = allotDetailDealInfo.getSaveFeedbackDetailColl();
        DynamicObjectCollection saveAllotDetailColl = allotDetailDealInfo.getSaveAllotDetailColl();
        List<DynamicObject> updateCaltableList = allotDetailDealInfo.getUpdateCaltableList();

        //更新子数据包
        DynamicObject[] childDataArr = getCreatedChildArr(correctCaltableIdList);
        // requiresNew runs the deletes, saves and updates in their own transaction. A failure
        // marks it for rollback so no partial delete-then-save remains, and close in finally ends
        // it either way.
        TXHandle txHandle = TX.requiresNew();

        try {
            //删除历史已有数据包
            List<Long> feedBackCalIdList = packgeCalInfo.get(KEY_FEEDBACKCALIDLIST);
            if(!feedBackCalIdList.isEmpty()){
                QFilter feedBackCalIdListFilter = new QFilter("caltableid", QCP.in, feedBackCalIdList);
                DeleteServiceHelper.delete("hsas_allotfeedback", new QFilter[]{feedBackCalIdListFilter});
            }

            List<Long> caltableIdList = packgeCalInfo.get(KEY_CALTABLEIDLIST);
            if(!caltableIdList.isEmpty()){
                QFilter caltableIdFilter = new QFilter("caltableid", QCP.in, caltableIdList);
                // Details whose onholdstatus is the abandon code are kept, so abandoned on-hold
                // records survive regeneration.
                QFilter filter_abandon = new QFilter("onholdstatus", QCP.not_equals, String.valueOf(OnHoldStatusEnum.ABANDON.getCode()));
                DeleteServiceHelper.delete("hsas_allotdetail",new QFilter[]{caltableIdFilter, filter_abandon});
            }

            //保存分摊单详情
            if(!saveAllotDetailColl.isEmpty()){
                SWCDataServiceHelper allotDetailHelper = new SWCDataServiceHelper("hsas_allotdetail");
                allotDetailHelper.save(saveAllotDetailColl);
            }

            //保存分摊反馈单
            if(!saveFeedbackDetailColl.isEmpty()){
                SWCDataServiceHelper allotfeedbackHelper = new SWCDataServiceHelper("hsas_allotfeedback");
                allotfeedbackHelper.save(saveFeedbackDetailColl);
            }

            if(!updateCaltableList.isEmpty()){
                //更新核算结果表
                DynamicObject[] updateCaltableArr = new DynamicObject[updateCaltableList.size()];
                updateCaltableList.toArray(updateCaltableArr);
                SWCDataServiceHelper calTableHelper = new SWCDataServiceHelper("hsas_caltable");
                calTableHelper.update(updateCaltableArr);
                // Children are written with their "B" flag only together with the parent cal-table
                // update.
                if(childDataArr != null && childDataArr.length > 0){
                    calTableHelper.update(childDataArr);
                }
            }
        } catch (Exception e) {
            LOGGER.error("生成分摊明细出错："  + e.getMessage());
            failList.add(ResManager.loadKDString("生成分摊明细出错：系统异常",
                    "HSASAllotDetailService_0", "swc-hsas-business", new Object[0]));
            allotDetailDealInfo.setTotalFailedCount(len);
            txHandle.markRollback();
        }finally{
            txHandle.close();
        }
    }

    /**
     * Loads the proration child rows of the given cal tables and sets allotstatus to "B" on each,
     * in memory only. Persisting them is left to the caller, as updateOrSaveAllot does; a null
     * result passes through.
     */
    public static DynamicObject[] getCreatedChildArr(List<Long> correctCaltableIdList){
        DynamicObject[] childDataArr = HandleProrationHelper.getProrationChildDataList(correctCaltableIdList);
        if (childDataArr == null) {
            return null;
        }
        //更新明细单生成标志,明细单已由主元数据生成
        for (DynamicObject childCaltable : childDataArr) {
            childCaltable.set("allotstatus", "B");
        }

        return childDataArr;
    }

    /**
     * Mirror of getCreatedChildArr that sets allotstatus back to "A" in memory; saving is left to
     * the caller, and a null result passes through.
     */
    public static DynamicObject[] getNoCreatedChildArr(List<Long> correctCaltableIdList){
        DynamicObject[] childDataArr = HandleProrationHelper.getProrationChildDataList(correctCaltableIdList);
        if (childDataArr == null) {
            return null;
        }
        //重置明细单生成标志为未生成
        for (DynamicObject childCaltable : childDataArr) {
            childCaltable.set("allotstatus", "A");
        }

        return childDataArr;
    }

    /**
     * 对分摊信息进行排序
     * @param costallothisEntry 分摊设置信息
     * @param totalAllotInfoMap 各薪酬项目分摊总金额信息Map
     * @return
     */
    public static List<Map<String, Object>> getSortedEntryList(DynamicObjectCollection costallothisEntry, Map<String, Map<String, Object>> totalAllotInfoMap) {
        // Builds one map per entry and, as a side effect, adds each positive fixed amount into
        // totalAllotInfoMap before sorting.
        List<Map<String, Object>> costallothisList = getAllotEntryList(costallothisEntry,totalAllotInfoMap);
        if(costallothisList == null || costallothisList.size() < 1){
            return costallothisList;
        }
        //重写排序器
        Collections.sort(costallothisList, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> mapBefore, Map<String, Object> mapAfter) {
                Long salaryitem_mapBefore = (Long) mapBefore.get("salaryitem");
                Long salaryitem_mapAfter = (Long) mapAfter.get("salaryitem");
                BigDecimal allotrate_mapBefore = (BigDecimal) mapBefore.get("allotrate");
                BigDecimal allotrate_mapAfter = (BigDecimal) mapAfter.get("allotrate");
                int seq_mapBefore = (int) mapBefore.get("seq");
                int seq_mapAfter = (int) mapAfter.get("seq");

                if(salaryitem_mapBefore.compareTo(salaryitem_mapAfter) == 0){
                    if(allotrate_mapBefore.compareTo(allotrate_mapAfter) == 0){
                        return seq_mapBefore - seq_mapAfter;
                    }
                    return allotrate_mapBefore.compareTo(allotrate_mapAfter);
                }

                return salaryitem_mapAfter.compareTo(salaryitem_mapBefore);
            }
        });

        return costallothisList;
    }

    /**
     * Copies the fields of each setting entry into a map. "seq" is the entry's position and serves
     * as the final sort tie-breaker.
     */
    private static List<Map<String, Object>> getAllotEntryList(DynamicObjectCollection costallothisEntry, Map<String, Map<String, Object>> totalAllotInfoMap) {
        List<Map<String, Object>> costallothisList = new ArrayList<>(10);
        for (int i = 0; i < costallothisEntry.size(); i++) {
            Map<String,Object> tempMap = new HashMap<>();
            DynamicObject costallothisTemp = (DynamicObject) costallothisEntry.get(i);
            Long salaryitemId = costallothisTemp.getLong("salaryitem.id");
            Integer salaryitemIndex = costallothisTemp.getInt("salaryitem.index");
            Long costcenterId = costallothisTemp.getLong("costcenter.id");
            BigDecimal allotrate = costallothisTemp.getBigDecimal("allotrate");
            BigDecimal allotamount = costallothisTemp.getBigDecimal("allotamount");
            Long currencyId = costallothisTemp.getLong("currency.id");
            Boolean isrevealdetail = costallothisTemp.getBoolean("isrevealdetail");
            int amtprecision = costallothisTemp.getInt("currency.amtprecision");

            tempMap.put("salaryitem",salaryitemId);
            tempMap.put("salaryitemIndex",salaryitemIndex);
            tempMap.put("costcenter",costcenterId);
            tempMap.put("allotrate",allotrate);
            tempMap.put("allotamount",allotamount);
            tempMap.put("currency",currencyId);
            tempMap.put("isrevealdetail", isrevealdetail);
            tempMap.put("amtprecision",amtprecision);
            tempMap.put("seq",i);

            // Only entries with an amount greater than zero are totalled; zero or negative amounts
            // still appear in the list but add nothing to the totals.
            if(allotamount.compareTo(new BigDecimal("0")) > 0){
                //统计每个薪酬项目的分摊总金额及条数
                Map<String,Object> salaryitemInfo = totalAllotInfoMap.get(String.valueOf(salaryitemId));
                if(salaryitemInfo == null){
                    //第一次放入的金额
                    salaryitemInfo = new HashMap<>();
                }

                BigDecimal totalAllotAmount = (BigDecimal)salaryitemInfo.get("totalAllotAmount");
                Integer totalAllotCount = (Integer)salaryitemInfo.get("totalAllotCount");
                // Running total per salary item, keyed by its id as a string. Example: item 7 with
                // amounts 100 then 50 gives totalAllotAmount 150 and totalAllotCount 2. A missing
                // total marks the first amount, so the count starts at 1.
                salaryitemInfo.put("totalAllotAmount", totalAllotAmount == null ? allotamount : totalAllotAmount.add(allotamount));
                salaryitemInfo.put("totalAllotCount", totalAllotAmount == null ? 1 : totalAllotCount + 1);

                totalAllotInfoMap.put(String.valueOf(salaryitemId),salaryitemInfo);
            }

            costallothisList.add(tempMap);
        }

        return costallothisList;
    }

    /**
     * Removes items whose totalResidueAllotAmount equals zero by compareTo, so 0.00 is removed
     * too; items with no such value are kept. iterator.remove avoids a
     * ConcurrentModificationException while looping.
     */
    public static void removeZeroSalaryItem(Map<String, Map<String, Object>> salaryitemInfoMap) {
        Iterator<Map.Entry<String, Map<String, Object>>> iterator = salaryitemInfoMap.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, Map<String, Object>> entry = iterator.next();
            Map<String, Object> residueInfo = entry.getValue();
            BigDecimal totalResidueAllotAmount = (BigDecimal)residueInfo.get("totalResidueAllotAmount");
            if(totalResidueAllotAmount != null && totalResidueAllotAmount.compareTo(BigDecimal.ZERO) == 0){
                iterator.remove();
            }
        }
    }

    /**
     * Makes one pass over the rows. The salary-file and feedback lists get one entry per row,
     * duplicates included, while the detail-delete list gets only rows with allotstatus "A".
     */
    public static Map<String,List<Long>> packgeCalInfo(DynamicObject[] caltableArr) {
        int len = caltableArr.length;
        List<Long> salaryKeyList = new ArrayList<>(len);
        List<Long> caltableIdList = new ArrayList<>(len);
        List<Long> feedBackCalIdList = new ArrayList<>(len);
        for(DynamicObject dynamicObject : caltableArr){
            salaryKeyList.add(dynamicObject.getLong("salaryfile.id"));
            // 删除历史批次反馈数据时使用全部核算结果id
            feedBackCalIdList.add(dynamicObject.getLong("id"));
            // 分摊状态未分摊的才传入
            String allotstatus = dynamicObject.getString("allotstatus");
            if("A".equals(allotstatus)){
                caltableIdList.add(dynamicObject.getLong("id"));
            }
        }

        Map<String, List<Long>> calPkIdInfoMap = new HashMap<>();
        calPkIdInfoMap.put(KEY_SALARYKEYLIST, salaryKeyList);
        calPkIdInfoMap.put(KEY_CALTABLEIDLIST, caltableIdList);
        calPkIdInfoMap.put(KEY_FEEDBACKCALIDLIST, feedBackCalIdList);

        return calPkIdInfoMap;
    }

    /**
     * 计算成本分摊的设置日期
     * @param caltable
     * @return
     */
    public static Date getAllotSetDate(DynamicObject caltable) {
        //endDate-结束日期  actualquitdate-实际离职日期
        Date allotSetDate = caltable.getDynamicObject("caltask").getDate("ENDDATE");
        Date actualquitdate = caltable.getDate("actualquitdate");
        DynamicObject person = caltable.getDynamicObject("person");
        if(actualquitdate != null && actualquitdate.compareTo(allotSetDate) <= 0){
            LOGGER.info(person.getString("name")+"actualquitdate is ："+actualquitdate);
            allotSetDate = SWCDateTimeUtils.getOffsetDate(actualquitdate, -1);
        }
        return timestampToDate(allotSetDate);
    }

    /**
     * 计算成本分摊的设置日期(去除了时间戳，时间戳保留日期，置空小时、分、秒)
     * @param date
     * @return
     */
    public static Date timestampToDate(Date date) {
        if(date == null){
            return null ;
        }
        // Formatting to yyyyMMdd and parsing back drops hours, minutes and seconds in the default
        // time zone. A new formatter is built per call because SimpleDateFormat is not
        // thread-safe; a parse failure is logged and yields null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            String formatDate = sdf.format(date);
            return sdf.parse(formatDate);
        } catch (ParseException e) {
            LOGGER.error("时间转换成日期失败：" + e.getMessage());
        }
        return null;
    }

    /**
     * 验证金额长度，第一个参数为薪酬项目名称
     * @param salaryItem 薪酬项目名称
     * @param amtArr
     */
    public static String validateAmtArr(String salaryItem,BigDecimal... amtArr){
        // Returns "" when every amount is valid, or when none are given. Otherwise it stops at the
        // first invalid amount, null included, and returns the format message filled with
        // salaryItem.
        String validateResult = "";
        for(int i = 0;i < amtArr.length;i++){
            if(!validateAmt(amtArr[i])){
                validateResult = String.format(AllotFeedbackEnum.AMT_FORMAT_ERROR.getDesc().getDescription(),salaryItem);
                break;
            }
        }
        return validateResult;
    }

    private static boolean validateAmt(BigDecimal amt) {
        if(amt == null){
            LOGGER.error("【金额大小校验】传入的金额为空");
            return false;
        }

        // Truncates the fraction toward zero; toPlainString avoids exponent notation. A minus sign
        // counts toward the length, so -1234567890123 is 14 characters and fails.
        BigDecimal integerAmt = amt.setScale(0, BigDecimal.ROUND_DOWN);
        String integerAmtStr = integerAmt.toPlainString();
        if (integerAmtStr.length() > MAX_LEN) {
            return false;
        }
        return true;
    }

    /**
     * 对map按照key排序
     * @param dataMap
     * @return
     */
    public static Map<String, AllotDetailEntryInfo> getKeySortedMap(Map<String, AllotDetailEntryInfo> dataMap) {
        // The LinkedHashMap keeps insertion order, so the result follows string key order, where
        // "10" sorts before "9".
        Map<String, AllotDetailEntryInfo> sortedLinkedMap = new LinkedHashMap<>();
        dataMap.entrySet()
               .stream()
               .sorted(Map.Entry.comparingByKey())
               .forEachOrdered(map -> {
                   AllotDetailEntryInfo info = sortedLinkedMap.put(map.getKey(), map.getValue());
               });
        return sortedLinkedMap;
    }

    /**
     * String集合装成long集合
     * @param strList
     * @return
     */
    public static List<Long> stringList2LongList(List<String> strList) {
        if(strList == null){
            return null;
        }

        // Each string is trimmed before parsing; a non-numeric value throws NumberFormatException,
        // and an empty list gives an empty list.
        List<Long> longList = strList.stream()
                .map(s -> Long.valueOf(s.trim()))
                .collect(Collectors.toList());

        return longList;
    }

    /**
     * 获取数组长度
     * @param objArr
     * @return
     */
    public static int getArrayLength(Object[] objArr){
        if(objArr == null){
            return 0;
        }

        return objArr.length;
    }

    /**
     * 根据页面大小和页码分割数组
     * @param pageNo 页码
     * @param pageSize 大小
     * @param dataArr 数组
     * @return
     */
    public static DynamicObject[] divideArr(int pageNo, int pageSize, DynamicObject[] dataArr){
        if(dataArr == null || dataArr.length < 1){
            return dataArr;
        }
        // pageNo counts from 1, and the end index is capped at the array length. Example: 25 rows
        // with pageSize 10 give indices 10–19 for page 2 and 20–24 for page 3. A page starting
        // past the end makes copyOfRange throw.
        return Arrays.copyOfRange(dataArr, (pageNo - 1) * pageSize, Math.min(pageNo * pageSize, dataArr.length));
    }

    /**
     * 获取批量任务完成后的结果提示信息
     * @param promptContent
     * @param failList
     * @param calTaskId
     * @return 提示信息
     */
    public static FormShowParameter getOperationResultParameter(String promptContent,
            List<String> failList, Long calTaskId) {
        // Opens the modal result form with the task id and prompt. errorMsg shows at most the
        // first five failures, each followed by <br/>, inside a scrolling div, while the full list
        // is passed as failList.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("hsas_allotdetailresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("calTaskId", calTaskId);
        parameters.setCustomParam("promptContent", promptContent);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int len = failList.size();
        for (int i = 0; i < 5 && i < len; i++) {
            buf.append(failList.get(i)).append("<br/>");
        }
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        parameters.setCustomParam("failList", failList);

        return parameters;
    }

    /**
     * 根据calTableIds查询薪资核算结果表数据包
     * @param selectProperties 薪资核算结果表字段
     * @param caltableIds 薪资核算结果表主键id列表
     * @return 薪资核算结果表数据包
     */
    public static DynamicObject[] queryCalTableByIds(String selectProperties, List<Long> caltableIds){
        // Returns the requested fields for the cal-table rows with the given ids, with no status
        // filter.
        QFilter caltableFilter = new QFilter("id",QCP.in,caltableIds);
        SWCDataServiceHelper caltableHelper = new SWCDataServiceHelper("hsas_caltable");
        DynamicObject[] caltableArr = caltableHelper.query(selectProperties, new QFilter[]{
                caltableFilter
        });
        return caltableArr;
    }

    /**
     * 分摊作废时更新暂缓发放工资单，把对应的暂缓发放工资单状态更新为作废
     * @param releaseObjs
     */
    public void updateOnHoldStatus(List<String> releaseObjs) {
        // Instance method: marks the on-hold bills for the given objects with the abandon status,
        // recording the current time and user.
        Date currDate = new Date();
        String currUserId = RequestContext.get().getUserId();
        OnHoldBillHelper.updateAllotDetailStatus(releaseObjs, currDate, currUserId, OnHoldStatusEnum.ABANDON.getCode());
    }


}
