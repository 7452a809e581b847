// Stand-in for the host platform: a schema-less, map-backed data entity.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Keeps every value in one insertion-ordered map that all accessors share: get follows a dotted
 * path through a referenced object or the first row of a collection, and reads a name ending in
 * _id as the reference's primary key; the number and boolean getters give 0 or false for null or
 * an empty string; getDynamicObjectCollection and getLocaleString store a new value when the
 * current one has another type, so reading a property can change the map.
 */
public class DynamicObject extends DataEntityBase implements java.io.Serializable {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** Reads a property; "a.b" follows references, "x_id" gives the key of reference x. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(name.substring(dot + 1));
            }
            if (ref instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) ref;
                return rows.isEmpty() ? null : rows.get(0).get(name.substring(dot + 1));
            }
            return "id".equals(name.substring(dot + 1)) ? ref : null;
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        return null;
    }

    public Object get(int index) {
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return v;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !values.containsKey(name)) {
            name = name.substring(0, name.length() - 3);
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection own = getDynamicObjectCollection(name);
            if (own != rows) {
                own.clear();
                own.addAll(rows);
            }
            return;
        }
        values.put(name, value);
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        values.put("id", pk);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            v = new DynamicObjectCollection(new DynamicObjectType(name), this);
            values.put(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString ls = new LocaleString(v == null ? null : v.toString());
        values.put(name, ls);
        return ls;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
