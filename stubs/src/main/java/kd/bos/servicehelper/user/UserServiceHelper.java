// Stand-in for the platform's user service (kd.bos.servicehelper.user): a user's info from its "bos_user" object.
package kd.bos.servicehelper.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class UserServiceHelper {

    /** "id", "number" and "name" of the user, or null when there is no such user. */
    public static Map<String, Object> getUserInfoByID(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        if (user == null) {
            return null;
        }
        Map<String, Object> info = new HashMap<>(3);
        info.put("id", userId);
        info.put("number", user.getString("number"));
        info.put("name", user.getString("name"));
        return info;
    }
}
