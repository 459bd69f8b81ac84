/*
 * Aggregates cost-allotment records into a per-user cached summary and later turns one company's
 * summary into an unsaved allotment bill. createAllotBill reads the template into two maps: entry
 * index to sum-dimension fields, and salary item id to entry index. It then groups each record's
 * detail lines into entries keyed by dimension-value combo plus entry index, summing amounts per
 * salary sub-entry. It merges the result into the app cache under the user id and company id.
 * createAndPackageAllotBillDyobj takes one cached company summary, fills the header, orders
 * entries by template entry index and writes entries and sub-entries. Summed amounts whose integer
 * part exceeds 13 digits produce an error message that stops caching.
 */
package kd.swc.hsas.business.costallot;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCNumberGenerater;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 分摊单同步处理助手类
 */
public class AllotBillSyncHelper {

    public static final Log logger = LogFactory.getLog(AllotBillSyncHelper.class);

    /**
     * Key in the resolved template JSON mapping each template entry index (as a string) to the
     * JSON array of record field names used as its summary dimensions.
     */
    private static final String GROUP = "group";

    /**
     * Key in the resolved template JSON mapping a salary item id to the index (as a string) of the
     * template entry that contains it.
     */
    private static final String SALARY_ITEM_ID_REL = "salaryItemIdRel";

    /**
     * Name of the detail collection read from every allotment record; each of its rows carries one
     * salary item with its amounts and currencies.
     */
    private static final String ALLOT_DETAIL_ENT = "hsas_allotdetailentry";

    /**
     * 最大支持的整数位数13位
     */
    public static final int MAX_LEN = 13;

    /**
     * Sub-entry field whose value is passed through SWCDateTimeUtils.parseDate as a String before
     * being set on the bill.
     */
    private static final String KEY_EXRATEDATE="exratedate";
    
    /**
     * Returns null on success, or when nothing is done, and returns the amount-length error
     * message otherwise. Header data (company, org, currency, exchange quote and date) comes only
     * from the first record. Records from another company are therefore cached under the first
     * record's company key.
     */
    public static String createAllotBill(DynamicObject[] dataEntities,
                                       DynamicObject allotTplDyobj, String userId) {

        // An empty or null record array caches nothing and returns null.
        if (!SWCArrayUtils.isEmpty(dataEntities)) {

            // 币别、汇率等信息取第一条分摊记录
            DynamicObject firstDataEntity = dataEntities[0];

            // 解析分摊单模板与分摊记录的关系信息
            JSONObject allotTplInfo = resolveAllotTplRel(allotTplDyobj);

            // The resolved template JSON is empty only when the template object is null, so a null
            // template caches nothing.
            if (!allotTplInfo.isEmpty()) {
                // 构建分摊单主信息
                JSONObject allotBillInfo = getAllotBillInfo(firstDataEntity, allotTplDyobj);
                // 获取归集数据
                JSONObject assembleDatas = assembleDatas(dataEntities, allotTplInfo, firstDataEntity);
                allotBillInfo.put("assembleDatas", assembleDatas);
                //校验金额长度，超过13位报错
                String errorMsg = (String) assembleDatas.get("errorMsg");
                // On an amount-length error the method returns before saveCache, so this batch is
                // not merged and earlier cached batches stay as they were.
                if (StringUtils.isNotEmpty(errorMsg)) {
                    return errorMsg;
                }
                // 缓存构建的归集数据
                saveCache(allotBillInfo, userId);
            }
        }
        return null;
    }

