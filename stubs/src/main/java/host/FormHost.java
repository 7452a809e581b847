// Stand-in for the host platform: what the form runtime shares: the journal of what views were asked
// to do (drained by the runner after each step) and the text form of values in it.
package host;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.form.control.Control;

public final class FormHost {
    private static final List<String> JOURNAL = new ArrayList<>();

    private FormHost() {
    }

    /** What a view offers its controls: registering a control made by a plug-in, and the record. */
    public interface Registry {
        void putControl(String key, Control control);

        void record(String line);
    }

    /** A custom control whose client events reach its own listeners rather than the plug-ins' customEvent. */
    public interface ControlEvents {
        /** Fires the event; -1 when the control has no event of the name. */
        int fireControlEvent(String eventName, String args);
    }

    public static synchronized void journal(String line) {
        JOURNAL.add(line);
    }

    public static synchronized List<String> drainJournal() {
        List<String> out = new ArrayList<>(JOURNAL);
        JOURNAL.clear();
        return out;
    }

    public static synchronized void clear() {
        JOURNAL.clear();
    }

    /**
     * The default values of the fields of a form or entity: "defaults" of its row in the store entity
     * "host_formconfig" (an object; an entry's defaults as a one-row array under the entry's key).
     */
    public static Map<String, Object> defaults(String number) {
        DynamicObject d = configPart(number, "defaults");
        return d == null ? new LinkedHashMap<>() : new LinkedHashMap<>(d.getValues());
    }

    /** A default as a new data entity takes it: "now()" is the time of creation, as the platform fills it. */
    public static Object newValue(Object defaultValue) {
        return "now()".equals(defaultValue) ? new Date() : defaultValue;
    }

    /**
     * The field types of a form: "fields" of its row in "host_formconfig" (field to "text", "integer",
     * "decimal", "boolean" or "basedata:ENTITY").
     */
    public static Map<String, String> fieldTypes(String number) {
        return textPart(number, "fields");
    }

    /** The control types of a form: "controls" of its row in "host_formconfig" (key to Type[:baseEntity]). */
    public static Map<String, String> controlTypes(String number) {
        return textPart(number, "controls");
    }

    private static Map<String, String> textPart(String number, String part) {
        Map<String, String> out = new LinkedHashMap<>();
        DynamicObject d = configPart(number, part);
        if (d != null) {
            d.getValues().forEach((k, v) -> out.put(k, String.valueOf(v)));
        }
        return out;
    }

    private static DynamicObject configPart(String number, String part) {
        if (number == null) {
            return null;
        }
        List<DynamicObject> rows = Store.select("host_formconfig", new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("number", "=", number)}, null, 1);
        return rows.isEmpty() ? null : rows.get(0).getDynamicObject(part);
    }

    /** Maps, lists and data entities (by their values) turned into plain maps and lists for JSON. */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).getValues());
        }
        if (v instanceof ILocaleString) {
            return new LinkedHashMap<>((ILocaleString) v);
        }
        if (v instanceof Map) {
            Map<Object, Object> out = new LinkedHashMap<>();
            ((Map<?, ?>) v).forEach((k, x) -> out.put(k, plain(x)));
            return out;
        }
        if (v instanceof java.util.Collection) {
            List<Object> out = new ArrayList<>();
            ((java.util.Collection<?>) v).forEach(x -> out.add(plain(x)));
            return out;
        }
        if (v instanceof Object[]) {
            return plain(java.util.Arrays.asList((Object[]) v));
        }
        return v;
    }

    /** Short text of a value for the record: strings quoted, data entities by their values, else JSON. */
    public static String str(Object v) {
        if (v == null || v instanceof Number || v instanceof Boolean || v instanceof Enum) {
            return String.valueOf(v);
        }
        if (v instanceof String) {
            return "\"" + v + "\"";
        }
        if (v instanceof ILocaleString) {
            return "\"" + ((ILocaleString) v).getLocaleValue() + "\"";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Object name = o.get("name");
            return o.getDataEntityType().getName() + "(" + o.getPkValue() + (name == null ? "" : ", " + str(name)) + ")";
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Control || v instanceof kd.bos.form.FormShowParameter) {
            return v instanceof kd.bos.form.FormShowParameter ? ((kd.bos.form.FormShowParameter) v).describe() : v.toString();
        }
        try {
            return JSON.toJSONString(plain(v), SerializerFeature.DisableCircularReferenceDetect);
        } catch (RuntimeException e) {
            return String.valueOf(v);
        }
    }
}
