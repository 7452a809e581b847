// Stand-in for the host platform: the one in-memory entity store behind the data service helpers.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final List<String> JOURNAL = new ArrayList<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    static {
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
     * (an array of "host_formconfig" rows), kept in the store as the rows a seed would give.
     */
    private static void loadShipped() {
        try (java.io.InputStream in = Store.class.getResourceAsStream("/formconfig.json")) {
            JSONArray rows = in == null ? new JSONArray() : JSON.parseArray(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
            for (int i = 0; i < rows.size(); i++) {
                save(toObject("host_formconfig", rows.getJSONObject(i)));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        JOURNAL.clear();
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
        for (DynamicObject row : table(entity).values()) {
            DynamicObject read = read(row, refs);
            if (QFilter.matchesAll(read, filters)) {
                out.add(read);
            }
        }
        sort(out, orderBy);
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    public static synchronized DynamicObject byPk(String entity, Object pk) {
        DynamicObject row = table(entity).get(key(pk));
        return row == null ? null : read(row, references(entity));
    }

    /**
     * The base-data fields of an entity: "fields" of its row in "host_formconfig" typed
     * "basedata:ENTITY", field to referenced entity.
     */
    private static Map<String, String> references(String entity) {
        Map<String, String> refs = new LinkedHashMap<>();
        if ("host_formconfig".equals(entity)) {
            return refs;
        }
        for (DynamicObject config : table("host_formconfig").values()) {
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
                    ? null : table(target).get(key(value));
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
            boolean existed = table(entity).containsKey(key(obj.getPkValue()));
            table(entity).put(key(obj.getPkValue()), copy(obj));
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
        for (Map.Entry<Object, DynamicObject> e : table(entity).entrySet()) {
            if (QFilter.matchesAll(e.getValue(), filters)) {
                keys.add(e.getKey());
            }
        }
        return deleteKeys(entity, keys);
    }

    public static synchronized int deleteByPks(String entity, Collection<?> pks) {
        List<Object> keys = new ArrayList<>();
        pks.forEach(pk -> keys.add(key(pk)));
        return deleteKeys(entity, keys);
    }

    private static int deleteKeys(String entity, List<Object> keys) {
        int n = 0;
        for (Object k : keys) {
            DynamicObject removed = table(entity).remove(k);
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

    public static synchronized Map<String, Integer> counts() {
        Map<String, Integer> out = new LinkedHashMap<>();
        TABLES.forEach((k, v) -> out.put(k, v.size()));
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
                if ("host_formconfig".equals(entity)) {
                    // a seeded configuration overrides the one the module ships for the same form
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
