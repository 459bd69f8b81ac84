/*
 * Shared static helpers for multi-proration of payroll items. They query calculation tables and
 * their entry rows, collect the item ids, table ids and per-table item lists for entries flagged
 * for proration, and load stored proration details ordered by item and index. They also turn an
 * item's numeric or amount field into a rounded plain string. Proration result ids come from an
 * in-memory counter shared by all callers. getRsList flattens a parent-to-children id map into one
 * ordered list.
 */
package kd.swc.hsas.business.proration.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.proration.vo.ItemProrationEntryInfo;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCCurrencyType;
import kd.swc.hsbp.common.enums.SWCFieldType;

/**
 * 多次核算项目多次折算Helper
 */
public class ItemProrationHelper {

    /**
     * The counter is static and lives only in memory. It is shared by every caller in the process,
     * and its sequence starts again at 1 whenever the class is loaded anew.
     */
    private static AtomicLong number = new AtomicLong();

    /**
     * 获取核算表信息
     * @param helper
     * @param calTableId
     * @param calTaskId
     * @return
     */
    public static DynamicObject[] getCalTableInfo(SWCDataServiceHelper helper, Long calTableId, Long calTaskId) {

        String selectFields = "id, isproration,calstate,calmainid";
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and(new QFilter("id", "=", calTableId));
        // The task condition is combined with the id match, plus an alternative match on rows
        // whose calmainid points to the same table.
        filter.or(new QFilter("calmainid", "=", calTableId));

        DynamicObject[] calTableObj = helper.query(selectFields, new QFilter[]{filter});

        return calTableObj;
    }

    /**
     * 获取核算表信息
     * @param helper
     * @param selectIds
     * @param calTaskId
     * @return
     */
    public static DynamicObject[] getCalTableInfo(SWCDataServiceHelper helper, List<Long> selectIds, Long calTaskId) {

        // This list version differs from the single-id version in that it does not select
        // calstate.
        String selectFields = "id, isproration,calmainid";
        QFilter filter = new QFilter("caltask", "=", calTaskId);
        filter.and(new QFilter("id", "in", selectIds));
        filter.or(new QFilter("calmainid", "in", selectIds));

        DynamicObject[] calTableObj = helper.query(selectFields, new QFilter[]{filter});

        return calTableObj;
    }

    /**
     * 核算表本次折算项目: 获取核算结果/流程配置项。获取基本字段
     * @param helper
     * @param filter
     * @param orderBy
     */
    public static DynamicObjectCollection getCalTableItemProration(SWCDataServiceHelper helper, QFilter filter, String orderBy) {

        String selectFields = "id,person,calmainid,isproration,hsas_caltableentry.salaryitem,hsas_caltableentry.isitemproration,"
                + "belongstartdate,belongenddate,"
                + "salaryfile.id, position.id,department.id,person.id,person.empnumber,person.name,"
                + "calstate,hsas_caltableentry.textvalue,hsas_caltableentry.numvalue,"
                + "hsas_caltableentry.datevalue,hsas_caltableentry.calamountvalue,hsas_caltableentry.oriamountvalue,"
                + "hsas_caltableentry.oricurrency,hsas_caltableentry.id,hsas_caltableentry.salaryitem.name,hsas_caltableentry.salaryitem.id,"
                + "index,hsas_caltableentry.salaryitem.number";
        // Entry fields are selected with the hsas_caltableentry prefix, so each returned row
        // carries entry-level values under these dotted keys. getItemProrationMap reads them
        // through those keys.
        DynamicObjectCollection itemProrationCollection = helper.queryOriginalCollection(selectFields, new QFilter[]{filter}, orderBy);

        return itemProrationCollection;
    }

    /**
     * 处理数据
     * @param helper
     * @param calTableIds
     * @param salaryItemIds
     * @param itemProrationIds
     * @param calIdItemMap
     * @param gridItemInfo
     */
    public static void getItemProrationMap(SWCDataServiceHelper helper, List<Long> calTableIds, List<Long> salaryItemIds,
                                    List<Long> itemProrationIds, Map<Long, List<Long>> calIdItemMap,
                                    Map<String, Map<String, Object>> gridItemInfo) {

        QFilter filter = new QFilter("id", "in", calTableIds);
        // Only entry rows flagged "1" for item proration are fetched. calIdItemMap, salaryItemIds
        // and itemProrationIds are filled in place, so callers pass in their own mutable
        // collections.
        filter.and(new QFilter("hsas_caltableentry.isitemproration", "=", "1"));
        DynamicObjectCollection itemProrationCollection = getCalTableItemProration(helper, filter, null);

        for (DynamicObject itemProrationObj : itemProrationCollection) {
            long id = itemProrationObj.getLong("id");
            String isItemProration = itemProrationObj.getString("hsas_caltableentry.isitemproration");
            long itemId = itemProrationObj.getLong("hsas_caltableentry.salaryitem");
            String itemNumber = itemProrationObj.getString("hsas_caltableentry.salaryitem.number");
            // Items whose number is not a key of gridItemInfo are skipped entirely and do not
            // reach any of the three output collections.
            if (!gridItemInfo.containsKey(itemNumber)) {
                continue;
            }
            // The contains checks keep salaryItemIds and itemProrationIds free of duplicates, even
            // though a table id or an item id can appear on many rows.
            if (!salaryItemIds.contains(itemId)) {
                salaryItemIds.add(itemId);
            }
            if (!itemProrationIds.contains(id)) {
                itemProrationIds.add(id);
            }

            if ("1".equals(isItemProration)) {
                // The list is created on first use and put back into the map. The same item id can
                // be added twice if a table has two flagged entries for it.
                List<Long> itemIds = calIdItemMap.getOrDefault(id, new ArrayList<>(10));
                itemIds.add(itemId);
                calIdItemMap.put(id, itemIds);
            }
        }
    }

