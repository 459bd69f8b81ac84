/*
 * Tests salary file database lookups. The first test fills the tables with SQL and checks which
 * related record ids are gathered for files 1 and 2 after a save operation, and which single id
 * per entity belongs to one file; the second checks the duplicate-key check over saved files.
 */
package kd.swc.hsas.business.salaryfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class SalaryFileDBHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
    }

    @Test
    public void theIdsLinkedToSavedFilesAreReadBySql() {
        sql("INSERT INTO T_HSAS_SALARYFILE (FID, FPERSONID) VALUES (1, 7), (2, 8), (3, 9)");
        // Cost allocation 31 belongs to file 3, which is not among the saved files, so it must not
        // be returned.
        sql("INSERT INTO T_HSAS_COSTALLOT (FID, FSALARYFILEID) VALUES (11, 1), (31, 3)");
        sql("INSERT INTO T_HSAS_PAYSETTING (FID, FSALARYFILEID) VALUES (12, 1)");
        sql("INSERT INTO T_HSAS_SALARYSTRU (FID, FSALARYFILEID) VALUES (13, 1), (23, 2)");
        sql("INSERT INTO T_HSAS_REGULARITEM (FID, FSALARYFILEID) VALUES (14, 1)");
        sql("INSERT INTO T_HSAS_ORGNEMPGROUP (FID, FSALARYFILEID) VALUES (15, 1)");
        // 任职记录须与档案的计薪人员一致
        sql("INSERT INTO T_HSAS_EMPPOSORGREL (FID, FPERSONID, FSALARYFILEID) VALUES (16, 7, 1), (26, 9, 2)");
        // Entry 27 belongs to relation 26, which is left out, so it is left out too.
        sql("INSERT INTO T_HSAS_EMPPOSORGENTRY (FENTRYID, FID) VALUES (17, 16), (27, 26)");
        // The files carry only their ids; the related ids are read from the tables by those ids.
        DynamicObject[] saved = {file(1L), file(2L)};

        Map<String, List<Long>> ids = SWCSalaryFileServiceHelper.getSalaryFileMultiEntityPkIds(
            new EndOperationTransactionArgs("save", saved));

        assertEquals(Arrays.asList(1L, 2L), ids.get("hsas_salaryfile"));
        assertEquals(Collections.singletonList(11L), ids.get("hsas_costallot"));
        assertEquals(Collections.singletonList(12L), ids.get("hsas_paysetting"));
        // Both files have a structure record, and sorting keeps the check independent of query
        // order.
        assertEquals(Arrays.asList(13L, 23L), sorted(ids.get("hsas_salarystru")));
        assertEquals(Collections.singletonList(14L), ids.get("hsas_regularitem"));
        assertEquals(Collections.singletonList(16L), ids.get("hsas_empposorgrel"));
        assertEquals(Collections.singletonList(17L), ids.get("hsas_empposorgrelentry"));

        Map<String, Long> related = SalaryFileDBHelper.getInstance().queryAllSalaryFileRelatedPkId(1L);
        assertEquals(Long.valueOf(15L), related.get("hsas_orgnempgroup"));
        assertEquals(Long.valueOf(14L), related.get("hsas_regularitem"));
        assertEquals(Long.valueOf(13L), related.get("hsas_salarystru"));
        assertEquals(Long.valueOf(12L), related.get("hsas_paysetting"));
        assertEquals(Long.valueOf(11L), related.get("hsas_costallot"));
        // File 2 has only structure record 23, so its map holds one entry.
        assertEquals(1, SalaryFileDBHelper.getInstance().queryAllSalaryFileRelatedPkId(2L).size());
    }

    @Test
    public void aFileIsDuplicateOnlyAgainstNotAbandonedFilesOfTheSameKey() {
        DynamicObject empPosInfo = save(obj("hsas_empposinfo", 50L));
        save(obj("hsas_empposorgrel", 60L, "empposinfo", empPosInfo));
        save(obj("hsas_salaryfile", 1L, "person", 7L, "org", 2L, "payrollgroup", 3L, "payrollregion", 4L,
            "emptype", "A", "status", "C"));
        save(obj("hsas_salaryfile", 2L, "person", 8L, "org", 2L, "payrollgroup", 3L, "payrollregion", 4L,
            "emptype", "A", "status", "E"));
        save(obj("hsas_salaryfile", 3L, "person", 7L, "org", 2L, "payrollgroup", 3L, "payrollregion", 4L,
            "emptype", "B", "status", "C", "empposinfo", 60L));
        SalaryFileDBHelper helper = SalaryFileDBHelper.getInstance();

        // Arguments follow file 1's person, org, payroll group, payroll region and emp type; file
        // 1 matches all five with status C, so true is expected.
        assertTrue(helper.uniqueFieldValidation("7", "2", "3", "4", "A"));
        // Payroll group 5 matches no file.
        assertFalse(helper.uniqueFieldValidation("7", "2", "5", "4", "A"));
        // File 2 matches every key but has status E, and no match is expected.
        assertFalse(helper.uniqueFieldValidation("8", "2", "3", "4", "A"));
        // 兼职按任职经历比对
        assertTrue(helper.uniqueFieldValidation("7", "2", "3", "4", "B", "50"));
        assertFalse(helper.uniqueFieldValidation("7", "2", "3", "4", "B", "51"));
    }

    private static List<Long> sorted(List<Long> ids) {
        // Sorts in place by natural order and returns the same list.
        ids.sort(null);
        return ids;
    }

    private static void sql(String sql) {
        // Statements run on the swc route with no parameters.
        DB.execute(DBRoute.of("swc"), sql, null);
    }

    private static DynamicObject file(long id) {
        return obj("hsas_salaryfile", id);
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