    /**
     * 按用户缓存本次批量生成分摊单的数据，以公司id为键；同一公司已有数据时合并人员、分摊记录id及金额
     *
     * @param allotBillInfo
     * @param userId
     */
    private static void saveCache(JSONObject allotBillInfo, String userId) {
        // 创建缓存
        ISWCAppCache appCache = SWCAppCache.get("createallotbill_summarizing_appcache");
        /**
         * 本次批量生成分摊单的数据
         */
        JSONObject allotBillInfoAppcheJSONObject = appCache.get(userId, JSONObject.class);
        // The company id was stored as a Long, and getString yields its decimal text, which
        // becomes the key inside the user's cache object.
        String companyId = allotBillInfo.getString("company");
        // No cache for this user yet, so the batch becomes the only company entry.
        if(allotBillInfoAppcheJSONObject == null){
            allotBillInfoAppcheJSONObject = new JSONObject();
            allotBillInfoAppcheJSONObject.put(companyId,allotBillInfo);
        }else{
            /**
             *每次循环分摊记录的数据
             */
            JSONObject allotBillInfoAppche = allotBillInfoAppcheJSONObject.getJSONObject(companyId);
            // Merging into an existing company summary: person ids are unioned by key, and record
            // ids are appended without removing duplicates. Amounts are added per matching entry
            // and salary key.
            if(allotBillInfoAppche !=null){
                JSONObject assembleDatasAppche = allotBillInfoAppche.getJSONObject("assembleDatas");
                JSONObject entrydatasAppche = assembleDatasAppche.getJSONObject("entrydatas");

                JSONObject assembleDatas = allotBillInfo.getJSONObject("assembleDatas");
                JSONObject entrydatas = assembleDatas.getJSONObject("entrydatas");


                JSONObject personIdObjAppche = assembleDatasAppche.getJSONObject("personIdObj");
                JSONObject personIdObj = assembleDatas.getJSONObject("personIdObj");
                personIdObjAppche.putAll(personIdObj);


                JSONArray allotDetailIds = assembleDatas.getJSONArray("allotDetailIds");
                assembleDatasAppche.getJSONArray("allotDetailIds").addAll(allotDetailIds);

                assembleDatasAppche.put("personIdObj",personIdObjAppche);

                // Walks the new batch's entries: keys already cached get their sub-entry amounts
                // summed, while unseen keys are copied in whole.
                for(Iterator<Map.Entry<String, Object>>  iterator = entrydatas.entrySet().iterator();iterator.hasNext();){
                    Map.Entry<String, Object> entry = iterator.next();
                    String entrydataKey = entry.getKey();
                    JSONObject summarizingJSONObjectAppche = entrydatasAppche.getJSONObject(entrydataKey);
                    JSONObject summarizingJSONObject = entrydatas.getJSONObject(entrydataKey);
                    if(summarizingJSONObjectAppche != null){
                        for(String summarizingKey : summarizingJSONObjectAppche.keySet()){
                            // Only values that are LinkedHashMap instances are treated as salary
                            // sub-entries and summed. Plain values such as dimension ids fail the
                            // check and are left unchanged.
                            if(summarizingJSONObjectAppche.get(summarizingKey) instanceof LinkedHashMap){
                                JSONObject salaryJSONObjectAppche = summarizingJSONObjectAppche.getJSONObject(summarizingKey);
                                JSONObject salaryJSONObject = summarizingJSONObject.getJSONObject(summarizingKey);
                                // A salary key present only in the cache keeps its cached amounts.
                                // Both amounts on each side are expected to be non-null for the
                                // additions below.
                                if(salaryJSONObject != null){
                                    BigDecimal assuamountAppche = salaryJSONObjectAppche.getBigDecimal("assuamount");
                                    BigDecimal calamountAppche = salaryJSONObjectAppche.getBigDecimal("calamount");

                                    BigDecimal assuamount = salaryJSONObject.getBigDecimal("assuamount");
                                    BigDecimal calamount = salaryJSONObject.getBigDecimal("calamount");


                                    salaryJSONObjectAppche.put("assuamount",assuamount.add(assuamountAppche));
                                    salaryJSONObjectAppche.put("calamount",calamount.add(calamountAppche));
                                }

                                summarizingJSONObjectAppche.put(summarizingKey,salaryJSONObjectAppche);

                            }
                        }

                        // 本批次新有的薪酬项目并入缓存
                        summarizingJSONObject.forEach(summarizingJSONObjectAppche::putIfAbsent);
                    }else{
                        // An entry key seen for the first time for this company is taken over with
                        // all its head fields and sub-entries.
                        entrydatasAppche.put(entrydataKey, summarizingJSONObject);
                    }

                }



            }else{
                // The user already has cached data, but not for this company, so the batch is
                // added beside the other companies.
                allotBillInfoAppcheJSONObject.put(companyId,allotBillInfo);
            }

        }


        // The whole per-user object is written back, replacing the previous cache value for this
        // user.
        appCache.put(userId, allotBillInfoAppcheJSONObject);
    }

