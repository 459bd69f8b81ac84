/*
 * Loads one historical calculation rule, turns each of its entries into a FormulaVO, and fills a
 * caller-supplied cache map with the item codes, function map, dependency relations and proration
 * groups that a calculation needs. getFormulaListAndCacheCalParam reads the rule, setFormulaInfo
 * queries the formula records and attaches execute code and dependencies, and putSalaryItemMap
 * records names for dependency items that are not in the rule. sortFormulasByDependItems takes
 * that list and name map and orders the formulas so each follows those it depends on, throwing on
 * unresolved or circular dependencies. validatorCalTaskIsInExecution separately checks a task for
 * records with status "1".
 */
package kd.swc.hsas.business.cal.helper;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cal.helper.CalHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.FormulaVO;
import kd.swc.hsbp.common.vo.SalaryItemVO;

public class CalTableCalHelper {

    /**
     * param must hold calRuleHisId and ishandleproration, and calCacheParamMap and salaryItemMap
     * are filled in place. The returned list has one FormulaVO per distinct entry salary item, in
     * entry order. Entries with no formula are included too; they keep only their salary item and
     * have no dependencies.
     */
    public static List<FormulaVO> getFormulaListAndCacheCalParam(Map<String, Object> param,
                                                                 Map<String, Object> calCacheParamMap, Map<String, String> salaryItemMap) throws KDBizException {

        // The rule is read once with every field the loop below needs, including each entry's
        // salary item, formula and proration settings.
        DynamicObject calRuleHis = getCalRuleHisData(param);

        DynamicObjectCollection entryList = calRuleHis.getDynamicObjectCollection("calruleitementry");
        List<String> needSaveSalaryItemList = new ArrayList<>(16);
        // 公式处理
        Map<Long, FormulaVO> formulaMap = new LinkedHashMap<>(16);

        // 处理折算
        Map<String, List<String>> prorationItemRelationMap = new HashMap<>(16);
        // Must not be null, because putDataToProrationRuleMap unboxes it for every entry.
        Boolean isHandleProration = (Boolean) param.get("ishandleproration");
        // This is the rule-level proration rule id, used as the group key for entries that have no
        // custom rule of their own.
        String prorationRuleId = String.valueOf(calRuleHis.getLong("prorationrule.id"));

        List<String> salaryItemIdList = new ArrayList<>(16);

        List<Long> formulabaseIdList = new ArrayList<>(16);
        Map<String, SalaryItemVO> slMap = new HashMap<>(16);
        SalaryItemVO salaryItem = null;
        FormulaVO formulaInfo = null;
        DynamicObject salaryItemTemp = null;
        DynamicObject formulaTemp = null;
        // One-based row counter used only in the error message, so a fault in the third entry
        // reports row 3.
        int index = 0;
        for (DynamicObject entry : entryList) {
            index++;
            salaryItemTemp = entry.getDynamicObject("salaryitem");
            // An entry whose salary item is gone aborts the whole load, and the message names the
            // rule and the row.
            if (null == salaryItemTemp) {
                String errorMsg = ResManager.loadKDString("计算规则[{0}]的第{1}行分录的薪酬项目不存在或被删除了，请重新维护计算规则",
                    "CalTableCalHelper_4", "swc-hsas-business");
                throw new KDBizException(MessageFormat.format(errorMsg, calRuleHis.getString("name"), index));
            }
            salaryItem = getSalaryItem(salaryItemTemp);
            // The map is indexed by unique code so that getSalaryItems reuses these VOs for
            // dependencies on the rule's own items instead of building placeholders.
            slMap.put(salaryItem.getUniqueCode(), salaryItem);
            formulaInfo = new FormulaVO();
            formulaInfo.setSalaryItem(salaryItem);
            // The map is keyed by salary item id so that setFormulaInfo can match each formula
            // record through formulabase.salaryitem.id. A repeated item replaces the earlier VO
            // but keeps its first position in the LinkedHashMap.
            formulaMap.put(salaryItemTemp.getLong("id"), formulaInfo);
            formulaTemp = entry.getDynamicObject("formula");
            // Only entries with a formula are queried, saved and listed as calculated items; the
            // others still stay in formulaMap.
            if (formulaTemp != null) {
                formulabaseIdList.add(formulaTemp.getLong("id"));
                // 需要生成数据。
                needSaveSalaryItemList.add(entry.getString("salaryitem.uniquecode"));
                salaryItemIdList.add(String.valueOf(salaryItemTemp.getLong("id")));
            }

            // 放入折算规则处理的集合里,
            putDataToProrationRuleMap(prorationItemRelationMap, isHandleProration, prorationRuleId, entry);
        }

        if (formulabaseIdList.size() == 0) {
            String msg = ResManager.loadKDString("计算规则[%s]没有维护计算公式", "CalTableCalHelper_0",
                    "swc-hsas-business");
            throw new KDBizException(String.format(msg, calRuleHis.getString("name")));
        }

        calCacheParamMap.put("needsavesalaryItemList", needSaveSalaryItemList);
        calCacheParamMap.put("prorationItemRelationKey", prorationItemRelationMap);
        calCacheParamMap.put("ishandleproration", isHandleProration);
        calCacheParamMap.put("calSalaryItemIdList", salaryItemIdList);

        // 待动态创建薪酬的项目编码
        List<String> notExistSlUniqueCodeList = new ArrayList<>(10);
        // 设置公式信息
        setFormulaInfo(formulaMap, calCacheParamMap, formulabaseIdList, slMap, notExistSlUniqueCodeList);

        // Names are looked up only for dependency codes that matched no rule entry. salaryItemMap
        // is what sortFormulasByDependItems reads to name those placeholder items.
        putSalaryItemMap(notExistSlUniqueCodeList, salaryItemMap);
        return new ArrayList<>(formulaMap.values());
    }

