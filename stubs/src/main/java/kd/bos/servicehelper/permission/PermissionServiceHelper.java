// Stand-in for the platform's permission service (kd.bos.servicehelper.permission), from the store's "bos_user".
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Permissions;

public class PermissionServiceHelper {

    /**
     * viewType, appId, entity and permItem are ignored here, so the result depends on the user
     * alone, unlike the platform's per-entity permission check.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String viewType, String appId, String entity,
        String permItem) {
        if (Permissions.isSuperUser(userId)) {
            return new HasPermOrgResult(true, null);
        }
        return new HasPermOrgResult(false, Permissions.orgs(userId));
    }

    public static boolean isSuperUser(long userId) {
        return Permissions.isSuperUser(userId);
    }
}
