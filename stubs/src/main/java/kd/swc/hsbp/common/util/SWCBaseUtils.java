// Working replacement of the salary base module's general utilities (kd.swc.hsbp.common.util).
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;

public class SWCBaseUtils {
    public static String join(List<String> parts, String sep) {
        return parts == null ? "" : String.join(sep, parts);
    }

    /** The entity a field path of a query entity refers to: "person.name" gives the entity of "person". */
    public static String getEntityNameByFieldName(String fieldName, QueryEntityType type) {
        String[] segs = fieldName.split("\\.");
        DynamicObjectType cur = type;
        String entity = null;
        for (int i = 0; i < segs.length - 1 && cur != null; i++) {
            DynamicProperty p = cur.getProperty(segs[i]);
            if (!(p instanceof BasedataProp)) {
                return null;
            }
            entity = ((BasedataProp) p).getBaseEntityId();
            cur = ((BasedataProp) p).getComplexType();
        }
        return entity;
    }
}
