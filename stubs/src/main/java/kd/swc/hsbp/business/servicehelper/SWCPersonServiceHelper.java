// Working replacement of the salary base module's person service (kd.swc.hsbp.business.servicehelper): the platform
// users ("bos_user" objects in the store) of given numbers.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class SWCPersonServiceHelper {

    /** One map per user whose number is given: "number" and "userID". */
    public static List<Map<String, Object>> getUserInfoByNumber(List<String> numbers) {
        List<Map<String, Object>> infos = new ArrayList<>();
        for (DynamicObject user : new SWCDataServiceHelper("bos_user").queryOriginalArray("id,number",
            new QFilter[] {new QFilter("number", "in", numbers)})) {
            Map<String, Object> info = new HashMap<>(2);
            info.put("number", user.getString("number"));
            info.put("userID", user.getLong("id"));
            infos.add(info);
        }
        return infos;
    }
}
