// Stand-in for the platform's entity metadata (kd.bos.metadata.entity): the design of an entity, over its runtime type.
package kd.bos.metadata.entity;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;

public class EntityMetadata {
    private final MainEntityType entityType;

    public EntityMetadata(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getKey() {
        return entityType.getName();
    }

    public LocaleString getName() {
        return entityType.getDisplayName();
    }
}
