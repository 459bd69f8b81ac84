// Stand-in for the platform's metadata store (kd.bos.metadata.dao): an entity's metadata id is its number, and its
// runtime metadata is read from the entity metadata in resources (kd.bos.entity.EntityMetadataCache).
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    /** The metadata id of a number, or null when resources hold no metadata for it. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && EntityMetadataCache.hasMetadata(number) ? number : null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : new EntityMetadata(EntityMetadataCache.getDataEntityType(id));
    }
}
