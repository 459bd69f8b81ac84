// Working replacement of the salary base module's proration helper (kd.swc.hsbp.business.proration). A calc row with
// segments ("child" rows: calmainid = the main row's id) keeps its proration data in those children and in
// hsas_itemproratedetail.
package kd.swc.hsbp.business.proration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HandleProrationHelper {

    /** Deletes the proration data (children and item proration details) of the task's calc rows. */
    public static void deleteProration(List<Long> calTableIds, Long taskId) {
        QFilter childFilter = new QFilter("calmainid", "in", calTableIds);
        childFilter.and(new QFilter("caltask", "=", taskId));
        new SWCDataServiceHelper("hsas_caltable").deleteByFilter(childFilter.toArray());
        new SWCDataServiceHelper("hsas_itemproratedetail")
            .deleteByFilter(new QFilter[] {new QFilter("caltableid", "in", calTableIds)});
    }

    /** The child rows of the given main rows, by main row id (main rows without children are absent). */
    public static Map<Long, List<DynamicObject>> getCaltableProrationData(List<Long> calTableIds) {
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>();
        for (DynamicObject child : queryChildren(calTableIds)) {
            map.computeIfAbsent(child.getLong("calmainid"), k -> new ArrayList<>()).add(child);
        }
        return map;
    }

    /** The child rows of the given main rows, or null when there are none. */
    public static DynamicObject[] getProrationChildDataList(List<Long> calTableIds) {
        DynamicObject[] children = queryChildren(calTableIds);
        return children.length == 0 ? null : children;
    }

    /** The given calc rows and their child rows. */
    public static List<Long> getCaltableRelationData(List<Long> calTableIds) {
        List<Long> ids = new ArrayList<>(calTableIds);
        for (DynamicObject child : queryChildren(calTableIds)) {
            if (!ids.contains(child.getLong("id"))) {
                ids.add(child.getLong("id"));
            }
        }
        return ids;
    }

    /** The main rows of the given ids, once each: a child row counts as its main row, any other id as itself. */
    public static List<Long> getSummaryCaltableIdList(List<Long> ids) {
        Map<Long, Long> mainIds = new LinkedHashMap<>();
        for (DynamicObject row : new SWCDataServiceHelper("hsas_caltable").queryOriginalCollection("id,calmainid",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            mainIds.put(row.getLong("id"), row.getLong("calmainid"));
        }
        List<Long> result = new ArrayList<>(ids.size());
        for (Long id : ids) {
            Long mainId = mainIds.get(id);
            Long summaryId = mainId == null || mainId == 0L ? id : mainId;
            if (!result.contains(summaryId)) {
                result.add(summaryId);
            }
        }
        return result;
    }

    private static DynamicObject[] queryChildren(List<Long> calTableIds) {
        return new SWCDataServiceHelper("hsas_caltable")
            .query(new QFilter[] {new QFilter("calmainid", "in", calTableIds)});
    }
}
