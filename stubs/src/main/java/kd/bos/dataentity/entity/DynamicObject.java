// Stand-in for the platform's dynamic entity object (kd.bos.dataentity.entity): a property bag over a type.
// Names match regardless of case; "a.b" reads through the referenced object; a reference accepts the object or its
// id (an id-only reference is read from the store where the type names the referenced entity); typed getters convert.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Convert;
import kd.bos.standin.Store;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? 0L : pk;
    }

    /** Whether a value was set (or loaded) under this name. */
    public boolean containsProperty(String name) {
        return name != null && values.containsKey(key(name));
    }

    /** The values set so far, by lower-case name. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        String key = key(name);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            Object ref = get(head);
            if (ref == null || ref instanceof DynamicObjectCollection) {
                return null;
            }
            if (ref instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) ref;
                String restHead = rest.indexOf('.') > 0 ? rest.substring(0, rest.indexOf('.')) : rest;
                if (!obj.containsProperty(rest) && !obj.containsProperty(restHead)) {
                    DynamicObject stored = Store.find(obj.getDataEntityType().getName(), obj.getPkValue());
                    if (stored != null) {
                        return stored.get(rest);
                    }
                }
                return obj.get(rest);
            }
            if ("id".equalsIgnoreCase(rest)) {
                return ref;
            }
            DynamicObject stored = resolveRef(head, ref);
            return stored == null ? null : stored.get(rest);
        }
        if (isIdOnly()) {
            // a reference kept by id: read the referenced object from the store
            DynamicObject stored = Store.find(type.getName(), values.get("id"));
            if (stored != null && stored != this) {
                return stored.get(name);
            }
        }
        if (values.containsKey(key + "_id")) {
            // a reference set by its id ("name_id", as in multi-select base data rows): read it from the store
            DynamicObject stored = resolveRef(name, values.get(key + "_id"));
            if (stored != null) {
                return stored;
            }
        }
        DynamicProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        return p == null ? null : p.getDefaultValue();
    }

    public Object get(int index) {
        return type.getProperties().size() > index ? get(type.getProperties().get(index).getName()) : null;
    }

    public Object get(DynamicProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection coll = (DynamicObjectCollection) value;
            coll.setParent(this);
            for (DynamicObject row : coll) {
                row.setParent(this);
            }
        }
        values.put(key(name), value);
        type.ensureProperty(name, value);
    }

    public void set(DynamicProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    public String getString(String name) {
        return Convert.toStr(get(name));
    }

    public long getLong(String name) {
        return Convert.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Convert.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Convert.toBool(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Convert.toDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String name) {
        return Convert.toDate(get(name));
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v == null ? null : Convert.toStr(v));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection || Convert.isEmptyId(v)) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        DynamicObject owner = dot > 0 ? getDynamicObject(name.substring(0, dot)) : this;
        String prop = dot > 0 ? name.substring(dot + 1) : name;
        DynamicObject stored = owner == null ? null : owner.resolveRef(prop, v);
        if (stored != null) {
            return stored;
        }
        DynamicObject idOnly = new DynamicObject(new DynamicObjectType(prop));
        idOnly.set("id", v);
        return idOnly;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(key(name));
        if (name.indexOf('.') > 0) {
            v = get(name);
        } else if (v == null && isIdOnly()) {
            DynamicObject stored = Store.find(type.getName(), values.get("id"));
            v = stored == null || stored == this ? null : stored.getDynamicObjectCollection(name);
        }
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (name.indexOf('.') > 0) {
            return new DynamicObjectCollection();
        }
        DynamicProperty p = type.getProperty(name);
        DynamicObjectType itemType = p instanceof DynamicCollectionProperty
            ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() : new DynamicObjectType(name);
        DynamicObjectCollection coll = new DynamicObjectCollection(itemType, this);
        values.put(key(name), coll);
        type.ensureProperty(name, coll);
        return coll;
    }

    /** The stored object an id-only reference points at, where the type names the referenced entity. */
    private DynamicObject resolveRef(String propName, Object id) {
        DynamicProperty p = type.getProperty(propName);
        if (p instanceof DynamicComplexProperty) {
            String entity = ((DynamicComplexProperty) p).getRefEntityName();
            if (entity != null && !entity.equalsIgnoreCase(propName)) {
                return Store.find(entity, id);
            }
        }
        return null;
    }

    private boolean isIdOnly() {
        return values.size() == 1 && values.containsKey("id");
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
