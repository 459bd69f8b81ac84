/*
 * Checks that abandoning or deleting a salary file through FileDBHelper and FileDelDBHelper
 * reaches every record tied to it, while another file's records stay as they were. setUp builds
 * two files, 1 and 2, with the same shape. Their dependent records take ids derived from the file
 * id, so each assertion can find a record of file 1 and its counterpart in file 2 by arithmetic.
 * Both tests act on file 1 only and then check the two sets side by side.
 */
package kd.swc.hsas.business.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsas.business.salaryfile.SalaryFileStatusHelper;

public class FileDBHelperTest {

    /**
     * Dependent tables that carry a status. index() turns a name's position here into its record
     * id offset after 10, so hsas_salarystru (position 1) is record 111 for file 1 and 211 for
     * file 2.
     */
    private static final String[] SUB_TABLES = {"hsas_orgnempgroup", "hsas_salarystru", "hsas_regularitem",
        "hsas_paysetting", "hsas_costallot"};
    /**
     * History tables tied to the file. A name's position here gives its offset after 30, so
     * hsas_paysettinghis (position 3) is record 133 for file 1 and 233 for file 2.
     */
    private static final String[] HIS_TABLES = {"hsas_empposorgrelhis", "hsas_salarystruhis", "hsas_regularitemhis",
        "hsas_paysettinghis", "hsas_costallothis", "hsas_orgnempgrouphis"};

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        // Two files are built so each test can show that only the file it passes is touched.
        file(1L);
        file(2L);
    }

    @Test
    public void abandoningAFileAbandonsEverythingHangingOnIt() {
        // Only file 1 is passed, so every record of file 2 must keep its saved values.
        FileDBHelper.abandonSalaryFile(new ArrayList<>(Arrays.asList(1L)));

        assertEquals("E", Store.find("hsas_salaryfile", 1L).getString("status"));
        for (String entity : SUB_TABLES) {
            // Abandoned rows go from C to E. For hsas_paysetting this compares row 113, now E,
            // with row 213, still C.
            assertEquals(entity, "E", Store.find(entity, 110L + index(entity)).getString("status"));
            assertEquals(entity, "C", Store.find(entity, 210L + index(entity)).getString("status"));
        }
        assertEquals("E", Store.find("hsas_empposorgrel", 101L).getString("status"));
        assertEquals("E", Store.find("hsas_empposorgrelentry", 102L).getString("status"));
        assertEquals("C", Store.find("hsas_empposorgrelentry", 202L).getString("status"));
        for (String entity : HIS_TABLES) {
            // History rows are not given a status. Instead they get datastatus -1 and
            // islastversion false, while file 2's rows stay at datastatus 1.
            assertEquals(entity, -1, Store.find(entity, 130L + index(entity)).getInt("datastatus"));
            assertFalse(entity, Store.find(entity, 130L + index(entity)).getBoolean("islastversion"));
            assertEquals(entity, 1, Store.find(entity, 230L + index(entity)).getInt("datastatus"));
        }
        // The file's own history row links by bo rather than salaryfile, and abandon still reaches
        // it.
        assertEquals(-1, Store.find("hsas_salaryfilehis", 103L).getInt("datastatus"));
        assertEquals(-1, Store.find("hsas_empposorgrelentryhis", 104L).getInt("datastatus"));
        assertEquals(1, Store.find("hsas_empposorgrelentryhis", 204L).getInt("datastatus"));

        // The status helper's checks read back what abandon wrote: file 1 and its relation 101
        // report abandoned, while file 2 and relation 201 do not.
        assertTrue(SalaryFileStatusHelper.validateIsAbandonBySalaryFile(1L));
        assertFalse(SalaryFileStatusHelper.validateIsAbandonBySalaryFile(2L));
        assertTrue(SalaryFileStatusHelper.validateIsAbandonByEmpPosOrgRel(101L));
        assertFalse(SalaryFileStatusHelper.validateIsAbandonByEmpPosOrgRel(201L));
    }

    @Test
    public void deletingAFileDeletesEverythingHangingOnIt() {
        FileDelDBHelper.deleteSalaryFile(new ArrayList<>(Arrays.asList(1L)));

        // Deletion removes rows instead of marking them. So each record of file 1 is checked with
        // assertNull and its file 2 counterpart with assertNotNull.
        assertNull(Store.find("hsas_salaryfile", 1L));
        for (String entity : SUB_TABLES) {
            assertNull(entity, Store.find(entity, 110L + index(entity)));
            assertNotNull(entity, Store.find(entity, 210L + index(entity)));
        }
        for (String entity : HIS_TABLES) {
            assertNull(entity, Store.find(entity, 130L + index(entity)));
            assertNotNull(entity, Store.find(entity, 230L + index(entity)));
        }
        assertNull(Store.find("hsas_salaryfilehis", 103L));
        assertNull(Store.find("hsas_empposorgrel", 101L));
        // 任职记录分录及其历史随任职记录一并删除
        assertNull(Store.find("hsas_empposorgrelentry", 102L));
        assertNull(Store.find("hsas_empposorgrelentryhis", 104L));
        assertNotNull(Store.find("hsas_salaryfile", 2L));
        assertNotNull(Store.find("hsas_empposorgrelentry", 202L));
        assertNotNull(Store.find("hsas_empposorgrelentryhis", 204L));
    }

    /**
     * Looks a name up in SUB_TABLES first and then in HIS_TABLES. The two lists share no names, so
     * each name gets one position. A name in neither list returns -1, which shifts its id one
     * below the start of its block.
     */
    private static int index(String entity) {
        int i = Arrays.asList(SUB_TABLES).indexOf(entity);
        return i >= 0 ? i : Arrays.asList(HIS_TABLES).indexOf(entity);
    }

    /** 档案 id 及挂在其上的记录：id 为 档案id*100 + 偏移 */
    private static void file(long id) {
        // Offsets are 1 for the relation, 2 for its entry, 3 for the file's history, 4 for the
        // entry history, 10 onward for the status tables and 30 onward for the history tables. For
        // file 2 that gives 201, 202, 203, 204, 210–214 and 230–235.
        long base = id * 100;
        save(obj("hsas_salaryfile", id, "status", "C"));
        for (String entity : SUB_TABLES) {
            save(obj(entity, base + 10 + index(entity), "salaryfile", id, "status", "C"));
        }
        for (String entity : HIS_TABLES) {
            save(obj(entity, base + 30 + index(entity), "salaryfile", id, "datastatus", 1, "islastversion", true));
        }
        save(obj("hsas_salaryfilehis", base + 3, "bo", id, "datastatus", 1, "islastversion", true));
        DynamicObject rel = save(obj("hsas_empposorgrel", base + 1, "salaryfile", id, "status", "C"));
        // The entry refers to its relation by primary key value, while the entry history below
        // holds the relation object itself. Both tests expect abandon and delete to reach records
        // linked either way.
        save(obj("hsas_empposorgrelentry", base + 2, "empposorgrel", rel.getPkValue(), "status", "C"));
        save(obj("hsas_empposorgrelentryhis", base + 4, "empposorgrel", rel, "datastatus", 1));
    }

    /**
     * Values are read as alternating field name and value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and a name that is not a String throws
     * ClassCastException.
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
     * Returns the object it saved so the caller can keep using it, as file() does with the
     * relation.
     */
    private static DynamicObject save(DynamicObject obj) {
        Store.save(obj);
        return obj;
    }
}
