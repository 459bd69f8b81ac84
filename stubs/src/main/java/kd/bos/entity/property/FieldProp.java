// Stand-in for the platform's field property base (kd.bos.entity.property).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {
    private static final long serialVersionUID = 1L;

    public FieldProp() {
    }

    public FieldProp(String name) {
        super(name);
    }

    /** The field's default value in its entity's design: the metadata in resources declares none, so its kind's. */
    public Object getDefValue() {
        return getDefaultValue();
    }
}