    /**
     * 生成分配单分配模板分录排序 思路：将JSON中的key值提取除来，然后根据规则进行排序（分录行号）
     * 
     * @param sortedLinkedMap
     * @return
     */
    private static List<String> getAllotDetailTplEntrySortedList(
        Map<String, Object> sortedLinkedMap) {
        logger.info("生成分配单分配模板分录排序开始...");
        long startTime = System.currentTimeMillis();

        Set<String> keys = sortedLinkedMap.keySet();
        List<String> sorteKeyList = new ArrayList<>(keys);
        // Sorts entry keys by the number after their last dash, which is the template entry index.
        // For example, "1001-2002-3" sorts by 3, and "-0" (no dimension values) sorts by 0.
        // Collections.sort is stable, so keys with the same index keep the order they arrived in.
        Collections.sort(sorteKeyList, new Comparator<String>() {
            /**
             * key形如ID-ID-ID-分录行号，取最后的分录行号进行比较
             */
            @Override
            public int compare(String o1, String o2) {
                String[] o1Arr = o1.split("-");
                String[] o2Arr = o2.split("-");
                // A key whose last segment is not an integer would throw NumberFormatException.
                // Keys built in this class always end with String.valueOf of an entry index.
                return Integer.valueOf(o1Arr[o1Arr.length - 1]).compareTo(Integer.valueOf(o2Arr[o2Arr.length - 1]));
            }
        });

        long endTime = System.currentTimeMillis();
        logger.info("生成分配单分配模板分录排序结束，总耗时：" + (endTime - startTime) + "ms");
        return sorteKeyList;
    }

    /**
     * 将JSON键值排序，保证构造的动态对象顺序正确
     *
     * @param datas
     *            map类型，保存键值对
     * @return 返回已排序的键值对
     */
    private static Map<String, Object> getKeySortedMap(JSONObject datas) {
        // Copies the entries into a LinkedHashMap in natural String key order, so "10-0" comes
        // before "9-0". The numeric ordering by entry index is applied afterwards by
        // getAllotDetailTplEntrySortedList.
        logger.info("生成分配单json键值排序开始...");
        long startTime = System.currentTimeMillis();
        Map<String, Object> sortedLinkedMap = new LinkedHashMap<>();
        Map<String, Object> datasMap = datas;
        datasMap.entrySet().stream().sorted(Map.Entry.comparingByKey())
            .forEachOrdered(map -> sortedLinkedMap.put(map.getKey(), map.getValue()));
        long endTime = System.currentTimeMillis();
        logger.info("生成分配单json键值排序结束，总耗时：" + (endTime - startTime) + "ms");
        return sortedLinkedMap;
    }

    /**
     * 将JSON键值排序，保证构造的动态对象顺序正确
     *
     * @param dataMap
     *            map类型，保存键值对
     * @return 返回已排序的键值对
     */
    private static Map<String, Object> getKeySortedMap(LinkedHashMap<String, Object> dataMap) {
        // Same ordering for a single entry's map: head field names and salary combo keys are
        // sorted as strings, which fixes the order in which sub-entries are added below.
        logger.info("生成分配单json键值排序开始...");
        long startTime = System.currentTimeMillis();
        Map<String, Object> sortedLinkedMap = new LinkedHashMap<>();
        dataMap.entrySet().stream().sorted(Map.Entry.comparingByKey())
            .forEachOrdered(map -> sortedLinkedMap.put(map.getKey(), map.getValue()));
        long endTime = System.currentTimeMillis();
        logger.info("生成分配单json键值排序结束，总耗时：" + (endTime - startTime) + "ms");
        return sortedLinkedMap;
    }

