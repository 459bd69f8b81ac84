// Stand-in for the platform's delete service (kd.bos.servicehelper.operation): from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        return Store.delete(entity, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.delete(type.getName(), Arrays.asList(pks));
    }
}
