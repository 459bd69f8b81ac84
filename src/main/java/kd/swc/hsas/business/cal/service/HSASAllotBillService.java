/*
 * Generates cost allocation bills from salary allocation detail records ("hsas_allotdetail"),
 * grouping them by company and validating each one against that company's enabled allocation
 * template. buildAllotBill loads the details and resolves templates through the template scope
 * entity. It writes each rejected record's reason into the per-user app cache
 * "createallotbill_unqualified_appcache", then hands the qualified records, one company at a time,
 * to AllotBillSyncHelper.createAllotBill. dealAllotBillAppcheInfo must run afterwards for the same
 * user. It reads that cache and "createallotbill_summarizing_appcache", saves the bills, marks the
 * successful and failed details, and removes both cache entries. A separate page-cache pair holds
 * a voucher-to-allocation id map for a form view.
 */
package kd.swc.hsas.business.cal.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.IFormView;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.swc.hsas.business.cal.helper.AllotDetailHelper;
import kd.swc.hsas.business.costallot.AllotBillHelper;
import kd.swc.hsas.business.costallot.AllotBillSyncHelper;
import kd.swc.hsas.common.enums.AllotBillErrorEnum;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 描述:生成和操作分摊单服务类
 *
 */
public class HSASAllotBillService {
    /**
     * Entries from this logger appear under HSASAllotDetailService's logger name, not this
     * class's.
     */
    public final Log LOGGER = LogFactory.getLog(HSASAllotDetailService.class);

    /**
     * Page cache key for the voucher-id-to-allocation-id map. The map lives per form view until
     * clearVouncherIdMap removes it.
     */
    private static final String VOUCHERID_REF_ALLOTID = "voucherRefAllotIdRefIdMap";
    /**
     * Number of detail ids read and updated per query. For example, 1201 ids are processed as
     * batches of 500, 500 and 201.
     */
    private static final int BATCH_SIZE = 500;

    /**
     * Maximum number of characters of the missing-item list text that is shown in a single
     * feedback message.
     */
    private static final int MAX_SALARYITEMSIZE = 200;




    /**
     * 获取凭证id和分摊单id映射关系
     *
     * @param entryPkList
     * @return
     */
    public Map<String, String> getVoucherIdRefAllotIdMap(List<String> entryPkList, IFormView view){
        // 获取页面缓存
        SWCPageCache pageCache = new SWCPageCache(view);
        // A cached map is reused without checking entryPkList, so a different list gives the old
        // result until the cache is cleared.
        Map<String, String> voucherIdRefAllotIdMap = (Map<String, String>) pageCache.get(VOUCHERID_REF_ALLOTID, Map.class);
        // The map is computed from entryPkList only on the first call for the view.
        if (voucherIdRefAllotIdMap == null) {
            // 计算并缓存
            voucherIdRefAllotIdMap = AllotBillHelper.getVouncherIdMap(entryPkList);
            pageCache.put(VOUCHERID_REF_ALLOTID,voucherIdRefAllotIdMap);
        }

        return voucherIdRefAllotIdMap;
    }

    /**
     * 清除凭证id和分摊单id的缓存
     * @param view
     */
    public void clearVouncherIdMap(IFormView view){
        // 获取页面缓存
        SWCPageCache pageCache = new SWCPageCache(view);
        // After removal, the next getVoucherIdRefAllotIdMap call rebuilds the map from its current
        // argument.
        pageCache.remove(VOUCHERID_REF_ALLOTID);
    }

    /**
     * 按公司生成分摊单
     *
     * @param pkIdArr
     */
    public String buildAllotBill(Object[] pkIdArr,String userId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allotdetail");
        // Loads the full detail records, including their item entries, by primary key.
        DynamicObject[] dyobjs = serviceHelper.query(pkIdArr);
        // When no record matches, nothing is validated or cached and null is returned.
        if (!SWCArrayUtils.isEmpty(dyobjs)) {
            // 1. 按公司获取分配模板数据
            Map<String, DynamicObject> allotTplCompanyRel = getAllotTplCompanyRelByCompanyIds(dyobjs);
            DynamicObjectCollection qualifiedDyobjs = new DynamicObjectCollection();

            // 2. 数据检验
            validateDyobjs(dyobjs, allotTplCompanyRel, qualifiedDyobjs,userId,pkIdArr);

            // 3. 按公司构造分摊单
            String resultMsg = buildAndSetAllotBill(qualifiedDyobjs, allotTplCompanyRel,serviceHelper,userId);
            // Holds the first non-empty message from bill creation, or null when every company
            // succeeded.
            return resultMsg;

        }
        return null;
    }