    /**
     * 按排序后的分录键构建分配单的分录及子分录，并设置到分配单动态对象中
     *
     * @param entryDatas
     *            分摊记录归集的分录数据
     */
    private static void insertEntryDatasIntoDyobj(Map<String, Object> entryDatas, DynamicObject allotBillDyobj, SWCDataServiceHelper allotBillService, DataEntityPropertyCollection props, List<String> allotDetailTplEntrySortedList) {
        // Looks up the bill's entry and sub-entry property sets so that each key of an entry map
        // can be routed either to an entry field or to a new sub-entry.
        EntryProp entryProp = (EntryProp)props.get("entryentity");
        DataEntityPropertyCollection entryentityProps = entryProp.getDynamicCollectionItemPropertyType().getProperties();
        SubEntryProp subEntryProp = (SubEntryProp)entryentityProps.get("subentryentity");
        DataEntityPropertyCollection subEntryentityProps = subEntryProp.getDynamicCollectionItemPropertyType().getProperties();
        DynamicObjectCollection entryentities = new DynamicObjectCollection();
        for(String idCombo : allotDetailTplEntrySortedList) {
            // Each value is expected to be a map holding dimension field values plus one nested
            // map per salary combo key.
            LinkedHashMap<String, Object> entryentityInfo = (LinkedHashMap)entryDatas.get(idCombo);
            DynamicObject entryentity = allotBillService.generateEmptyEntryDynamicObject("entryentity");
            DynamicObjectCollection subEntryentities = new DynamicObjectCollection();
            Map<String, Object> sortedMap = getKeySortedMap(entryentityInfo);
            for(Map.Entry<String, Object> sortedEntry : sortedMap.entrySet()) {
                String entryentityFieldId = sortedEntry.getKey();
                Object sortedValue = sortedEntry.getValue();
                // Keys that are entry properties, such as the sum-dimension field names copied
                // from the record, are set directly on the entry. Every other key is handled as a
                // salary sub-entry.
                if (entryentityProps.containsKey(entryentityFieldId)) {
                    entryentity.set(entryentityFieldId, sortedValue);
                } else {
                    // A sub-entry object is created for each non-entry key, but it is only added
                    // when the value is a Map. Non-map values that are not entry fields are
                    // dropped.
                    DynamicObject subEntryentity = allotBillService.generateEmptyEntryDynamicObject("subentryentity");
                    Map<String, Object> subEntryentityInfo = sortedValue instanceof Map ? (Map)sortedValue : null;
                    if (null != subEntryentityInfo) {
                        for(Map.Entry<String, Object> subEntry : subEntryentityInfo.entrySet()) {
                            String subEntryentityFieldId = subEntry.getKey();
                            Object subENtryEntityVal = subEntry.getValue();
                            // Only keys that exist on the sub-entry type are copied; any others
                            // are skipped.
                            if (subEntryentityProps.containsKey(subEntryentityFieldId)) {
                                if (KEY_EXRATEDATE.equals(subEntryentityFieldId)){
                                    // If parsing fails, the error is logged and the original value
                                    // is still set on the field.
                                    try {
                                        subENtryEntityVal = SWCDateTimeUtils.parseDate((String)subENtryEntityVal);
                                    } catch (ParseException e) {
                                        logger.error("汇率日期转换出错："+e.getMessage());
                                    }
                                }
                                subEntryentity.set(subEntryentityFieldId,subENtryEntityVal);
                            }
                        }
                        subEntryentities.add(subEntryentity);
                    }
                }
            }
            // The sub-entry collection replaces any existing one on the entry instead of appending
            // to it.
            entryentity.set("subentryentity", subEntryentities);
            entryentities.add(entryentity);
        }
        // Entries are set in the order of the sorted key list, replacing any entry collection
        // already on the bill.
        allotBillDyobj.set("entryentity",entryentities);
    }

