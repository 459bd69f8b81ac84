// Part of the platform stand-in: permission answers computed from the store. A user is a "bos_user" object:
// "issuperuser" (boolean) and entry "entryentity" rows whose "dpt" is an org the user may see and whose optional
// "empgroup" is an employee group the user may see; entry "permitementry" rows ("entity", "permitem") are the
// permission items the user holds (a super user holds all; no item asks for any item of the entity). A user missing from the store may see nothing.
package kd.bos.standin;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class Permissions {
    private Permissions() {
    }

    public static boolean isSuperUser(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user != null && user.getBoolean("issuperuser");
    }

    public static boolean hasPermItem(long userId, String entity, String permItem) {
        if (isSuperUser(userId)) {
            return true;
        }
        DynamicObject user = Store.find("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("permitementry")) {
                if (entity.equals(row.getString("entity"))
                    && (permItem == null || permItem.equals(row.getString("permitem")))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Set<Long> orgs(long userId) {
        return column(userId, "dpt");
    }

    public static Set<Long> empGroups(long userId) {
        return column(userId, "empgroup");
    }

    private static Set<Long> column(long userId, String field) {
        Set<Long> ids = new LinkedHashSet<>();
        DynamicObject user = Store.find("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                long id = row.getLong(field);
                if (id != 0) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
