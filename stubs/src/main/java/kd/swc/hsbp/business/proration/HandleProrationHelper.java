// Working replacement of the salary base module's proration helper (kd.swc.hsbp.business.proration). A calc row with
// segments ("child" rows: calmainid = the main row's id) keeps its proration data in those children and in
// hsas_itemproratedetail.
package kd.swc.hsbp.business.proration;

import java.util.List;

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
}
