/*
 * Resolves permission scopes for the tax file entity "itc_taxfile" within an application:
 * permitted orgs, admin orgs for a permission item, employee groups and tax units. getAppId turns
 * an application number into the id that the other methods take as appId.
 */
package kd.swc.hsas.business.file;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * @Description 个税档案权限控制辅助类
 */
public class TaxFilePermissionHelper {

    public static HasPermOrgResult getBusinessUnitPermissionResult(String appId) {
        return SWCPermissionServiceHelper.getPermOrgs(appId,"itc_taxfile");
    }
    public static Set<Long> getOrgIdsByPermissionId(String appId,String permItemId) {
        return SWCPermissionServiceHelper.getAdminOrgSetByPermItem(appId,"itc_taxfile",
            permItemId,Boolean.TRUE);
    }

    /**
     * Starts from the employee groups linked to appNumber, or an empty set if that lookup returns
     * null. A super user keeps all of them; anyone else keeps only those also granted for
     * permissionId on itc_taxfile. For example, app groups {1,2,3} and granted {2,4} give {2}.
     */
    public static Set<Long> getEmpGroupIdsByPermissionId(String appNumber,String appId,String permissionId) {
        List<Long> empGroupIdList = SWCPermissionServiceHelper.getEmpgroupByAppNumber(appNumber);
        Set<Long> empGroupIds = new HashSet<Long>(16);
        if (empGroupIdList != null) {
            empGroupIds = empGroupIdList.stream().collect(Collectors.toSet());
        }
        Boolean isSuperUser = SWCPermissionServiceHelper.isSuperUser();
        if (!isSuperUser) {
            Set<Long> personEmpGroupIds = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(appId,"itc_taxfile",
                permissionId);
            empGroupIds = empGroupIds.stream().filter(item -> personEmpGroupIds.contains(item)).collect(Collectors.toSet());
        }
        return empGroupIds;
    }

    /**
     * Turns the user's org permission for permissionId into a filter on "hbss_taxunit", queries
     * the matching tax unit ids and collects them into a set; no match yields an empty set.
     */
    public static Set<Long> getTaxUnitIdsByPermissionId(String appId,String permissionId) {
        Set<Long> taxUnitIds = new HashSet<Long>(16);
        QFilter filter = SWCPermissionServiceHelper.getBaseDataFilterByOrgPerm(appId,"itc_taxfile",
            permissionId, "hbss_taxunit");
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hbss_taxunit");
        DynamicObjectCollection dyobjs = serviceHelper.queryColl("id", new QFilter[]{filter}, "");
        for (DynamicObject obj:dyobjs) {
            taxUnitIds.add(obj.getLong("id"));
        }
        return taxUnitIds;
    }

    /**
     * Reads the id of the "bos_devp_bizapplist" row whose number equals appNumber and returns it
     * as a string.
     */
    public static String getAppId(String appNumber) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("bos_devp_bizapplist");
        QFilter filter = new QFilter("number","=",appNumber);
        DynamicObject dyobjs = serviceHelper.queryOne("id", new QFilter[]{filter});
        return dyobjs.getString("id");
    }
}
