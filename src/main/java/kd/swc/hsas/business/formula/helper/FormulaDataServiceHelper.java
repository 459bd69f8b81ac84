/*
 * Builds, caches per page, and serves the lookup data a formula editor needs: enabled, audited
 * functions, salary items, combination items, standard items and business items.
 * getAllItemAndFuncData is the single loader. It checks the page cache first and queries only when
 * the cached map is missing or empty, then stores the five category maps under fixed keys. The
 * formula record decides whether proration rules apply and supplies an area filter for three of
 * the categories. The other public methods read that structure to list a category, find a function
 * by id, match names by substring and assemble the editor's keyword sets.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.formula.enums.FormulaKeyEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.constants.ProrationConstants;

/**
 * 公式所需数据取值工具类
 */
public class FormulaDataServiceHelper {
    /**
     * 取公式所需信息缓存，key:数据类别（函数、薪资项目、组配项目、标准项目、业务项目） value：该类别的数据集合
     */
    public static Map<String, Map<String, Map<String, Object>>> getAllItemAndFuncData(IFormView view, DynamicObject formula) {
        // The cache belongs to the view's page, so all calls for one page share one result; the
        // formula argument shapes the data only on the call that fills the cache, and later calls
        // with a different formula get the stored maps unchanged.
        SWCPageCache pageCache = new SWCPageCache(view);
        Map<String, Map<String, Map<String, Object>>> dataMap = (Map<String, Map<String, Map<String, Object>>>) pageCache.get("allItemAndFuncData", Map.class);
        // An empty cached map is handled like a miss and causes a full reload.
        if (null != dataMap && dataMap.size() > 0) {
            return dataMap;
        }
        // 缓存为空时 查询所有公式所需数据并放入页面缓存
        dataMap = new HashMap<String, Map<String, Map<String, Object>>>(5);
        // 比例算薪 公式判断
        boolean isProrationFormula = false;
        // Stays null when no formula is given, and then no area condition is added to any query.
        QFilter countryQFilter = null;
        if (null != formula) {
            Long salaryitemId = formula.getLong("salaryitem.id");
            // The formula counts as a proration formula when its salary item is either the
            // numerator or the denominator constant.
            if (ProrationConstants.NUMERATOR_SALARYITEM_ID.equals(salaryitemId)
                || ProrationConstants.DENOMINATOR_SALARYITEM_ID.equals(salaryitemId)) {
                isProrationFormula = true;
            }
            // 薪资项目、标准项目、业务项目 需要做地区过滤查询
            long countryId = formula.getLong("formulabase.country.id");
            String areatype = formula.getString("formulabase.areatype");
            // The resulting filter is passed only to the salary, standard and business item
            // loaders; functions and combination items are never area-filtered.
            countryQFilter = AreaHelper.addAreaFilter(countryId, areatype);
        }
        // Each loader runs its own query and shares no state with the others, so their order does
        // not matter.
        Map<String, Map<String, Object>> funcMap = getFuncList(isProrationFormula);
        Map<String, Map<String, Object>> salaryItemMap = getSalaryItemList(isProrationFormula, countryQFilter);
        Map<String, Map<String, Object>> bcItemMap = getBCItemList();
        Map<String, Map<String, Object>> sdItemMap = getSDItemList(countryQFilter);
        Map<String, Map<String, Object>> bsItemMap = getBSItemList(countryQFilter);
        // These five keys are the category names that getFuncData, findFuncById and getEditorKey
        // look up; renaming one here breaks those lookups.
        dataMap.put("funcKey", funcMap);
        dataMap.put("salaryitemkey", salaryItemMap);
        dataMap.put("bcitemkey", bcItemMap);
        dataMap.put("sditemkey", sdItemMap);
        dataMap.put("bsitemkey", bsItemMap);
        pageCache.put("allItemAndFuncData", dataMap);
        return dataMap;
    }