    /**
     * An empty list returns before querying, so no IN filter without values is built. Each
     * hsbs_salaryitem row found adds a uniquecode-to-name pair. A code listed twice just
     * overwrites the same key, and a code with no row adds nothing.
     */
    private static void putSalaryItemMap(List<String> notExistSlUniqueCodeList, Map<String, String> salaryItemMap) {
        if (notExistSlUniqueCodeList.size() == 0) {
            return;
        }
        SWCDataServiceHelper itemHelper = new SWCDataServiceHelper("hsbs_salaryitem");
        String fields = "name,uniquecode";
        DynamicObjectCollection itemData = itemHelper.queryOriginalCollection(fields, new QFilter[] {new QFilter("uniquecode", "in", notExistSlUniqueCodeList)});

        itemData.forEach(item -> {
            String s = salaryItemMap.put(item.getString("uniquecode"), item.getString("name"));
        });
    }

    private static void putDataToProrationRuleMap(Map<String, List<String>> prorationItemRelationMap, Boolean isHandleProration,
                                                  String prorationRuleId, DynamicObject entry) {
        // An entry joins a proration group only when proration is on and its isconvert is "1". The
        // entry's own custom rule id wins when it is nonzero; otherwise the rule-level id is used.
        // With rule-level 100, custom 0 gives key "100" and custom 200 gives key "200". Each key
        // lists salary item codes in entry order.
        if (isHandleProration && SWCStringUtils.equals("1", entry.getString("isconvert"))) {
            String tempProrationRuleId = (entry.getLong("customprorationrule.id") == 0) ? prorationRuleId : String.valueOf(entry.getLong("customprorationrule.id"));
            List<String> uniqueCodeList = prorationItemRelationMap.get(tempProrationRuleId);
            if (null == uniqueCodeList) {
                uniqueCodeList = new ArrayList<>(10);
                prorationItemRelationMap.put(tempProrationRuleId, uniqueCodeList);
            }
            uniqueCodeList.add(entry.getString("salaryitem.uniquecode"));
        }
    }