    /**
     * Produces the record ids, a person-id key set with null values (used later as the head
     * count), the entry map keyed by dimension combo and entry index, and any amount-length error.
     */
    private static JSONObject assembleDatas(DynamicObject[] dataEntities, JSONObject allotTplInfo, DynamicObject firstDataEntity) {
        JSONObject assembleDatas = new JSONObject();
        JSONObject assembleEntryDatas = new JSONObject();

        JSONObject groupRel = allotTplInfo.getJSONObject(GROUP);
        JSONObject salaryItemRel = allotTplInfo.getJSONObject(SALARY_ITEM_ID_REL);
        JSONObject personIdObj = new JSONObject();
        // Set once an error message appears. From then on the current detail loop ends and the
        // next record stops the outer loop before its id is added.
        boolean breakFlag = false;

        List<Long> allotDetailIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            personIdObj.put(dataEntity.getString("person.id"), null);
            // Head info is cached per entry index for the current record, so
            // getGroupRelBillHeadInfo runs at most once per index per record.
            Map<String, Object> headInfos = new HashMap<>();
            String errorMsg = "";
            DynamicObjectCollection allotDetailEnts =
                dataEntity.getDynamicObjectCollection(ALLOT_DETAIL_ENT);
            if(breakFlag){
                break;
            }
            allotDetailIds.add(dataEntity.getLong("id"));
            for (DynamicObject allotDetailEnt : allotDetailEnts) {
                // Salary items that belong to no template entry have no group index and are not
                // aggregated.
                String salaryItemId = allotDetailEnt.getString("salaryitem.id");
                // 获取对应薪酬项目所属的分录分组
                String groupIndex = salaryItemRel.getString(salaryItemId);
                // 已存在金额超长的错误信息时停止归集
                errorMsg = (String) assembleEntryDatas.get("errorMsg");
                if(StringUtils.isNotEmpty(errorMsg)){
                    breakFlag = true;
                    break;
                }
                if (!SWCStringUtils.isEmpty(groupIndex)) {
                    JSONArray fieldKeys = groupRel.getJSONArray(groupIndex);
                    if(null == headInfos.get(groupIndex)){
                        headInfos.put(groupIndex,getGroupRelBillHeadInfo(fieldKeys, dataEntity));
                    }
                    putDataIntoAssembleDataJSON(assembleEntryDatas, groupIndex, headInfos, allotDetailEnt, firstDataEntity);
                }
            }
        }
        assembleDatas.put("allotDetailIds", allotDetailIds);
        assembleDatas.put("personIdObj", personIdObj);
        assembleDatas.put("entrydatas", assembleEntryDatas);
        // Copies the error message out of the entry map so that createAllotBill can read it at the
        // top level.
        assembleDatas.put("errorMsg", assembleEntryDatas.get("errorMsg"));
        return assembleDatas;
    }

    /**
     * 将数据归集至特定的JSON，实体对象中
     * 
     * @param assembleEntryDatas
     * @param groupIndex
     *            分录分组
     * @param headInfos
     *            分摊单分录需要用到的数据
     * @param allotDetailEnt
     *            遍历的分摊记录
     */
    private static void putDataIntoAssembleDataJSON(JSONObject assembleEntryDatas, String groupIndex,
        Map<String, Object> headInfos, DynamicObject allotDetailEnt, DynamicObject firstDataEntity) {
        Map<String, String> headInfo = (Map<String, String>)headInfos.get(groupIndex);
        if (null != headInfo) {
            // Entry key example: dimension ids "1001" and "2002" in template entry 0 give
            // "1001-2002-0". The same dimension values in different template entries therefore
            // stay in separate entries.
            String idCombo = headInfo.get("idcombo") + "-" + groupIndex;
            // 相同的薪酬项目有可能会出现两条记录，因此同时加上分录序号作为区分
            String salaryItemIdCombo =
                allotDetailEnt.getString("salaryitem.id") + allotDetailEnt.getString("assucurrency.id")
                    + allotDetailEnt.getString("calcurrency.id") + "-" + allotDetailEnt.getString("salaryitem.index");
            JSONObject entryentityInfo = assembleEntryDatas.getJSONObject(idCombo);
            // An entry with this key already exists: the amounts are summed into a matching
            // sub-entry, or a new sub-entry is added.
            if (null != entryentityInfo) {
                JSONObject subEntryentityInfo = entryentityInfo.getJSONObject(salaryItemIdCombo);
                if (null != subEntryentityInfo) {
                    BigDecimal assuAmount = subEntryentityInfo.getBigDecimal("assuamount");
                    BigDecimal calamount = subEntryentityInfo.getBigDecimal("calamount");
                    // 更新金额字段
                    assuAmount = assuAmount.add(allotDetailEnt.getBigDecimal("assuamount"));
                    calamount = calamount.add(allotDetailEnt.getBigDecimal("calamount"));
                    //校验金额长度，超过13位报错
                    if (validateAmtArr(assuAmount, calamount)) {
                        String salaryitemName = AllotBillHelper.getsalaryitemNameById(new BigDecimal(String.valueOf(subEntryentityInfo.get("salaryitem"))));
                        String errorMsg = String.format(ResManager.loadKDString("薪酬项目：%s，生成费用分配单时汇总后的金额长度过长【整数位超过13位】，可减少选择的记录，再生成费用分配单",
                                "AllotBillSyncHelper_0", "swc-hsas-business"), salaryitemName);
                        assembleEntryDatas.put("errorMsg", errorMsg);
                    }
                    subEntryentityInfo.put("assuamount", assuAmount);
                    subEntryentityInfo.put("calamount", calamount);
                } else {
                    // 构建分摊单分录用到的数据
                    JSONObject salaryItemInfo = new JSONObject();
                    salaryItemInfo.put("salaryitem", allotDetailEnt.getLong("salaryitem.id"));

                    // 折算币别
                    salaryItemInfo.put("assucurrency",
                        Long.valueOf(allotDetailEnt.getString("assucurrency.id")));

                    // 折算汇率
                    salaryItemInfo.put("caexrate", allotDetailEnt.getString("caexrate"));

                    // The exchange quote and rate date come from the first record for every
                    // sub-entry, while the rate itself comes from each detail line.
                    salaryItemInfo.put("exquotation",
                        firstDataEntity.getString("exquotation"));

                    salaryItemInfo.put("exratedate",
                        firstDataEntity.getDate("exratedate"));

                    // 折算金额
                    salaryItemInfo.put("assuamount",
                        allotDetailEnt.getBigDecimal("assuamount"));

                    // 核算币别
                    salaryItemInfo.put("caltablecurrency",
                        allotDetailEnt.getLong("calcurrency.id"));

                    // 核算金额
                    salaryItemInfo.put("calamount",
                        allotDetailEnt.getBigDecimal("calamount"));

                    entryentityInfo.put(salaryItemIdCombo, salaryItemInfo);
                }
            } else {
                // First line for this entry key: the head field values are copied without the
                // internal idcombo key, and the line becomes the entry's first salary sub-entry.
                JSONObject billHeadInfo = new JSONObject();
                headInfo.entrySet().stream().filter(map -> !SWCStringUtils.equals(map.getKey(), "idcombo"))
                    .forEach(map -> billHeadInfo.put(map.getKey(), map.getValue()));

                // 构建分摊单分录用到的数据
                JSONObject salaryItemInfo = new JSONObject();

                salaryItemInfo.put("salaryitem", Long.valueOf(allotDetailEnt.getString("salaryitem.id")));

                salaryItemInfo.put("assuamount", allotDetailEnt.getBigDecimal("assuamount"));

                // 折算币别
                salaryItemInfo.put("assucurrency",
                    allotDetailEnt.getLong("assucurrency.id"));

                salaryItemInfo.put("exquotation",
                    firstDataEntity.getString("exquotation"));

                salaryItemInfo.put("exratedate",
                    firstDataEntity.getDate("exratedate"));

                // 折算汇率
                salaryItemInfo.put("caexrate", allotDetailEnt.getString("caexrate"));

                salaryItemInfo.put("caltablecurrency",
                    allotDetailEnt.getLong("calcurrency.id"));

                salaryItemInfo.put("calamount", allotDetailEnt.getBigDecimal("calamount"));

                billHeadInfo.put(salaryItemIdCombo, salaryItemInfo);

                assembleEntryDatas.put(idCombo, billHeadInfo);
            }
        }
    }

    /**
     * 校验输入的金额列表数组
     * 
     * @param amtArr
     *            输入的金额数组
     * @return 校验结果
     */
    public static boolean validateAmtArr(BigDecimal... amtArr) {
        // Returns true as soon as one amount fails validateAmt, meaning it is too long or null. An
        // empty argument list returns false.
        boolean validateResult = false;
        for (int i = 0; i < amtArr.length; i++) {
            // 校验结果
            if (!validateAmt(amtArr[i])) {
                validateResult = true;
                // 跳出FOR循环
                break;
            }
        }
        return validateResult;
    }

    /**
     * 校验最大金额:整数位最大支持13位
     * 
     * @param amt
     *            待校验金额
     * @return 校验结果
     */
    public static boolean validateAmt(BigDecimal amt) {
        // 为空的时候返回false
        if (amt == null) {
            logger.error("【金额大小校验】传入的金额为空");
            return false;
        }

        // 舍去小数部分取整
        BigDecimal integerAmt = amt.setScale(0, BigDecimal.ROUND_DOWN);
        String integerAmtStr = integerAmt.toString();
        return integerAmtStr.length() <= MAX_LEN;
    }

    /**
     * Builds a map of field name to referenced id for each configured field that exists on the
     * record and has a non-empty id. It also builds idcombo, which joins those ids with dashes in
     * configured order. With no matching fields idcombo is "", so the entry key becomes "-"
     * followed by the group index.
     */
    private static Map<String, String> getGroupRelBillHeadInfo(JSONArray fieldKeys, DynamicObject dataEntity) {
        Map<String, String> headInfo = new HashMap<>();
        List<String> fieldValueIds = new ArrayList<>();
        DataEntityPropertyCollection props = dataEntity.getDataEntityType().getProperties();
        for (Object fieldObj : fieldKeys) {
            String field = (String)fieldObj;

            if(props.containsKey(field)){
                String fieldValueId = dataEntity.getString(field + ".id");
                if(!SWCStringUtils.isEmpty(fieldValueId)) {
                    headInfo.put(field, fieldValueId);
                    fieldValueIds.add(fieldValueId);
                }
            }
        }
        headInfo.put("idcombo", String.join("-", fieldValueIds));
        return headInfo;
    }

    /**
     * 构建分摊单的公共基本信息
     * 
     * @param firstDataEntity
     * @param allotTplDyobj
     * @return
     */
    private static JSONObject getAllotBillInfo(final DynamicObject firstDataEntity,
                                               DynamicObject allotTplDyobj) {
        // All header values come from the first record of the batch, and the company value is
        // later used as the cache key.
        JSONObject allotBillInfo = new JSONObject();
        allotBillInfo.put("company", firstDataEntity.getLong("company.id"));

        allotBillInfo.put("org", firstDataEntity.getLong("org.id"));

        allotBillInfo.put("adminOrg", firstDataEntity.getLong("adminorg.id"));

        allotBillInfo.put("allotTpl", allotTplDyobj.getLong("id"));

        allotBillInfo.put("calcurrency", firstDataEntity.getLong("calcur.id"));

        return allotBillInfo;
    }

    /**
     * A null template returns an empty object, which createAllotBill treats as nothing to do.
     */
    private static JSONObject resolveAllotTplRel(DynamicObject allotTplDyobj) {
        JSONObject json = new JSONObject();
        if(null != allotTplDyobj){
            json.put(GROUP, getAllotTplGroupAndSumDimRel(allotTplDyobj));
            json.put(SALARY_ITEM_ID_REL, getAllotTplSalaryItemIdRel(allotTplDyobj));
        }
        return json;
    }

    /**
     * 获取分配模板薪酬项目和分录的对应关系
     * 
     * @param allotTplDyobj
     *            主数据的对象
     * @return SALARY_ITEM_ID_REL配置信息
     */
    private static JSONObject getAllotTplSalaryItemIdRel(DynamicObject allotTplDyobj) {
        // Maps each salary item id to the position of the template entry listing it. If an item
        // appears in several entries, the later position overwrites the earlier one.
        JSONObject salaryItemIdRel = new JSONObject();
        DynamicObjectCollection entryentities = allotTplDyobj.getDynamicObjectCollection("entryentity");
        int size = entryentities.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entryentity = entryentities.get(i);
            DynamicObjectCollection salaryItemCollection =
                entryentity.getDynamicObjectCollection("allottplitem");
            if (!salaryItemCollection.isEmpty()) {
                for (DynamicObject salaryItem : salaryItemCollection) {
                    // 索引是分录位置
                    salaryItemIdRel.put(salaryItem.getString("fbasedataid.id"), String.valueOf(i));
                }
            }
        }
        return salaryItemIdRel;
    }

    /**
     * 获取分配模板和分配记录汇总维度的对应关系；一行表示不同的分配模板分录
     * 
     * @param allotTplDyobj
     *            主数据的对象
     * @return GROUP配置信息
     */
    private static JSONObject getAllotTplGroupAndSumDimRel(DynamicObject allotTplDyobj) {
        // For each template entry position, collects the caltablefield values of its base-data
        // properties whose names contain "sumdim". Empty values are skipped, and the order follows
        // the entry's property collection.
        JSONObject group = new JSONObject();
        DynamicObjectCollection entryentities = allotTplDyobj.getDynamicObjectCollection("entryentity");
        int size = entryentities.size();
        for (int i = 0; i < size; i++) {
            DynamicObject entryentity = entryentities.get(i);
            JSONArray fieldKeys = new JSONArray();
            DataEntityPropertyCollection props = entryentity.getDataEntityType().getProperties();
            for(IDataEntityProperty prop : props){
                if(prop instanceof BasedataProp && prop.getName().contains("sumdim")){
                    String fieldName = prop.getName();
                    String allotSumDimFieldId = entryentity.getString(fieldName+".caltablefield");
                    if(!SWCStringUtils.isEmpty(allotSumDimFieldId)) {
                        fieldKeys.add(allotSumDimFieldId);
                    }
                }
            }
            group.put(String.valueOf(i), fieldKeys);
        }
        return group;
    }

    /**
     * 创建并组装费用分配单动态对象
     *
     * @return 返回组装好的费用分配单动态对象
     */
    public static DynamicObject createAndPackageAllotBillDyobj(JSONObject summarizingInfo) {
        // 创建费用分配单的动态对象
        final SWCDataServiceHelper allotBillService = new SWCDataServiceHelper("hsas_allotbill");
        DynamicObject allotBillDyobj = allotBillService.generateEmptyDynamicObject();
        allotBillDyobj.set("createtime", new Date());
        allotBillDyobj.set("creator", RequestContext.get().getUserId());
        allotBillDyobj.set("billstatus", "C");
        allotBillDyobj.set("finaccountstatus", "F");
        allotBillDyobj.set("financingstatus", "A");
        // 组装数据
        setAllotBillMasterInfo(allotBillDyobj, summarizingInfo);
        
        JSONObject assembleDatas = summarizingInfo.getJSONObject("assembleDatas");
        packageAllotBill(allotBillDyobj, allotBillService, assembleDatas);
        return allotBillDyobj;
    }
    
    /**
     * @param bill 费用分配单
     * @param oper 业务操作
     * @return 返回智能会计接口参数对象
     */
    public static DynamicObject createIntellBusinessDb(DynamicObject bill, String oper) {
        // Creates an unsaved iep_businesstask object that points at the given bill by its entity
        // name and primary key value.
        DynamicObject intellBusiness = new DynamicObject(EntityMetadataCache.getDataEntityType("iep_businesstask"));
        intellBusiness.set("business", bill.getDataEntityType().getName());
        intellBusiness.set("oper", "buildvoucher");
        intellBusiness.set("entityid", bill.getPkValue());
        return intellBusiness;
    }

    /**
     * 根据解析的数据，填充费用分配单头信息
     *
     * @param allotBillDyobj
     *            费用分配动态对象
     * @param summarizingInfo
     *            归集的分配单信息
     */
    private static void setAllotBillMasterInfo(DynamicObject allotBillDyobj, JSONObject summarizingInfo) {
        // 设置头信息：公司
        allotBillDyobj.set("headcompany", summarizingInfo.getLong("company"));
        // 组织
        allotBillDyobj.set("org", summarizingInfo.get("org"));
        // 行政组织
        allotBillDyobj.set("adminorg", summarizingInfo.getLong("adminOrg"));
        // 费用分配模板
        allotBillDyobj.set("allottpl", summarizingInfo.getLong("allotTpl"));
        // 核算主表币别
        allotBillDyobj.set("calcurrency", summarizingInfo.getLong("calcurrency"));
        // The bill number is generated after the header fields are set, and the populated bill
        // object is passed to the code rule service.
        allotBillDyobj.set("barcode", SWCNumberGenerater.getInstance().generaterNextNumber(new Date(), "FTFP"));
        String billNo = CodeRuleServiceHelper.getNumber("hsas_allotbill", allotBillDyobj, null);
        allotBillDyobj.set("billno", billNo);
    }

    /**
     * 组装费用分配单的款项信息（表头和分录）
     *
     * @param allotBillDyobj
     *            费用分配动态对象
     * @param allotBillService
     *            费用分配单service
     */
    private static void packageAllotBill(DynamicObject allotBillDyobj, SWCDataServiceHelper allotBillService, JSONObject assembleDatas) {

        DataEntityPropertyCollection props =
            allotBillDyobj.getDataEntityType().getProperties();

        // Entries are ordered lexically by key first and then stably by entry index, so within one
        // template entry they follow the string order of their dimension combos.
        Map<String, Object> sortedLinkedMap =
            getKeySortedMap(assembleDatas.getJSONObject("entrydatas"));

        // 获取根据分录id组合+分录序号以及其在JSONObject中的键值对，然后根据分录序号排序
        List<String> allotDetailTplEntrySortedList = getAllotDetailTplEntrySortedList(sortedLinkedMap);
        // Its keys are the distinct person ids gathered across all merged batches, and their count
        // becomes the bill's head count.
        JSONObject personIdObj = assembleDatas.getJSONObject("personIdObj");
        // When no entries were aggregated, the bill's entry collection is left untouched.
        if (!allotDetailTplEntrySortedList.isEmpty()) {

            // 向分摊单加入分录分录信息
            insertEntryDatasIntoDyobj(assembleDatas.getJSONObject("entrydatas"), allotBillDyobj, allotBillService,
                props, allotDetailTplEntrySortedList);
        }

        // 影响人数
        allotBillDyobj.set("headcount", personIdObj.size());
        allotBillDyobj.set("amountsum", 0);
    }

}
