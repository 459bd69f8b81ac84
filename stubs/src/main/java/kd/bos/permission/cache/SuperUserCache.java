// Stand-in for the platform's super-user check (kd.bos.permission.cache), from the store's "bos_user".
package kd.bos.permission.cache;

import kd.bos.standin.Permissions;

public class SuperUserCache {
    public static boolean isSuperUser(long userId) {
        return Permissions.isSuperUser(userId);
    }
}
