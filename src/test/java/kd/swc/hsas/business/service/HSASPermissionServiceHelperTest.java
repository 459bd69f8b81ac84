/*
 * Sets up a current user 2 limited to orgs 11 and 12 and groups 111 and 112, holding one
 * permission item on hsas_salaryfile, plus a super user 1. The test then checks that
 * HSASPermissionServiceHelper derives org lists, permission checks, org and group sets and a base
 * data filter from those rows. The last assertions cover the super user, including the
 * current-user methods that then answer null.
 */
package kd.swc.hsas.business.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Host;

public class HSASPermissionServiceHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        RequestContext.getOrCreate().setUserId("2");
        DynamicObject user = obj("bos_user");
        user.set("id", 2L);
        for (long org : new long[] {11L, 12L}) {
            DynamicObject row = user.getDynamicObjectCollection("entryentity").addNew();
            row.set("dpt", org);
            // Each org row's group is org+100, which gives groups 111 and 112.
            row.set("empgroup", org + 100);
        }
        DynamicObject perm = user.getDynamicObjectCollection("permitementry").addNew();
        perm.set("entity", "hsas_salaryfile");
        perm.set("permitem", "P1");
        save(user);
        DynamicObject admin = obj("bos_user");
        admin.set("id", 1L);
        admin.set("issuperuser", true);
        save(admin);
    }

    @Test
    public void answersComeFromTheUsersOrgsGroupsAndPermissionItems() {
        assertEquals(Arrays.asList(11L, 12L), HSASPermissionServiceHelper.getPermOrgs("hsas_salaryfile").getHasPermOrgs());
        assertTrue(HSASPermissionServiceHelper.hasPerm("hsas_salaryfile", "P1"));
        assertFalse(HSASPermissionServiceHelper.hasPerm("hsas_salaryfile", "P2"));
        assertTrue(HSASPermissionServiceHelper.hasPermission(2L, 11L, "hsas_salaryfile", "P1"));
        // Org 13 is not among the user's org rows.
        assertFalse(HSASPermissionServiceHelper.hasPermission(2L, 13L, "hsas_salaryfile", "P1"));
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)),
            HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salaryfile", "P1", Boolean.TRUE));
        assertEquals(new HashSet<>(Arrays.asList(111L, 112L)),
            HSASPermissionServiceHelper.getEmpgrpSetByPermItem("hsas_salaryfile", "P1"));
        // Saves two salary items, one created in an allowed org and one in org 13.
        for (long org : new long[] {11L, 13L}) {
            DynamicObject item = obj("hsbs_salaryitem");
            item.set("createorg", org);
            save(item);
        }
        QFilter filter = HSASPermissionServiceHelper.getBaseDataFilterByOrgPerm("hsas_salaryfile", "P1",
            "hsbs_salaryitem");
        // The filter lets through only the item created in org 11.
        assertEquals(11L, QueryServiceHelper.queryOne("hsbs_salaryitem", "createorg", filter.toArray())
            .getLong("createorg"));

        // Super user 1 has all orgs and any permission item.
        assertTrue(HSASPermissionServiceHelper.getPermOrgs(1L, "hsas_salaryfile").hasAllOrgPerm());
        assertTrue(HSASPermissionServiceHelper.hasPerm(1L, "hsas_salaryfile", "P2"));
        // Makes the super user the current user for the calls that take no user id.
        RequestContext.get().setUserId("1");
        assertNull(HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salaryfile"));
        // For the super user, both the set and the filter come back null.
        assertNull(HSASPermissionServiceHelper.getBaseDataFilterByOrgPerm("hsas_salaryfile", "P1", "hsbs_salaryitem"));
    }

    private static DynamicObject obj(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }

    private static void save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }
}
