// Stand-in for the platform's multi-select base data property (kd.bos.entity.property): rows holding "fbasedataid",
// a reference to the base entity (set as the object or as "fbasedataid_id").
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public MulBasedataProp() {
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        DynamicObjectType itemType = super.getDynamicCollectionItemPropertyType();
        if (baseEntityId != null && itemType.getProperty("fbasedataid") == null) {
            BasedataProp ref = new BasedataProp("fbasedataid");
            ref.setBaseEntityId(baseEntityId);
            itemType.addProperty(ref);
        }
        return itemType;
    }
}
