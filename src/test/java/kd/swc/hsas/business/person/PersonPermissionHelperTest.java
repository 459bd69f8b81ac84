/*
 * Exercises the person permission helper with two saved users: user 2, who belongs to department
 * 11 and holds one permission item on hsas_person, and user 1, marked as super user. Each check
 * reads the current user from the request context, so switching its user id mid-test changes the
 * answers.
 */
package kd.swc.hsas.business.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class PersonPermissionHelperTest {

    @Before
    public void setUp() {
        Host.reset();
        // The context user id is a string, while the saved user's id is the long 2; the helper is
        // expected to match the two.
        RequestContext.getOrCreate().setUserId("2");
        DynamicObject user = Store.newObject("bos_user");
        user.set("id", 2L);
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", 11L);
        DynamicObject item = user.getDynamicObjectCollection("permitementry").addNew();
        item.set("entity", "hsas_person");
        item.set("permitem", "4730fc9f000003ae");
        Store.save(user);
        DynamicObject admin = Store.newObject("bos_user");
        admin.set("id", 1L);
        admin.set("issuperuser", Boolean.TRUE);
        Store.save(admin);
    }

    @Test
    public void aUserMayMaintainPersonsOfHisOrgsWithHisItems() {
        assertTrue(PersonPermissionHelper.hasPersonPerm("4730fc9f000003ae"));
        assertFalse(PersonPermissionHelper.hasEmpPosInfoPerm("4730fc9f000003ae"));
        assertEquals(Collections.singleton(11L), PersonPermissionHelper.getOrgIdsByPermissionId("4730fc9f000003ae"));
        assertEquals("您没有“计薪人员”的“修改”操作的功能权限。", PersonPermissionHelper.getNoPermTips("计薪人员", "修改"));

        RequestContext.get().setUserId("1");
        // For the super user the test expects null rather than a set of org ids.
        assertNull(PersonPermissionHelper.getOrgIdsByPermissionId("4730fc9f000003ae"));
        assertTrue(PersonPermissionHelper.hasEmpPosInfoPerm("4730fc9f000003ae"));
    }
}
