// Working replacement of the HR base module's dynamic object utility (kd.hr.hbp.common.util): copies an object's
// values into another.
package kd.hr.hbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class HRDynamicObjectUtils {

    /** Copies the values of the source's properties that the target's type has (all where it declares none). */
    public static void copy(DynamicObject src, DynamicObject dst) {
        DynamicObjectType dstType = dst.getDataEntityType();
        boolean declared = !dstType.getProperties().isEmpty();
        for (IDataEntityProperty p : src.getDataEntityType().getProperties()) {
            if (!declared || dstType.getProperty(p.getName()) != null) {
                dst.set(p.getName(), src.get(p.getName()));
            }
        }
    }
}
