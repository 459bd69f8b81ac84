// Stand-in for the platform's query service (kd.bos.servicehelper): flat rows keyed by the selected names.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return Store.query(entity, select, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return Store.query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy,
        int top) {
        return Store.query(entity, select, filters, orderBy, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters,
        String orderBy) {
        return Store.query(entity, select, filters, orderBy, -1);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return Store.count(entity, filters) > 0;
    }

    public static boolean exists(String entity, Object pk) {
        return Store.find(entity, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters,
        String orderBy) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters,
        String orderBy, int top) {
        List<String[]> fields = Store.parseSelect(select);
        String[] names = new String[fields.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields.get(i)[1];
        }
        List<Object[]> rows = new java.util.ArrayList<>();
        for (DynamicObject row : Store.query(entity, select, filters, orderBy, top)) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            rows.add(values);
        }
        return new ListDataSet(names, rows);
    }
}
