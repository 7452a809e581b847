// Stand-in for the host platform: the metadata of a main entity, known by its entity number.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The app of the entity: "bizappid" of its row in the store entity "host_formconfig", else null. */
    public String getAppId() {
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = host.Store.select("host_formconfig",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", getName())}, null, 1);
        return rows.isEmpty() ? null : rows.get(0).getString("bizappid");
    }
}
