/*
 * Query helpers for salary items and formulas. Selected formulas are loaded with their salary
 * items and keyed by salary item, so each item keeps at most one formula. Caller-owned lists of
 * salary item unique codes record the items already covered and the dependent items still to add.
 * The list arguments are changed in place across calls.
 */
package kd.swc.hsas.business.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalItemGroupServiceHelper {
    private static final String SALARY_ITEM_NUMBER = "hsbs_salaryitem";

    /**
     * Loads salary items that match the given filters, sorted by number ascending, with only the
     * type, tag, payout-flag, unique code and tax fields.
     */
    public static DynamicObject[] getDataByFids(QFilter[] qFilters) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(SALARY_ITEM_NUMBER);
        String selectFields = "salaryitemtype,struinstag,ispayoutitem,uniquecode,taxtag";
        String orderBys="number asc";
        DynamicObject[] collection = serviceHelper.query(selectFields, qFilters, orderBys);
        return collection;
    }

    /**
     * Loads formulas by id with their salary item's id, unique code and type. Sorting by number
     * fixes which of several formulas for one item is met first in getSelectFormulaMap.
     */
    public static DynamicObject[] getFormulaDatas(List<Long> fIds) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_formulabase");
        String selectFields = "id,number,name,salaryitem.id,salaryitem.uniquecode,salaryitem.salaryitemtype";
        QFilter fIdFilter=new QFilter("id", "in", fIds);
        QFilter[] qFilters = {fIdFilter};
        String orderBys="number asc";
        DynamicObject[] collection = serviceHelper.query(selectFields, qFilters, orderBys);
        return collection;
    }


    public static Map<String, DynamicObject> getSelectFormulaMap(ListSelectedRowCollection data, List<String> errorMsgList, List<String> salaryItemUniqueCodeList){
        DynamicObject salaryItem=null;
        String salaryItemId=null;
        DynamicObject tempObj=null;
        List<String> existIdList=new ArrayList<>(data.size());

        List<Long> fIds=data.stream().map(x->(Long)x.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] collection = getFormulaDatas(fIds);

        // 同一薪酬项目对应多个公式时，全部剔除并记录错误
        Map<String, DynamicObject> dataMap=new LinkedHashMap<>(collection.length);
        // An item with several formulas is dropped entirely. For formulas A, B and C of item 7 in
        // that order, A is stored. B reports both A and B, removes item 7 and its unique code, and
        // marks the item in existIdList. C then misses the map, so it reports only itself.
        for(DynamicObject selectedRow:collection){
            salaryItem=selectedRow.getDynamicObject("salaryitem");
            salaryItemId=String.valueOf(salaryItem.getLong("id"));
            tempObj=dataMap.get(salaryItemId);
            if(tempObj!=null){
                errorMsgList.add(String.format(ResManager.loadKDString("%s：薪酬项目有多个对应的公式，无法添加","CalRuleEdit_14", "swc-hsas-formplugin"), tempObj.getString("name")));
                errorMsgList.add(String.format(ResManager.loadKDString("%s：薪酬项目有多个对应的公式，无法添加","CalRuleEdit_14", "swc-hsas-formplugin"), selectedRow.getString("name")));
                existIdList.add(salaryItemId);
                dataMap.remove(salaryItemId);
                // List.remove(Object) drops only the first matching code, so a code that was
                // already in the list before this call keeps one copy.
                salaryItemUniqueCodeList.remove(salaryItem.getString("uniquecode"));
            } else if(existIdList.contains(salaryItemId)){
                errorMsgList.add(String.format(ResManager.loadKDString("%s：薪酬项目有多个对应的公式，无法添加","CalRuleEdit_14", "swc-hsas-formplugin"), selectedRow.getString("name")));
            } else {
                dataMap.put(salaryItemId, selectedRow);
                salaryItemUniqueCodeList.add(salaryItem.getString("uniquecode"));
            }
        }
        return dataMap;
    }

    public static void addSalaryItemUniqueCodeToList(DynamicObjectCollection collection,List<String> salaryItemUniqueCodeList){
        // Null or empty input leaves the list unchanged.
        if(collection==null||collection.size()==0){
            return;
        }
        DynamicObject salaryitemObj=null;
        for(DynamicObject obj:collection){
            salaryitemObj=obj.getDynamicObject("salaryitem");
            // Rows without a salary item are skipped, and a code that is already present is not
            // added again.
            if(salaryitemObj!=null&&!salaryItemUniqueCodeList.contains(salaryitemObj.getString("uniquecode"))){
                salaryItemUniqueCodeList.add(salaryitemObj.getString("uniquecode"));
            }
        }
    }

    /**
     * Reads the comma-separated unique codes stored under dependonsitem and dependonsitemforfunc.
     * A null or empty map does nothing.
     */
    public static void addDependOnSalaryItemToList(List<String> salaryItemUniqueCodeList, Map<String, String> formulaCacheMap, List<String> needAddUniqueCodeList) {
        if (formulaCacheMap==null||formulaCacheMap.size()==0){
            return;
        }
        addCodeToList(salaryItemUniqueCodeList, needAddUniqueCodeList, formulaCacheMap.get("dependonsitem"));
        addCodeToList(salaryItemUniqueCodeList, needAddUniqueCodeList, formulaCacheMap.get("dependonsitemforfunc"));
    }

    public static void addCodeToList(List<String> salaryItemUniqueCodeList, List<String> needAddUniqueCodeList, String uniqueCodeStr) {
        if(SWCStringUtils.isEmpty(uniqueCodeStr)){
            return;
        }
        // Codes are split on commas without trimming, so spaces stay part of a code. Example: an
        // existing list [A], an empty needAdd list and "A,B,B" give needAdd [B].
        String[] sItemArray=uniqueCodeStr.split(",");
        for(String item:sItemArray){
            if(!salaryItemUniqueCodeList.contains(item)&&!needAddUniqueCodeList.contains(item)){
                needAddUniqueCodeList.add(item);
            }
        }
    }
}
