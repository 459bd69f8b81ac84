/*
 * Checks how OnHoldBillHelper and OnHoldBillService turn the batch on-hold editor's cached
 * per-person data into on-hold bills. OnHoldFixture seeds a person with a calc row, pay detail,
 * allot detail and salary file, and loadEditor builds the editor's JSON cache. Each test edits
 * that cache in place through person, stores it in personinfo_appcache under the page id, then
 * calls confirm, save or submit with the person id list. Results are read back from saved bills
 * and on-hold files, the onholdstatus of the held records, the recorded sendMessage calls and the
 * view's messages.
 */
package kd.swc.hsas.business.onhold.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.ServiceCalls;
import kd.bos.standin.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.swc.hsas.business.onhold.OnHoldFixture;
import kd.swc.hsas.business.onhold.helper.OnHoldBillHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class OnHoldBillServiceTest {
    private OnHoldFixture f;
    private FormView view;
    /**
     * The editor's whole cached JSON; person points at this person's map inside it, so edits
     * through person change cache directly.
     */
    private JSONObject cache;
    private Map<String, Object> person;

    @Before
    public void setUp() {
        f = new OnHoldFixture();
        view = new FormView("hsas_onholdbatchedit");
        // Every test starts with the editor cache loaded and stored for view's page.
        openEditor(view);
    }

    @Test
    public void submitHoldsTheCalRowAndTheFileRangeAndSendsTheMessages() {
        // Ticks a hold on the salary file for April 2024 in addition to the calc row.
        fileRow().put("salaryonholdstatus", true);
        fileRow().put("salaryonholdrange_startdate", "2024-04-01");
        fileRow().put("salaryonholdrange_enddate", "2024-04-30");
        putCache();

        // With false, confirmOperate goes straight to submitting instead of asking first.
        OnHoldBillHelper.confirmOperate(view.getModel(), view, false, persons());

        assertEquals("success: 生效成功", view.messages.get(0));
        DynamicObject calBill = bill("caltableid", f.calTable.getPkValue());
        assertEquals(2, calBill.getInt("status"));
        // The held amount and the phone number stored in the cache by openEditor are copied onto
        // the calc-row bill.
        assertEquals("1000.5", calBill.getBigDecimal("calamount").toPlainString());
        assertEquals("13800000000", calBill.getString("phoneno"));
        // The file-range bill is found by its start date and carries no calc row id.
        DynamicObject fileBill = bill("startdate", OnHoldFixture.day("2024-04-01"));
        assertEquals(2, fileBill.getInt("status"));
        assertEquals(0L, fileBill.getLong("caltableid"));
        DynamicObject[] files = BusinessDataServiceHelper.load("hsas_onholdfile", "id,status,salaryfile,enddate", null);
        assertEquals(1, files.length);
        assertEquals(2, files[0].getInt("status"));
        assertEquals(OnHoldFixture.day("2024-04-30"), files[0].getDate("enddate"));
        // The calc row, pay detail and allot detail are all marked "2" once the bill takes effect.
        assertEquals("2", Store.find("hsas_caltable", f.calTable.getPkValue()).getString("onholdstatus"));
        assertEquals("2", Store.find("hsas_paydetail", f.payDetail.getPkValue()).getString("onholdstatus"));
        assertEquals("2", Store.find("hsas_allotdetail", f.allotDetail.getPkValue()).getString("onholdstatus"));
        // One message per bill, each with the submit scene; sorted ids are compared with both
        // bills' ids.
        List<Long> notified = new ArrayList<>();
        for (ServiceCalls.Call call : ServiceCalls.calls("sendMessage")) {
            MessageInfo msg = (MessageInfo) call.args[0];
            assertEquals("onholdbillsubmit", msg.getTplScene());
            notified.add(msg.getBizDataId());
        }
        Collections.sort(notified);
        assertEquals(ids(calBill, fileBill), notified);
        assertEquals("1", Store.find("hsas_onholdbill", calBill.getPkValue()).getString("msgstatus"));
        // Reloaded because the submit writes the new bill id back into the cached calc row.
        readCache(view);
        assertEquals(OnHoldFixture.id(calBill), calRow().get("caltableOnHoldId"));
    }

    @Test
    public void aReleaseDateStillAheadKeepsTheSubmittedBillOnHold() {
        // A release date far ahead still lets the submitted bill take effect.
        person.put("releasedate", "2099-12-31");
        putCache();

        OnHoldBillHelper.submitOnHoldInfo(view, persons());

        assertEquals(2, bill("caltableid", f.calTable.getPkValue()).getInt("status"));
        assertEquals("2", Store.find("hsas_caltable", f.calTable.getPkValue()).getString("onholdstatus"));
    }

    @Test
    public void aReleaseDateBeforeTheHeldMonthIsRejectedAndNothingIsWritten() {
        // A release date in February precedes the April held month, so the submit is refused
        // before any bill or message.
        person.put("releasedate", "2024-02-15");
        putCache();

        OnHoldBillHelper.submitOnHoldInfo(view, persons());

        assertEquals("error: 张三（E001）计划解薪日期早于停缓发所属年月，请选择有效的计划解薪日期。", view.messages.get(0));
        assertEquals(0, BusinessDataServiceHelper.load("hsas_onholdbill", "id", null).length);
        assertTrue(ServiceCalls.calls("sendMessage").isEmpty());
    }

    @Test
    public void anUntickedRowAsksFirstAndSaveKeepsTheBillUnapplied() {
        // The calc row is unticked while the file range is ticked.
        calRow().put("caltableonholdstatus", false);
        fileRow().put("salaryonholdstatus", true);
        fileRow().put("salaryonholdrange_startdate", "2024-04-01");
        fileRow().put("salaryonholdrange_enddate", "2024-04-30");
        putCache();

        // With true, the save path first asks for confirmation under the save_confirm_callback id;
        // saveOnHoldInfo then does what the callback would.
        OnHoldBillHelper.confirmOperate(view.getModel(), view, true, persons());
        assertTrue(view.messages.get(0).startsWith("confirm: 您正在进行批量保存操作"));
        assertEquals("save_confirm_callback", view.confirmListeners.get(0).getCallBackId());
        OnHoldBillHelper.saveOnHoldInfo(view, persons());

        assertEquals("success: 保存成功", view.messages.get(1));
        DynamicObject[] bills = BusinessDataServiceHelper.load("hsas_onholdbill", "id,status,msgstatus", null);
        assertEquals(1, bills.length);
        // A saved bill stays at status 0, the calc row's onholdstatus stays empty and no on-hold
        // file exists.
        assertEquals(0, bills[0].getInt("status"));
        assertEquals("", Store.find("hsas_caltable", f.calTable.getPkValue()).getString("onholdstatus"));
        assertEquals(0, BusinessDataServiceHelper.load("hsas_onholdfile", "id", null).length);
    }

    @Test
    public void submittingASavedFileRangeAgainFromANewEditorTakesEffectOnTheSavedBill() {
        calRow().put("caltableonholdstatus", false);
        fileRow().put("salaryonholdstatus", true);
        fileRow().put("salaryonholdrange_startdate", "2024-04-01");
        fileRow().put("salaryonholdrange_enddate", "2024-04-30");
        putCache();
        OnHoldBillHelper.saveOnHoldInfo(view, persons());
        FormView second = new FormView("hsas_onholdbatchedit");
        // Reopening rebuilds cache and person for the second page, so the next edits apply to the
        // new editor's cache.
        openEditor(second);
        calRow().put("caltableonholdstatus", false);
        fileRow().put("salaryonholdstatus", true);
        fileRow().put("salaryonholdrange_startdate", "2024-04-01");
        fileRow().put("salaryonholdrange_enddate", "2024-04-30");
        SWCAppCache.get("personinfo_appcache").put(second.getPageId(), cache);

        // Calls the service directly on the cached JSON and passes its result map to
        // showEditResultMsg.
        Map<String, Object> result = new OnHoldBillService().submitOnhold(
            SWCAppCache.get("personinfo_appcache").get(second.getPageId(), JSONObject.class), persons());

        OnHoldBillHelper.showEditResultMsg(result, "donothing_formsubmit", second);

        assertEquals("success: 生效成功", second.messages.get(0));
        assertEquals(0, result.get("failCount"));
        DynamicObject[] bills = BusinessDataServiceHelper.load("hsas_onholdbill", "id,status", null);
        // The submit reuses the saved bill, so there is still only one, now at status 2.
        assertEquals(1, bills.length);
        assertEquals(2, bills[0].getInt("status"));
    }

    @SuppressWarnings("unchecked")
    private void openEditor(FormView editor) {
        // Loads the fixture person's editor data, adds a phone number keyed by person id and
        // stores the cache under the editor's page id.
        cache = OnHoldFixture.loadEditor(editor.getPageId(), f.person.getPkValue());
        person = (Map<String, Object>) cache.get(OnHoldFixture.id(f.person));
        JSONObject phones = new JSONObject();
        phones.put(OnHoldFixture.id(f.person), "13800000000");
        cache.put("personIdRefPhoneNo", phones);
        SWCAppCache.get("personinfo_appcache").put(editor.getPageId(), cache);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> calRow() {
        // The first cached calc row of the person, edited in place.
        return ((List<Map<String, Object>>) person.get("caltableList")).get(0);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> fileRow() {
        return ((List<Map<String, Object>>) person.get("salaryfileList")).get(0);
    }

    private void putCache() {
        SWCAppCache.get("personinfo_appcache").put(view.getPageId(), cache);
    }

    @SuppressWarnings("unchecked")
    private void readCache(FormView editor) {
        cache = SWCAppCache.get("personinfo_appcache").get(editor.getPageId(), JSONObject.class);
        // Points cache and person at what the service stored for the page.
        person = (Map<String, Object>) cache.get(OnHoldFixture.id(f.person));
    }

    private List<String> persons() {
        return Collections.singletonList(OnHoldFixture.id(f.person));
    }

    /**
     * Loads the single bill whose field equals value and fails the test if there is not exactly
     * one.
     */
    private static DynamicObject bill(String field, Object value) {
        DynamicObject[] bills =
            BusinessDataServiceHelper.load("hsas_onholdbill", null, new QFilter[] {new QFilter(field, "=", value)});
        assertEquals(1, bills.length);
        return bills[0];
    }

    private static List<Long> ids(DynamicObject... objs) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject o : objs) {
            ids.add((Long) o.getPkValue());
        }
        Collections.sort(ids);
        return ids;
    }
}