    private static DynamicObject getCalRuleHisData(Map<String, Object> param) {
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrulehis");
        QFilter qFilter = new QFilter("id", "=", param.get("calRuleHisId"));
        final String FIELDS = "name,prorationrule,formula,salaryitem,datasource,isconvert,customprorationrule";
        DynamicObject calRuleHis = calRuleHisHelper.queryOne(FIELDS, new QFilter[] {qFilter});
        return calRuleHis;
    }

    private static SalaryItemVO getSalaryItem(DynamicObject salaryItemObj) {
        SalaryItemVO salaryItem;
        salaryItem = new SalaryItemVO();
        salaryItem.setName(salaryItemObj.getString("name"));
        salaryItem.setId(salaryItemObj.getLong("id"));
        salaryItem.setUniqueCode(salaryItemObj.getString("uniquecode"));
        return salaryItem;
    }

    /**
     * Fills each FormulaVO from its formula record and gathers, across all formulas, the codes of
     * the items and functions they depend on, then stores them in calCacheParamMap. getSalaryItems
     * keeps salary-item codes without repeats, while the BC, SD and BS codes go through
     * CalHelper.addItemCodeToList and into itemRelationMap by type.
     */
    private static void setFormulaInfo(Map<Long, FormulaVO> formulaMap, Map<String, Object> calCacheParamMap,
                                       List<Long> formulabaseIdList, Map<String, SalaryItemVO> slMap, List<String> notExistSlUniqueCodeList) throws KDBizException {
        List<String> slUniqueCodeList = new ArrayList<>(10);
        List<String> bcUniqueCodeList = new ArrayList<>(10);
        List<String> fcUniqueCodeList = new ArrayList<>(10);
        List<String> sdUniqueCodeList = new ArrayList<>(10);
        List<String> bsUniqueCodeList = new ArrayList<>(10);
        Map<String, Map<String, String>> itemRelationMap = new HashMap<>(formulaMap.size());

        List<SalaryItemVO> itemList = null;
        FormulaVO formulaObj = null;
        DynamicObject[] formulaArray = getFormulaData(formulabaseIdList);
        for (DynamicObject formulaTemp : formulaArray) {
            // Every formula returned must belong to one of the rule's entry salary items, since
            // its VO is looked up by that item's id.
            formulaObj = formulaMap.get(formulaTemp.getLong("formulabase.salaryitem.id"));
            formulaObj.setName(formulaTemp.getString("formulabase.name"));
            formulaObj.setExecuteCode(formulaTemp.getString("executeexp"));
            // The list returned here must be mutable because the next line appends the
            // function-level dependencies to it.
            itemList = getSalaryItems(formulaTemp.getString("dependonsitem"), slUniqueCodeList, slMap, notExistSlUniqueCodeList);
            // 函数里函数依赖的项目放在一起
            itemList.addAll(getSalaryItems(formulaTemp.getString("dependonsitemforfunc"), slUniqueCodeList, slMap, notExistSlUniqueCodeList));
            formulaObj.setDependOnItem(itemList);
            // Records the raw BC, SD and BS dependency strings under the owning item's unique
            // code, with one map per type.
            handleItemData(bcUniqueCodeList, itemRelationMap, formulaTemp.getString("dependonbitem"),
                    formulaObj.getSalaryItem().getUniqueCode(), "BC");
            handleItemData(sdUniqueCodeList, itemRelationMap, formulaTemp.getString("dependonsditem"),
                    formulaObj.getSalaryItem().getUniqueCode(), "SD");
            handleItemData(bsUniqueCodeList, itemRelationMap, formulaTemp.getString("dependonbsitem"),
                    formulaObj.getSalaryItem().getUniqueCode(), "BS");
            // Function codes from all formulas are collected first, so that CalHelper.getFuncMap
            // runs once for the whole rule.
            CalHelper.addItemCodeToList(formulaTemp.getString("dependonfunc"), fcUniqueCodeList);
        }
        // 缓存
        Map<String, String> fcMap = CalHelper.getFuncMap(fcUniqueCodeList);
        calCacheParamMap.put("fcMapKey", fcMap);
        calCacheParamMap.put("bcUniqueCodeList", bcUniqueCodeList);
        calCacheParamMap.put("slUniqueCodeList", slUniqueCodeList);
        calCacheParamMap.put("sdUniqueCodeList", sdUniqueCodeList);
        calCacheParamMap.put("bsUniqueCodeList", bsUniqueCodeList);
        calCacheParamMap.put("itemRelationKey", itemRelationMap);
    }

