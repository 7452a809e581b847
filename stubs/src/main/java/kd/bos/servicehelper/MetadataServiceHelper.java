// Stand-in for the host platform: metadata lookups; the store is schema-less, so a type is its entity number.
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
