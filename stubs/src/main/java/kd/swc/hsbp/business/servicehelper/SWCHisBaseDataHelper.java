// Working replacement of the salary base module's history base data helper (kd.swc.hsbp.business.servicehelper):
// the properties of an entity and its entries, read from the entity's metadata; new versions of a record through the
// history facade; one record's values moved onto another.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;

public class SWCHisBaseDataHelper {

    /** All properties of the entity, entry properties as "entry.property", joined by commas. */
    public static String getSelectProperties(String entityNumber) {
        List<String> fields = new ArrayList<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (Map.Entry<String, List<String>> e : getEntityFieldsMap(type).entrySet()) {
            for (String field : e.getValue()) {
                fields.add(e.getKey().equals(type.getName()) ? field : e.getKey() + "." + field);
            }
        }
        return String.join(",", fields);
    }

    /** The entries (and sub-entries) of the entity. */
    public static List<String> getEntryEntitys(MainEntityType type) {
        List<String> entries = new ArrayList<>(type.getAllEntities().keySet());
        entries.remove(type.getName());
        return entries;
    }

    /** The properties of the entity and of each entry, by entity or entry name; an entry row's id and seq left out. */
    public static Map<String, List<String>> getEntityFieldsMap(MainEntityType type) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (Map.Entry<String, DynamicObjectType> e : type.getAllEntities().entrySet()) {
            boolean entry = !e.getKey().equals(type.getName());
            List<String> fields = new ArrayList<>();
            for (IDataEntityProperty p : e.getValue().getProperties()) {
                if (p instanceof DynamicCollectionProperty
                    || entry && ("id".equals(p.getName()) || "seq".equals(p.getName()))) {
                    continue;
                }
                fields.add(p.getName());
            }
            map.put(e.getKey(), fields);
        }
        return map;
    }

    /** Saves a new version of the record (the confirmed latest one where asked) and returns its id (the vid). */
    public static Long createAndSaveBaseDataHis(DynamicObject boDy, boolean isConfirm) {
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade(boDy.getDataEntityType().getName());
        DynamicObject his = facade.copyCurrDyToHisDy(boDy);
        if (isConfirm) {
            List<DynamicObject> hisDys = new ArrayList<>(1);
            hisDys.add(his);
            facade.batchSaveAndConfirmDataHis(hisDys, "save");
        } else {
            Store.save(his);
        }
        return (Long) his.getPkValue();
    }

    /**
     * Moves the source's values onto the target, except its key and the ignored properties; entry rows are copied as
     * new rows without their ids and the properties ignored in entries.
     */
    public static void transferDynamicObject(DynamicObject src, DynamicObject target, Set<String> ignoreKeys,
        Set<String> ignoreEntryKeys) {
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            String key = e.getKey();
            if ("id".equals(key) || ignoreKeys != null && ignoreKeys.contains(key)) {
                continue;
            }
            if (e.getValue() instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(key);
                rows.clear();
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    DynamicObject copy = new DynamicObject(rows.getDynamicObjectType());
                    transferDynamicObject(row, copy, ignoreEntryKeys, ignoreEntryKeys);
                    rows.add(copy);
                }
            } else {
                target.set(key, e.getValue());
            }
        }
    }
}
