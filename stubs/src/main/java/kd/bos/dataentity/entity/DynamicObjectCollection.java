// Stand-in for the host platform: the rows of an entry or a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType type;
    private final transient DynamicObject parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""), null);
    }

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The rows not yet stored: those without a primary key (stored rows get one when saved). */
    public java.util.List<DynamicObject> getInsertRows() {
        java.util.List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject row : this) {
            Object pk = row.getPkValue();
            if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
                rows.add(row);
            }
        }
        return rows;
    }
}
