// Stand-in for the platform's ORM utilities (kd.bos.entity.datamodel): an administrative division ("bd_admindivision":
// name, parent) found by its names from the top down, joined by "_".
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ORMUtil {

    /** The id of the division, or null. */
    public static Object getAdminDivisionByName(String names) {
        Object parentId = 0L;
        for (String name : names.split("_")) {
            List<DynamicObject> found = Store.load("bd_admindivision", "id", new QFilter[] {
                new QFilter("name", "=", name), new QFilter("parent.id", "=", parentId)}, null, 1);
            if (found.isEmpty()) {
                return null;
            }
            parentId = found.get(0).getPkValue();
        }
        return parentId;
    }
}
