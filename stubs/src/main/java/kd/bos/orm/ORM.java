// Stand-in for the platform's ORM (kd.bos.orm): ids from the store's one counter, new objects typed from metadata.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.standin.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }

    public long genLongId(IDataEntityType type) {
        return Store.newId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return genLongIds(type.getName(), count);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }
}
