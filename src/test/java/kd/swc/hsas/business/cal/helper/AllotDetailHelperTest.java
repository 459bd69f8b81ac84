/*
 * Checks that AllotDetailHelper.updateOnHoldStatus, given calculation row ids as strings, sets
 * on-hold status 5 only on the allot details of those rows. It also stamps the current user as
 * modifier and leaves other details at status 1.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class AllotDetailHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        // User 7 is expected back in the modifier field of the updated detail.
        RequestContext.getOrCreate().setUserId("7");
    }

    @Test
    public void abandonsTheAllotDetailsOfTheGivenCalRows() {
        long released = allotDetail(601L);
        long other = allotDetail(602L);
        new AllotDetailHelper().updateOnHoldStatus(Arrays.asList("601"));
        DynamicObject abandoned = Store.find("hsas_allotdetail", released);
        assertEquals(5, abandoned.getInt("onholdstatus"));
        assertEquals(7L, abandoned.getLong("modifier"));
        assertEquals(1, Store.find("hsas_allotdetail", other).getInt("onholdstatus"));
    }

    /**
     * Saves a detail for one calculation row with status "1" and returns its generated primary
     * key, so the record can be looked up later.
     */
    private static long allotDetail(long calTableId) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("hsas_allotdetail");
        detail.set("caltableid", calTableId);
        detail.set("onholdstatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {detail});
        return (Long) detail.getPkValue();
    }
}
