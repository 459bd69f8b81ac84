/*
 * Checks the on-hold detail service and its helper. Each test fills calRows (cal table rows) and
 * fileRows (salary file rows) and packs them through rows(). It then calls saveOnHold or
 * submitOnHold with publicFields, and inspects three things: the returned result map, the messages
 * or forms recorded on the FormView, and the hsas_onholdbill and hsas_onholdfile records loaded
 * back. setUp rebuilds every one of these objects before each test, so no rows or fields carry
 * over between tests.
 */
package kd.swc.hsas.business.onhold.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.swc.hsas.business.onhold.OnHoldFixture;
import kd.swc.hsas.business.onhold.helper.OnHoldDetailHelper;
import kd.swc.hsas.common.enums.OnHoldStatusEnum;

public class OnHoldDetailServiceTest {
    /**
     * Both row types are shared by the collections and by the rows calRow and fileRow build, so
     * every added row matches its collection's type.
     */
    private final DynamicObjectType calRowType = new DynamicObjectType("caltableentry");
    private final DynamicObjectType fileRowType = new DynamicObjectType("salaryfileentry");
    private OnHoldFixture f;
    private FormView view;
    private DynamicObjectCollection calRows;
    private DynamicObjectCollection fileRows;
    /**
     * Header values applied to the submit as a whole; the first test expects remark and attachment
     * to appear on the saved cal table bill.
     */
    private Map<String, Object> publicFields;

    @Before
    public void setUp() {
        f = new OnHoldFixture();
        view = new FormView("hsas_onholddetail");
        calRows = new DynamicObjectCollection(calRowType, null);
        fileRows = new DynamicObjectCollection(fileRowType, null);
        publicFields = new HashMap<>();
    }

    @Test
    public void submitHoldsTheRowsAndAFileRangeOfAWholeTaskTakesItsCalRow() {
        // A second task covering all of February with its own cal table; the file row below spans
        // exactly 2024-02-01 to 2024-02-29, and the test expects a bill on this cal table for it.
        DynamicObject february = f.task("T002", "2024-02-01", "2024-02-29");
        DynamicObject febCalTable = f.calTable(february, "1");
        calRows.add(calRow(f.calTable, f.task, true));
        fileRows.add(fileRow("2024-02-01", "2024-02-29"));
        DynamicObject attachment = OnHoldFixture.obj("bd_attachment");
        attachment.set("url", "http://files/a.pdf");
        OnHoldFixture.save(attachment);
        // The attachment collection refers to the saved attachment only by its pk in
        // fbasedataid_id; the same pk must come back on the bill.
        DynamicObjectCollection attachments = new DynamicObjectCollection(new DynamicObjectType("attachment"), null);
        attachments.addNew().set("fbasedataid_id", attachment.getPkValue());
        publicFields.put("attachment", attachments);
        publicFields.put("remark", "病假");
        publicFields.put("releasedate", OnHoldFixture.day("2024-05-31"));

        Map<String, Object> result = new OnHoldDetailService(view.getPageId()).submitOnHold(rows(), publicFields);
        OnHoldDetailHelper.showDetailResultMsg(result, "donothing_formsubmit", view);

        assertEquals("success: 生效成功", view.messages.get(0));
        // Two successes: one for the ticked cal row and one for the February file row.
        assertEquals(2, result.get("successCount"));
        DynamicObject calBill = bill(f.calTable.getPkValue());
        assertEquals(OnHoldStatusEnum.STATUS_TOPAY.getCode(), calBill.getInt("status"));
        assertEquals("病假", calBill.getString("remark"));
        assertEquals(attachment.getPkValue(),
            calBill.getDynamicObjectCollection("attachment").get(0).get("fbasedataid_id"));
        // Submitting writes the new bill's id back into the caller's own cal row under
        // caltableonhold.
        assertEquals(OnHoldFixture.id(calBill), calRows.get(0).getString("caltableonhold"));
        DynamicObject fileBill = bill(febCalTable.getPkValue());
        assertEquals(OnHoldFixture.day("2024-02-01"), fileBill.getDate("startdate"));
        assertEquals(new BigDecimal("1000.5"), fileBill.getBigDecimal("calamount"));
        assertEquals(f.netItem.getPkValue(), fileBill.getDynamicObject("payoutitem").getPkValue());
        // Both cal tables end up with onholdstatus "2", the one reached through the cal row and
        // the one reached through the file range.
        assertEquals("2", Store.find("hsas_caltable", febCalTable.getPkValue()).getString("onholdstatus"));
        assertEquals("2", Store.find("hsas_caltable", f.calTable.getPkValue()).getString("onholdstatus"));
        // One file record for the single file row.
        assertEquals(1, BusinessDataServiceHelper.load("hsas_onholdfile", "id", null).length);
    }

