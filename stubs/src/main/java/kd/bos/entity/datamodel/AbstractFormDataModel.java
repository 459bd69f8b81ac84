// Stand-in for the platform's form data model (kd.bos.entity.datamodel): a data entity with header fields and entry
// rows. A field is an entry's when the entity's metadata puts it there, or when a row of the entry already holds it;
// a value without a row goes to the entry's current row.
package kd.bos.entity.datamodel;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.HashMap;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public abstract class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Set<String> changed = new LinkedHashSet<>();
    private boolean initializing;
    private boolean dataChanged;

    protected AbstractFormDataModel(String entityId) {
        this.type = EntityMetadataCache.getDataEntityType(entityId);
        this.dataEntity = new DynamicObject(type);
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry flag is ignored here and the same entity comes back either way.
     */
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry that holds a field, or null for a header field. */
    protected String entryOf(String key) {
        for (Map.Entry<String, DynamicObjectType> e : type.getAllEntities().entrySet()) {
            if (!e.getKey().equals(type.getName()) && e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        if (dataEntity.containsProperty(key) || type.getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, Object> e : dataEntity.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.containsProperty(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    public Object getValue(String key) {
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return dataEntity.get(key);
        }
        DynamicObject r = getEntryRowEntity(entry, row);
        return r == null ? null : r.get(key);
    }

    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            dataEntity.set(key, value);
            markChanged(key);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            entry = lastEntry;
        }
        if (entry == null || row < 0) {
            dataEntity.set(key, value);
        } else {
            getEntryRowEntity(entry, row).set(key, value);
        }
        markChanged(key);
    }

    private void markChanged(String key) {
        if (!initializing) {
            changed.add(key);
            dataChanged = true;
        }
    }

    private String lastEntry;

    /** An entry's rows; a sub-entry's are those of its parent entry's current row. */
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicObjectType entryType = type.getAllEntities().get(entryKey);
        DynamicObjectType parent = entryType == null ? null : entryType.getParent();
        if (parent != null && parent != type) {
            DynamicObject parentRow = getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
            lastEntry = entryKey;
            return parentRow == null ? new DynamicObjectCollection(entryType, null)
                : parentRow.getDynamicObjectCollection(entryKey);
        }
        lastEntry = entryKey;
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) - 1);
    }

    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        numberRows(rows);
        currentRows.put(entryKey, rows.size() - 1);
        markChanged(entryKey);
        return rows.size() - 1;
    }

    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[Math.max(count, 0)];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = batchCreateNewEntryRow(entryKey, setter.getCount());
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = getEntryRowEntity(entryKey, rows[i]);
            for (String f : setter.getFields()) {
                row.set(f, setter.getValue(f, i));
            }
        }
        return rows;
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection coll = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < coll.size()) {
                coll.remove(sorted[i]);
            }
        }
        numberRows(coll);
        currentRows.remove(entryKey);
        markChanged(entryKey);
    }

    /** Rows of an entry type that declares "seq" are numbered 1, 2, ... in their order, as the platform keeps them. */
    private static void numberRows(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        markChanged(entryKey);
    }

    /**
     * Here initializing only stops changes from being recorded in changed and dataChanged; no
     * property-change events are fired in either state.
     */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    /**
     * This is fixed true here, whatever the model holds; the platform reports whether the model's
     * data has been loaded.
     */
    public boolean isDataLoaded() {
        return true;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
        if (!changed) {
            this.changed.clear();
        }
    }

    /** The changed fields, by name. */
    public String getChangeDesc() {
        return changed.isEmpty() ? "" : String.join(",", changed);
    }

    public void updateCache() {
        // the values live in this object; nothing to write back
    }
}
