/*
 * Immutable description of one import entity: its id, its parent entity and linking field, and the
 * field keys it exports, all set only by the constructor.
 */
package kd.swc.hsas.business.dataport;

/**
 * 引入实体：实体标识、父实体及关联父实体的字段、引出的字段
 */
public class ImportEntity {

    private String entityId;

    /**
     * The parent id is what ImportEntityRel uses to place parents before children.
     */
    private String parentEntityId;

    private String parentFieldId;

    private String[] fieldKey;

    public ImportEntity(String entityId, String parentEntityId, String parentFieldId, String[] fieldKey) {
        this.entityId = entityId;
        this.parentEntityId = parentEntityId;
        this.parentFieldId = parentFieldId;
        this.fieldKey = fieldKey;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getParentEntityId() {
        return parentEntityId;
    }

    public String getParentFieldId() {
        return parentFieldId;
    }

    /**
     * Returns the array itself, so a caller that changes an element changes this entity too.
     */
    public String[] getFieldKey() {
        return fieldKey;
    }
}