    /**
     * 取公式所需数据中的指定类别，以列表返回
     *
     * @param view     当前视图
     * @param itemName 当前所需公式数据的类别
     * @param formula  公式对象
     * @return 指定类别的数据列表
     */
    public static List<Map<String, Object>> getFuncData(IFormView view, String itemName, DynamicObject formula) {
        // A null view returns a fresh empty list without touching the cache.
        if (view == null) {
            return new ArrayList<Map<String, Object>>();
        }
        Map<String, Map<String, Map<String, Object>>> dataMap = getAllItemAndFuncData(view, formula);
        // An itemName that is not one of the five keys gets null from the map, which mapToList
        // turns into an empty list.
        return mapToList(dataMap.get(itemName));
    }

    /**
     * 查询 公式-函数定义表 数据
     *
     * @return 函数集合
     */
    private static Map<String, Map<String, Object>> getFuncList(boolean isProrationFormula ) {
        SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper(
                "hsbs_funcdefine");
        // The array length depends on whether the proration exclusion is needed; slots 0 and 1 are
        // filled after the branch, so every slot is set before the query in both cases.
        QFilter[] funcFilters = null;
        // 非比例公式时排除比例函数类型
        if(isProrationFormula){
            funcFilters = new QFilter[2];
        }else{
            funcFilters = new QFilter[3];
            // Ordinary formulas hide every function of the proration type, while proration
            // formulas see all enabled, audited functions.
            QFilter qFunctype = new QFilter("functype.id","!=", ProrationConstants.PRORATION_FUNC_TYPE_ID);
            funcFilters[2] = qFunctype;
        }
        funcFilters[0] = new QFilter("enable", "=", "1");
        funcFilters[1] = new QFilter("status", "=", "C");
        String property =
                "id,name,uniquecode,define,functype.number,functype.name,funcdatatype,entryentity.paramdatatype,entryentity.paramname,"
                        + "entryentity.paramdesc,description,example";
        // Rows come back ordered by function type index and number, then function index and
        // number, and the LinkedHashMap below keeps that order for mapToList and the editor.
        DynamicObject[] result =
                swcDataServiceHelper.query(property, funcFilters, "functype.index asc,functype.number asc,index asc,number asc");
        Map<String, Map<String, Object>> funcMap = new LinkedHashMap<>(result.length);
        Map<String, Object> tempMap = null;
        for (DynamicObject func : result) {
            tempMap = new HashMap<String, Object>(12);
            tempMap.put("name", func.getString("name"));
            tempMap.put("id", func.getLong("id"));
            tempMap.put("uniquecode", func.getString("uniquecode"));
            tempMap.put("functypeNumber", func.getString("functype.number"));
            tempMap.put("functypeName", func.getString("functype.name"));
            tempMap.put("funcdatatype", func.getString("funcdatatype"));
            tempMap.put("description", func.getString("description"));
            tempMap.put("define", func.getString("define"));
            tempMap.put("example", func.getString("example"));
            tempMap.put("entryentity",
                    getParameters(func.getDynamicObjectCollection("entryentity")));
            // Keyed by name. A second function with the same name replaces the first one's value
            // but keeps the first one's position in the map.
            funcMap.put(func.getString("name"), tempMap);
        }
        return funcMap;
    }

    /**
     * Converts a function's parameter rows into string maps in row order. A null or empty
     * collection yields an empty list, never null.
     */
    private static List<Map<String, String>> getParameters(DynamicObjectCollection entryList) {
        List<Map<String, String>> result = new ArrayList<>(10);
        if (entryList == null || entryList.size() == 0) {
            return result;
        }
        Map<String, String> tempMap = null;
        for (DynamicObject entry : entryList) {
            tempMap = new HashMap<>(3);
            tempMap.put("paramdatatype", entry.getString("paramdatatype"));
            tempMap.put("paramname", entry.getString("paramname"));
            tempMap.put("paramdesc", entry.getString("paramdesc"));
            result.add(tempMap);
        }
        return result;
    }

