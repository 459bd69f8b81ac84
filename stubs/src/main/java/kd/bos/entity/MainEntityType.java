// Stand-in for the platform's main (bill or base data) entity type (kd.bos.entity).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {
    private static final long serialVersionUID = 1L;
    private String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entity itself and its entries (and sub-entries), by name. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        collectEntries(this, all);
        return all;
    }

    /** The fields of the entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicObjectType type : getAllEntities().values()) {
            fields.putAll(type.getFields());
        }
        return fields;
    }

    private static void collectEntries(DynamicObjectType type, Map<String, DynamicObjectType> into) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                into.put(p.getName(), item);
                collectEntries(item, into);
            }
        }
    }

    @Override
    public MainEntityType clone() throws CloneNotSupportedException {
        return (MainEntityType) super.clone();
    }
}
