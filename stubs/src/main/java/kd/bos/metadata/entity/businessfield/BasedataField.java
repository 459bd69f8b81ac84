// Stand-in for the platform's basedata field metadata (kd.bos.metadata.entity.businessfield): the base entity it
// refers to, the entity it belongs to and the referenced properties it carries.
package kd.bos.metadata.entity.businessfield;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.RefProp;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField extends Field {
    private String baseEntityId;
    private EntityMetadata entityMetadata;
    private final List<RefProp> refProps = new ArrayList<>();

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public EntityMetadata getEntityMetadata() {
        return entityMetadata;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public List<RefProp> getRefProps() {
        return refProps;
    }
}