    /**
     * 查询 薪资项目-薪资项目定义 数据
     *
     * @return 薪资项目集合
     */
    private static Map<String, Map<String, Object>> getSalaryItemList(boolean isProrationFormula,QFilter countryQFilter) {
        Map<String, Map<String, Object>> salaryitemMap = new LinkedHashMap<>(16);
        // 比例分子、分母公式不提供薪资项目
        if (isProrationFormula){
            return salaryitemMap;
        }
        // The area filter, when present, goes in as its own array element beside the combined
        // status, enable and id condition.
        List<QFilter> qFilters = new ArrayList<QFilter>();
        if(null != countryQFilter){
            qFilters.add(countryQFilter);
        }
        SWCDataServiceHelper swcDataServiceHelper =
                new SWCDataServiceHelper("hsbs_salaryitem");
        String property = "id,number,name,salaryitemtype.number,salaryitemtype.name,"
                + "uniquecode,datatype.showtype";
        QFilter qFilter1 = new QFilter("status", "=", "C");
        QFilter qFilter2 =
                new QFilter("enable", "=",
                        "1");
        // 排除比例分母、分子薪资项目
        QFilter qFilter3 = new QFilter("id","not in",
                new Long[]{ProrationConstants.DENOMINATOR_SALARYITEM_ID,ProrationConstants.NUMERATOR_SALARYITEM_ID});
        // The return values of these and calls are not kept, so the enable and id conditions take
        // effect only through qFilter1 itself, which is the object added below.
        qFilter1.and(qFilter2);
        qFilter1.and(qFilter3);
        qFilters.add(qFilter1);

        QFilter[] newFilters = new QFilter[qFilters.size()];
        newFilters = qFilters.toArray(newFilters);
        // Ordered by item type index and number, then item index and number; the LinkedHashMap
        // keeps that order.
        String order = "salaryitemtype.index asc,salaryitemtype.number asc,index asc,number asc";
        DynamicObjectCollection result =
                swcDataServiceHelper.queryOriginalCollection(property, newFilters,
                        order);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<String, Object>(6);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("salaryitemtype_number", item.getString("salaryitemtype.number"));
            tempMap.put("salaryitemtype_name", item.getString("salaryitemtype.name"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            tempMap.put("showtype", item.getString("datatype.showtype"));
            // Keyed by name, so items with the same name collapse into one entry and the last
            // row's values win.
            salaryitemMap.put(item.getString("name"), tempMap);
        }
        return salaryitemMap;
    }

    /**
     * 查询 薪酬福利页-业务项目 数据
     *
     * @return 业务项目集合
     */
    private static Map<String, Map<String, Object>> getBSItemList(QFilter countryQFilter) {
        Map<String, Map<String, Object>> bizitemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper swcDataServiceHelper =
                new SWCDataServiceHelper("hsbs_bizitem");
        String property = "id,number,name,bizitemcategory.number,bizitemcategory.name,uniquecode,datatype.showtype";
        QFilter qFilter1 = new QFilter("status", "=", "C");
        QFilter qFilter2 =
                new QFilter("enable", "=",
                        "1");
        qFilter1.and(qFilter2);
        if(null != countryQFilter){
            // Here the area condition is joined into the single filter, unlike the salary item
            // query, which passes it as a separate array element.
            qFilter1.and(countryQFilter);
        }

        String order = "index asc";
        DynamicObjectCollection result =
                swcDataServiceHelper.queryOriginalCollection(property, new QFilter[]{qFilter1},
                        order);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<String, Object>(8);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            tempMap.put("bizTypeNumber", item.getString("bizitemcategory.number"));
            tempMap.put("bizTypeName", item.getString("bizitemcategory.name"));
            // The display type is stored under "datatype" here but under "showtype" for salary
            // items, so callers must read the key that matches the category.
            tempMap.put("datatype", item.getString("datatype.showtype"));
            tempMap.put("uniquecode", item.getString("uniquecode"));
            // Keyed by name; a repeated name keeps only the last row's values.
            bizitemMap.put(item.getString("name"), tempMap);
        }
        return bizitemMap;
    }