    /**
     *
     * @param uniqueCodeList
     *            薪酬项目取值的项目编码
     * @param itemRelationMap
     *            薪酬项目取值的薪酬项目公式的集合
     * @param itemStr
     *            依赖的项目编码
     * @param slUniqueCode
     *            所有者项目的编码
     * @param itemType
     *            依赖的项目类型，取值包括薪酬项目、基础数据、人员基本信息。
     */
    private static void handleItemData(List<String> uniqueCodeList, Map<String, Map<String, String>> itemRelationMap,
                                       String itemStr, String slUniqueCode, String itemType) {
        // A missing or empty dependency string adds nothing and creates no type map. For owner
        // SL001, type BC and itemStr "BC01,BC02", itemRelationMap gets BC -> SL001 -> "BC01,BC02".
        // A later call with the same owner and type replaces that string.
        if (SWCStringUtils.isEmpty(itemStr)) {
            return;
        }
        // 添加到集合
        CalHelper.addItemCodeToList(itemStr, uniqueCodeList);
        // 建立关系
        Map<String, String> itemMap = itemRelationMap.get(itemType);
        if (null == itemMap) {
            itemMap = new HashMap<>(3);
            itemRelationMap.put(itemType, itemMap);
        }
        itemMap.put(slUniqueCode, itemStr);
    }

    private static DynamicObject[] getFormulaData(List<Long> formulabaseIdList) {
        // 公式主要信息
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        String fields = "id,executeexp,dependonfunc,dependonsitem,dependonsitemforfunc,dependonbitem,dependonsditem,"
                + "dependonbsitem,formulabase.name,formulabase.number,formulabase.salaryitem";
        // Fetches all formula records whose formulabase is one of the collected ids in a single
        // query.
        DynamicObject[] formulaArray =
                formulaHelper.query(fields, new QFilter[] {new QFilter("formulabase", "in", formulabaseIdList)});
        return formulaArray;
    }

    private static List<SalaryItemVO> getSalaryItems(String dependOnsItems, List<String> slUniqueCodeList, Map<String, SalaryItemVO> slMap, List<String> notExistSlUniqueCodeList)
            throws KDBizException {
        // Returns a new mutable list, because setFormulaInfo appends to the result.
        if (SWCStringUtils.isEmpty(dependOnsItems)) {
            return new ArrayList<>(10);
        }
        String[] sItemArray = dependOnsItems.split(",");
        List<SalaryItemVO> salaryItemList = new ArrayList<>(sItemArray.length);
        SalaryItemVO item = null;
        for (String uniqueCode : sItemArray) {
            // slUniqueCodeList is shared across all formulas, so this check keeps each code only
            // once.
            if (!slUniqueCodeList.contains(uniqueCode)) {
                slUniqueCodeList.add(uniqueCode);
            }
            item = slMap.get(uniqueCode);
            // A code that matches no rule entry gets a placeholder VO holding only the code and is
            // queued for the name lookup. A code used by several formulas is queued once per use.
            if (null == item) {
                item = new SalaryItemVO();
                item.setUniqueCode(uniqueCode);
                // 待创建薪酬项目，后续动态创建次数节约性能
                notExistSlUniqueCodeList.add(uniqueCode);
            }
            salaryItemList.add(item);
        }
        return salaryItemList;
    }

