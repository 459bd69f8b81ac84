// Stand-in for the platform's data loading service (kd.bos.servicehelper): copies of stored objects.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return Store.newObject(entity);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return load(entity, select, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy) {
        return load(entity, select, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> list = Store.load(entity, select, filters, orderBy, top);
        return list.toArray(new DynamicObject[0]);
    }

    /** One page (index from 0) of the ordered objects. */
    public static DynamicObject[] load(String entity, String select, QFilter[] filters, String orderBy, int pageIndex,
        int pageSize) {
        DynamicObject[] all = load(entity, select, filters, orderBy, -1);
        int from = (int) Math.min(all.length, (long) pageIndex * pageSize);
        return Arrays.copyOfRange(all, from, (int) Math.min(all.length, (long) from + pageSize));
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return load(type.getName(), null, new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(entity, select, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(entity, null, new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return loadSingle(pk, entity, null);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        List<DynamicObject> list = Store.load(entity, select, new QFilter[] {new QFilter("id", "=", pk)}, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> list = Store.load(entity, select, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Both loadSingleFromCache overloads simply delegate to loadSingle, with no cache lookup in
     * between.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return loadSingle(pk, entity, select);
    }
}