    /**
     * 查询 薪酬福利页-标准定义 数据
     *
     * @return 标准定义集合
     */
    private static Map<String, Map<String, Object>> getSDItemList(QFilter countryQFilter ) {
        Map<String, Map<String, Object>> sditemMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper swcDataServiceHelper =
                new SWCDataServiceHelper("hsbs_standarditem");
        // Only id, number, name and uniquecode are read; standard items have no type or category
        // grouping in the result.
        String property = "id,number,name,uniquecode";
        QFilter qFilter1 = new QFilter("status", "=", "C");
        QFilter qFilter2 =
                new QFilter("enable", "=",
                        "1");
        qFilter1.and(qFilter2);
        if(null != countryQFilter){
            qFilter1.and(countryQFilter);
        }
        String order = "index asc";
        DynamicObjectCollection result =
                swcDataServiceHelper.queryOriginalCollection(property, new QFilter[]{qFilter1},
                        order);
        Map<String, Object> tempMap = null;
        for (DynamicObject item : result) {
            tempMap = new HashMap<String, Object>(5);
            tempMap.put("id", item.getLong("id"));
            tempMap.put("number", item.getString("number"));
            tempMap.put("name", item.getString("name"));
            // Every standard item is reported with the fixed datatype "amount"; no field is read
            // for it.
            tempMap.put("datatype", "amount");
            tempMap.put("uniquecode", item.getString("uniquecode"));
            sditemMap.put(item.getString("name"), tempMap);
        }
        return sditemMap;
    }

    /**
     * 查询 薪酬组配页-组配项目定义 数据
     *
     * @return 组配项目集合
     */
    private static Map<String, Map<String, Object>> getBCItemList() {
        Map<String, Map<String, Object>> itemdefineMap = new LinkedHashMap<>(16);
        SWCDataServiceHelper swcDataServiceHelper =
                new SWCDataServiceHelper("hsbs_itemdefine");
        // The entry fields are read as flat columns, and each result row's entry values feed the
        // map entry built for that row.
        String property =
                "id,number,name,group.number,group.name,entryentity.fieldtype,entryentity.fieldalias,entryentity.uniquecode";
        QFilter qFilter1 = new QFilter("status", "=", "C");
        QFilter qFilter2 =
                new QFilter("enable", "=",
                        "1");
        qFilter1.and(qFilter2);
        String order = "group.index asc,group.number asc,index asc,number asc";
        DynamicObjectCollection result =
                swcDataServiceHelper.queryOriginalCollection(property, new QFilter[]{qFilter1},
                        order);
        Map<String, Object> map = null;
        for (DynamicObject item : result) {
            // No "id" key is stored for combination items, unlike the other categories, so an id
            // match such as the one in findFuncById would find nothing here.
            map = new HashMap<String, Object>(7);
            map.put("number", item.getString("number"));
            map.put("name", item.getString("name"));
            map.put("groupNumber", item.getString("group.number"));
            map.put("groupName", item.getString("group.name"));
            map.put("fieldalias", item.getString("entryentity.fieldalias"));
            map.put("datatype", item.getString("entryentity.fieldtype"));
            map.put("uniquecode", item.getString("entryentity.uniquecode"));
            // Keyed by entryentity.fieldalias rather than by name. Rows that share an alias
            // overwrite each other, keeping the first row's position in the map.
            itemdefineMap.put(item.getString("entryentity.fieldalias"), map);
        }
        return itemdefineMap;
    }

    /**
     * 根据ID查询函数
     *
     * @return 函数
     */
    public static Map<String, Object> findFuncById(String id , IFormView view) {
        // A null id or view returns null, not an empty map.
        if (id == null || view == null) {
            return null;
        }
        // Passes a null formula, so if the cache is still empty it is filled with no area filter
        // and with non-proration rules, and that data then stays cached for the page.
        List<Map<String, Object>> result = getFuncData(view, "funcKey", null);

        if (result == null ) {
            return null;
        }
        List<Map<String, Object>> filterFuncs = result.stream()
                .filter(func -> id.equals(String.valueOf(func.get("id"))))
                .collect(Collectors.toList());
        if (filterFuncs == null || filterFuncs.size() <= 0) {
            return null;
        }
        return filterFuncs.get(0);
    }

    /**
     * 从公式所需数据集合里面，筛选当前赋值字段、输入判定字段等下拉所需列表
     *
     * @param itemName 输入的信息项
     * @param dataMap  公式所需数据
     * @return 该信息项下的名称集合
     */
    public static Set<String> getItemOrFuncList(String itemName, Map<String, Map<String, Map<String, Object>>> dataMap) {
        // For a non-empty category this returns the key-set view of that category map, not a copy,
        // so removing names from it removes entries from dataMap. A missing or empty category
        // gives a new empty set.
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        if (result == null || result.size() == 0) {
            return new HashSet<>();
        }
        return result.keySet();
    }

