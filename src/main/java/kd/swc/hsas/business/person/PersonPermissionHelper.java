/*
 * Static helpers that ask HSASPermissionServiceHelper for permission items on the "hsas_person"
 * and "hsas_empposinfo" entities, and that build the localized message for a missing permission.
 * The class holds no state, so any method can be called on its own in any order.
 */
package kd.swc.hsas.business.person;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;

public class PersonPermissionHelper {

    /**
     * The private constructor keeps the class from being instantiated, so it is only used through
     * its static methods.
     */
    private PersonPermissionHelper() {}
    /**
     * 查询人员权限
     * @param permItemId
     * @return
     */
    public static boolean hasPersonPerm(String permItemId) {
        return HSASPermissionServiceHelper.hasPerm("hsas_person", permItemId);
    }

    /**
     * 查询人员任职信息权限
     * @param permItemId
     * @return
     */
    public static boolean hasEmpPosInfoPerm(String permItemId) {
        return HSASPermissionServiceHelper.hasPerm("hsas_empposinfo", permItemId);
    }

    /**
     * 获取有权限的组织id
     * @param permItemId
     * @return
     */
    public static Set<Long> getOrgIdsByPermissionId(String permItemId){
        return HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_person",permItemId,Boolean.TRUE);
    }

    public static String getNoPermTips(String entityName, String permItemName){
        // Both names are put into the text before it is handed to ResManager under the key
        // PersonPermissionHelper_0.
        return ResManager.loadKDString(String.format("您没有“%s”的“%s”操作的功能权限。",entityName,permItemName),"PersonPermissionHelper_0", "swc-hsas-business",new Object[0]);
    }
}
