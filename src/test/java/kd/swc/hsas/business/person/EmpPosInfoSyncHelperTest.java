/*
 * Checks how EmpPosInfoSyncHelper reacts when a job record (hsas_empposinfo) or a position-org
 * relation (hsas_empposorgrel) is added or edited. Adding one closes the previous record the day
 * before the new start, and repoints the person or salary file at the new record and its entry.
 * Editing one must leave a later or latest pointer in place. Every record is saved to Store with a
 * fixed id under person 1 and salary file 5, so the assertions can find it again by that id.
 */
package kd.swc.hsas.business.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class EmpPosInfoSyncHelperTest {

    /**
     * Saved in setUp; pointPersonAt edits and re-saves this same object.
     */
    private DynamicObject person;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        person = save(obj("hsas_person", 1L, "status", "C"));
    }

    @Test
    public void aNewLaterPrimaryRecordClosesThePreviousOneAndBecomesThePersons() {
        // Before the change, the old primary record 10 started 2018-01-01 and the person points at
        // it and its entry 100; the new primary record 11 starts 2022-03-01 with entry 110.
        DynamicObject old = save(empPosInfo(10L, true, "2018-01-01"));
        save(ent(100L, 10L));
        pointPersonAt(10L, 100L);
        DynamicObject added = save(empPosInfo(11L, true, "2022-03-01"));
        DynamicObject addedEnt = save(ent(110L, 11L));
        // 任职经历保存操作的数据包：引用为完整的对象
        addedEnt.set("empposinfo", added);
        addedEnt.set("person", Store.find("hsas_person", 1L));

        EmpPosInfoSyncHelper.updateSecEmpPosInfoAndPersonWhenAddNewEmpPosInfo(addedEnt);

        DynamicObject p = Store.find("hsas_person", 1L);
        assertEquals(11L, p.getLong("empposinfo.id"));
        assertEquals(110L, p.getLong("empposinfoent.id"));
        DynamicObject closed = Store.find("hsas_empposinfo", old.getPkValue());
        // The old record closes the day before the new start: 2022-03-01 minus one day is
        // 2022-02-28, as 2022 is not a leap year.
        assertEquals(Date.valueOf("2022-02-28"), closed.getDate("posenddate"));
        // The closed record's vid leads to a history row whose bo is the record's own id 10,
        // marked as the last version.
        DynamicObject version = Store.find("hsas_empposinfohis", closed.getLong("vid"));
        assertEquals(10L, version.getLong("bo"));
        assertTrue(version.getBoolean("islastversion"));
    }

    @Test
    public void aNewPositionOrgRelationClosesThePreviousOneAndBecomesTheSalaryFiles() {
        // Relation 20, from 2018 under job record 10, has entry 200, and the salary file points at
        // both; the new relation 21 starts 2023-07-01 with entry 210.
        save(empPosInfo(10L, true, "2018-01-01"));
        DynamicObject oldRel = save(rel(20L, 10L, true, "2018-01-01"));
        save(relEnt(200L, 20L));
        save(obj("hsas_salaryfile", 5L, "empposinfo", 20L, "empposinfoent", 200L));
        DynamicObject newRel = save(rel(21L, 10L, true, "2023-07-01"));
        DynamicObject newRelEnt = save(relEnt(210L, 21L));
        newRelEnt.set("empposorgrel", Store.find("hsas_empposorgrel", 21L));

        EmpPosInfoSyncHelper.updateSecEmpPosOrgRelAndSalaryFileWhenAddNewEmpPosOrgRel(newRelEnt);

        DynamicObject file = Store.find("hsas_salaryfile", 5L);
        // On the salary file, the empposinfo and empposinfoent fields hold relation ids, here 21
        // and 210, and the old relation ends on 2023-06-30.
        assertEquals(newRel.getPkValue(), file.getLong("empposinfo.id"));
        assertEquals(210L, file.getLong("empposinfoent.id"));
        assertEquals(Date.valueOf("2023-06-30"), Store.find("hsas_empposorgrel", oldRel.getPkValue()).getDate("posenddate"));
        // 旧调岗信息对应的员工任职信息同步截止日期
        assertEquals(Date.valueOf("2023-06-30"), Store.find("hsas_empposinfo", 10L).getDate("posenddate"));
    }

    @Test
    public void editingTheCurrentRecordKeepsThePersonsLatestJobEntry() {
        // Job record 10 has two entries, and the person points at the later one, 101.
        save(empPosInfo(9L, true, "2015-01-01"));
        DynamicObject current = save(empPosInfo(10L, true, "2020-01-01"));
        save(ent(100L, 10L));
        save(ent(101L, 10L));
        pointPersonAt(10L, 101L);

        EmpPosInfoSyncHelper.updateSecEmpPosInfoAndPersonWhenModifyEmpPosInfo(current);

        assertEquals(101L, Store.find("hsas_person", 1L).getLong("empposinfoent.id"));
    }

    @Test
    public void editingASalaryFilesCurrentRelationLeavesAPersonsLaterRecord() {
        // The person's current record is 12 from 2022, while relations 19 and 20 hang off the
        // older record 10; editing relation 20 must not pull the person back to 10, and the file
        // stays on 20.
        save(empPosInfo(10L, true, "2020-01-01"));
        save(ent(100L, 10L));
        save(empPosInfo(12L, true, "2022-01-01"));
        save(ent(120L, 12L));
        pointPersonAt(12L, 120L);
        save(rel(19L, 10L, true, "2015-01-01"));
        DynamicObject current = save(rel(20L, 10L, true, "2020-01-01"));
        save(obj("hsas_salaryfile", 5L, "empposinfo", 20L));

        EmpPosInfoSyncHelper.updateSecEmpPosOrgRelAndSalaryFileWhenModifyEmpPosOrgRel(current);

        DynamicObject p = Store.find("hsas_person", 1L);
        assertEquals(12L, p.getLong("empposinfo.id"));
        assertEquals(120L, p.getLong("empposinfoent.id"));
        assertEquals(20L, Store.find("hsas_salaryfile", 5L).getLong("empposinfo.id"));
    }

    private void pointPersonAt(long empPosInfoId, long entId) {
        person.set("empposinfo", empPosInfoId);
        person.set("empposinfoent", entId);
        save(person);
    }

    private static DynamicObject empPosInfo(long id, boolean primary, String start) {
        return obj("hsas_empposinfo", id, "person", 1L, "isprimary", primary, "posstartdate", Date.valueOf(start));
    }

    private static DynamicObject ent(long id, long empPosInfoId) {
        return obj("hsas_empposinfoent", id, "person", 1L, "empposinfo", empPosInfoId);
    }

    /**
     * The empposinfo field is filled by looking the job record up in Store, so that record must be
     * saved first.
     */
    private static DynamicObject rel(long id, long empPosInfoId, boolean primary, String start) {
        return obj("hsas_empposorgrel", id, "salaryfile", 5L, "person", 1L, "isprimary", primary, "posstartdate",
            Date.valueOf(start), "empposinfo", Store.find("hsas_empposinfo", empPosInfoId));
    }

    private static DynamicObject relEnt(long id, long relId) {
        return obj("hsas_empposorgrelentry", id, "empposorgrel", relId);
    }

    /**
     * values are alternating field name and value pairs; an odd count makes values[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject obj(String entity, long id, Object... values) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    /**
     * Returns the same object so a call can save and keep it in one step.
     */
    private static DynamicObject save(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }
}
