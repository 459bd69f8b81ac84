/*
 * Tests the checks run before editing a salary file sub-table record: selection and permission,
 * the status of the record and its file, and whether the record is locked by another edit.
 * Messages collect on one list view, so each test reads them by position in the order the checks
 * run.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class SalaryFileSubTableServiceHelperTest {

    private FormView list;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        DynamicObject user = obj("bos_user", 1L);
        // User 1 holds one permission item on hsas_salarystruhis, and with it the edit checks
        // pass.
        user.getDynamicObjectCollection("permitementry").addNew().set("entity", "hsas_salarystruhis");
        user.getDynamicObjectCollection("permitementry").get(0).set("permitem", "4715a0df000000ac");
        save(user);
        save(obj("hsbs_paysubject", 40L, "currency", 41L));
        save(obj("hsas_salaryfile", 5L, "number", "SF005", "person", 1L, "paysubject", 40L, "status", "C"));
        // File 6 has status E and drives the abandoned-file message.
        save(obj("hsas_salaryfile", 6L, "number", "SF006", "status", "E"));
        list = new FormView("hsas_salarystruhis");
    }

    @Test
    public void onlyOneSelectedRecordMayBeEditedWithThePermission() {
        // Two selections of the same id count as one record and pass.
        assertTrue(verify(rows(7L, 7L)));
        assertFalse(verify(rows(7L, 8L)));
        assertEquals("tip: 只能选中单条记录修改！", list.messages.get(0));
        assertFalse(verify(rows()));
        assertEquals("tip: 请选择要执行的数据！", list.messages.get(1));

        // User 2 has no permission entries, so the check fails and cancels the operation.
        save(obj("bos_user", 2L));
        RequestContext.get().setUserId("2");
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(null);
        assertFalse(SalaryFileSubTableServiceHelper.verifyPermAndIsSelected(args, list, rows(7L),
            "hsas_salarystruhis"));
        assertTrue(args.isCancel());
        assertEquals("error: 很抱歉，您没有[修改]的操作权限，请联系管理员！", list.messages.get(2));
    }

    @Test
    public void abandonedFilesAndDataAreNotEdited() {
        BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(null);
        assertTrue(SalaryFileSubTableServiceHelper.verifyHisDataStatus(args, list, sub(5L, "1")));
        // All calls share one args object; the test expects it cancelled after the failing ones.
        assertFalse(SalaryFileSubTableServiceHelper.verifyHisDataStatus(args, list, sub(6L, "1")));
        assertEquals("tip: 档案编号SF006: 该档案已废弃，不能修改！", list.messages.get(0));
        // A data status of -1 is rejected even though file 5 passes.
        assertFalse(SalaryFileSubTableServiceHelper.verifyHisDataStatus(args, list, sub(5L, "-1")));
        assertEquals("tip: 废弃状态的数据不能修改！", list.messages.get(1));
        assertFalse(SalaryFileSubTableServiceHelper.verifyHisDataStatus(args, list, null));
        assertTrue(args.isCancel());
    }

    @Test
    public void aRecordLockedByAnotherEditOpensForViewing() {
        DynamicObject sub = sub(5L, "1");
        // Without a lock the form opens for editing, with the file id, person id and the currency
        // of the file's pay subject as custom parameters.
        BaseShowParameter free = SalaryFileSubTableServiceHelper.getBaseShowParameter("300", "hsas_salarystruhis_m", sub);
        assertEquals(OperationStatus.EDIT, free.getStatus());
        assertEquals("300", free.getPkId());
        assertEquals("5", free.getCustomParam("salaryfileid"));
        assertEquals("1", free.getCustomParam("personid"));
        assertEquals("41", free.getCustomParam("currency"));

        // Locks key 77, the record's bo value, on hsas_salarystru for modify; after that the same
        // call opens the form for viewing.
        assertTrue(DataMutex.create().require("77", "default_netctrl", "hsas_salarystru", "modify"));
        BaseShowParameter locked = SalaryFileSubTableServiceHelper.getBaseShowParameter("300", "hsas_salarystruhis_m",
            sub);
        assertEquals(OperationStatus.VIEW, locked.getStatus());
    }

    private boolean verify(ListSelectedRowCollection rows) {
        // Each call gets fresh args, so a cancel from one check cannot affect the next.
        return SalaryFileSubTableServiceHelper.verifyPermAndIsSelected(new BeforeDoOperationEventArgs(null), list,
            rows, "hsas_salarystruhis");
    }

    private static DynamicObject sub(long salaryFileId, String dataStatus) {
        // The record has id 300 and bo 77 and links to the stored file object, whose number and
        // status the checks read.
        return obj("hsas_salarystruhis", 300L, "bo", 77L, "salaryfile", Store.find("hsas_salaryfile", salaryFileId),
            "datastatus", dataStatus);
    }

    private static ListSelectedRowCollection rows(Long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        return rows;
    }

    private static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    private static DynamicObject save(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }
}