    /**
     * 根据依赖的项目进行公式排序
     *
     * @param formulas 公式列表
     * @return sortFormulas 排好序的公式列表
     * @throws Exception
     */
    public static List<FormulaVO> sortFormulasByDependItems(List<FormulaVO> formulas, Map<String, String> salaryItemMap) throws Exception {
        //将公式安依赖项排序
        Map<String, FormulaVO> itemFormulaMap = new LinkedHashMap<>();
        List<FormulaVO> sortFormulas = new ArrayList<>();
        List<FormulaVO> unSortFormulas = new ArrayList<>();
        SalaryItemVO salaryItem = null;

        // First pass: a formula is placed only when every dependency's code is already owned by a
        // formula placed earlier in this pass, and formulas with no dependencies are placed at
        // once. A dependency on an item that no formula in the list owns, such as a placeholder,
        // can never be met and ends in the sortNext exception.
        for (FormulaVO formulaInfo : formulas) {
            salaryItem = formulaInfo.getSalaryItem();
            boolean isDepend = false;
            if (formulaInfo.getDependOnItem() != null) {
                for (SalaryItemVO dItem : formulaInfo.getDependOnItem()) {
                    if (!itemFormulaMap.containsKey(dItem.getUniqueCode())) {
                        isDepend = true;
                    }
                    // 不为空就会下面代码就没必要执行了,
                    if (SWCStringUtils.isEmpty(dItem.getName())) {
                        // Placeholders get their names here from salaryItemMap, so the error
                        // messages in sortNext can show them. Every formula passes through this
                        // loop.
                        dItem.setName(salaryItemMap.get(dItem.getUniqueCode()));
                    }
                }
            }
            if (!isDepend) {
                sortFormulas.add(formulaInfo);
                itemFormulaMap.put(salaryItem.getUniqueCode(), formulaInfo);
            } else {
                // 放入依赖其它公式的待排序表
                unSortFormulas.add(formulaInfo);
            }
        }
        if (unSortFormulas.size() != 0) {
            // The resolving passes start with the count placed so far. When nothing was deferred,
            // the first-pass order is returned as is.
            sortNext(sortFormulas, unSortFormulas, sortFormulas.size());
        }
        return sortFormulas;
    }

