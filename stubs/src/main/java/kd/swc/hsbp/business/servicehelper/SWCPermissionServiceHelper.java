// Working replacement of the salary base module's permission service (kd.swc.hsbp.business.servicehelper), over the
// platform stand-in's permissions: a super user may see all (null sets), others their own orgs and groups.
package kd.swc.hsbp.business.servicehelper;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.standin.Permissions;

public class SWCPermissionServiceHelper {

    private static long currentUser() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    public static Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entity, String permItem,
        Boolean includeSub) {
        return Permissions.isSuperUser(userId) ? null : Permissions.orgs(userId);
    }

    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entity, String permItem,
        Boolean includeSub) {
        return getAdminOrgSetByPermItem(currentUser(), appId, entity, permItem, includeSub);
    }

    public static Set<Long> getEmpgrpSetByPermItem(Long userId, String appId, String entity, String permItem) {
        return Permissions.isSuperUser(userId) ? null : Permissions.empGroups(userId);
    }

    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entity, String permItem) {
        return getEmpgrpSetByPermItem(currentUser(), appId, entity, permItem);
    }
}