    /**
     * 数据检查
     *
     * @param dyobjs
     * @param allotTplCompanyRel
     * @param qualifiedDyobjs
     */
    private void validateDyobjs(DynamicObject[] dyobjs, Map<String, DynamicObject> allotTplCompanyRel, DynamicObjectCollection qualifiedDyobjs,String userId,Object[] pkIdArr) {

        // 获取分配单生成不合格信息缓存
        ISWCAppCache appCache = SWCAppCache.get("createallotbill_unqualified_appcache");
        // Earlier rejection messages for this user are kept. A record rejected again overwrites
        // its own entry, keyed by detail id.
        JSONObject allotBillErrorInfoAppcheJSONObject = appCache.get(userId, JSONObject.class);
        if (allotBillErrorInfoAppcheJSONObject == null) {
            allotBillErrorInfoAppcheJSONObject = new JSONObject();
        }
        //获取hsas_allotdetail记录锁缓存
        ISWCAppCache lockedAllotDetailCache = SWCAppCache.get("createallotbill_lock_appcache");
        // Maps each user id to the detail ids that user has locked. The lookup key is the same
        // string as the cache name.
        LinkedHashMap<String, List<Long>> lockedAllotDetailCacheMap =  lockedAllotDetailCache.get("createallotbill_lock_appcache", LinkedHashMap.class);
        // 检查分摊明细数据
        for (DynamicObject dyobj : dyobjs) {
            // The checks run in a fixed order and record at most one reason per record: lock,
            // on-hold status, missing company, already billed, then template checks.
            String companyId = dyobj.getString("company.id");
            String allotbillstatus = dyobj.getString("allotbillstatus");
            String dyobjId = dyobj.getString("id");
            //判断是否锁定
            boolean isLocked = isLocked(lockedAllotDetailCacheMap, userId, dyobjId);
            if (isLocked) {
                allotBillErrorInfoAppcheJSONObject.put(dyobjId, AllotBillErrorEnum.ISLOCKED.getDesc().getDescription());
                // Locked records skip every other check.
                continue;
            }
            //2. 判断人员状态，是否停止发薪/暂缓支付
            String onholdstatus = dyobj.getString("onholdstatus");
            String name = dyobj.getString("person.name");
            // Integer.parseInt is reached only when onholdstatus equals one of the two codes, so
            // it always receives a numeric string.
            if(String.valueOf(OnHoldStatusEnum.ABANDON.getCode()).equals(onholdstatus) || String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()).equals(onholdstatus)){
                allotBillErrorInfoAppcheJSONObject.put(dyobjId,String.format(AllotBillErrorEnum.ABANDONED_ITEM.getDesc().getDescription(),name, OnHoldStatusEnum.getDesc(Integer.parseInt(onholdstatus))));
            } else if (SWCStringUtils.isEmpty(companyId)) {
                allotBillErrorInfoAppcheJSONObject.put(dyobjId, AllotBillErrorEnum.NO_COMPANYINFO.getDesc().getDescription());
            } else if ("B".equals(allotbillstatus)) {
                allotBillErrorInfoAppcheJSONObject.put(dyobjId, AllotBillErrorEnum.ALLOTBILL_CREATEED.getDesc().getDescription());
            } else {
                // The template is looked up by the detail's company id. A company without an
                // enabled scope yields null.
                DynamicObject allotTpl = allotTplCompanyRel.get(companyId);
                if (null != allotTpl) {
                    // Items are compared by their names, not their ids.
                    List<String> allotTplSalaryItemIds = getAllotTplSalaryItemIds(allotTpl);
                    String tpluserequire = allotTpl.getString("tpluserequire");
                    List<String> allotDetailSalaryItemIds = getAllotDetailSalaryItemIds(dyobj);
                    // With "1", every template item must appear in the detail. Otherwise, one
                    // shared item is enough.
                    if("1".equals(tpluserequire)) {

                        // 判断模板包含的项目，是否在分配明细中包含，剩余的即为缺少的项目
                        allotTplSalaryItemIds.removeAll(allotDetailSalaryItemIds);
                        if (!allotTplSalaryItemIds.isEmpty()) {
                            String lackSalaryItem = allotTplSalaryItemIds.toString();
                            StringBuilder sBuilder = new StringBuilder();
                            // For example, a 250-character list text is cut to its first 200
                            // characters, followed by "..." and a closing ']'.
                            if (lackSalaryItem.length() > MAX_SALARYITEMSIZE) {
                                sBuilder.append(lackSalaryItem.substring(0, MAX_SALARYITEMSIZE)).append("...").append(']');
                            } else {
                                sBuilder.append(lackSalaryItem);
                            }

                            allotBillErrorInfoAppcheJSONObject.put(dyobjId, String.format(AllotBillErrorEnum.NO_SALARYITEM.getDesc().getDescription(), sBuilder.toString()));
                        } else {
                            // Clears old feedback on the in-memory record only. Nothing is saved
                            // here.
                            dyobj.set("allotbillfeedback","");
                            qualifiedDyobjs.add(dyobj);
                        }
                    }else{
                        // Keeps only the template items that the detail also has. For example,
                        // template [A,B] and detail [C] leave an empty list, so the record is
                        // rejected.
                        allotTplSalaryItemIds.retainAll(allotDetailSalaryItemIds);
                        if(allotTplSalaryItemIds.isEmpty()){
                            allotBillErrorInfoAppcheJSONObject.put(dyobjId, AllotBillErrorEnum.NO_INTERSECTION.getDesc().getDescription());
                        }else{
                            dyobj.set("allotbillfeedback","");
                            qualifiedDyobjs.add(dyobj);
                        }
                    }
                } else {
                    allotBillErrorInfoAppcheJSONObject.put(dyobjId, AllotBillErrorEnum.NO_ALLOTTPL.getDesc().getDescription());
                }
            }
        }
        // Writes the merged messages back. dealAllotBillAppcheInfo later reads them and removes
        // them.
        appCache.put(userId, allotBillErrorInfoAppcheJSONObject);
    }

    /**
     * 判断当前分摊明细是否已被锁定
     * @param lockedAllotDetailCacheMap
     * @param userId
     * @param allotPkId
     * @return
     */
    private boolean isLocked(LinkedHashMap<String, List<Long>> lockedAllotDetailCacheMap,String userId,String allotPkId) {
        boolean isLocked = false;
        // A map with no entries or with exactly one entry is treated as locking nothing.
        if(lockedAllotDetailCacheMap == null || lockedAllotDetailCacheMap.isEmpty() || lockedAllotDetailCacheMap.size() == 1){
            return false;
        }

        //遍歷所有已锁定的分摊明细
        for(Map.Entry<String,List<Long>> entry :lockedAllotDetailCacheMap.entrySet()) {
            // Stops scanning users once a match has been found.
            if(isLocked){
                break;
            }
            String lockedUserName = entry.getKey();
            //已锁定的分摊明细用户与当前登录用户不相等时，才能作进一步比较
            if (!lockedUserName.equals(userId)) {
                List<Long> lockedAllotDetailList = entry.getValue();
                for(Long lockedAllotDetailPkId : lockedAllotDetailList){
                    // Compares the decimal string of each locked id with the record id.
                    if (allotPkId.equals(String.valueOf(lockedAllotDetailPkId))) {
                        isLocked = true;
                        break;
                    }
                }
            }
        }
        return isLocked;
    }

    /**
     * 删除不满足项目重合度的人员
     * @param dyobjs
     * @param allotTplCompanyRel
     * @return key:companyId,value:缺少的项目列表
     */
    public Map<String, List<String>> validateTpluserequire(DynamicObject[] dyobjs, Map<String, DynamicObject> allotTplCompanyRel){
        // Holds companyId mapped to the template item names that none of that company's details
        // contain.
        Map<String, List<String>> lackSalaryItem=new HashMap<>();

        // Collects, per company, the union of item names across all its details. Only companies
        // whose template has tpluserequire "1" are collected.
        Map<String,Set<String>> companyItemMap = new HashMap<>(16);
        for (DynamicObject dyobj : dyobjs) {
            String companyId =dyobj.getString("company.id");
            DynamicObject allotTpl=allotTplCompanyRel.get(companyId);

            if (null!=allotTpl){
                String tpluserequire =allotTpl.getString("tpluserequire");
                if ("1".equals(tpluserequire)) {
                    //取出tplusequire ='1'的人员所有项目
                    Set<String> salaryItem=companyItemMap.get(companyId);
                    if (salaryItem==null){
                        salaryItem=new HashSet<>(16);
                        companyItemMap.put(companyId,salaryItem);
                    }
                    List<String> allotDetailSalaryItemIds = getAllotDetailSalaryItemIds(dyobj);
                    for(String salary:allotDetailSalaryItemIds){
                        salaryItem.add(salary);
                    }
                }
            }

        }

        // Only companies collected above are checked, so companies with other templates never
        // appear in the result.
        for(Map.Entry<String,Set<String>>companyItem:companyItemMap.entrySet()){
            String companyId =companyItem.getKey();
            Set<String> allotDetailSalarySet =companyItem.getValue();
            DynamicObject allotTpl=allotTplCompanyRel.get(companyId);
            List<String> allotTplSalaryItemIds=getAllotTplSalaryItemIds(allotTpl);
            List<String> allotDetailSalaryList=new ArrayList<>(allotDetailSalarySet);
            // Example: template [A,B,C] with details holding {A} and {B} gives the union {A,B}, so
            // C is recorded as missing. Full coverage records nothing.
            if(!allotDetailSalaryList.containsAll(allotTplSalaryItemIds)) {
                allotTplSalaryItemIds.removeAll(allotDetailSalaryList);
                lackSalaryItem.put(companyId, allotTplSalaryItemIds);

            }
        }

        return lackSalaryItem;
    }

    /**
     * 获取分摊明细中的薪酬项名称列表
     *
     * @param allotDetailDyobj
     * @return
     */
    private List<String> getAllotDetailSalaryItemIds(DynamicObject allotDetailDyobj) {
        List<String> allotDetailSalaryItemIds = new ArrayList<>();
        // One name is added per item entry, so repeated items appear more than once.
        DynamicObjectCollection allotDetailEntryentities = allotDetailDyobj.getDynamicObjectCollection("hsas_allotdetailentry");
        for (DynamicObject allotDetailEntryentity : allotDetailEntryentities) {
            allotDetailSalaryItemIds.add(allotDetailEntryentity.getString("salaryitem.name"));
        }
        return allotDetailSalaryItemIds;
    }

    /**
     * 获取分配模板中的薪酬项名称列表
     *
     * @param allotTplDyobj
     * @return
     */
    private List<String> getAllotTplSalaryItemIds(DynamicObject allotTplDyobj) {
        List<String> allotTplSalaryItemIds = new ArrayList<>();
        // Flattens the multi-select "allottplitem" field across all template entries. A new list
        // is returned each time, so callers may modify it.
        DynamicObjectCollection allotTplEntryentities = allotTplDyobj.getDynamicObjectCollection("entryentity");
        for (DynamicObject allotTplEntryentity : allotTplEntryentities) {
            DynamicObjectCollection salaryItemCollection = allotTplEntryentity.getDynamicObjectCollection("allottplitem");
            for (DynamicObject salaryItem : salaryItemCollection) {
                allotTplSalaryItemIds.add(salaryItem.getString("fbasedataid.name"));
            }
        }
        return allotTplSalaryItemIds;
    }

    /**
     * 按公司创建分摊单
     *
     * @param qualifiedDyobjs
     * @param allotTplCompanyRel
     * @param serviceHelper
     */
    private String buildAndSetAllotBill(DynamicObjectCollection qualifiedDyobjs, Map<String, DynamicObject> allotTplCompanyRel, SWCDataServiceHelper serviceHelper, String userId) {
        // Groups the already validated records by company id.
        Map<String, List<DynamicObject>> allotDetailCompnayRel = getAllotDetailCompanyRel(qualifiedDyobjs);
        // When either map is empty, no bill is built and null is returned.
        if (!allotDetailCompnayRel.isEmpty() && !allotTplCompanyRel.isEmpty()) {
            for (Map.Entry<String, List<DynamicObject>> entry : allotDetailCompnayRel.entrySet()) {
                String companyId = entry.getKey();
                List<DynamicObject> allotDetails = entry.getValue();
                // 按公司创建分摊单
                String result=AllotBillSyncHelper.createAllotBill(allotDetails.stream().toArray(DynamicObject[]::new), allotTplCompanyRel.get(companyId), userId);
                // The first non-empty message ends the loop, and later companies are not
                // processed. The order of companies follows HashMap iteration and is not fixed.
                if(StringUtils.isNotEmpty(result)){
                    return result;
                }
            }

        }
        return null;
    }

    /**
     * 按公司汇总分摊明细数据
     *
     * @param dyobjs
     * @return
     */
    private Map<String, List<DynamicObject>> getAllotDetailCompanyRel(DynamicObjectCollection dyobjs) {
        Map<String, List<DynamicObject>> allotDetailCompanyRel = new HashMap<String, List<DynamicObject>>();
        for (DynamicObject dyobj : dyobjs) {
            String companyId = dyobj.getString("company.id");
            // Records with an empty company id are left out of every group.
            if (!SWCStringUtils.isEmpty(companyId)) {
                List<DynamicObject> allotDetails = allotDetailCompanyRel.get(companyId);
                if (null == allotDetails) {
                    allotDetails = new ArrayList<DynamicObject>();
                    allotDetails.add(dyobj);
                    allotDetailCompanyRel.put(companyId, allotDetails);
                } else {
                    allotDetails.add(dyobj);
                }
            }
        }
        return allotDetailCompanyRel;
    }

    /**
     * 按照薪酬核算单位获取对应的分配模板
     *
     * @param dyobjs
     * @return
     */
    private Map<String, DynamicObject> getAllotTplCompanyRelByCompanyIds(DynamicObject[] dyobjs) {
        Map<String, DynamicObject> allotTplCompanyRel = new HashMap<String, DynamicObject>();
        // The set can contain null when a record has no company.
        Set<Object> companyIds = getCompanyIds(dyobjs);
        if (!companyIds.isEmpty()) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottplscope");
            // Only enabled scope rows whose admin org is one of the detail companies are read.
            QFilter qFilter = new QFilter("adminorg.id", "in", companyIds);
            qFilter.and(new QFilter("enable", "=", "1"));
            DynamicObject[] alloTplScopeDyobjs = serviceHelper.query("allottpl, adminorg.id", new QFilter[] {qFilter});
            if (null != alloTplScopeDyobjs) {
                Map<String, DynamicObject> allotTplRel = getAllotTplRel(alloTplScopeDyobjs);
                for (DynamicObject allotTplScopeDyobj : alloTplScopeDyobjs) {
                    // When several enabled scopes share an admin org, the last row returned wins.
                    // The value is null if that template was not loaded.
                    allotTplCompanyRel.put(allotTplScopeDyobj.getString("adminorg.id"), allotTplRel.get(allotTplScopeDyobj.getString("allottpl.id")));
                }
            }
        }
        return allotTplCompanyRel;
    }

    /**
     * 获取分配模板的数据
     *
     * @param alloTplScopeDyobjs
     * @return
     */
    private Map<String, DynamicObject> getAllotTplRel(DynamicObject[] alloTplScopeDyobjs) {
        Map<String, DynamicObject> allotTplRel = new HashMap<String, DynamicObject>();
        // Template ids may repeat when several orgs share a template. The "in" filter still
        // returns each template once.
        List<Object> allotTplIds = new ArrayList<Object>(alloTplScopeDyobjs.length);
        for (DynamicObject allotTplScopeDyobj : alloTplScopeDyobjs) {
            allotTplIds.add(allotTplScopeDyobj.get("allottpl.id"));
        }
        if (!allotTplIds.isEmpty()) {
            SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_allottpl");
            QFilter qFilter = new QFilter("id", "in", allotTplIds);
            // Loads the template fields that validation and bill building read: the summary
            // dimensions a to j, the item multi-select and tpluserequire.
            DynamicObject[] dyobjs = serviceHelper.query(
                "entryentity.asumdim, entryentity.bsumdim, entryentity.csumdim, entryentity.dsumdim, "
                    + "entryentity.esumdim, entryentity.fsumdim, entryentity.gsumdim, "
                    + "entryentity.hsumdim, entryentity.isumdim, entryentity.jsumdim, entryentity.allottplitem,"
                    + "tpluserequire", new QFilter[] { qFilter });
            if (null != dyobjs) {
                for (DynamicObject dyobj : dyobjs) {
                    // Templates are keyed by the string form of their id, matching the
                    // "allottpl.id" strings used as lookup keys by the caller.
                    allotTplRel.put(dyobj.getString("id"), dyobj);
                }
            }
        }
        return allotTplRel;
    }

    /**
     * 获取分摊明细中的公司id
     *
     * @param dyobjs
     * @return
     */
    private Set<Object> getCompanyIds(DynamicObject[] dyobjs) {
        // The set removes duplicate company ids, so each company is queried once.
        Set<Object> companyIds = new HashSet<Object>(dyobjs.length);
        for (DynamicObject dyobj : dyobjs) {
            companyIds.add(dyobj.get("company.id"));
        }
        return companyIds;
    }

    /**
     * 存储分配单和分摊明细并返回操作结果
     *
     * @return
     */
    public Map<String, Object> dealAllotBillAppcheInfo(String userId) {
        // 获取分配单生成待汇总信息缓存
        ISWCAppCache allotCreateBillCache =  SWCAppCache.get("createallotbill_summarizing_appcache");
        // Maps company id to the data assembled for that company's bill. No method in this class
        // writes this cache.
        JSONObject allotCreateBillCacheObj = allotCreateBillCache.get(userId, JSONObject.class);

        // 获取分配单生成不合格信息缓存
        ISWCAppCache allotUnqualifiedInfoCache =  SWCAppCache.get("createallotbill_unqualified_appcache");
        // Maps detail id to its rejection message, as written by validateDyobjs.
        JSONObject allotUnqualifiedInfoCacheObj = allotUnqualifiedInfoCache.get(userId, JSONObject.class);

        // 用于存放：分配单单号，分摊明细id的jsonobject
        JSONObject allotDetaiBillRef = new JSONObject();
        // 操作结果信息
        Map<String, Object> saveResultMap = new HashMap<String, Object>(16);

        // The bill save and the detail updates share one new transaction, so an exception rolls
        // all of them back together.
        TXHandle txHandle = TX.requiresNew();
        try {
            // 存储合格分摊明细
            if (allotCreateBillCacheObj != null) {
                Object saveResult = saveAllotBillColl(allotCreateBillCacheObj, allotDetaiBillRef);
                // A String result is an assembly error message. It is returned before any bill has
                // been saved, and the finally block still removes both cache entries.
                if (saveResult instanceof String) {
                    String errorMsg = (String) saveResult;
                    saveResultMap.put("errorMsg", errorMsg);
                    return saveResultMap;
                } else {
                    DynamicObject[] allotBillArr = (DynamicObject[]) saveResult;
                    // 获取编号和pkid的映射关系
                    Map<String, String> allotBillNoRefIdMap = getAllotBillNoRefIdMap(allotBillArr);

                    // Counts the bills the save call returned.
                    saveResultMap.put("successAllotBillCount", allotBillArr.length);
                    if (!allotDetaiBillRef.isEmpty()) {
                        // 更新分摊明细记录
                        dealSuccessAllotDetails(allotDetaiBillRef,allotBillNoRefIdMap);
                        // Reads the total that saveAllotBillColl stored in the same JSON object as
                        // the bill-number arrays.
                        saveResultMap.put("successAllotDetailCount", allotDetaiBillRef.get("successAllotDetailCount"));
                    }
                }
            }

            // 存储不合格分摊明细
            if (allotUnqualifiedInfoCacheObj != null) {
                // 更新不合格分摊明细记录
                Set<String> errorMsgSet = batchUpdateFailedAllotDetail(allotUnqualifiedInfoCacheObj, allotUnqualifiedInfoCacheObj.keySet());
                if (!errorMsgSet.isEmpty()) {
                    saveResultMap.put("errorMsgSet", errorMsgSet);
                }
            }
        } catch (Exception e) {
            LOGGER.error("生成分配单出错：" + e.getMessage());
            // Any exception rolls back the transaction and replaces all partial results with one
            // generic error message.
            txHandle.markRollback();
            saveResultMap.clear();
            saveResultMap.put("errorMsg", ResManager.loadKDString("生成费用分配单出错：系统异常", "HSASAllotBillService_6",
                "swc-hsas-business", new Object[0]));
            return saveResultMap;
        } finally {
            // Both cache entries are removed on every path, so a repeated call finds nothing left
            // to save.
            allotCreateBillCache.remove(userId);
            allotUnqualifiedInfoCache.remove(userId);
            txHandle.close();
        }

        return saveResultMap;
    }

    /**
     * 从分配单DynamicObject数组中获取固定格式的“编号-数据库id”映射关系Map
     *
     * @return
     */
    private Map<String, String> getAllotBillNoRefIdMap(DynamicObject[] allotBillArr) {
        // Maps bill number to the saved id. A repeated bill number keeps its last id.
        Map<String, String> allotBillNoRefIdMap = new HashMap<>(allotBillArr.length);
        for (DynamicObject allotBill : allotBillArr) {
            allotBillNoRefIdMap.put(allotBill.getString("billno"), allotBill.getString("id"));
        }
        return allotBillNoRefIdMap;
    }

    /**
     * 返回保存成功的分配单集合或错误消息
     *
     * @param allotCreateBillCacheObj 缓存分配单信息
     * @param allotDetaiBillRef 分配明细单据编号和ID的关联数组
     * @return Object (String类型为错误消息,DynamicObject[]类型为保存成功的分配单)
     */
    private Object saveAllotBillColl(JSONObject allotCreateBillCacheObj, JSONObject allotDetaiBillRef) {
        DynamicObjectCollection allotBillColl = new DynamicObjectCollection();
        int successAllotDetailCount = 0;
        // 遍历所有待分摊缓存公司信息，构造并获取成功分摊的单据编号与id的关系，和分摊明细id列表
        for (Map.Entry<String, Object> entry : allotCreateBillCacheObj.entrySet()) {
            String companyId = entry.getKey();
            JSONObject companySummarizingInfo = allotCreateBillCacheObj.getJSONObject(companyId);
            if (companySummarizingInfo != null) {
                // 获取当前缓存中分配单信息
                JSONObject assembleDatas = companySummarizingInfo.getJSONObject("assembleDatas");
                String errorMsg=assembleDatas.getString("errorMsg");
                if(StringUtils.isNotEmpty(errorMsg)){
                    // The first company reporting an error stops the method before anything is
                    // saved.
                    return errorMsg;
                }
                // Builds one bill object for each company entry.
                DynamicObject allotBillDyobj = AllotBillSyncHelper.createAndPackageAllotBillDyobj(companySummarizingInfo);
                allotBillColl.add(allotBillDyobj);
                String allotBillNo = allotBillDyobj.getString("billno");

                // 获取当前缓存中分配单关联的分配明细id集合，并存储
                JSONArray allotDetailIdJSONArray = assembleDatas.getJSONArray("allotDetailIds");
                // Detail ids are grouped under the bill number. Two entries with the same number
                // share one array.
                JSONArray allotDetailArr = allotDetaiBillRef.getJSONArray(allotBillNo);
                if (allotDetailArr == null) {
                    allotDetailArr = new JSONArray();
                    allotDetaiBillRef.put(allotBillNo, allotDetailArr);
                }
                allotDetailArr.addAll(allotDetailIdJSONArray);
                // Counts every detail id placed on a bill. For example, two companies with 3 and 4
                // ids give 7.
                successAllotDetailCount+= allotDetailIdJSONArray.size();
            }
        }

        // 清空缓存，避免重复保存
        allotCreateBillCacheObj.clear();
        // 缓存成功分配明细数量
        allotDetaiBillRef.put("successAllotDetailCount", successAllotDetailCount);

        SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("hsas_allotbill");
        // 分摊单的新增操作返回成功保存的分摊单数组
        Object[] saveResultArr = allotBillService.save(allotBillColl);

        // 为保存成功的分摊单创建生成凭证业务任务
        List<DynamicObject> businesstaskObjList = new ArrayList<DynamicObject>(10);
        for (Object object : saveResultArr) {
            // Creates one "buildvoucher" business task for each saved bill.
            businesstaskObjList.add(AllotBillSyncHelper.createIntellBusinessDb((DynamicObject)object, "buildvoucher"));
        }
        // Tasks are saved in their own new transaction. A failure there is logged and rolled back
        // alone, and the saved bills are kept.
        try (TXHandle t = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(businesstaskObjList.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                t.markRollback();
                LOGGER.error("保存iep_businesstask出错：" + e.getMessage());
            }
        }

        // Returns the saved bills, which the caller tells apart from the String error case by
        // type.
        return saveResultArr;
    }

    /**
     * 更新单组分摊明细数据，并从缓存中获取更新失败的提示信息集合
     *
     * @param allotUnqualifiedInfoCacheObj 分摊明细不合格缓存信息
     * @param pkIdList 不合格分摊明细id列表
     * @return
     */
    private Set<String> updateFailedAllotDetail(JSONObject allotUnqualifiedInfoCacheObj, List<String> pkIdList) {
        // Loads the current records for this batch of failed ids.
        DynamicObject[] AllotDetailArr = AllotDetailHelper.queryAllotDetailByPkIds(pkIdList);
        Set<String> failMessageSet = new HashSet<>(AllotDetailArr.length);
        for (DynamicObject allotDetail : AllotDetailArr) {
            String feedBackInfo = (String)allotUnqualifiedInfoCacheObj.get(allotDetail.getString("id"));
            // Only records that have a cached message get new feedback and a line in the result.
            if (!StringUtils.isEmpty(feedBackInfo)) {
                allotDetail.set("allotbillfeedback", feedBackInfo);
                String salaryfileNumber = allotDetail.getString("salaryfile.number");
                // Prefixes the reason with the detail's salary file number, so each message can be
                // traced to its record.
                feedBackInfo = String.format(ResManager.loadKDString("档案编号%s分摊明细：%s", "HSASAllotBillService_5", "swc-hsas-business",
                        new Object[0]),salaryfileNumber, feedBackInfo);
                failMessageSet.add(feedBackInfo);
            }
        }
        // 分摊明细新增操作一律用update
        SWCDataServiceHelper allotDetailService = new SWCDataServiceHelper("hsas_allotdetail");
        // Saves every queried record of the batch, including any that did not get new feedback.
        allotDetailService.update(AllotDetailArr);

        return failMessageSet;
    }

    /**
     * 更新单组分摊明细数据
     *
     * @param allotDetailPkIdList 分摊ID列表
     * @param allotBillNo 分配单编号
     */
    private void updateSuccessAllotDetail(List<String> allotDetailPkIdList, String allotBillNo, Map<String, String> allotBillNoRefIdMap) {
        // An empty list causes no query or update.
        if (allotDetailPkIdList.size() > 0) {
            DynamicObject[] AllotDetailArr = AllotDetailHelper.queryAllotDetailByPkIds(allotDetailPkIdList);
            for (DynamicObject allotDetail : AllotDetailArr) {
                allotDetail.set("allotbillfeedback", "");

                // 更新分配明细单状态
                allotDetail.set("allotbillstatus", "B");
                allotDetail.set("allotbill", allotBillNo);
                // Looks up the saved bill id by bill number. The value is null when the number is
                // not in the map.
                allotDetail.set("allot", allotBillNoRefIdMap.get(allotBillNo));
            }
            SWCDataServiceHelper allotDetailService = new SWCDataServiceHelper("hsas_allotdetail");
            allotDetailService.update(AllotDetailArr);

        }
    }

    /**
     * 批量更新所有失败分摊明细
     *
     * @param allotUnqualifiedInfoCacheObj 分摊信息失败缓存
     * @param pkIdSet 所有分摊ID
     * @return
     */
    private Set<String> batchUpdateFailedAllotDetail(JSONObject allotUnqualifiedInfoCacheObj, Set<String> pkIdSet) {
        List<String> allotDetailPkIdList = new ArrayList<>(pkIdSet);
        int length = pkIdSet.size();
        // Ceiling division: 1201 ids give (1201 + 499) / 500 = 3 batches. No ids gives 0 batches
        // and no query.
        int num = (length + BATCH_SIZE - 1) / BATCH_SIZE;
        Set<String> totalFfailMessageSet = new HashSet<>(16);
        for (int i = 0; i < num; i++) {
            int fromIndex = i * BATCH_SIZE;
            // The last batch stops at the list length. For 1201 ids that batch runs from index
            // 1000 to 1201.
            int toIndex = (i + 1) * BATCH_SIZE < length ? (i + 1) * BATCH_SIZE : length;
            List<String> subList = allotDetailPkIdList.subList(fromIndex, toIndex);
            // Messages from all batches are merged into one set, so identical messages appear only
            // once.
            Set<String> failMessageSet = updateFailedAllotDetail(allotUnqualifiedInfoCacheObj,subList);
            totalFfailMessageSet.addAll(failMessageSet);
        }
        return totalFfailMessageSet;
    }

    /**
     * 处理保存成功的单据
     * @param allotDetaiBillRef 分配单关联的数据集合
     */
    private void dealSuccessAllotDetails(JSONObject allotDetaiBillRef,Map<String, String> allotBillNoRefIdMap) {
        for (Map.Entry<String, Object> entry : allotDetaiBillRef.entrySet()) {
            String allotBillNo = entry.getKey();
            Object object = allotDetaiBillRef.get(allotBillNo);
            // Only array values are processed, which skips the "successAllotDetailCount" number
            // stored under its own key.
            if (object instanceof JSONArray) {
                JSONArray allotDetailArr = (JSONArray)allotDetaiBillRef.get(allotBillNo);
                batchUpateAllotDetailStatus(allotDetailArr, allotBillNo, allotBillNoRefIdMap);
            }
        }
    }

    /**
     * 批量更新分上成功分摊明细状态
     * @param allotDetailArr 分摊ID集合
     * @param allotBillNo 分配单号
     */
    private void batchUpateAllotDetailStatus(JSONArray allotDetailArr, String allotBillNo, Map<String, String> allotBillNoRefIdMap) {
        // Unchecked cast of the JSON array. Its elements are passed on exactly as the JSON array
        // holds them.
        List<String> allotDetailPkIdList = (List) allotDetailArr;
        int length = allotDetailArr.size();
        int num = (length + BATCH_SIZE - 1) / BATCH_SIZE;
        for (int i = 0; i < num; i++) {
            int fromIndex = i * BATCH_SIZE;
            // Uses the same batching as batchUpdateFailedAllotDetail, 500 ids per update for each
            // bill.
            int toIndex = (i + 1) * BATCH_SIZE < length ? (i + 1) * BATCH_SIZE : length;
            List<String> subList = allotDetailPkIdList.subList(fromIndex, toIndex);
            updateSuccessAllotDetail(subList, allotBillNo, allotBillNoRefIdMap);
        }
    }

}