    @Test
    public void submitTakesEffectOnTheSavedBillOfACalRow() {
        calRows.add(calRow(f.calTable, f.task, true));
        // A plain save leaves the bill in STATUS_SAVE, which the submit below must then take over.
        new OnHoldDetailService(view.getPageId()).saveOnHold(rows(), publicFields);
        DynamicObject saved = bill(f.calTable.getPkValue());
        assertEquals(OnHoldStatusEnum.STATUS_SAVE.getCode(), saved.getInt("status"));
        // A fresh row replaces the old one; bill() later asserts there is still exactly one bill,
        // and its id matches the saved one, so submit reuses the saved bill rather than adding a
        // second.
        calRows.clear();
        calRows.add(calRow(f.calTable, f.task, true));

        Map<String, Object> result = new OnHoldDetailService(view.getPageId()).submitOnHold(rows(), publicFields);
        OnHoldDetailHelper.showDetailResultMsg(result, "donothing_formsubmit", view);

        assertEquals("success: 生效成功", view.messages.get(0));
        assertEquals(OnHoldStatusEnum.STATUS_ONHOLD.getCode(), bill(f.calTable.getPkValue()).getInt("status"));
        assertEquals(OnHoldFixture.id(saved), calRows.get(0).getString("caltableonhold"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aPaidCalRowIsRefusedNamingItsFileAndTask() {
        DynamicObject paidTask = f.task("T002", "2024-02-01", "2024-02-29");
        // The cal table is made with "3" for task T002; the expected error quotes file number
        // SF001 and task number T002.
        calRows.add(calRow(f.calTable(paidTask, "3"), paidTask, true));

        Map<String, Object> result = new OnHoldDetailService(view.getPageId()).submitOnHold(rows(), publicFields);

        assertEquals("档案编号：SF001，核算任务编号：T002已发放，无法提交。",
            ((Set<String>) result.get("errorMsgSet")).iterator().next());
        // With its only row refused, the submit saves no bill at all.
        assertEquals(0, BusinessDataServiceHelper.load("hsas_onholdbill", "id", null).length);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void overlappingRangesOfOneFileAreRefusedAndNotSaved() {
        // The ranges Feb 1–29 and Feb 15–Mar 15 overlap on Feb 15–29; the seq values 1 and 2 are
        // the row numbers the error message quotes.
        fileRows.add(fileRow("2024-02-01", "2024-02-29"));
        DynamicObject second = fileRow("2024-02-15", "2024-03-15");
        second.set("seq", 2);
        fileRows.add(second);

        Map<String, Object> result = new OnHoldDetailService(view.getPageId()).submitOnHold(rows(), publicFields);

        assertTrue(((Set<String>) result.get("errorMsgSet")).contains("个人发薪档案第1和第2行停缓发区间重叠，无法提交。"));
        assertEquals(0, BusinessDataServiceHelper.load("hsas_onholdfile", "id", null).length);
    }

    @Test
    public void theDetailPageWarnsOfUntickedRowsAndShowsSeveralErrorsInAResultForm() {
        // A plain collection mixing one cal row and one file row, both with their on-hold tick
        // turned off.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.add(calRow(f.calTable, f.task, false));
        DynamicObject fileRow = fileRow("2024-04-01", "2024-04-30");
        fileRow.set("salaryonholdstatus", false);
        rows.add(fileRow);

        String tip = OnHoldDetailHelper.getTipMsgBeforeSave(rows);
        // With a total of 3 and two error texts, the helper opens a bos_operationresult form; its
        // title counts successes as 3 − 2 = 1.
        OnHoldDetailHelper.showDetailResultMsg(3, Arrays.asList("e1", "e2"), "donothing_save", view);

        // One line per unticked row, each ended by \r\n: the cal row names its task number and the
        // file row its file number.
        assertEquals("核算任务(T001)未停缓发。\r\n发薪档案编号(SF001)未停缓发。\r\n", tip);
        assertEquals("bos_operationresult", view.shownForms.get(0).getFormId());
        assertEquals("共3条停缓发记录，1条成功，2条失败。", view.shownForms.get(0).getCustomParam("title"));
    }

    /**
     * The service reads the two row lists from this map under these exact keys.
     */
    private Map<String, DynamicObjectCollection> rows() {
        Map<String, DynamicObjectCollection> rows = new HashMap<>();
        rows.put("caltableList", calRows);
        rows.put("salaryfileList", fileRows);
        return rows;
    }

    /**
     * caltableinfo is reloaded by pk from hsas_caltable; ticked drives caltableonholdstatus, the
     * dates are copied from the task, and both amounts are 1000.5 in the fixture's currency.
     */
    private DynamicObject calRow(DynamicObject calTable, DynamicObject task, boolean ticked) {
        DynamicObject row = new DynamicObject(calRowType);
        row.set("caltableinfo", BusinessDataServiceHelper.loadSingle(calTable.getPkValue(), "hsas_caltable"));
        row.set("caltableonholdstatus", ticked);
        row.set("caltablestatus", 0);
        row.set("caltaskstartdate", task.getDate("startdate"));
        row.set("caltaskenddate", task.getDate("enddate"));
        row.set("calpayoutitem", f.netItem);
        row.set("caltablecalamount", new BigDecimal("1000.5"));
        row.set("caltablecalcurrency", f.currency);
        row.set("caltableoriamount", new BigDecimal("1000.5"));
        row.set("caltableoricurrency", f.currency);
        row.set("caltablephoneno", "13800000000");
        return row;
    }

    /**
     * seq starts at 1, and tests that need another row number overwrite it; company, position and
     * department are set as plain ids.
     */
    private DynamicObject fileRow(String start, String end) {
        DynamicObject row = new DynamicObject(fileRowType);
        row.set("seq", 1);
        row.set("salaryfileinfo", BusinessDataServiceHelper.loadSingle(f.file.getPkValue(), "hsas_salaryfile"));
        row.set("salaryonholdstatus", true);
        row.set("salaryfilestatus", 0);
        row.set("startdate", OnHoldFixture.day(start));
        row.set("enddate", OnHoldFixture.day(end));
        row.set("payrollgroup", f.file.get("payrollgroup"));
        row.set("company", 31L);
        row.set("position", 32L);
        row.set("department", 33L);
        row.set("salaryfilephoneno", "13800000000");
        return row;
    }

    /**
     * Loads the bills by caltableid and fails the test unless exactly one exists.
     */
    private static DynamicObject bill(Object calTableId) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("hsas_onholdbill", null,
            new QFilter[] {new QFilter("caltableid", "=", calTableId)});
        assertEquals(1, bills.length);
        return bills[0];
    }
}