    /**
     * 获取折算结果明细信息
     * @param prorationIds
     * @param salaryItemList
     * @return
     */
    public static DynamicObject[] getProrarionDetail(List<Long> prorationIds, List<Long> salaryItemList) {

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_itemproratedetail");

        String selectProperties = "id,caltableid,salaryitem,startdate,enddate,index,prorationtask,"
            + "textvalue,numvalue,datevalue,calamountvalue,oriamountvalue,resultcover";

        QFilter filter = new QFilter("caltableid", "in", prorationIds);
        filter.and(new QFilter("salaryitem", "in", salaryItemList));

        // Details are sorted by item and then by index, so the rows for each item come out grouped
        // and in index order.
        String orderBy = "salaryitem asc,index asc";

        DynamicObject[] dyCollection = helper.query(selectProperties, new QFilter[]{filter}, orderBy);

        return dyCollection;
    }

    /**
     * 生成多次核算项目折算结果表ID，
     * @return
     */
    public static long getProrationId() {
        // getAndIncrement returns the old value, so adding 1 makes the first call return 1, the
        // next 2, and so on, without repeats inside one process.
        return number.getAndIncrement() + 1L;
    }

    /**
     * 获取项目值，并处理对应的保留位数以及精度
     * @param currencyType
     * @param fieldType
     * @param scale
     * @param obj
     * @param dataroundId
     * @param tableName
     * @return
     */
    public static Object getItemValue(int currencyType, String fieldType, int scale, DynamicObject obj, long dataroundId,
                                      String tableName) {
        // "0" is the fallback for every field type other than num and amount. It also covers an
        // amount whose currencyType matches neither code.
        Object itemValue = "0";
        switch (fieldType) {
            case "num":
                // tableName is a prefix. SWCFieldType.NUM.name().toLowerCase() is "num", so with
                // the prefix "hsas_caltableentry." this reads "hsas_caltableentry.numvalue".
                itemValue = obj.get(tableName + SWCFieldType.NUM.name().toLowerCase() + "value");
                break;
            case "amount":
                if (SWCCurrencyType.CALCURRENCY.getCode() == currencyType) {
                    itemValue = obj.get(tableName + "calamountvalue");
                } else if (SWCCurrencyType.ORICURRENCY.getCode() == currencyType) {
                    itemValue = obj.get(tableName + "oriamountvalue");
                }
                break;
            default:
                break;
        }
        // 取值为空，赋值0
        if (itemValue == null) {
            itemValue = "0";
        }
        // Example: a value of 12.345 with scale 2 gives "12.35" for code 1010 and "12.34" for code
        // 1020. toPlainString keeps the result out of exponent notation.
        String rsValue = new BigDecimal(itemValue.toString()).setScale(scale,
            getRoundingMode(dataroundId)).toPlainString();

        return rsValue;
    }

    /**
     * 数据处理串联，返回有序集合
     * @param rows
     * @param rangeReDataMap
     * @param rangeReIdsMap
     * @param rsList
     */
    public static void getRsList(List<Long> rows, Map<Long, ItemProrationEntryInfo> rangeReDataMap, Map<Long,
            List<Long>> rangeReIdsMap, List<ItemProrationEntryInfo> rsList) {

        // The walk is depth-first. Each id is appended, then its children are appended
        // recursively, before the next sibling. For rows [1,2] with 1 -> [3], the result order is
        // 1, 3, 2.
        for (Long id : rows) {
            ItemProrationEntryInfo entryInfo = rangeReDataMap.get(id);
            // An id with no entry in rangeReDataMap is dropped, and so are its children, because
            // the recursion is never reached for it.
            if (entryInfo == null) {
                continue;
            }
            rsList.add(entryInfo);
            List<Long> rangeIds = rangeReIdsMap.get(id);
            if (rangeIds == null) {
                continue;
            }
            getRsList(rangeIds, rangeReDataMap, rangeReIdsMap, rsList);
        }
    }

    /**
     * 保留位数，取值方式
     * @param dataRoundId
     * @return
     */
    public static RoundingMode getRoundingMode(long dataRoundId) {
        // 四舍五入
        if (dataRoundId == 1010L) {
            return RoundingMode.HALF_UP;
        }

        // 直接舍去
        if (dataRoundId == 1020L) {
            return RoundingMode.DOWN;
        }

        // 向上入位
        if (dataRoundId == 1030L) {
            return RoundingMode.UP;
        }

        // 默认四舍五入
        return RoundingMode.HALF_UP;
    }

}
