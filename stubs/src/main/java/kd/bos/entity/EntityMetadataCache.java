// Stand-in for the host platform: entity metadata; the store is schema-less, so a type is its entity number.
package kd.bos.entity;

public class EntityMetadataCache {

    /** A bill's entity (its "host_formconfig" row has modeltype "BillFormModel") is a BillEntityType. */
    public static MainEntityType getDataEntityType(String entityNumber) {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = host.Store.select("host_formconfig",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", entityNumber)}, null, 1);
        if (!rows.isEmpty() && "BillFormModel".equals(rows.get(0).getString("modeltype"))) {
            return new BillEntityType(entityNumber);
        }
        return new MainEntityType(entityNumber);
    }
}
