// Working replacement of the salary base module's batched query service (kd.swc.hsbp.business.servicehelper): loads
// an entity's objects (selected fields, entries included) in order, all of them or one page of them.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SWCMultithreadedQueryService {
    private static final SWCMultithreadedQueryService INSTANCE = new SWCMultithreadedQueryService();

    public static SWCMultithreadedQueryService getInstance() {
        return INSTANCE;
    }

    /** All matching objects; the batch size only splits the loading. */
    public DynamicObject[] getData(String entity, String select, QFilter[] filters, String orderBy, int batchSize)
        throws InterruptedException {
        return BusinessDataServiceHelper.load(entity, select, filters, orderBy);
    }

    /** One page of the matching objects (page index from 0). */
    public DynamicObject[] getData(String entity, String select, QFilter[] filters, String orderBy, int pageIndex,
        int pageRows) throws InterruptedException {
        DynamicObject[] all = BusinessDataServiceHelper.load(entity, select, filters, orderBy);
        int from = Math.min(all.length, pageIndex * pageRows);
        return Arrays.copyOfRange(all, from, Math.min(all.length, from + pageRows));
    }
}
