// Stand-in for the host platform: the one in-memory entity store behind the data service helpers; an entity kept
// in a table (see mapping) is read from and saved into that H2 table instead.
package host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final List<String> JOURNAL = new ArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);
    /** The entities kept in tables: the rows of host-entities.json and of formconfig.json that name a table (number, table, columns). */
    private static final Map<String, DynamicObject> HOST_TABLES = new LinkedHashMap<>();
    /** The rows the module ships, by entity: its form configurations and its print templates. */
    private static final Map<String, String> SHIPPED = Map.of("host_formconfig", "/formconfig.json", "host_print_tpl", "/printtemplates.json");

    static {
        for (Object row : JSON.parseArray(resource("/host-entities.json"))) {
            HOST_TABLES.put(((JSONObject) row).getString("number"), toObject("host_formconfig", (JSONObject) row));
        }
        loadShipped();
    }

    private Store() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
        loadShipped();
    }

    /**
     * The configuration that ships with the module: the form configurations of src/main/resources/formconfig.json
     * (an array of "host_formconfig" rows) and its print templates of printtemplates.json ("host_print_tpl" rows),
     * kept in the store as the rows a seed would give.
     */
    private static void loadShipped() {
        SHIPPED.forEach((entity, file) -> {
            JSONArray rows = JSON.parseArray(resource(file));
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = save(toObject(entity, rows.getJSONObject(i)))[0];
                if (row.get("table") != null) {
                    HOST_TABLES.put(row.getString("number"), row);
                }
            }
        });
        JOURNAL.clear();
    }

    private static String resource(String name) {
        try (java.io.InputStream in = Store.class.getResourceAsStream(name)) {
            return in == null ? "[]" : new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Where an entity is kept in a table: "table" of its shipped host_formconfig row or of the host's own list (a
     * comma-separated list names further tables holding more columns of the same key) under the key "", and the columns its "columns" names for fields (a field is otherwise the column "f" + its name);
     * null keeps the entity in memory.
     */
    private static Map<String, String> mapping(String entity) {
        DynamicObject found = HOST_TABLES.get(entity);
        if (found == null) {
            return null;
        }
        Map<String, String> m = new LinkedHashMap<>();
        m.put("", found.getString("table").toLowerCase());
        if (found.get("columns") instanceof DynamicObject) {
            ((DynamicObject) found.get("columns")).getValues().forEach((field, column) -> m.put(field, column.toString().toLowerCase()));
        }
        return m;
    }

    private static String column(Map<String, String> m, String field) {
        return m.getOrDefault(field, "f" + field.toLowerCase());
    }

    private static String field(Map<String, String> m, String column) {
        for (Map.Entry<String, String> e : m.entrySet()) {
            if (!e.getKey().isEmpty() && e.getValue().equals(column)) {
                return e.getKey();
            }
        }
        return column.startsWith("f") ? column.substring(1) : column;
    }

    /**
     * The stored rows of an entity (all when pk is null): the row of its table joined with the rows of the same key
     * of its further tables; a text field of the "_l" table is read as one text per language.
     */
    private static List<DynamicObject> sqlRows(String entity, Map<String, String> m, Object pk) {
        String[] tables = m.get("").split(",");
        Object[] params = pk == null ? null : new Object[]{pk};
        Map<String, String> types = FormHost.fieldTypes(entity);
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (String table : tables) {
            DB.query(DBRoute.base, "select * from " + table + (pk == null ? "" : " where " + column(m, "id") + " = ?"), params, rs -> {
                java.sql.ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Object id = key(rs.getObject(column(m, "id")));
                    DynamicObject row = table.equals(tables[0]) ? rows.computeIfAbsent(id, k -> new DynamicObject(new DynamicObjectType(entity))) : rows.get(id);
                    for (int i = 1; row != null && i <= md.getColumnCount(); i++) {
                        Object v = DataSet.plain(rs.getObject(i));
                        if (v != null) {
                            String name = field(m, md.getColumnLabel(i).toLowerCase());
                            row.getValues().put(name, stored(name, v, types.get(name)));
                        }
                    }
                }
                return null;
            });
        }
        if (!DB.exitsTable(DBRoute.base, tables[0] + "_l")) {
            return new ArrayList<>(rows.values());
        }
        DB.query(DBRoute.base, "select * from " + tables[0] + "_l" + (pk == null ? "" : " where fid = ?"), params, rs -> {
            java.sql.ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                DynamicObject row = rows.get(key(rs.getObject("fid")));
                for (int i = 1; row != null && i <= md.getColumnCount(); i++) {
                    String col = md.getColumnLabel(i).toLowerCase();
                    Object v = DataSet.plain(rs.getObject(i));
                    if (v != null && !List.of("fpkid", "fid", "flocaleid").contains(col)) {
                        Object text = row.getValues().get(field(m, col));
                        text = text instanceof ILocaleString ? text : new OrmLocaleValue();
                        ((ILocaleString) text).put(rs.getString("flocaleid"), v.toString());
                        row.getValues().put(field(m, col), text);
                    }
                }
            }
            return null;
        });
        return new ArrayList<>(rows.values());
    }

    /**
     * A column's value as the entity holds it: a flag of a "boolean" field as true or false; JSON text of entry rows
     * or of a text per language is read back, unless the field is typed "text".
     */
    private static Object stored(String field, Object v, String type) {
        String s = v instanceof String ? ((String) v).trim() : "";
        if ("boolean".equals(type) || "text".equals(type)) {
            return "boolean".equals(type) && !(v instanceof Boolean) ? (Object) ("1".equals(s) || "true".equalsIgnoreCase(s)) : v;
        }
        if (s.startsWith("[{") || s.startsWith("{\"") && s.matches("\\{(\"([a-z]{2}_[A-Z]{2}|GLang)\":\"[^\"]*\",?)+}")) {
            return toValue(field, JSON.parse(s), null);
        }
        return v;
    }

    /** A value as a column holds it: a reference as its key, a flag as '1' or '0', entry rows, maps and texts per language as JSON text. */
    private static Object column(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        return v instanceof DynamicObjectCollection || v instanceof Map ? JSON.toJSONString(toJson(v)) : v;
    }

    private static Object toJson(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) v).forEach(r -> rows.add(toJson(r)));
            return rows;
        }
        if (v instanceof DynamicObject) {
            JSONObject row = new JSONObject();
            ((DynamicObject) v).getValues().forEach((k, x) -> row.put(k, toJson(x)));
            return row;
        }
        return v instanceof java.util.Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v;
    }

    private static List<String> columns(String table) {
        return DB.query(DBRoute.base, "select lower(column_name) from information_schema.columns where lower(table_name) = ?",
                new Object[]{table}, rs -> {
                    List<String> out = new ArrayList<>();
                    while (rs.next()) {
                        out.add(rs.getString(1));
                    }
                    return out;
                });
    }

    /**
     * Writes a data entity as the rows of its tables (a field into the first that has its column, a text per
     * language into the "_l" table when that has it; a further table gets a row only for a value of its own); fields
     * without a column are not kept. The rows written are
     * handed to DbDiff.
     */
    private static void sqlSave(Map<String, String> m, DynamicObject obj) {
        String[] tables = m.get("").split(",");
        Object pk = obj.getPkValue();
        List<String> before = sqlDelete(m, pk);
        List<String> langCols = columns(tables[0] + "_l");
        Map<String, Map<String, Object>> byTable = new LinkedHashMap<>();
        Map<String, Map<String, Object>> texts = new LinkedHashMap<>();
        for (String table : tables) {
            byTable.put(table, new LinkedHashMap<>(Map.of(column(m, "id"), pk)));
        }
        obj.getValues().forEach((field, v) -> {
            String col = column(m, field);
            if (v instanceof ILocaleString && langCols.contains(col)) {
                ((ILocaleString) v).forEach((lang, text) -> texts.computeIfAbsent(lang, k -> new LinkedHashMap<>(Map.of(
                        "fpkid", String.valueOf(nextId()), "fid", pk, "flocaleid", lang))).put(col, text));
                return;
            }
            for (String table : tables) {
                if (columns(table).contains(col)) {
                    byTable.get(table).put(col, column(v));
                    return;
                }
            }
        });
        byTable.forEach((table, row) -> {
            if (table.equals(tables[0]) || row.size() > 1) {
                insert(table, row);
            }
        });
        texts.values().forEach(row -> insert(tables[0] + "_l", row));
        DbDiff.written(before, written(m, pk, "+ "));
    }

    private static void insert(String table, Map<String, Object> row) {
        DB.update(DBRoute.base, "insert into " + table + " (" + String.join(", ", row.keySet()) + ") values ("
                + String.join(", ", java.util.Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
    }

    /** Deletes the rows of a key and its "_l" rows; returns them as DbDiff's "- " lines. */
    private static List<String> sqlDelete(Map<String, String> m, Object pk) {
        List<String> before = written(m, pk, "- ");
        for (String table : m.get("").split(",")) {
            DB.update(DBRoute.base, "delete from " + table + " where " + column(m, "id") + " = ?", new Object[]{pk});
        }
        String lang = m.get("").split(",")[0] + "_l";
        if (DB.exitsTable(DBRoute.base, lang)) {
            DB.update(DBRoute.base, "delete from " + lang + " where fid = ?", new Object[]{pk});
        }
        return before;
    }

    private static List<String> written(Map<String, String> m, Object pk, String sign) {
        List<String> out = new ArrayList<>();
        for (String table : m.get("").split(",")) {
            DbDiff.rows(table, column(m, "id"), pk).forEach(r -> out.add(sign + table + " " + r));
        }
        String lang = m.get("").split(",")[0] + "_l";
        if (DB.exitsTable(DBRoute.base, lang)) {
            DbDiff.rows(lang, "fid", pk).forEach(r -> out.add(sign + lang + " " + r));
        }
        return out;
    }

    /** The stored rows of an entity, as kept (base-data fields hold keys). */
    private static java.util.Collection<DynamicObject> rows(String entity) {
        Map<String, String> m = mapping(entity);
        return m == null ? table(entity).values() : sqlRows(entity, m, null);
    }

    private static DynamicObject raw(String entity, Object pk) {
        Map<String, String> m = mapping(entity);
        if (m == null) {
            return table(entity).get(key(pk));
        }
        List<DynamicObject> found = sqlRows(entity, m, pk);
        return found.isEmpty() ? null : found.get(0);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    private static Object key(Object pk) {
        return pk == null ? null : pk.toString();
    }

    /** The rows of an entity that match every filter, copied, in order; top <= 0 takes all. */
    public static synchronized List<DynamicObject> select(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> out = new ArrayList<>();
        Map<String, String> refs = references(entity);
        for (DynamicObject row : rows(entity)) {
            DynamicObject read = read(row, refs);
            if (QFilter.matchesAll(read, filters)) {
                out.add(read);
            }
        }
        sort(out, orderBy);
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    public static synchronized DynamicObject byPk(String entity, Object pk) {
        DynamicObject row = raw(entity, pk);
        return row == null ? null : read(row, references(entity));
    }

    /**
     * The base-data fields of an entity: "fields" of its row in "host_formconfig" (or in the host's list of
     * entities kept in tables) typed "basedata:ENTITY", field to referenced entity.
     */
    private static Map<String, String> references(String entity) {
        Map<String, String> refs = new LinkedHashMap<>();
        if ("host_formconfig".equals(entity)) {
            return refs;
        }
        List<DynamicObject> configs = new ArrayList<>(table("host_formconfig").values());
        if (HOST_TABLES.containsKey(entity)) {
            configs.add(HOST_TABLES.get(entity));
        }
        for (DynamicObject config : configs) {
            Object fields = config.get("fields");
            if (entity.equals(config.getString("number")) && fields instanceof DynamicObject) {
                ((DynamicObject) fields).getValues().forEach((field, type) -> {
                    if (String.valueOf(type).startsWith("basedata:")) {
                        refs.put(field, String.valueOf(type).substring("basedata:".length()));
                    }
                });
            }
        }
        return refs;
    }

    /** A copy of a stored row whose base-data fields, stored as keys, hold the rows they refer to, as the ORM reads them. */
    private static DynamicObject read(DynamicObject row, Map<String, String> refs) {
        DynamicObject out = copy(row);
        refs.forEach((field, target) -> {
            Object value = out.getValues().get(field);
            DynamicObject referenced = value == null || value instanceof DynamicObject || value instanceof Collection
                    ? null : raw(target, value);
            if (referenced != null) {
                out.getValues().put(field, copy(referenced));
            }
        });
        return out;
    }

    /** Sorts rows by "a desc, b asc"-style clauses. */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            String prop = p[0];
            Comparator<DynamicObject> c = (a, b) -> compare(a.get(prop), b.get(prop));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
            b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Saves data entities: a missing or zero key gets a new id. */
    public static synchronized DynamicObject[] save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            Object pk = obj.getPkValue();
            if (pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
                obj.setPkValue(nextId());
            }
            assignEntryIds(obj);
            String entity = obj.getDataEntityType().getName();
            Map<String, String> m = mapping(entity);
            boolean existed = raw(entity, obj.getPkValue()) != null;
            if (m == null) {
                table(entity).put(key(obj.getPkValue()), copy(obj));
            } else {
                sqlSave(m, obj);
            }
            JOURNAL.add((existed ? "updated " : "saved ") + entity + " " + obj.getValues());
        }
        return objs;
    }

    private static void assignEntryIds(DynamicObject obj) {
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (row.getPkValue() == null) {
                        row.setPkValue(nextId());
                    }
                }
            }
        }
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<Object> keys = new ArrayList<>();
        for (DynamicObject row : rows(entity)) {
            if (QFilter.matchesAll(row, filters)) {
                keys.add(row.getPkValue());
            }
        }
        return deleteKeys(entity, keys);
    }

    public static synchronized int deleteByPks(String entity, Collection<?> pks) {
        List<Object> keys = new ArrayList<>();
        pks.forEach(keys::add);
        return deleteKeys(entity, keys);
    }

    private static int deleteKeys(String entity, List<Object> keys) {
        int n = 0;
        Map<String, String> m = mapping(entity);
        for (Object k : keys) {
            DynamicObject removed = m == null ? table(entity).remove(key(k)) : raw(entity, k);
            if (removed != null && m != null) {
                DbDiff.written(sqlDelete(m, k), List.of());
            }
            if (removed != null) {
                n++;
                JOURNAL.add("deleted " + entity + " " + removed.getValues());
            }
        }
        return n;
    }

    /** The tables as they are now (stored rows are never changed in place, so the maps are enough). */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
        TABLES.forEach((k, v) -> tables.put(k, new LinkedHashMap<>(v)));
        return new Object[]{tables, JOURNAL.size()};
    }

    /** Puts the tables back as a snapshot holds them; what was recorded since is replaced by one line. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        Object[] s = (Object[]) snapshot;
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Object, DynamicObject>>) s[0]);
        int n = (Integer) s[1];
        boolean changed = JOURNAL.size() > n;
        while (JOURNAL.size() > n) {
            JOURNAL.remove(JOURNAL.size() - 1);
        }
        if (changed) {
            JOURNAL.add("rolled back");
        }
    }

    /** What was saved or deleted since the last call. */
    public static synchronized List<String> drainJournal() {
        List<String> out = new ArrayList<>(JOURNAL);
        JOURNAL.clear();
        return out;
    }

    /** The entities that hold rows in memory, and those kept in tables. */
    public static synchronized java.util.Set<String> entities() {
        java.util.Set<String> out = new java.util.LinkedHashSet<>(TABLES.keySet());
        out.addAll(HOST_TABLES.keySet());
        return out;
    }

    /** Deep copy of a data entity, its entry rows and references. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject dst = new DynamicObject(src.getDataEntityType());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            dst.getValues().put(e.getKey(), copyValue(e.getValue(), dst, e.getKey()));
        }
        return dst;
    }

    private static Object copyValue(Object v, DynamicObject parent, String name) {
        if (v instanceof DynamicObject) {
            return copy((DynamicObject) v);
        }
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection rows = new DynamicObjectCollection(src.getDynamicObjectType(), parent);
            src.forEach(r -> rows.add(copy(r)));
            return rows;
        }
        if (v instanceof ILocaleString) {
            // A stored multi-language text comes back as the ORM's value type, as on the host.
            OrmLocaleValue text = new OrmLocaleValue();
            text.putAll((ILocaleString) v);
            return text;
        }
        return v;
    }

    /** Seeds the store from {"entity": [ {row}, ... ], ...}. */
    public static void seed(String json) {
        JSONObject root = JSON.parseObject(json);
        for (String entity : root.keySet()) {
            JSONArray rows = root.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                if (SHIPPED.containsKey(entity)) {
                    // a seeded configuration or template overrides the one the module ships of the same number
                    delete(entity, new QFilter[] {new QFilter("number", "=", rows.getJSONObject(i).getString("number"))});
                }
                save(toObject(entity, rows.getJSONObject(i)));
            }
        }
        drainJournal();
    }

    public static DynamicObject toObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.getValues().put(e.getKey(), toValue(e.getKey(), e.getValue(), obj));
        }
        return obj;
    }

    private static Object toValue(String name, Object v, DynamicObject parent) {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.keySet().stream().allMatch(k -> k.matches("[a-z]{2}_[A-Z]{2}|GLang"))) {
                LocaleString ls = new OrmLocaleValue();
                o.forEach((k, s) -> ls.put(k, String.valueOf(s)));
                return ls;
            }
            return toObject(name, o);
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            if (!a.isEmpty() && !(a.get(0) instanceof JSONObject)) {
                return a.toJSONString();
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), parent);
            for (int i = 0; i < a.size(); i++) {
                rows.add(toObject(name, a.getJSONObject(i)));
            }
            return rows;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                String s = (String) v;
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (java.text.ParseException e) {
                return v;
            }
        }
        return v;
    }
}
