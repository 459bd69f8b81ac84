/*
 * Holds the entities of one import, the main entity first and the others ordered so that an entity
 * whose parent is already placed comes next. Entity to save operation pairs and a map of on/off
 * fields sit alongside; getAllEntity builds a fresh ordered map on each call, and the id list and
 * type map are built from it.
 */
package kd.swc.hsas.business.dataport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * 引入实体关系：主实体与其关联实体（父实体排在子实体之前），各实体的保存操作
 */
public class ImportEntityRel {

    private ImportEntity mainEntity;

    private List<ImportEntity> otherEntities = new ArrayList<>(10);

    // 实体与保存操作的关系
    private Map<String, String> entityOpRel;

    // 子实体的启用禁用字段：{子实体: 父实体, 父实体: 父实体的启用字段}
    private Map<String, Map<String, String>> onOffMaps = new HashMap<>(16);

    public ImportEntityRel(ImportEntity mainEntity, List<ImportEntity> otherEntities,
        Map<String, String> entityOpRel) {
        this.mainEntity = mainEntity;
        this.entityOpRel = entityOpRel;
        // The ordering starts with the main entity id, so its direct children can be placed first.
        List<String> ordered = new ArrayList<>(10);
        ordered.add(mainEntity.getEntityId());
        List<ImportEntity> rest = new ArrayList<>(otherEntities);
        while (!rest.isEmpty()) {
            // Takes the first remaining entity whose parent is already placed; if none qualifies,
            // as with an unknown parent or a cycle, it falls back to the first remaining one so
            // the loop always ends. Example: main M with others [C (parent B), B (parent M)] gives
            // M, B, C.
            ImportEntity next = rest.stream().filter(e -> ordered.contains(e.getParentEntityId())).findFirst()
                .orElse(rest.get(0));
            // remove(Object) compares with equals, which ImportEntity does not override, so
            // exactly this instance is removed.
            rest.remove(next);
            ordered.add(next.getEntityId());
            this.otherEntities.add(next);
        }
    }

    public ImportEntity getMainEntity() {
        return mainEntity;
    }

    public List<ImportEntity> getOtherEntities() {
        return otherEntities;
    }

    public Map<String, String> getEntityOpRel() {
        return entityOpRel;
    }

    public Map<String, Map<String, String>> getOnOffMaps() {
        return onOffMaps;
    }

    /**
     * 全部实体，主实体在前
     */
    public Map<String, ImportEntity> getAllEntity() {
        // A later entity with an id already present replaces the value but keeps the earlier
        // position in the LinkedHashMap.
        Map<String, ImportEntity> allEntity = new LinkedHashMap<>(16);
        allEntity.put(mainEntity.getEntityId(), mainEntity);
        for (ImportEntity entity : otherEntities) {
            allEntity.put(entity.getEntityId(), entity);
        }
        return allEntity;
    }

    public List<String> getMultiEntityIds() {
        return new ArrayList<>(getAllEntity().keySet());
    }

    public Map<String, DynamicObjectType> getMultiEntityDyobjType() {
        Map<String, DynamicObjectType> multiEntityDyobjType = new LinkedHashMap<>(16);
        for (String entityId : getMultiEntityIds()) {
            // Metadata is looked up on every call, in the same main-first order.
            multiEntityDyobjType.put(entityId, EntityMetadataCache.getDataEntityType(entityId));
        }
        return multiEntityDyobjType;
    }
}
