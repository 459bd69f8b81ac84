// Stand-in for the platform's reference property (kd.bos.entity.property): a property of a referenced base data
// that a basedata field carries along.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class RefProp extends DynamicProperty {
    private static final long serialVersionUID = 1L;

    public RefProp(String name) {
        super(name);
    }
}
