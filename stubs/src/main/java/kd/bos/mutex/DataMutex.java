// Stand-in for the platform's network mutex (kd.bos.mutex): a data lock is a "bos_datamutex" object in the store
// (dataobjid, groupid, entitykey, opkey, userid of the holder).
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DataMutex implements Closeable {

    public static DataMutex create() {
        return new DataMutex();
    }

    private static List<DynamicObject> locks(String dataObjId, String groupId, String entityKey) {
        return Store.load("bos_datamutex", null, new QFilter[] {new QFilter("dataobjid", "=", dataObjId),
            new QFilter("groupid", "=", groupId), new QFilter("entitykey", "=", entityKey)}, null, 0);
    }

    /** The holder of the lock ("userid", "opkey"), or an empty map when the data is not locked. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        Map<String, String> info = new HashMap<>(2);
        for (DynamicObject lock : locks(dataObjId, groupId, entityKey)) {
            info.put("userid", lock.getString("userid"));
            info.put("opkey", lock.getString("opkey"));
        }
        return info;
    }

    /** Takes the lock for the current user; false when someone holds it. */
    public boolean require(String dataObjId, String groupId, String entityKey, String opKey) {
        if (!locks(dataObjId, groupId, entityKey).isEmpty()) {
            return false;
        }
        DynamicObject lock = Store.newObject("bos_datamutex");
        lock.set("dataobjid", dataObjId);
        lock.set("groupid", groupId);
        lock.set("entitykey", entityKey);
        lock.set("opkey", opKey);
        lock.set("userid", RequestContext.get().getUserId());
        Store.save(lock);
        return true;
    }

    @Override
    public void close() throws IOException {
        // the locks stay until released
    }
}
