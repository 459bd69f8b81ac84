/*
 * Tests how AllotScopeHelper selects admin orgs from the scopes of one allocation template, each
 * lookup applying its own rule to scope enable, scope status and org enable. setUp saves the
 * template TPL01 and the test saves five scopes, each for its own org.
 */
package kd.swc.hsas.business.costallot;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

public class AllotScopeHelperTest {
    private DynamicObject tpl;

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("7");
        tpl = save("hsas_allottpl", "number", "TPL01");
    }

    @Test
    public void aTemplateCoversTheAdminOrgsOfItsScopesInUse() {
        // Scopes as (scope enable, status, org enable); each variable names the case it covers.
        long inUse = scope("1", "C", "1");
        long disabledScope = scope("0", "C", "1");
        long withdrawn = scope("1", "LD", "1");
        long disabledOrg = scope("2", "C", "0");
        long free = scope("2", "C", "1");
        List<Long> orgs = Arrays.asList(inUse, disabledScope, withdrawn, disabledOrg, free);

        // Listed and counted: only inUse and free, the scopes with status C, an enabled org and
        // scope enable 1 or 2.
        assertEquals(Arrays.asList(inUse, free), AllotScopeHelper.getAdminOrgIdList(tpl.getPkValue()));
        assertEquals(2, AllotScopeHelper.getScopeCount(tpl.getPkValue()));
        // Existing orgs and their template numbers: only scopes with enable 1, whatever their
        // status.
        assertEquals(new HashSet<>(Arrays.asList(inUse, withdrawn)), AllotScopeHelper.getExistedOrgMap(orgs).keySet());
        Map<Long, String> numbers = new HashMap<>();
        numbers.put(inUse, "TPL01");
        numbers.put(withdrawn, "TPL01");
        assertEquals(numbers, AllotScopeHelper.getAdminOrgRefAllotTplNumberMap(orgs.toArray()));
        // By template and org: every status C scope, whatever either enable flag.
        assertEquals(new HashSet<>(Arrays.asList(inUse, disabledScope, disabledOrg, free)),
            AllotScopeHelper.getOrgIdScopeMap(tpl, orgs).keySet());
        // By template id: every scope whose enable is not 0.
        assertEquals(new HashSet<>(Arrays.asList(inUse, withdrawn, disabledOrg, free)),
            AllotScopeHelper.getAllotTplScopeMapByAllotTplId((Long) tpl.getPkValue()).keySet());
    }

    /** A scope of the template for a new admin org; returns the org id. */
    private long scope(String enable, String status, String orgEnable) {
        DynamicObject org = save("haos_adminorghr", "enable", orgEnable);
        save("hsas_allottplscope", "allottpl", tpl, "adminorg", org, "enable", enable, "status", status);
        return (Long) org.getPkValue();
    }

    /**
     * Saves a new object of the entity from field and value pairs, values[i] naming the field and
     * values[i + 1] its value.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }
}
