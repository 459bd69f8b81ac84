/*
 * Checks whether a payroll person may be maintained, based on the person's datasource and one
 * saved salary parameter whose value is JSON. The check result, the per-field parameter lookup and
 * the new-and-import flag all read that same parameter record.
 */
package kd.swc.hsas.business.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsbp.business.dto.checkresult.CheckResult;

public class PersonSalaryParamCheckHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("1");
        // The two JSON sections give opposite answers for hsas_perbankcard, so the assertions show
        // which section a datasource is mapped to.
        save("hsbs_salaryparam", 90L, "number", "persondatasource", "value",
            "{\"isallownewandimport\": true, \"salarynewperson\": {\"hsas_perbankcard\": true}, "
                + "\"frontsystemperson\": {\"hsas_perbankcard\": false}}");
        save("hsas_person", 1L, "datasource", "B");
        save("hsas_person", 2L, "datasource", "C");
    }

    @Test
    public void onlySalaryCreatedPersonsMayBeMaintainedHere() {
        CheckResult imported = PersonSalaryParamCheckHelper.getCheckResult("1");
        CheckResult synced = PersonSalaryParamCheckHelper.getCheckResult("2");

        assertTrue(imported.isPass());
        // Person 2 has datasource C, and the expected message says persons synced from the HR
        // cloud cannot be modified.
        assertFalse(synced.isPass());
        assertEquals("苍穹人力云同步的计薪人员不可修改！", synced.getMessage());
        assertTrue(PersonSalaryParamCheckHelper.checkSalaryParam(
            PersonSalaryParamCheckHelper.getDataSourceByPersonId("1"), "hsas_perbankcard"));
        assertFalse(PersonSalaryParamCheckHelper.checkSalaryParam("D", "hsas_perbankcard"));
        assertTrue(PersonSalaryParamCheckHelper.getAllowNewAndImport());
    }

    /**
     * Values come in name, value pairs, so an odd count throws on the last index.
     */
    private static void save(String entity, long id, Object... values) {
        DynamicObject obj = Store.newObject(entity);
        obj.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        Store.save(obj);
    }
}
