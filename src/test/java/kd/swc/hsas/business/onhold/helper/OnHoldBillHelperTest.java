/*
 * Tests OnHoldBillHelper against the shared fixture. It covers filling the editor page cache and
 * filtering it by the user's permissions, locking grid cells, how a release spreads to file
 * records, cal rows and details, the confirmation texts, the preview page, and the list colours.
 * Each test gets a fresh OnHoldFixture from setUp and calls the helper statics directly. Results
 * are read back from Store, and from the messages, confirm listeners, enabled flags and shown
 * forms the view records.
 */
package kd.swc.hsas.business.onhold.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.swc.hsas.business.onhold.OnHoldFixture;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class OnHoldBillHelperTest {
    private OnHoldFixture f;

    @Before
    public void setUp() {
        f = new OnHoldFixture();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theEditorCacheHoldsTheFilesAndTheOpenCalRowsWithTheirNetPay() {
        // This row has pay state "3" and is expected to be left out of the cache.
        f.calTable(f.task("T002", "2024-02-01", "2024-02-29"), "3");
        // This row has pay state "1" but gets an on-hold bill below, so it is also expected to be
        // left out. That leaves only the fixture's own row, hence a size of 1.
        DynamicObject held = f.calTable(f.task("T003", "2024-01-01", "2024-01-31"), "1");
        DynamicObject bill = OnHoldFixture.obj("hsas_onholdbill");
        bill.set("person", f.person.getPkValue());
        bill.set("caltableid", held.getPkValue());
        bill.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
        OnHoldFixture.save(bill);

        JSONObject cache = OnHoldFixture.loadEditor("page1", f.person.getPkValue());

        Map<String, Object> person = (Map<String, Object>) cache.get(OnHoldFixture.id(f.person));
        assertEquals("张三", person.get("personName"));
        List<Map<String, Object>> calRows = (List<Map<String, Object>>) person.get("caltableList");
        assertEquals(1, calRows.size());
        Map<String, Object> calRow = calRows.get(0);
        // The row must stay a LinkedHashMap, because OnHoldDetailHelperTest casts cal rows to that
        // type.
        assertTrue(calRow instanceof LinkedHashMap);
        assertEquals(OnHoldFixture.id(f.calTable), calRow.get("caltable"));
        assertEquals(OnHoldFixture.id(f.netItem), calRow.get("payoutitem"));
        // Amounts are cached as plain strings. Dates are cached with a time part.
        assertEquals("1000.5", calRow.get("caltablecalamount"));
        assertEquals("¥", calRow.get("caltablecalcurrencySign"));
        assertEquals("T001", calRow.get("caltableCaltaskNumber"));
        assertEquals("SF001", calRow.get("caltableSalaryfileNumber"));
        assertEquals("2024-03-01 00:00:00", calRow.get("caltableStartdate"));
        // An open row that is not yet held loads ticked (TRUE).
        assertEquals(Boolean.TRUE, calRow.get("caltableonholdstatus"));
        List<Map<String, Object>> fileRows = (List<Map<String, Object>>) person.get("salaryfileList");
        assertEquals(1, fileRows.size());
        assertEquals("SF001", fileRows.get(0).get("salaryNumber"));
        // The group comes back as a number, so it is compared through intValue.
        assertEquals(77, ((Number) fileRows.get(0).get("payrollgroup")).intValue());
        assertEquals("31", fileRows.get(0).get("company"));
        assertEquals("2024-01-01 00:00:00", fileRows.get(0).get("salaryBred"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aUserLoadsOnlyTheFilesAndCalRowsOfHisOrgsAndGroups() {
        // A second file for the same person, in org 99, which user 2 below has no permission row
        // for.
        DynamicObject other = OnHoldFixture.obj("hsas_salaryfile");
        other.set("person", f.person);
        other.set("number", "SF099");
        other.set("enable", "1");
        other.set("status", "C");
        other.set("org", 99L);
        other.set("adminorg", 22L);
        other.set("empgroup", 23L);
        OnHoldFixture.save(other);
        DynamicObject user = OnHoldFixture.obj("bos_user");
        user.set("id", 2L);
        // User 2 gets two rows: org 21 with group 23, and org 22 alone. SF001 (org 21, group 23)
        // matches the first row. SF099 (org 99) matches neither, so one file is expected.
        DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
        row.set("dpt", 21L);
        row.set("empgroup", 23L);
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", 22L);
        OnHoldFixture.save(user);
        // The user is switched only after both records are saved, so the loads inside loadEditor
        // run under user 2.
        RequestContext.get().setUserId("2");

        JSONObject cache = OnHoldFixture.loadEditor("page1", f.person.getPkValue());

        Map<String, Object> person = (Map<String, Object>) cache.get(OnHoldFixture.id(f.person));
        List<Map<String, Object>> fileRows = (List<Map<String, Object>>) person.get("salaryfileList");
        assertEquals(1, fileRows.size());
        assertEquals("SF001", fileRows.get(0).get("salaryNumber"));
        assertEquals(1, ((List<?>) person.get("caltableList")).size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void gridCellsFollowTheTickAndHistoryRowsAreLocked() {
        FormView view = new FormView("hsas_onholdbatchedit");
        JSONObject cache = OnHoldFixture.loadEditor(view.getPageId(), f.person.getPkValue());
        Map<String, Object> person = (Map<String, Object>) cache.get(OnHoldFixture.id(f.person));
        ((List<Map<String, Object>>) person.get("caltableList")).get(0).put("caltableStatus", "2");
        SWCAppCache.get("personinfo_appcache").put(view.getPageId(), cache);
        // The file row is unticked, so its range cell is expected to be disabled.
        view.getModel().getEntryEntity("salaryentry").addNew().set("salaryonholdstatus", false);
        view.getModel().getEntryEntity("caltableentry").addNew().set("caltableonholdstatus", true);

        // The helper records cell states in view.enabled under "field#rowIndex" keys, and the cal
        // grid is expected among the updated views.
        OnHoldBillHelper.updateEditStatus(view.getModel(), view, (Long) f.person.getPkValue());

        assertFalse(view.enabled.get("salaryonholdrange#0"));
        assertFalse(view.enabled.get("caltableonholdreason#0"));
        assertFalse(view.enabled.get("caltableonholdstatus#0"));
        assertTrue(view.updatedViews.contains("caltableentry"));
    }

    @Test
    public void releaseFreesTheBillsTheLatestFileRecordAndTheCalRowsButNotAbandonedDetails() {
        // The cal bill holds the fixture's cal row. The file bill uses cal row id 0, which marks a
        // hold on the file for a date range.
        DynamicObject calBill = bill(f.calTable.getPkValue(), "2024-03-01", "2024-03-31");
        DynamicObject fileBill = bill(0L, "2024-04-01", "2024-04-30");
        // Two held file records for the same file, created a day apart. Only the one with the
        // later createtime is expected to be released.
        long older = onHoldFile("2024-05-01 10:00:00");
        long latest = onHoldFile("2024-05-02 10:00:00");
        // The allotment detail is marked abandoned first. The release is expected to leave it at
        // "5" while the pay detail becomes "1".
        f.allotDetail.set("onholdstatus", String.valueOf(OnHoldStatusEnum.ABANDON.getCode()));
        OnHoldFixture.save(f.allotDetail);
        // Only ids are set, as in a list selection. queryOnHoldByDataEntities loads the full bills
        // from them before the status update.
        DynamicObject selected = OnHoldFixture.obj("hsas_onholdbill");
        selected.set("id", calBill.getPkValue());
        DynamicObject selected2 = OnHoldFixture.obj("hsas_onholdbill");
        selected2.set("id", fileBill.getPkValue());

        DynamicObject[] bills = OnHoldBillHelper.queryOnHoldByDataEntities(new DynamicObject[] {selected, selected2});
        OnHoldBillHelper.updateOnHoldStatus(bills, OnHoldStatusEnum.STATUS_RELEASE.getCode());

        // After release, both bills and the latest file record have status 1. The older file
        // record keeps 2, the held status that submit produces in the service tests.
        assertEquals(1, Store.find("hsas_onholdbill", calBill.getPkValue()).getInt("status"));
        assertEquals(1, Store.find("hsas_onholdbill", fileBill.getPkValue()).getInt("status"));
        assertEquals(1, Store.find("hsas_onholdfile", latest).getInt("status"));
        assertEquals(2, Store.find("hsas_onholdfile", older).getInt("status"));
        assertEquals("1", Store.find("hsas_caltable", f.calTable.getPkValue()).getString("onholdstatus"));
        assertEquals("1", Store.find("hsas_paydetail", f.payDetail.getPkValue()).getString("onholdstatus"));
        assertEquals("5", Store.find("hsas_allotdetail", f.allotDetail.getPkValue()).getString("onholdstatus"));
    }

    @Test
    public void releaseAndStopPayAskWithThePersonAndTheTaskOrFile() {
        DynamicObject calBill = bill(f.calTable.getPkValue(), "2024-03-01", "2024-03-31");
        calBill.set("caltask", f.task.getPkValue());
        OnHoldFixture.save(calBill);
        DynamicObject fileBill = bill(0L, "2024-04-01", "2024-04-30");
        FormView view = new FormView("hsas_onholdbilllist");

        // The view records messages and listeners in call order: index 0 comes from the release, 1
        // from the single stop, and 2 from the two-bill stop.
        OnHoldBillHelper.confirmRelPerson(view, Collections.singletonList(OnHoldFixture.id(calBill)));
        OnHoldBillHelper.confirmStopPerson(view, Collections.singletonList(OnHoldFixture.id(fileBill)));
        OnHoldBillHelper.confirmStopPerson(view, Arrays.asList(OnHoldFixture.id(calBill), OnHoldFixture.id(fileBill)));

        // A bill with a cal task names the task number. A bill with cal row 0 names the salary
        // file number. Selecting two bills switches to the batch wording.
        assertEquals("confirm: 您正在进行张三(E001)，任务编号为T001的解薪操作，确认是否继续？", view.messages.get(0));
        assertEquals("donothing_release", view.confirmListeners.get(0).getCallBackId());
        assertEquals("confirm: 您正在进行张三(E001)，个人发薪档案为SF001的终止发放操作，操作后对应的个人发薪档案不可再添加进核算任务，确认是否继续？",
            view.messages.get(1));
        assertTrue(view.messages.get(2).startsWith("confirm: 您正在进行批量终止发放操作"));
        assertEquals("donothing_stoppay", view.confirmListeners.get(2).getCallBackId());
    }

    @Test
    public void thePreviewShowsThePersonsCalBillsAndFileBillsApart() {
        DynamicObject calBill = bill(f.calTable.getPkValue(), "2024-03-01", "2024-03-31");
        DynamicObject fileBill = bill(0L, "2024-04-01", "2024-04-30");
        FormView view = new FormView("hsas_onholdbatchedit");

        // The preview is expected to open in a container with the person id as the "personid"
        // custom parameter.
        OnHoldBillHelper.showOnholdPreviewPage((Long) f.person.getPkValue(), view);
        Map<String, List<DynamicObject>> preview =
            OnHoldBillHelper.queryOnHoldInfoByPersonId((Long) f.person.getPkValue());

        FormShowParameter shown = view.shownForms.get(0);
        assertEquals("hsas_onholdpreview", shown.getFormId());
        assertEquals(f.person.getPkValue(), shown.getCustomParam("personid"));
        assertEquals(ShowType.InContainer, shown.getOpenStyle().getShowType());
        // Bills are split by cal row: the bill with a real cal row id lands in caltableList, and
        // the one with id 0 lands in salaryfileList.
        assertEquals(calBill.getPkValue(), preview.get("caltableList").get(0).getPkValue());
        assertEquals(fileBill.getPkValue(), preview.get("salaryfileList").get(0).getPkValue());
    }

    @Test
    public void theListColoursEachStatus() {
        // Codes 1, 2 and 4 each get their own font colour. Code 0 gets the dark grey default.
        assertEquals("#276FF5", OnHoldBillHelper.getOnHoldStatusStyle("1").get("fc"));
        assertEquals("#FF991C", OnHoldBillHelper.getOnHoldStatusStyle("2").get("fc"));
        assertEquals("#FD6C6A", OnHoldBillHelper.getOnHoldStatusStyle("4").get("fc"));
        assertEquals("#333333", OnHoldBillHelper.getOnHoldStatusStyle("0").get("fc"));
    }

    /**
     * Saves a held on-hold bill for the fixture person and file. Pass the cal row's primary key to
     * hold that row, or 0L to hold the file over the range.
     */
    private DynamicObject bill(Object calTableId, String start, String end) {
        DynamicObject bill = OnHoldFixture.obj("hsas_onholdbill");
        bill.set("person", f.person.getPkValue());
        bill.set("salaryfile", f.file.getPkValue());
        bill.set("caltableid", calTableId);
        bill.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
        bill.set("startdate", OnHoldFixture.day(start));
        bill.set("enddate", OnHoldFixture.day(end));
        OnHoldFixture.save(bill);
        return bill;
    }

    /**
     * Saves a held file record for the fixture file over a fixed range. Only createtime varies,
     * and it decides which record counts as the latest.
     */
    private long onHoldFile(String createTime) {
        DynamicObject file = OnHoldFixture.obj("hsas_onholdfile");
        file.set("salaryfile", f.file.getPkValue());
        file.set("status", OnHoldStatusEnum.STATUS_ONHOLD.getCode());
        file.set("startdate", OnHoldFixture.day("2024-04-01"));
        file.set("enddate", OnHoldFixture.day("2024-04-30"));
        file.set("createtime", new Date(Timestamp.valueOf(createTime).getTime()));
        return OnHoldFixture.save(file);
    }
}
