// Stand-in for the platform's type of a dynamic entity (kd.bos.dataentity.metadata.dynamicobject): a name and its
// properties. A type read from metadata in resources declares them; otherwise properties are added as they are set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String alias;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** The type's fields by name: its properties except the key, the entry sequence and entries. */
    public java.util.Map<String, IDataEntityProperty> getFields() {
        java.util.Map<String, IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (!(p instanceof DynamicCollectionProperty) && !"id".equalsIgnoreCase(p.getName())
                && !"seq".equalsIgnoreCase(p.getName())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    public void addProperty(DynamicProperty property) {
        DynamicProperty old = getProperty(property.getName());
        if (old != null) {
            properties.remove(old);
        }
        property.setParent(this);
        properties.add(property);
    }

    public void registerProperty(DynamicProperty property) {
        addProperty(property);
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty property) {
        addProperty(property);
        return property;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    /** Adds a property for a value set under a name the type does not declare. */
    public void ensureProperty(String name, Object value) {
        if (name == null || name.indexOf('.') >= 0 || properties.containsKey(name)) {
            return;
        }
        DynamicProperty p;
        if (value instanceof DynamicObjectCollection) {
            p = new DynamicCollectionProperty(name, ((DynamicObjectCollection) value).getDynamicObjectType());
        } else if (value instanceof DynamicObject) {
            p = new DynamicComplexProperty(name, ((DynamicObject) value).getDynamicObjectType());
        } else {
            p = new DynamicSimpleProperty(name);
        }
        addProperty(p);
    }

    @Override
    public DynamicObjectType clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        for (IDataEntityProperty p : properties) {
            DynamicProperty pc = ((DynamicProperty) p).clone();
            pc.setParent(copy);
            copy.properties.add(pc);
        }
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
