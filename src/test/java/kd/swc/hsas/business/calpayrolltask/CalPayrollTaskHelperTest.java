/*
 * Tests CalPayrollTaskHelper on one payroll task saved in setUp with a number, name, org and task
 * status. The tests cover counting, listing and deleting the task's calculation rows with their
 * linked records, building and gating the list form for those rows, starting a first or later
 * rebuild after a rule version change, and composing task numbers from a period prefix and a
 * serial index.
 */
package kd.swc.hsas.business.calpayrolltask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.ServiceCalls;
import kd.bos.standin.Store;

public class CalPayrollTaskHelperTest {
    private long taskId;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        DynamicObject org = obj("bos_org");
        org.set("name", "总部");
        save(org);
        DynamicObject task = obj("hsas_calpayrolltask");
        task.set("number", "M.20261101.0001");
        task.set("name", "11月工资");
        task.set("org", org);
        task.set("taskstatus", "1");
        taskId = save(task);
    }

    @Test
    public void removingCalPersonsDeletesTheirRowsChildrenAndRecordsAndRecounts() {
        // Rows as (file, calstate, main row): a is a main row in state 1 and aChild hangs under
        // it; b, c and d are main rows in states 5, 1 and 11.
        long a = calTable(501L, 1, 0L);
        long aChild = calTable(501L, 1, a);
        long b = calTable(502L, 5, 0L);
        long c = calTable(503L, 1, 0L);
        long d = calTable(504L, 11, 0L);
        // One record of each linked entity; the operation log points at the child row, the other
        // two at a.
        for (String entity : new String[] {"hsas_allotfeedback", "hsas_calbizdatarel", "hsas_calitemoperatelog"}) {
            DynamicObject rec = obj(entity);
            rec.set("caltableid", entity.equals("hsas_calitemoperatelog") ? aChild : a);
            save(rec);
        }

        // Only main rows in state 1 are listed, so aChild, b and d are left out; sorting makes the
        // comparison independent of the returned order.
        assertEquals(Arrays.asList(a, c), sorted(CalPayrollTaskHelper.getCalTableIds(taskId)));
        // File ids come from rows of every state; 501, shared by a and aChild, appears once in the
        // set.
        assertEquals(new HashSet<>(Arrays.asList(501L, 502L, 503L, 504L)),
            CalPayrollTaskHelper.getSalaryFileIds(taskId));
        // The two uncalculated persons are a and c; aChild, though in state 1, is not counted.
        assertEquals(2, CalPayrollTaskHelper.countUncalPerson(taskId));
        assertEquals(1, CalPayrollTaskHelper.countSettlePerson(taskId));

        // Deleting a also removes aChild and every linked record of both, including the log that
        // points at aChild.
        CalPayrollTaskHelper.deleteCalPerson(taskId, new ArrayList<>(Collections.singletonList(a)));

        assertNull(Store.find("hsas_caltable", a));
        assertNull(Store.find("hsas_caltable", aChild));
        assertNotNull(Store.find("hsas_caltable", b));
        for (String entity : new String[] {"hsas_allotfeedback", "hsas_calbizdatarel", "hsas_calitemoperatelog"}) {
            assertEquals(entity, 0, Store.count(entity, new QFilter[0]));
        }
        assertEquals(3, CalPayrollTaskHelper.getStatusMap(taskId).get("calpersoncount"));
        assertEquals(1, CalPayrollTaskHelper.countUncalPerson(taskId));
        assertEquals("11月工资", CalPayrollTaskHelper.queryTaskInfoById(taskId).getString("name"));
        assertEquals(Arrays.asList(c), CalPayrollTaskHelper.getCalTableIds(taskId));
        assertTrue(Store.find("hsas_caltable", d) != null);
    }

    @Test
    public void theListFormCarriesTheTaskInfo() {
        FormShowParameter form = CalPayrollTaskHelper.getCalTableListForm(taskId);
        assertEquals("hsas_caltablelist", form.getFormId());
        assertEquals("M.20261101.0001", form.getCustomParam("payrolltaskdatanumber"));
        assertEquals("11月工资", form.getCustomParam("name"));
        assertEquals("总部", form.getCustomParam("orgName"));
        assertEquals(taskId, (long) form.getCustomParam("payrolltaskdataid"));
        assertNull(CalPayrollTaskHelper.getCalTableListForm(999L));
    }

    @Test
    public void openingTheListIsGatedOnTheRebuildState() {
        // shownForms and confirmListeners on the view let the test see what each call did.
        FormView view = new FormView("hsas_calpayrolltask");
        AbstractFormPlugin plugin = new AbstractFormPlugin() {
        };
        plugin.setView(view);
        FormShowParameter form = CalPayrollTaskHelper.getCalTableListForm(taskId);

        // With no caltablestatus set on the task, the form is shown at once.
        CalPayrollTaskHelper.checkCalTableState(plugin, taskId, form);
        assertEquals(Collections.singletonList(form), view.shownForms);

        // Status "2" asks for confirmation with callback datarebuildloading instead of showing the
        // form.
        setTask("caltablestatus", "2");
        CalPayrollTaskHelper.checkCalTableState(plugin, taskId, form);
        assertEquals("datarebuildloading", view.confirmListeners.get(0).getCallBackId());

        // Status "3" asks with callback datarebuildexception; over the three calls the form was
        // shown only once.
        setTask("caltablestatus", "3");
        CalPayrollTaskHelper.checkCalTableState(plugin, taskId, form);
        assertEquals("datarebuildexception", view.confirmListeners.get(1).getCallBackId());
        assertEquals(1, view.shownForms.size());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theFirstRebuildRecordsTheChangeAndHandsTheRuleItemsOn() {
        // Each rule version holds one entry whose salaryitem is a plain string, so the handed-on
        // items can be read back with getString.
        long oldV = calRule("A");
        long newV = calRule("B");
        Timestamp now = Timestamp.valueOf("2026-12-01 10:00:00");

        // Arguments in order: task, new rule version, old rule version, 1L and the modify time.
        CalPayrollTaskHelper.rebuildCalTableFirst(taskId, newV, oldV, 1L, now);

        DynamicObject change = BusinessDataServiceHelper.load("hsas_caltaskrulevchg", null, null)[0];
        assertEquals(taskId, change.getLong("caltask"));
        assertEquals(newV, change.getLong("calrulevnew"));
        DynamicObject rebuild = BusinessDataServiceHelper.load("hsas_caltaskrebuildrec", null, null)[0];
        assertEquals(change.getPkValue(), rebuild.get("caltaskrulevchg"));
        assertEquals("2", Store.find("hsas_calpayrolltask", taskId).getString("caltablestatus"));
        // The recorded rebuildCalTable call receives the task, the new rebuild record, a map of
        // old and new rule items, and true for a first rebuild.
        Object[] args = ServiceCalls.calls("rebuildCalTable").get(0).args;
        assertEquals(taskId, args[0]);
        assertEquals(rebuild.getPkValue(), args[1]);
        Map<String, DynamicObjectCollection> items = (Map<String, DynamicObjectCollection>) args[2];
        assertEquals("A", items.get("calRulevOldItems").get(0).getString("salaryitem"));
        assertEquals("B", items.get("calRulevNewItems").get(0).getString("salaryitem"));
        assertEquals(true, args[3]);
    }

    @Test
    public void aLaterRebuildRetriesOnlyTheRowsThatFailed() {
        FormView view = new FormView("hsas_calpayrolltask");
        // Before any rule version change is recorded for the task, a later rebuild shows an error
        // message.
        CalPayrollTaskHelper.rebuildCalTableOther(taskId, view);
        assertTrue(view.messages.get(0).startsWith("error: 重构数据丢失"));

        DynamicObject change = obj("hsas_caltaskrulevchg");
        change.set("caltask", taskId);
        change.set("calrulevold", calRule("A"));
        change.set("calrulevnew", calRule("B"));
        change.set("modifytime", Timestamp.valueOf("2026-12-01 10:00:00"));
        long changeId = save(change);
        DynamicObject rebuild = obj("hsas_caltaskrebuildrec");
        rebuild.set("caltaskrulevchg", changeId);
        rebuild.set("createtime", Timestamp.valueOf("2026-12-01 10:00:00"));
        long rebuildId = save(rebuild);
        // Two row results under the rebuild record: caltable 701 saved with issuccess "1" and 702
        // with "0".
        for (long[] r : new long[][] {{701L, 1L}, {702L, 0L}}) {
            DynamicObject result = obj("hsas_caltaskoprsrec");
            result.set("rebuildrec", rebuildId);
            result.set("caltable", r[0]);
            result.set("issuccess", String.valueOf(r[1]));
            save(result);
        }

        CalPayrollTaskHelper.rebuildCalTableOther(taskId, view);

        Object[] args = ServiceCalls.calls("rebuildCalTable").get(0).args;
        assertEquals(false, args[3]);
        // The call gets false as its fourth argument and, as its fifth, the caltables of results
        // saved with issuccess "1", here only 701.
        assertEquals(Collections.singleton(701L), args[4]);
        // A second rebuild record is written beside the one saved above, and the task again goes
        // to status "2".
        assertEquals(2, Store.count("hsas_caltaskrebuildrec", new QFilter[0]));
        assertEquals("2", Store.find("hsas_calpayrolltask", taskId).getString("caltablestatus"));
    }

    @Test
    public void taskNumbersFollowThePeriodPrefixAndTheSerial() {
        DynamicObject frequency = obj("hsbs_calfrequency");
        frequency.set("type", "MONTH");
        save(frequency);
        DynamicObject task = obj("hsas_calpayrolltask");
        task.set("payrolldate", Timestamp.valueOf("2026-11-15 00:00:00"));
        task.set("calcount", 2);
        task.set("periodcategory", "1");
        task.set("calfrequency", frequency);

        // A number is prefix, dot, four-digit serial; the prefix is M for periodcategory "1" or T
        // for "0", a dot, the payroll date's year and month, and calcount padded to two digits,
        // here 02.
        assertEquals("M.20261102.0001", CalPayrollTaskHelper.getCalTaskNumber(task));
        // After indexes 1 and 4 are saved for the prefix, the next index is 5.
        CalPayrollTaskHelper.saveSerialNumber(1, "M.20261102", "hsas_calpayrolltask");
        CalPayrollTaskHelper.saveSerialNumber(4, "M.20261102", "hsas_calpayrolltask");
        assertEquals(5, CalPayrollTaskHelper.getSerialIndex("M.20261102"));

        // calfrequency given as a primary key instead of an object still yields the M prefix.
        task.set("calfrequency", frequency.getPkValue());
        Map<String, Object> auto = CalPayrollTaskHelper.getCalTaskNumberMap(task);
        assertEquals("M.20261102.0005", auto.get("number"));
        assertEquals(5, auto.get("serialIndex"));

        task.set("calfrequency", frequency);
        // The T prefix has no saved serials, so its number starts again at 0001.
        task.set("periodcategory", "0");
        assertEquals("T.20261102.0001", CalPayrollTaskHelper.getCalTaskNumber(task));

        // 修改已有任务时前缀不变则沿用原编号
        task.set("id", taskId);
        task.set("calcount", 1);
        task.set("periodcategory", "1");
        Map<String, Object> kept = CalPayrollTaskHelper.getSerialNumber(task, false);
        assertEquals("M.20261101.0001", kept.get("number"));
        assertEquals(-1, kept.get("serialIndex"));
    }

    /**
     * Saves a rule version with one item entry whose salaryitem is the given string; returns its
     * key.
     */
    private long calRule(String item) {
        DynamicObject rule = obj("hsas_calrulehis");
        rule.getDynamicObjectCollection("calruleitementry").addNew().set("salaryitem", item);
        return save(rule);
    }

    private void setTask(String field, Object value) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "hsas_calpayrolltask");
        task.set(field, value);
        save(task);
    }

    /**
     * Saves a calculation row of the task for a file, in a calstate, under a main row id, 0 for a
     * main row.
     */
    private long calTable(long fileId, int calState, long mainId) {
        DynamicObject calTable = obj("hsas_caltable");
        calTable.set("caltask", taskId);
        calTable.set("salaryfile", fileId);
        calTable.set("calstate", calState);
        calTable.set("calmainid", mainId);
        return save(calTable);
    }

    private static List<Long> sorted(List<Long> ids) {
        List<Long> list = new ArrayList<>(ids);
        list.sort(null);
        return list;
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return (Long) obj.getPkValue();
    }
}