    /**
     * 排序
     *
     * @param sortFormulas
     *            已排序的公式
     * @param unSortFormulas
     *            未排序的公式
     * @param maxIndex
     *            已排序的个数
     * @throws Exception
     */
    private static void sortNext(List<FormulaVO> sortFormulas, List<FormulaVO> unSortFormulas, int maxIndex)
            throws Exception {
        // tmpItemFormulaMap collects owners as the loop walks sortFormulas. maxIndex grows with
        // each appended formula, so newly placed formulas are walked too. Example: for A (no
        // deps), B (needs C) and C (needs A), the first pass places A and C and defers B. Here i=0
        // adds A, which leaves B waiting, and i=1 adds C, which places B, giving A, C, B.
        Map<String, FormulaVO> tmpItemFormulaMap = new LinkedHashMap<>();
        for (int i = 0; i < maxIndex && unSortFormulas.size() != 0; i++) {
            FormulaVO formulaInfo = sortFormulas.get(i);
            SalaryItemVO salaryItem = formulaInfo.getSalaryItem();
            tmpItemFormulaMap.put(salaryItem.getUniqueCode(), formulaInfo);
            List<FormulaVO> removeFormulas = new ArrayList<>();
            SalaryItemVO unSortSalaryItem = null;
            for (FormulaVO unSortFormulaInfo : unSortFormulas) {
                unSortSalaryItem = unSortFormulaInfo.getSalaryItem();
                boolean isDepend = false;
                if (unSortFormulaInfo.getDependOnItem() != null) {
                    for (SalaryItemVO dItem : unSortFormulaInfo.getDependOnItem()) {
                        if (!tmpItemFormulaMap.containsKey(dItem.getUniqueCode())) {
                            isDepend = true;
                        }
                    }
                }
                if (!isDepend) {
                    sortFormulas.add(unSortFormulaInfo);
                    removeFormulas.add(unSortFormulaInfo);
                    tmpItemFormulaMap.put(unSortSalaryItem.getUniqueCode(), unSortFormulaInfo);
                    maxIndex++;
                } else {
                    tmpItemFormulaMap.put(salaryItem.getUniqueCode(), formulaInfo);
                }
            }
            // Placed formulas are removed after the inner loop rather than inside it, so the list
            // being iterated is not changed mid-loop.
            unSortFormulas.removeAll(removeFormulas);
        }
        // Leftovers mean some dependency was never met. Their owners are added first so the code
        // below can tell the two failures apart. A dependency owned by no formula at all means an
        // uncalculated item. Dependencies found only among the leftovers mean a cycle, such as D
        // needing E and E needing D.
        if (unSortFormulas.size() > 0) {
            // 整理未排序的公式
            for (FormulaVO formulaInfo : unSortFormulas) {
                SalaryItemVO salaryItem = formulaInfo.getSalaryItem();
                tmpItemFormulaMap.put(salaryItem.getUniqueCode(), formulaInfo);
            }
            List<FormulaVO> unCalFormulas = new ArrayList<>();
            List<String> msgList = new ArrayList<>();
            StringBuilder msg = new StringBuilder();
            for (FormulaVO formulaInfo : unSortFormulas) {
                boolean isUnCal = false;
                // Reset per formula so that each message lists only that formula's missing item
                // names, joined with 、.
                msg.setLength(0);
                if (formulaInfo.getDependOnItem() != null) {
                    for (SalaryItemVO dItem : formulaInfo.getDependOnItem()) {
                        if (!tmpItemFormulaMap.containsKey(dItem.getUniqueCode())) {
                            isUnCal = true;
                            if (msg.length() == 0) {
                                msg.append(dItem.getName());
                            } else {
                                msg.append('、').append(dItem.getName());
                            }
                        }
                    }
                }
                if (isUnCal) {
                    msgList.add(MessageFormat.format(ResManager.loadKDString("公式[{0}]中存在薪酬项目依赖[{1}]未计算",
                            "CalTableCalHelper_1", "swc-hsas-business"), formulaInfo.getName(), msg));
                    unCalFormulas.add(formulaInfo);
                }
            }
            // 存在依赖未计算项目的公式的提示
            msg.setLength(0);
            // Missing-item errors, one per line, take precedence. The cycle message is built only
            // when every leftover dependency is owned by another leftover.
            if (unCalFormulas.size() > 0) {
                for (int j = 0; j < msgList.size(); j++) {
                    if (j == 0) {
                        msg.append(msgList.get(j));
                    } else {
                        msg.append('\n').append(msgList.get(j));
                    }
                }
                throw new Exception(msg.toString());
            }
            // All leftover formula names are listed, not only those on the cycle itself, since a
            // formula that depends on a cycle also stays unsorted.
            for (int j = 0; j < unSortFormulas.size(); j++) {
                if (j == 0) {
                    msg.append(unSortFormulas.get(j).getName());
                } else {
                    msg.append('、').append(unSortFormulas.get(j).getName());
                }
            }
            throw new Exception(String.format(ResManager.loadKDString("存在薪酬项目循环依赖的公式，请检查公式[%s]",
                    "CalTableCalHelper_2", "swc-hsas-business"), msg.toString()));
        }
    }

    /**
     * 校验计算任务是否存在进行中的计算记录
     *
     * @param calTaskId
     * @param opName
     * @return true-存在进行中的计算记录
     */
    public static boolean validatorCalTaskIsInExecution(Long calTaskId, String opName) {
        // 查询状态为进行中的计算的计算记录
        SWCDataServiceHelper calRecordHelper = new SWCDataServiceHelper("hsas_calrecord");
        // Both filters apply together: records of this task whose calstatus is "1". The result is
        // true when at least one such record exists, and false for a null or empty result.
        QFilter calTaskCondition = new QFilter("caltask", "=", calTaskId);
        QFilter calStatusCondition = new QFilter("calstatus", "=", "1");
        DynamicObject[] calRecordArray =
                calRecordHelper.query("id", new QFilter[] {calTaskCondition, calStatusCondition});
        if (calRecordArray != null && calRecordArray.length > 0) {
            return true;
        }

        return false;

    }
}
