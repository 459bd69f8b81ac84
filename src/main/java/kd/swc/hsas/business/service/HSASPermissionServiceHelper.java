package kd.swc.hsas.business.service;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 *  薪酬福利 计算业务 数据权限服务协助类
 */
public class HSASPermissionServiceHelper{

    /* 通用权限服务 */
    /**
     * 判断传入用户是否具有传入形态的 某业务组织范围内 的 一个权限项 权限
     * @param userId	用户id
     * @param orgId 业务组织id
     * @param bizObject	业务对象编码
     * @param permId	权限项Id
     * @return	是否具有权限
     */
    public static boolean hasPermission(Long userId, Long orgId, String bizObject, String permId) {
        return SWCPermissionServiceHelper.hasPermission(userId, orgId, "/UHMBBGZQ65X", bizObject, permId);
    }

    /**
     * 查询当前用户是否具有传入权限项范围的业务组织范围
     * @param bizObject	业务对象编码
     * @param permId	权限项Id
     * @return	业务组织范围
     */
    public static HasPermOrgResult getPermOrgs(String bizObject, String permId) {
        return SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", bizObject, permId);
    }

    /**
     * 查询当前用户是否具有传入权限项范围的业务组织范围
     *
     * @param bizObject	业务对象编码
     * @return	业务组织范围
     */
    public static HasPermOrgResult getPermOrgs(String bizObject) {
        return SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", bizObject);
    }

    /**
     * 查询传入用户是否具有传入权限项范围的业务组织范围
     * @param userId	用户id
     * @param bizObject	业务对象编码
     * @return	业务组织范围
     */
    public static HasPermOrgResult getPermOrgs(Long userId, String bizObject) {
        return SWCPermissionServiceHelper.getPermOrgs(userId, "/UHMBBGZQ65X", bizObject);
    }

    /**
     * 判断传入用户，是否有工作范围内的权限项权限
     * @param userId	用户Id
     * @param bizObjectId	业务对象编码
     * @param permItemNo	权限项标识
     * @return	是否具有权限
     */
    public static boolean hasPermByPermItemNum(long userId, String bizObjectId, String permItemNo) {
        return SWCPermissionServiceHelper.hasPermByPermItemNum(userId, "/UHMBBGZQ65X", bizObjectId,
                permItemNo);
    }

    /**
     * 判断传入用户是否具有传入形态的其中一个权限项 权限
     * @param	userId 用户Id
     * @param	bizObject	业务对象编码
     * @param	permId	权限项标识
     * @return	是否具有权限
     */
    public static boolean hasPerm(long userId, String bizObject, String permId) {
        return SWCPermissionServiceHelper.hasPerm(userId, "/UHMBBGZQ65X", bizObject, permId);
    }

    /**
     * 判断当前用户是否具有其中一个权限项 权限
     * @param bizObject	业务对象编码
     * @param permId	权限项标识
     * @return	是否具有权限
     */
    public static boolean hasPerm(String bizObject, String permId) {
        return SWCPermissionServiceHelper.hasPerm("/UHMBBGZQ65X", bizObject, permId);
    }

    /**
     * 判断当前用户是否具有查看权限
     *
     * @param bizObject	业务对象编码
     * @return	是否具有查看权限
     */
    public static boolean hasViewPermission(String bizObject) {
        return SWCPermissionServiceHelper.hasViewPermission("/UHMBBGZQ65X", bizObject);
    }

    /**
     * 通过权限点来返回相应的组织范围
     *
     * @param bizObject	业务对象
     * @param permId	权限项标识
     * @param hadView	是否启用行政组织过滤
     * @return	行政组织ID集合
     */
    public static Set<Long> getAdminOrgSetByPermItem(String bizObject, String permId, Boolean hadView) {
        return SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", bizObject, permId,
                hadView);
    }


    /**
     * 获取当前用户在业务对象上有权限的行政组织
     *
     * @param bizObject	业务对象编码
     * @return 行政组织ID的Set集合
     */
    public static Set<Long> getAdminOrgSetByPermItem(String bizObject) {
        return SWCPermissionServiceHelper.getAdminOrgSetByPermItem("/UHMBBGZQ65X", bizObject);
    }

    /**
     * 通过权限点来返回相应的组织范围
     *
     * @param userId	用户Id
     * @param bizObject	业务对象
     * @param permId	权限项标识
     * @param hadView		是否启用行政组织过滤
     * @return	行政组织ID集合
     */
    public static Set<Long> getAdminOrgSetByPermItem(Long userId, String bizObject, String permId, Boolean hadView) {
        return SWCPermissionServiceHelper.getAdminOrgSetByPermItem(userId, "/UHMBBGZQ65X", bizObject, permId,
                hadView);
    }


    /**
     * 获取当前用户的权限交集
     * @param bizObject	业务对象
     * @return 当前用户可操作的员工组ID集合
     */
    public static Set<Long> getEmpgrpSetByPermItem(String bizObject) {
        return SWCPermissionServiceHelper.getEmpgrpSetByPermItem("/UHMBBGZQ65X", bizObject);
    }

    /**
     * 根据业务实体及权限Id返回当前用户的权限交集
     *
     * @param bizObject 业务对象
     * @param permItemNumber 权限项标识
     * @return 当前用户可操作的员工组ID集合
     */
    public static Set<Long> getEmpgrpSetByPermItem(String bizObject, String permItemNumber) {
        return SWCPermissionServiceHelper.getEmpgrpSetByPermItem("/UHMBBGZQ65X", bizObject, permItemNumber);
    }

    /**
     * 根据用户和业务实体及权限项返回出权限交集
     * @param userId	用户Id
     * @param bizObject	业务对象
     * @param permId	权限项标识
     * @return Set<Long>	用户可操作的员工组ID集合
     */
    public static Set<Long> getEmpgrpSetByPermItem(Long userId, String bizObject, String permId) {
        return SWCPermissionServiceHelper.getEmpgrpSetByPermItem(userId, "/UHMBBGZQ65X", bizObject, permId);
    }


    /**
     * 权限服务 获取当前应用下操作人员所在的所有员工组
     * @return	员工组列表
     */
    public static List<Long> getEmpgroupByAppNumber() {
        return SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas");
    }

    /**
     * 获取某组织下包括下级组织的所有存在操作权限的公司集合
     * @param bizObject		业务对象
     * @param permId		权限项标识
     * @param needContainsView	是否启用行政组织过滤
     * @return	公司集合
     */
    public static Set<Long> getAllCompanyByDpt(String bizObject, String permId, boolean needContainsView) {
        return SWCPermissionServiceHelper.getAllCompanyByDpt("/UHMBBGZQ65X", bizObject, permId,
                needContainsView);
    }

    /* 人员权限服务 */

    /**
     * 根据权限返回所有有权限的人员
     * @param bizObject 业务实体
     * @param permId	权限项Id
     * @param baseDataEntity	待返回的基础数据(员工)的实体名称
     * @return	QFilter
     */
    public static QFilter getBaseDataFilterByOrgPerm(String bizObject, String permId, String baseDataEntity) {
        return SWCPermissionServiceHelper.getBaseDataFilterByOrgPerm("/UHMBBGZQ65X", bizObject, permId,
                baseDataEntity);
    }
}
