// Working replacement of the salary base module's permission service (kd.swc.hsbp.business.servicehelper), over the
// platform stand-in's permissions: a super user may see all (null sets), others their own orgs and groups.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.standin.Permissions;

public class SWCPermissionServiceHelper {

    private static long currentUser() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /** The given orgs or groups when the user holds the permission item, else none. */
    private static Set<Long> heldOrNone(long userId, String entity, String permItem, Set<Long> ids) {
        return Permissions.hasPermItem(userId, entity, permItem) ? ids : new HashSet<>();
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity) {
        return getPermOrgs(currentUser(), appId, entity);
    }

    public static Set<Long> getAdminOrgSetByPermItem(Long userId, String appId, String entity, String permItem,
        Boolean includeSub) {
        return Permissions.isSuperUser(userId) ? null : heldOrNone(userId, entity, permItem, Permissions.orgs(userId));
    }

    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entity, String permItem,
        Boolean includeSub) {
        return getAdminOrgSetByPermItem(currentUser(), appId, entity, permItem, includeSub);
    }

    public static Set<Long> getEmpgrpSetByPermItem(Long userId, String appId, String entity, String permItem) {
        return Permissions.isSuperUser(userId) ? null
            : heldOrNone(userId, entity, permItem, Permissions.empGroups(userId));
    }

    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entity, String permItem) {
        return getEmpgrpSetByPermItem(currentUser(), appId, entity, permItem);
    }

    /** The base data the orgs may use: here, what one of them created. */
    public static QFilter getBaseDataFilterByOrgIds(String entity, List<Long> orgIds) {
        return new QFilter("createorg", "in", orgIds);
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entity, String permItem) {
        long userId = currentUser();
        return new HasPermOrgResult(Permissions.isSuperUser(userId),
            heldOrNone(userId, entity, permItem, Permissions.orgs(userId)));
    }

    public static HasPermOrgResult getPermOrgs(Long userId, String appId, String entity) {
        return new HasPermOrgResult(Permissions.isSuperUser(userId), Permissions.orgs(userId));
    }

    /** A user holds a permission item in an org he may see (a super user in every org). */
    public static boolean hasPermission(Long userId, Long orgId, String appId, String entity, String permItem) {
        return Permissions.hasPermItem(userId, entity, permItem)
            && (Permissions.isSuperUser(userId) || Permissions.orgs(userId).contains(orgId));
    }

    public static boolean hasPerm(String appId, String entity, String permItem) {
        return hasPerm(currentUser(), appId, entity, permItem);
    }

    public static boolean hasPermByPermItemNum(long userId, String appId, String entity, String permItemNumber) {
        return hasPerm(userId, appId, entity, permItemNumber);
    }

    /** The view permission is the permission item "view". */
    public static boolean hasViewPermission(String appId, String entity) {
        return hasPerm(currentUser(), appId, entity, "view");
    }

    public static Set<Long> getEmpgrpSetByPermItem(String appId, String entity) {
        return getEmpgrpSetByPermItem(currentUser(), appId, entity, null);
    }

    /** The employee groups of the app the current user is given. */
    public static List<Long> getEmpgroupByAppNumber(String appNumber) {
        return new ArrayList<>(Permissions.empGroups(currentUser()));
    }

    /** The companies of the departments the current user may see: the stand-in does not tell them apart. */
    public static Set<Long> getAllCompanyByDpt(String appId, String entity, String permItem,
        boolean needContainsView) {
        return getAdminOrgSetByPermItem(appId, entity, permItem, Boolean.TRUE);
    }

    /** Null (no filter) for a super user, else the base data of the orgs the current user may see. */
    public static QFilter getBaseDataFilterByOrgPerm(String appId, String entity, String permItem,
        String baseDataEntity) {
        HasPermOrgResult result = getPermOrgs(appId, entity, permItem);
        return result.hasAllOrgPerm() ? null : getBaseDataFilterByOrgIds(baseDataEntity, result.getHasPermOrgs());
    }

    public static boolean isSuperUser() {
        return Permissions.isSuperUser(currentUser());
    }

    public static boolean hasPerm(long userId, String appId, String entity, String permItem) {
        return Permissions.hasPermItem(userId, entity, permItem);
    }

    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entity) {
        return getAdminOrgSetByPermItem(currentUser(), appId, entity, null, Boolean.TRUE);
    }
}
