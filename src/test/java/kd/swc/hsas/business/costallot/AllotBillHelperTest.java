/*
 * Tests AllotBillHelper against voucher data written straight into the finance tables on the fa
 * route and against saved allocation bills: voucher counts and statuses per bill, finding bills by
 * voucher, resetting the financing status, and opening the detail list of bills.
 */
package kd.swc.hsas.business.costallot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class AllotBillHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("7");
    }

    @Test
    public void voucherStatusIsReadFromTheFinanceVouchers() {
        // Vouchers as (voucher, bill, status, posted): bill 11 has two, bills 12 and 14 one each,
        // bill 13 none.
        voucher(901L, 11L, "C", "0");
        voucher(902L, 12L, "C", "1");
        voucher(903L, 11L, "A", "0");
        voucher(904L, 14L, "B", "0");

        assertEquals(2, AllotBillHelper.queryVouncherCount("11"));
        assertEquals(0, AllotBillHelper.queryVouncherCount("13"));
        // Bill 12's voucher, status C but posted, is reported as E; bill 14's unposted B stays B;
        // bill 13 has no voucher and gets no key.
        Map<String, String> status = AllotBillHelper.getVouncherStatus(Arrays.asList("12", "13", "14"));
        Map<String, String> expected = new HashMap<>();
        expected.put("12", "E");
        expected.put("14", "B");
        assertEquals(expected, status);
        // Bill ids come back as strings, in the order of the voucher ids.
        assertEquals(Arrays.asList("11", "12"), AllotBillHelper.getAllotBillPkIdsByVoucherIds(Arrays.asList(901L, 902L)));
    }

    @Test
    public void financingStatusGoesBackToUnsubmitted() {
        String submitted = bill("B");
        String unsubmitted = bill("A");
        List<String> ids = Arrays.asList(submitted, unsubmitted);

        // Only bills whose financingstatus is A count as unsubmitted.
        assertEquals(Arrays.asList(unsubmitted), AllotBillHelper.getUnSubmitFinancePkIds(ids));
        AllotBillHelper.updateFinancingStatus(Arrays.asList(submitted));

        assertEquals("A", Store.find("hsas_allotbill", Long.valueOf(submitted)).getString("financingstatus"));
        assertEquals("A", AllotBillHelper.getAllotBillFinaccountStatusMap(ids).get(submitted));
    }

    @Test
    public void opensTheDetailsOfTheBillsInANewTab() {
        FormView view = new FormView("hsas_allotbill");
        // An empty bill number list shows no form.
        AllotBillHelper.showAllotDetailList(Arrays.asList(), view);
        assertTrue(view.shownForms.isEmpty());

        AllotBillHelper.showAllotDetailList(Arrays.asList("FP001"), view);

        ListShowParameter shown = (ListShowParameter) view.shownForms.get(0);
        assertEquals("hsas_allotdetail", shown.getBillFormId());
        assertEquals("allotbill", shown.getCustomParam("allotbillStatus"));
        assertEquals(Arrays.asList("FP001"), shown.getCustomParam("allotBillNo"));
    }

    /**
     * Writes one voucher and one tracker row linking the bill to it; the tracker id is voucherId +
     * 1000 so tracker ids stay apart from voucher ids.
     */
    private static void voucher(long voucherId, long billId, String status, String posted) {
        DB.execute(DBRoute.of("fa"), "INSERT INTO T_GL_VOUCHER (FID, FSOURCEBILLID, FBILLSTATUS, FISPOST) VALUES (?, ?, ?, ?)",
            new Object[] {voucherId, billId, status, posted});
        DB.execute(DBRoute.of("fa"), "INSERT INTO T_AI_DAPTRACKER (FID, FSOURCEBILLID, FVOUCHERID) VALUES (?, ?, ?)",
            new Object[] {voucherId + 1000, billId, voucherId});
    }

    /**
     * Saves a bill in the given financing status and returns its key as a string, the form the
     * helper methods take.
     */
    private static String bill(String financingStatus) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("hsas_allotbill");
        bill.set("financingstatus", financingStatus);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return String.valueOf(bill.getPkValue());
    }
}
