// Stand-in for the host platform: flat queries over the in-memory entity store.
package kd.bos.servicehelper;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        return query(entityName, selectFields, filters, orderBy, -1);
    }

    /**
     * One flat row per match, holding the selected fields ("a.b" and "x as y" included); a field
     * through an entry gives one row per entry row.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        String[] fields = selectFields == null || selectFields.trim().isEmpty() ? new String[0] : selectFields.split(",");
        // Ordered on the stored rows first, so fields that are not selected still order them.
        for (DynamicObject row : Store.select(entityName, filters, orderBy, -1)) {
            String entry = entryOf(row, fields);
            if (entry == null) {
                out.add(flat(type, row, null, null, fields));
            } else {
                for (DynamicObject e : row.getDynamicObjectCollection(entry)) {
                    out.add(flat(type, row, entry, e, fields));
                }
            }
        }
        if (selectsOrderFields(out, orderBy)) {
            Store.sort(out, orderBy);
        }
        while (top > 0 && out.size() > top) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    /** Whether the flat rows hold every field of the order clause (else the stored order stands). */
    private static boolean selectsOrderFields(DynamicObjectCollection rows, String orderBy) {
        if (rows.isEmpty() || orderBy == null || orderBy.trim().isEmpty()) {
            return false;
        }
        for (String part : orderBy.split(",")) {
            if (!rows.get(0).containsProperty(part.trim().split("\\s+")[0])) {
                return false;
            }
        }
        return true;
    }

    private static String entryOf(DynamicObject row, String[] fields) {
        for (String f : fields) {
            String name = f.trim().split("\\s+")[0];
            int dot = name.indexOf('.');
            if (dot > 0 && row.get(name.substring(0, dot)) instanceof DynamicObjectCollection) {
                return name.substring(0, dot);
            }
        }
        return null;
    }

    private static DynamicObject flat(DynamicObjectType type, DynamicObject row, String entry, DynamicObject entryRow, String[] fields) {
        DynamicObject out = new DynamicObject(type);
        if (fields.length == 0) {
            row.getValues().forEach((k, v) -> out.set(k, plain(v)));
            return out;
        }
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+(?i:as)\\s+|\\s+");
            String name = parts[0];
            String alias = parts.length > 1 ? parts[parts.length - 1] : name;
            Object v = entry != null && name.startsWith(entry + ".") ? entryRow.get(name.substring(entry.length() + 1)) : row.get(name);
            out.getValues().put(alias, plain(v));
        }
        return out;
    }

    private static Object plain(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.select(entityName, filters, null, 1).isEmpty();
    }
}
