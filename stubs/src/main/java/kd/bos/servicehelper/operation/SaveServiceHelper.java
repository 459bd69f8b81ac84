// Stand-in for the platform's save service (kd.bos.servicehelper.operation): into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Store;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            Store.save(o);
        }
        return objs;
    }

    public static Object[] save(IDataEntityType type, Object[] objs) {
        for (Object o : objs) {
            Store.save((DynamicObject) o);
        }
        return objs;
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }
}