    /**
     * 根据模糊匹配获取list 可能会有误差，不能用于二次取值，因为可能是重复匹配（字段有重复
     *
     * @param name     已输入的信息项（通过contains判断是否包含所需字段）
     * @param itemName 函数或公式必备所需数据 判断从中取何项
     * @param dataMap  公式所需数据
     * @return 匹配到的数据列表
     */
    public static List<Map<String, Object>> findItemByName(String name, String itemName, Map<String, Map<String, Map<String, Object>>> dataMap) {
        // itemName must be a category present in dataMap. Matching is by substring on the key:
        // name "Base" matches both "Base Pay" and "Base Bonus", and an empty name matches every
        // key.
        List<Map<String, Object>> filterItemsList = new ArrayList<>();
        Map<String, Map<String, Object>> result = dataMap.get(itemName);
        for (Map.Entry<String, Map<String, Object>> entry : result.entrySet()) {
            if (entry.getKey().contains(name)) {
                filterItemsList.add(entry.getValue());
            }
        }
        return filterItemsList;
    }

    /**
     * 获取公式编辑器Key
     *
     * @param view    当前视图
     * @param dataMap 公式所需数据，为空时重新获取
     * @param formula 公式对象
     * @return 编辑器各类关键字集合
     */
    public static Map<String, Object> getEditorKey(IFormView view, Map<String, Map<String, Map<String, Object>>> dataMap, DynamicObject formula) {
        // A null or empty dataMap is replaced by the page-cached data, which is loaded on first
        // use.
        if (dataMap == null || dataMap.size() == 0) {
            dataMap = getAllItemAndFuncData(view, formula);
        }
        // Each value placed in this map is a set of names or keyword aliases, and the keys are
        // fixed strings that the editor reads.
        Map<String, Object> json = new HashMap<>();
        //条件判断
        Set<String> keyList = new HashSet<>(16);
        keyList.add(FormulaKeyEnum.IF.getAlias());
        keyList.add(FormulaKeyEnum.ELSEIF.getAlias());
        keyList.add(FormulaKeyEnum.ELSE.getAlias());
        keyList.add(FormulaKeyEnum.THEN.getAlias());
        keyList.add(FormulaKeyEnum.LIKE.getAlias());
        json.put("conditionKey", keyList);
        // 连接条件
        keyList = new HashSet<>(16);
        keyList.add(FormulaKeyEnum.AND.getAlias());
        keyList.add(FormulaKeyEnum.OR.getAlias());
        json.put("joinKey", keyList);

        // 薪资项目
        keyList = new HashSet<>(16);
        keyList.addAll(getItemOrFuncList("salaryitemkey", dataMap));
        json.put("sItemKey", keyList);

        // 业务字段 需要合成
        keyList = new HashSet<>(16);
        keyList.addAll(getItemOrFuncList("bcitemkey", dataMap));
        keyList.addAll(getItemOrFuncList("bsitemkey", dataMap));
        keyList.addAll(getItemOrFuncList("sditemkey", dataMap));
        json.put("bItemKey", keyList);

        // 函数
        keyList = new HashSet<>(16);
        keyList.addAll(getItemOrFuncList("funcKey", dataMap));
        json.put("funcKey", keyList);

        //返回值
        keyList = new HashSet<>(16);
        // The result keyword set always holds exactly one alias.
        keyList.add(FormulaKeyEnum.RESULT.getAlias());
        json.put("result", keyList);
        return json;
    }

    /**
     * Collects the category's item maps in the map's iteration order, which for the loaders above
     * is query order. The list holds the same map objects, not copies. Null or empty input gives a
     * new empty list.
     */
    public static List<Map<String, Object>> mapToList(Map<String, Map<String, Object>> dataMap) {
        if (dataMap == null || dataMap.size() == 0) {
            return new ArrayList<>();
        }
        List<Map<String, Object>> result = new ArrayList<>(dataMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : dataMap.entrySet()) {
            result.add(entry.getValue());
        }
        return result;
    }

}
