/*
 * Tests HSASCalApproveBillHelper by saving approve bills and cal-table rows through the save
 * helper, then checking four things: how bills map their entry rows to bill ids, which rows a
 * status lookup returns, which cal-table rows need an update, and how submit and delete results
 * are reported on a FormView. The shared host state is reset and the current user is set before
 * each test. Outcomes are read from the helper's return values or from the messages and shown
 * forms the view records.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HSASCalApproveBillHelperTest {
    private final HSASCalApproveBillHelper helper = new HSASCalApproveBillHelper();
    private FormView view;

    @Before
    public void setUp() {
        // Clears objects saved by an earlier test, so lookups by task id or bill id see only this
        // test's data.
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        view = new FormView("hsas_approvebill");
    }

    @Test
    public void billsLinkTheirCalRows() {
        // Every bill belongs to task 900 (see bill()): the "E" bill holds rows 501 (audit status
        // "1") and 502 (audit status "0"), and the "C" bill holds row 503.
        long notPassed = bill("E", 501L, "1", 502L, "0");
        long confirmed = bill("C", 503L, "0");
        Map<Long, Long> billIds = new HashMap<>();
        billIds.put(501L, notPassed);
        billIds.put(502L, notPassed);
        billIds.put(503L, confirmed);
        // The map is keyed by cal-table id and holds the owning bill's id. Task 901 has no bills,
        // so its map is empty.
        assertEquals(billIds, helper.getApproveBillIdMap(900L));
        assertTrue(helper.getApproveBillIdMap(901L).isEmpty());

        // Only the bill whose status matches "C" contributes rows, so only 503 comes back.
        assertEquals(Collections.singleton(503L), helper.getMatchCalTableIds(ids(900L), "C").keySet());
        Map<Long, Integer> unAudit = new HashMap<>();
        // The second argument is filled as an output. Here it receives only 501, the row saved
        // with audit status "1", while the returned map holds both rows of the non-"C" bill.
        assertEquals(new HashSet<>(ids(501L, 502L)), helper.getNotPassCalTableIds(ids(900L), unAudit).keySet());
        assertEquals(Collections.singleton(501L), unAudit.keySet());

        calTable(501L, 0L);
        calTable(502L, 0L);
        // This row gets a generated id and points to 501 as its main row. It is returned together
        // with 501 and 502, while 503 is not, because its bill is not in the requested ids.
        long child = calTable(0L, 501L);
        calTable(503L, 0L);
        Set<Long> rows = new HashSet<>();
        for (DynamicObject row : helper.getNeedUpdateCalTableList(ids(notPassed),
            new SWCDataServiceHelper("hsas_caltable"))) {
            rows.add(row.getLong("id"));
            // The rows were saved with calstate "8" as a string, and each returned row must still
            // read back as the int 8.
            assertEquals(8, row.getInt("calstate"));
        }
        assertEquals(new HashSet<>(ids(501L, 502L, child)), rows);
    }

    @Test
    public void aDefaultBillNameNamesTheOrgAndThePayrollRun() {
        // A pay date in March 2021 with calcount 2 yields "<org>-2021年3月第2次". An id with no saved
        // task (1) yields just the org name.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("hsas_calpayrolltask");
        task.set("payrolldate", Timestamp.valueOf("2021-03-15 00:00:00"));
        task.set("calcount", 2);
        save(task);
        assertEquals("华东公司-2021年3月第2次", helper.createDefaultBillName("华东公司", task.getLong("id")));
        assertEquals("华东公司", helper.createDefaultBillName("华东公司", 1L));
    }

    @Test
    public void submitResultsShowSuccessAnErrorOrTheFailedBills() {
        // Two requested bills and two successful ids give the plain success message.
        OperationResult ok = result(2, ids(1L, 2L));
        helper.showSubmitBillResult(ok, view);
        assertEquals("success: 提交成功", view.messages.get(0));

        // When the single bill fails, its error text is shown directly as an error message and no
        // form opens.
        OperationResult one = result(1, ids());
        one.setSuccess(false);
        one.addErrorInfo(error("审批单已被删除"));
        helper.showSubmitBillResult(one, view);
        assertEquals("error: 审批单已被删除", view.messages.get(1));

        // Three bills with one success open a form. The title counts 3, 1 and 2, and ends with the
        // status-rule text from the third error, which does not enter the list.
        OperationResult some = result(3, ids(1L));
        some.setSuccess(false);
        // A message starting with a bill number followed by a remark and CRLF is rewritten as
        // "单据编号为SP-003的审批单提交失败". The "SP-002：" message is kept as is and comes first in the list.
        some.addErrorInfo(error("SP-003specialremark\r\n"));
        some.addErrorInfo(error("SP-002：核算明细已变更"));
        some.addErrorInfo(error("只有暂存的数据才允许提交"));
        helper.showSubmitBillResult(some, view);
        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("共3张审批单，1张提交成功，2张失败，只可对审批状态为暂存或待重新提交的审批单操作提交",
            shown.getCustomParam("title"));
        assertEquals(Arrays.asList("SP-002：核算明细已变更", "单据编号为SP-003的审批单提交失败"),
            shown.getCustomParam("errorMsgList"));
    }

    @Test
    public void withoutPermissionOnlyThatIsSaid() {
        OperationResult denied = result(2, ids());
        denied.setSuccess(false);
        // A permission error replaces every other output with one fixed error message, and no form
        // is shown.
        denied.addErrorInfo(error("没有审批单的功能权限"));
        helper.showDeleteBillResult(denied, view);
        assertEquals(Collections.singletonList("error: 没有操作权限！"), view.messages);
        assertTrue(view.shownForms.isEmpty());
    }

    /**
     * The entries are pairs of cal-table id and audit status, for example bill("C", 503L, "0"). A
     * trailing id without a status gets "0".
     */
    private long bill(String status, Object... entries) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("hsas_approvebill");
        bill.set("caltask", 900L);
        bill.set("approvestatus", status);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("calentryentity");
        for (int i = 0; i < entries.length; i += 2) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            row.set("caltableid", entries[i]);
            row.set("auditstatus", i + 1 < entries.length ? entries[i + 1] : "0");
            rows.add(row);
        }
        return save(bill);
    }

    /**
     * An id of 0 leaves the id unset so the save assigns one. The mainId is stored as calmainid,
     * and calstate is always stored as "8".
     */
    private static long calTable(long id, long mainId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hsas_caltable");
        if (id != 0L) {
            row.set("id", id);
        }
        row.set("calmainid", mainId);
        row.set("calstate", "8");
        return save(row);
    }

    private static OperationResult result(int billCount, List<Long> successIds) {
        OperationResult result = new OperationResult();
        result.setBillCount(billCount);
        result.getSuccessPkIds().addAll(successIds);
        return result;
    }

    private static OperateErrorInfo error(String message) {
        // Only the message matters to the helper here, so the error code is empty and no pk is
        // attached.
        OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
        info.setMessage(message);
        return info;
    }

    private static List<Long> ids(Long... ids) {
        return Arrays.asList(ids);
    }

    /**
     * Returns the id the save assigned or kept.
     */
    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getLong("id");
    }
}
