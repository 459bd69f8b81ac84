/*
 * Permission lookups for the salary file entity "hsas_salaryfile" plus one check on
 * "hsas_empposorgrel_enthis". Each method delegates to HSASPermissionServiceHelper with the entity
 * number fixed, so callers pass only the permission item.
 */
package kd.swc.hsas.business.file;

import java.util.Set;

import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.service.HSASPermissionServiceHelper;

/**
 * @Description 薪资档案权限控制辅助类
 */
public class SalaryFilePermissionHelper {
    /**
     * Static-only class; the private constructor blocks instantiation.
     */
    private SalaryFilePermissionHelper() {

    }
    /**
     * 获取数据权限所有按照操作权限划分的的业务单元id集合
     * @param permItemId
     * @return
     */
    public static Set<Long> getOrgIdsByPermissionId(String permItemId) {
        return HSASPermissionServiceHelper.getAdminOrgSetByPermItem("hsas_salaryfile",
                permItemId,Boolean.TRUE);
    }

    /**
     * 获取有权限的的业务单元结果对象,包括业务单元id和是否拥有所有构造权限
     *
     * @return
     */
    public static HasPermOrgResult getBusinessUnitPermissionResult() {
        // Returns the helper's HasPermOrgResult for "hsas_salaryfile" as is, with no permission
        // item involved.
        return HSASPermissionServiceHelper.getPermOrgs("hsas_salaryfile");
    }

    /**
     * 获取指定操作下的员工组id集合
     * @param permissionId
     * @return
     */
    public static Set<Long> getEmpGroupIdsByPermissionId(String permissionId) {
        return HSASPermissionServiceHelper.getEmpgrpSetByPermItem("hsas_salaryfile",
                permissionId);
    }

    /**
     * 判断是否有人员岗位组织经历的查看权限
     * @param permItemId
     * @return
     */
    public static boolean hasEmpPosOrgGelPerm(String permItemId) {

        // Unlike the other methods, this checks the permission item against entity
        // "hsas_empposorgrel_enthis", not the salary file.
        return HSASPermissionServiceHelper.hasPerm("hsas_empposorgrel_enthis",
            permItemId);
    }
}
