// Working replacement of the salary base module's data service (kd.swc.hsbp.business.servicehelper): one entity's
// reads and writes over the platform's data services. query* load objects (selected top-level properties kept),
// queryOriginal* give flat rows keyed by the selected names, save/update write, delete removes.
package kd.swc.hsbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Store;

public class SWCDataServiceHelper {
    private String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] byPk(Object pk) {
        return new QFilter[] {new QFilter("id", "=", pk)};
    }

    private static DynamicObject first(DynamicObject[] objs) {
        return objs.length == 0 ? null : objs[0];
    }

    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        obj.set("id", 0L);
        return obj;
    }

    /** An empty row of an entry of the entity (a sub-entry too), typed from metadata where resources hold it. */
    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        DynamicProperty p = EntityMetadataCache.getDataEntityType(entityName).getProperty(entryKey);
        DynamicObjectType type = p instanceof DynamicCollectionProperty
            ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()
            : EntityMetadataCache.getDataEntityType(entityName).getAllEntities().getOrDefault(entryKey,
                new DynamicObjectType(entryKey));
        return new DynamicObject(type);
    }

    /** An id-only reference to an object of another entity, found by one of its fields. */
    public DynamicObject generateDynamicObject(String entity, Object value, String field) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "id",
            new QFilter[] {new QFilter(field == null ? "id" : field, "=", value)});
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entity);
        ref.set("id", found.length == 0 ? value : found[0].getPkValue());
        return ref;
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, select, filters);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, select, filters, orderBy);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy, int top) {
        return BusinessDataServiceHelper.load(entityName, select, filters, orderBy, top);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, null, filters);
    }

    public DynamicObject[] query(Object[] pks) {
        return BusinessDataServiceHelper.load(entityName, null,
            new QFilter[] {new QFilter("id", "in", Arrays.asList(pks))});
    }

    public DynamicObjectCollection queryColl(String select, QFilter[] filters, String orderBy) {
        return new DynamicObjectCollection(null, null, Arrays.asList(query(select, filters, orderBy)));
    }

    public DynamicObject queryOne(Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public DynamicObject queryOne(String select, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, select);
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        return first(BusinessDataServiceHelper.load(entityName, select, filters, null, 1));
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return queryOne(null, filters);
    }

    public DynamicObject loadSingle(Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOriginalOne(String select, Object pk) {
        return QueryServiceHelper.queryOne(entityName, select, byPk(pk));
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entityName, select, filters);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, select, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, select, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return QueryServiceHelper.query(entityName, select, filters);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.query(entityName, select, filters, orderBy);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters, String orderBy,
        int top) {
        return QueryServiceHelper.query(entityName, select, filters, orderBy, top);
    }

    public DataSet queryDataSet(String algoKey, String select, QFilter[] filters) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, select, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String select, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, select, filters, orderBy);
    }

    public int count(QFilter[] filters) {
        return Store.count(entityName, filters);
    }

    public int count(String entity, QFilter[] filters) {
        return Store.count(entity, filters);
    }

    public boolean isExists(QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public boolean isExists(Object pk) {
        return QueryServiceHelper.exists(entityName, pk);
    }

    public Object[] save(DynamicObjectCollection objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public Object[] save(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    public Object saveOne(DynamicObject obj) {
        return save(new DynamicObject[] {obj})[0];
    }

    public Object[] update(DynamicObject[] objs) {
        return SaveServiceHelper.save(objs);
    }

    public Object updateOne(DynamicObject obj) {
        return saveOne(obj);
    }

    public int delete(Object[] pks) {
        return Store.delete(entityName, Arrays.asList(pks));
    }

    public int deleteOne(Object pk) {
        return delete(new Object[] {pk});
    }

    public int deleteByFilter(QFilter[] filters) {
        return DeleteServiceHelper.delete(entityName, filters);
    }

    public List<DynamicObject> queryList(String select, QFilter[] filters) {
        return Arrays.asList(query(select, filters));
    }
}
