/*
 * Checks that CalDetailHelper.queryCalDetail counts the failure types of one calculation record,
 * using rows inserted straight into T_HSAS_CALDETAIL through the swc route.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.Host;

public class CalDetailHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
    }

    @Test
    public void countsTheFailuresOfARecordByType() {
        // Only ids 1 to 3 belong to record 10 with status "2". Id 4 has status "1" and id 5
        // belongs to record 11. So the expected counts are formula 2 and data 1, and the empty
        // failure type never appears.
        detail(1, 10L, "2", "formula");
        detail(2, 10L, "2", "formula");
        detail(3, 10L, "2", "data");
        detail(4, 10L, "1", "");
        detail(5, 11L, "2", "data");
        Map<String, Integer> expected = new HashMap<>();
        expected.put("formula", 2);
        expected.put("data", 1);
        assertEquals(expected, new CalDetailHelper().queryCalDetail(10L));
    }

    private static void detail(long id, long recordId, String status, String failType) {
        DB.execute(DBRoute.of("swc"),
            "INSERT INTO T_HSAS_CALDETAIL (FID, FRECORDID, FCALSTATUS, FFAILTYPE) VALUES (?, ?, ?, ?)",
            new Object[] {id, recordId, status, failType});
    }
}
