/*
 * Runs CalPersonAddTask through JobClient against salary files inserted straight into the swc
 * tables, then checks which file ids the task passes to the recorded addCalPerson call and what
 * progress it leaves in the hsas app cache. setUp saves super user 1, a pay task for payroll group
 * 10, and four files. SF001 and SF002 sit under org 1, admin org 2 and group 7, SF003 under org 5,
 * admin org 6 and group 8, and TMP01 under the same units as the first two. Each test saves an add
 * rule with an add method and one filter row, then dispatches the task with the task id and rule
 * id.
 */
package kd.swc.hsas.business.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.ServiceCalls;
import kd.bos.standin.Store;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class CalPersonAddTaskTest {
    /**
     * Set in setUp and read by run, progress, addedFiles and calTable.
     */
    private long taskId;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        user(1L, true);
        DynamicObject task = obj("hsas_calpayrolltask");
        task.set("payrollgroup", 10L);
        task.set("startdate", Timestamp.valueOf("2026-11-01 00:00:00"));
        task.set("enddate", Timestamp.valueOf("2026-11-30 00:00:00"));
        taskId = save(task);
        file(1001L, "SF001", 1L, 2L, 7L, "1");
        file(1002L, "SF002", 1L, 2L, 7L, "1");
        file(1003L, "SF003", 5L, 6L, 8L, "1");
        file(1004L, "TMP01", 1L, 2L, 7L, "1");
    }

    @Test
    public void addsTheRuleFilesNotYetInTheTask() {
        // SF% matches 1001, 1002 and 1003, but 1002 already has a cal person in the task, so only
        // the other two are added and the progress total is 2.
        calTable(1002L, 1);
        run(rule("0", "number", "like", "SF%"));
        assertEquals(ids(1001L, 1003L), addedFiles());
        CalPersonAddProgressInfo progress = progress();
        // A finished run leaves status 0, while the no-match and failure tests expect 2.
        assertEquals(0, progress.getStatus());
        assertEquals(2, progress.getTotal());
    }

    @Test
    public void addMethodOneDeletesTheCalPersonsFirst() {
        // With add method "1" the state-1 row is deleted before adding and the state-5 row is
        // kept, so 1002 still counts as in the task and is not added again.
        long uncal = calTable(1001L, 1);
        long audited = calTable(1002L, 5);
        run(rule("1", "number", "like", "SF%"));
        assertEquals(null, Store.find("hsas_caltable", uncal));
        assertTrue(Store.find("hsas_caltable", audited) != null);
        assertEquals(ids(1001L, 1003L), addedFiles());
        // The count of 1 matches the one row left after the deletion.
        assertEquals(1, Store.find("hsas_calpayrolltask", taskId).getInt("calpersoncount"));
    }

    @Test
    public void aReferenceFieldRuleMatchesThroughTheReferencedEntity() {
        DynamicObject person = obj("hsas_person");
        person.set("name", "张三");
        long personId = save(person);
        // Only file 1003 is linked to the saved person.
        DB.execute(DBRoute.of("swc"), "UPDATE T_HSAS_SALARYFILEHIS SET FPERSONID = ? WHERE FID = 1003",
            new Object[] {personId});
        // The person.name field path is matched through the referenced hsas_person row.
        run(rule("0", "person.name", "=", "张三"));
        assertEquals(ids(1003L), addedFiles());
    }

    @Test
    public void aFileWithoutPrimaryPositionIsAdded() {
        // Setting the primary flag of file 1004's position relation to '0' does not keep the file
        // out.
        DB.execute(DBRoute.of("swc"), "UPDATE T_HSAS_EMPPOSORGRELHIS SET FISPRIMARY = '0' WHERE FSALARYFILEID = 1004",
            null);
        run(rule("0", "number", "=", "TMP01"));
        assertEquals(ids(1004L), addedFiles());
    }

    @Test
    public void aUserSeesOnlyTheFilesOfHisOrgsAndGroups() {
        // User 2 is not a super user and has two org rows: dept 1 with group 0, and dept 2 with
        // group 7.
        DynamicObject user = user(2L, false);
        for (long[] row : new long[][] {{1L, 0L}, {2L, 7L}}) {
            DynamicObject r = user.getDynamicObjectCollection("entryentity").addNew();
            r.set("dpt", row[0]);
            r.set("empgroup", row[1]);
        }
        save(user);
        RequestContext.get().setUserId("2");
        long rule = rule("0", "number", "like", "SF%");
        // With no permission item the task adds nothing.
        run(rule);
        assertTrue(ServiceCalls.calls("addCalPerson").isEmpty());
        // The same user object gets a permission item on hsas_caltablelist and is saved again,
        // then the same rule runs once more.
        DynamicObject item = user.getDynamicObjectCollection("permitementry").addNew();
        item.set("entity", "hsas_caltablelist");
        item.set("permitem", "13MFXPK6=4IK");
        save(user);
        run(rule);
        // Files 1001 and 1002 (org 1, admin org 2, group 7) are added, and 1003 (org 5, admin org
        // 6, group 8) is left out.
        assertEquals(ids(1001L, 1002L), addedFiles());
    }

    @Test
    public void noMatchingFileGivesStatusTwo() {
        run(rule("0", "number", "like", "XX%"));
        assertTrue(ServiceCalls.calls("addCalPerson").isEmpty());
        assertEquals(2, progress().getStatus());
        assertEquals(0, progress().getTotal());
    }

    @Test
    public void aFailureGivesStatusTwo() {
        // The test never created a rule with this id, so the run ends with status 2 and no add
        // call.
        run(424242L);
        assertEquals(2, progress().getStatus());
        assertTrue(ServiceCalls.calls("addCalPerson").isEmpty());
    }

    private void run(long ruleId) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(CalPersonAddTask.class.getName());
        Map<String, Object> params = new HashMap<>();
        params.put("calTaskId", taskId);
        params.put("ruleHisId", ruleId);
        job.setParams(params);
        // The assertions read results right after dispatch returns.
        JobClient.dispatch(job);
    }

    private CalPersonAddProgressInfo progress() {
        // Progress is stored per pay task under this key.
        return SWCAppCache.get("hsas").get("cache_addperson_key_" + taskId, CalPersonAddProgressInfo.class);
    }

    @SuppressWarnings("unchecked")
    private List<Long> addedFiles() {
        List<ServiceCalls.Call> calls = ServiceCalls.calls("addCalPerson");
        // Expects exactly one call, with the task id as its first argument and the list of file
        // ids as its second. The list is copied and sorted so the comparison ignores order.
        assertEquals(1, calls.size());
        assertEquals(taskId, calls.get(0).args[0]);
        List<Long> files = new ArrayList<>((List<Long>) calls.get(0).args[1]);
        files.sort(null);
        return files;
    }

    private static List<Long> ids(Long... ids) {
        List<Long> list = new ArrayList<>();
        for (Long id : ids) {
            list.add(id);
        }
        return list;
    }

    private long rule(String addMethod, String field, String cp, String value) {
        DynamicObject rule = obj("hsas_calperaddcfghis");
        rule.set("addmethod", addMethod);
        // The field, compare type and value are inserted without escaping, so they must not
        // contain quotes or backslashes.
        rule.set("rulecontent", "{\"filterRow\":[{\"fieldName\":\"" + field + "\",\"compareType\":\"" + cp
            + "\",\"value\":[{\"value\":\"" + value + "\"}]}]}");
        return save(rule);
    }

    private long calTable(long fileId, int calState) {
        DynamicObject calTable = obj("hsas_caltable");
        calTable.set("caltask", taskId);
        calTable.set("salaryfile", fileId);
        calTable.set("calstate", calState);
        calTable.set("calmainid", 0L);
        return save(calTable);
    }

    private static DynamicObject user(long id, boolean superUser) {
        DynamicObject user = obj("bos_user");
        // The explicit id is what the user ids "1" and "2" in the request context refer to.
        user.set("id", id);
        user.set("issuperuser", superUser);
        // The user is saved at once, and callers may add rows and save it again.
        save(user);
        return user;
    }

    private static void file(long id, String number, long org, long adminOrg, long empGroup, String primary) {
        Timestamp start = Timestamp.valueOf("2026-01-01 00:00:00");
        Timestamp end = Timestamp.valueOf("2999-12-31 00:00:00");
        // The version id is id+1, and payroll group 10 matches the pay task. The validity range
        // encloses the task period.
        DB.execute(DBRoute.of("swc"), "INSERT INTO T_HSAS_SALARYFILEHIS (FID, FVID, FNUMBER, FORGID, FADMINORGID, "
            + "FEMPGROUPID, FPAYROLLGROUPID, FBRED, FBRLED) VALUES (?, ?, ?, ?, ?, ?, 10, ?, ?)",
            new Object[] {id, id + 1, number, org, adminOrg, empGroup, start, end});
        // The relation row's FID is id+10, the same FID the entry history row gets below.
        DB.execute(DBRoute.of("swc"), "INSERT INTO T_HSAS_EMPPOSORGRELHIS (FID, FVID, FSALARYFILEID, FPOSSTARTDATE, "
            + "FISPRIMARY, FBRED, FBRLED) VALUES (?, ?, ?, ?, ?, ?, ?)",
            new Object[] {id + 10, id + 11, id, start, primary, start, end});
        DB.execute(DBRoute.of("swc"), "INSERT INTO T_HSAS_EMPPOSORGENTRYHIS (FID, FVID, FBRED, FBRLED) "
            + "VALUES (?, ?, ?, ?)", new Object[] {id + 10, id + 12, start, end});
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static long save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        // The primary key is the one assigned during the save.
        return (Long) obj.getPkValue();
    }
}
