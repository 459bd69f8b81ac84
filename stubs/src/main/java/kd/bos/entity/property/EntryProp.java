// Stand-in for the platform's entry property (kd.bos.entity.property): a collection of rows of an entry type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntryProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;

    public EntryProp() {
    }

    public EntryProp(String name) {
        setName(name);
    }
}
