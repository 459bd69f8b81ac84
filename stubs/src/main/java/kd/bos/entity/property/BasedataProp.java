// Stand-in for the platform's base data reference property (kd.bos.entity.property).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {
    private static final long serialVersionUID = 1L;
    private String baseEntityId;

    public BasedataProp() {
    }

    public BasedataProp(String name) {
        setName(name);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return baseEntityId == null ? super.getComplexType() : EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    @Override
    public String getRefEntityName() {
        return baseEntityId;
    }
}
