/*
 * Tests PaySalarySlipHelper: releasing and recovering salary slips for the cal-table rows of one
 * task, the encryption and parameter-lock checks, and the release dialog. Setup saves user 2 with
 * a permission row (department 50, employee group 60) and a permission item for the list entity,
 * plus a salary-file version in group 60 that every test row references. Lock keys live in maps
 * stored in SWCAppCache under a tag. Tests place a key there before a call and afterwards check
 * whether the helper removed it. Results are read back from Store, the record and batch entities,
 * the cache, and ServiceCalls.
 */
package kd.swc.hsas.business.cal.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.ServiceCalls;
import kd.bos.standin.Store;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.dto.salary.CalSalarySlipViewDTO;

public class PaySalarySlipHelperTest {
    /**
     * Every cal-table row built by calTable() belongs to this task.
     */
    private static final long TASK = 900L;
    private DynamicObject fileV;
    private FormView listView;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("2");
        DynamicObject user = obj("bos_user");
        user.set("id", 2L);
        DynamicObject perm = new DynamicObject(user.getDynamicObjectCollection("entryentity").getDynamicObjectType());
        perm.set("dpt", 50L);
        perm.set("empgroup", 60L);
        user.getDynamicObjectCollection("entryentity").add(perm);
        DynamicObject item = user.getDynamicObjectCollection("permitementry").addNew();
        item.set("entity", "hsas_caltablelist");
        item.set("permitem", "13MFXPK6=4IK");
        save(user);
        fileV = obj("hsas_salaryfilehis");
        fileV.set("empgroup", 60L);
        save(fileV);
        listView = new FormView("hsas_caltablelist");
    }

    @Test
    public void releaseMarksTheRowsAndHandsTheBatchesToTheCalculationService() {
        // Arguments are calState, salaryStatus, mainId and org. The rows cover a normal row, a
        // repeat row with a child, an already released row, a row in calState 5 and a row in org
        // 51.
        long first = calTable(8, "1", 0L, 50L);
        long repeat = calTable(10, "6", 0L, 50L);
        long child = calTable(10, "6", repeat, 50L);
        long released = calTable(8, "3", 0L, 50L);
        long audited = calTable(5, "1", 0L, 50L);
        long otherOrg = calTable(8, "1", 0L, 51L);
        // Simulates an existing paying lock under key "payingA" that the release should free.
        lock("paySalarySlip", "payingA");
        // payedLock stores its lock key in the view's page cache under "payedlock", and that key
        // is passed on to the release.
        PaySalarySlipHelper.payedLock(listView, new Object[] {first, repeat});
        String payedLock = listView.getPageCache().get("payedlock");

        PaySalarySlipHelper.releaseSalarySlip(view(), Collections.singletonList(TASK), null, false, false, false,
            "payingA", payedLock);

        // Three rows change: the normal row, the repeat row and the repeat row's child move to
        // status "2". The released row, the calState-5 row and the org-51 row stay as they were.
        for (long id : new long[] {first, repeat, child}) {
            assertEquals("2", Store.find("hsas_caltable", id).getString("salarystatus"));
        }
        assertEquals("3", Store.find("hsas_caltable", released).getString("salarystatus"));
        assertEquals("1", Store.find("hsas_caltable", audited).getString("salarystatus"));
        assertEquals("1", Store.find("hsas_caltable", otherOrg).getString("salarystatus"));
        DynamicObject record = only("hsas_calsalarysliprecord", null);
        // The count is 2 although three rows changed, so the child row is not counted on its own.
        assertEquals(2, record.getInt("totalcount"));
        assertEquals("1", record.getString("operationtype"));
        DynamicObject taskBatch = only("hsas_caltasksalarybatch", new QFilter("record", "=", record.getPkValue()));
        assertEquals(2, taskBatch.getInt("totalcount"));
        // Loading ordered by operationtype puts the normal batch ("1") before the repeat batch
        // ("3").
        DynamicObject[] batches = BusinessDataServiceHelper.load("hsas_calsalaryslipbatch", "operationtype",
            new QFilter[] {new QFilter("caltaskbatch", "=", taskBatch.getPkValue())}, "operationtype");
        assertEquals("1", batches[0].getString("operationtype"));
        assertEquals("3", batches[1].getString("operationtype"));
        // Per-record data is cached under "SWC_CAL_SALARY_" + record pk. The repeat batch entry
        // lists only the repeat row's id.
        String recordCache = "SWC_CAL_SALARY_" + record.getPkValue();
        Map<?, ?> repeatBatch = SWCAppCache.get(recordCache).get("calbatch_" + batches[1].getPkValue(), Map.class);
        assertEquals("[" + repeat + "]", String.valueOf(repeatBatch.get("calTableIdList")));
        assertEquals(payedLock, SWCAppCache.get(recordCache).get("payedlock"));
        // The release service receives the record pk as its only argument.
        assertEquals(Arrays.asList((Object) record.getPkValue()),
            Arrays.asList(ServiceCalls.calls("calSalarySlipRelease").get(0).args));
        // On success the paying key is removed while the payedlock key stays.
        assertFalse(locks("paySalarySlip").containsKey("payingA"));
        assertTrue(locks("payedlock").containsKey(payedLock));
    }

    @Test
    public void releaseWithNothingToReleaseFreesBothLocks() {
        // The only row is already released, so nothing is released: both lock keys are removed and
        // no record is saved.
        calTable(8, "3", 0L, 50L);
        lock("paySalarySlip", "payingA");
        PaySalarySlipHelper.payedLock(listView, new Object[] {1L});
        PaySalarySlipHelper.releaseSalarySlip(view(), Collections.singletonList(TASK), null, false, false, false,
            "payingA", listView.getPageCache().get("payedlock"));
        assertTrue(locks("paySalarySlip").isEmpty());
        assertTrue(locks("payedlock").isEmpty());
        assertEquals(0, Store.count("hsas_calsalarysliprecord", null));
    }

    @Test
    public void recoverMarksTheReleasedRowsAndCountsEachTaskOnce() {
        // Rows a, b and b's child are released ("3") and move to "5". The unreleased row stays at
        // "1".
        long a = calTable(8, "3", 0L, 50L);
        long b = calTable(8, "3", 0L, 50L);
        long child = calTable(8, "3", b, 50L);
        long unreleased = calTable(8, "1", 0L, 50L);
        lock("recoverSalarySlip", "recoverA");

        PaySalarySlipHelper.recoverSalarySlip(Collections.singletonList((Object) TASK), null, "recoverA");

        for (long id : new long[] {a, b, child}) {
            assertEquals("5", Store.find("hsas_caltable", id).getString("salarystatus"));
        }
        assertEquals("1", Store.find("hsas_caltable", unreleased).getString("salarystatus"));
        DynamicObject record = only("hsas_calsalarysliprecord", null);
        // The record and the task batch count 2 (a and b), and recovery produces one batch with
        // operationtype "2".
        assertEquals(2, record.getInt("totalcount"));
        assertEquals("3", record.getString("operationtype"));
        assertEquals(2, only("hsas_caltasksalarybatch", null).getInt("totalcount"));
        DynamicObject batch = only("hsas_calsalaryslipbatch", null);
        assertEquals("2", batch.getString("operationtype"));
        assertEquals("3", batch.getString("salarystatus"));
        // The recover lock key is copied into the record cache, and the lock stays held while the
        // recover service runs.
        assertEquals("recoverA", SWCAppCache.get("SWC_CAL_SALARY_" + record.getPkValue()).get("recoverSalarySlip"));
        assertEquals(1, ServiceCalls.calls("calSalarySlipRecover").size());
        assertTrue(locks("recoverSalarySlip").containsKey("recoverA"));

        // Task 901 has no rows, so nothing is recovered and the lock key is freed.
        PaySalarySlipHelper.recoverSalarySlip(Collections.singletonList((Object) (TASK + 1)), null, "recoverA");
        assertTrue(locks("recoverSalarySlip").isEmpty());
    }

    @Test
    public void encryptionNeedsTheParameterAndTheManagerKey() {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(null);
        // With no salaryslip_encrypt parameter the check fails and cancels. That failure adds the
        // message at index 0.
        assertFalse(PaySalarySlipHelper.checkEncrypt(listView, args));
        assertTrue(args.isCancel());
        DynamicObject param = obj("hsbs_salaryparam");
        param.set("number", "salaryslip_encrypt");
        param.set("value", "{\"encryptlevel\":\"1\"}");
        save(param);
        args = new BeforeDoOperationEventArgs(null);
        // The parameter with encryptlevel "1" still fails until a hsas_secretkey object exists.
        // Its message is the second one, at index 1.
        assertFalse(PaySalarySlipHelper.checkEncrypt(listView, args));
        assertTrue(args.isCancel());
        assertEquals("error: 发布工资条失败，请先联系薪酬主管进行主管密钥设置。", listView.messages.get(1));
        save(obj("hsas_secretkey"));
        args = new BeforeDoOperationEventArgs(null);
        assertTrue(PaySalarySlipHelper.checkEncrypt(listView, args));
        assertFalse(args.isCancel());
        CalSalarySlipViewDTO dto = view();
        // Once the check passes, the DTO receives encryption level "1" and type "1".
        PaySalarySlipHelper.setCalSalarySlipView(listView, dto);
        assertEquals("1", dto.getEncryptLevel());
        assertEquals("1", dto.getEncryptType());
    }

    @Test
    public void aParameterChangeInProgressHoldsTheRelease() {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(null);
        // Returns true when the parameter lock is already held, so false here means the release is
        // not blocked.
        assertFalse(PaySalarySlipHelper.checkSalarySlipParameterLock(listView, args));
        DLock.create("salaryslipparameterlock").lock();
        assertTrue(PaySalarySlipHelper.checkSalarySlipParameterLock(listView, args));
        assertTrue(args.isCancel());
        assertEquals("error: 正在进行工资条数据加密方式配置，请稍后再试。", listView.messages.get(0));
    }

    @Test
    public void theDialogReturnsTheSlipSettingsAndKeepsTheReleaseRecord() {
        // The saved template's channel ("email") becomes the notify type in the DTO's message
        // list.
        DynamicObject template = obj("msg_template");
        template.set("msgchannel", "email");
        save(template);
        DynamicObject slipView = obj("hsbs_salaryslipview");
        slipView.set("enable", "1");
        slipView.set("issendbyauto", true);
        slipView.set("defaulttitle", "三月工资条");
        slipView.set("autoendnote", "请查收");
        slipView.set("isshowpayflow", true);
        slipView.set("vid", 71L);
        slipView.set("validduration", 30);
        slipView.set("ispushnotify", true);
        DynamicObjectCollection templates = slipView.getDynamicObjectCollection("msgtemplate");
        DynamicObject row = new DynamicObject(templates.getDynamicObjectType());
        row.set("fbasedataid_id", template.getPkValue());
        templates.add(row);
        save(slipView);
        // The version row with datastatus "1" points to the slip view, and the saved release
        // record links this version.
        DynamicObject slipViewV = obj("hsbs_salaryslipviewhis");
        slipViewV.set("bo", slipView.getPkValue());
        slipViewV.set("datastatus", "1");
        save(slipViewV);
        FormShowParameter parameter = new FormShowParameter();
        // Pay state "0" makes the confirm content warn that no pay details were generated.
        parameter.setCustomParam("paystate", "0");
        FormView dialog = new FormView("hsas_salaryslipdialog", parameter);
        dialog.getModel().setValue("salaryview", slipView);

        // The order matters: values are set, then the confirm builds the return data, then the
        // record is saved and the dialog is closed.
        PaySalarySlipHelper.setSalaryViewValue(dialog, dialog.getModel(), slipView);
        PaySalarySlipHelper.showOperationConfirm(dialog, dialog.getModel(), "1");
        PaySalarySlipHelper.saveSalarySlipReleaseRecord(dialog.getModel());

        Map<?, ?> returned = (Map<?, ?>) dialog.getReturnData();
        assertEquals("所选核算记录未生成发放明细，员工端工资条支付流向信息将为空，是否继续？", returned.get("content"));
        CalSalarySlipViewDTO dto = (CalSalarySlipViewDTO) returned.get("calSalarySlipView");
        assertEquals(Long.valueOf(71L), dto.getViewVId());
        assertEquals("三月工资条", dto.getCaption());
        assertEquals("email", dto.getMsgList().get(0).getNotifyType());
        assertEquals("hsas_releasesalaryslip", dto.getMsgList().get(0).getTplScenel());
        // A valid duration of 30 sets the invalid date about 30 days ahead. The millisecond gap is
        // divided by one day and rounded.
        assertEquals(30L, Math.round((dto.getInvalidDate().getTime() - new Date().getTime()) / 86400000.0));
        assertTrue(dialog.isClosed());
        DynamicObject record = only("hsas_releasesalsliprecord", null);
        assertEquals(slipViewV.getPkValue(), record.get("salaryviewv"));
        assertEquals("请查收", record.getString("remark"));
    }

    /**
     * Every row uses the shared salary-file version and pay state "3", with org and adminorg set
     * alike.
     */
    private long calTable(int calState, String salaryStatus, long mainId, long org) {
        DynamicObject row = obj("hsas_caltable");
        row.set("caltask", TASK);
        row.set("calstate", String.valueOf(calState));
        row.set("salarystatus", salaryStatus);
        row.set("paystate", "3");
        row.set("calmainid", mainId);
        row.set("org", org);
        row.set("adminorg", org);
        row.set("salaryfilev", fileV);
        return save(row);
    }

    private static CalSalarySlipViewDTO view() {
        return new CalSalarySlipViewDTO(70L, 71L, "三月工资条", "", new Date(), Collections.emptyList());
    }

    /**
     * Stores a map of key to "[1]" under the tag, in the cache region of the same name.
     */
    private static void lock(String tag, String key) {
        Map<String, String> map = new HashMap<>();
        map.put(key, "[1]");
        SWCAppCache.get(tag).put(tag, map);
    }

    private static Map<?, ?> locks(String tag) {
        return SWCAppCache.get(tag).get(tag, Map.class);
    }

    /**
     * A null filter loads every object of the entity. The assertion requires exactly one.
     */
    private static DynamicObject only(String entity, QFilter filter) {
        DynamicObject[] objs = BusinessDataServiceHelper.load(entity, null, new QFilter[] {filter});
        assertEquals(1, objs.length);
        return objs[0];
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getLong("id");
    }
}
