// Stand-in for the host platform: a filter condition, evaluated in Java against map-backed data entities.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Filters are tested row by row in Java, whereas the host platform's ORM hands them to the
 * database as SQL. Nested conditions fold left to right with no precedence, so a.and(b).or(c)
 * means (a and b) or c.
 */
public class QFilter implements Serializable {
    private static final Pattern SIMPLE = Pattern.compile("\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not in|in|not like|like|is not null|is null)\\s*(.*)", Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** "prop cp ?" with its parameter, or "1 = 1". */
    public static QFilter of(String expr, Object... params) {
        Matcher m = SIMPLE.matcher(expr);
        // Only one comparison is parsed: a property, an operator, then ? or a literal with its
        // quotes stripped. Any other text throws, and only the first parameter is read. "1 = 1"
        // yields property "1", which matchSelf treats as true.
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter: " + expr);
        }
        String rhs = m.group(3).trim();
        Object v = "?".equals(rhs) ? (params.length > 0 ? params[0] : null) : (rhs.isEmpty() ? null : rhs.replace("'", ""));
        return new QFilter(m.group(1), m.group(2), v);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.nests.addAll(nests);
        return c;
    }

    /** Whether every filter matches the row; null filters are skipped. */
    public static boolean matchesAll(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean matches(DynamicObject row) {
        boolean result = matchSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).matches(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean matchSelf(DynamicObject row) {
        if ("1".equals(property) || "0".equals(property)) {
            return String.valueOf(value).equals(property) == "=".equals(cp);
        }
        List<Object> actuals = values(row, property);
        switch (cp) {
            case QCP.is_null:
                // A row counts as empty when every reached value is null, "", " " or a zero number
                // on a property ending in "id". An entry with no rows also passes, since allMatch
                // on an empty list is true.
                return actuals.stream().allMatch(v -> v == null || "".equals(v) || " ".equals(v) || (v instanceof Number && ((Number) v).longValue() == 0 && property.endsWith("id")));
            case QCP.is_notnull:
                return actuals.stream().anyMatch(v -> v != null && !"".equals(v) && !" ".equals(v));
            case QCP.not_equals:
            case QCP.not_equals2:
                return actuals.stream().noneMatch(v -> same(v, value));
            case QCP.in:
                return actuals.stream().anyMatch(v -> candidates().stream().anyMatch(c -> same(v, c)));
            case QCP.not_in:
                return actuals.stream().noneMatch(v -> candidates().stream().anyMatch(c -> same(v, c)));
            case QCP.like:
                return actuals.stream().anyMatch(this::like);
            case QCP.ftlike:
                // full-text match: the text holds the words searched for
                return actuals.stream().anyMatch(v -> v != null && value != null && text(v).toLowerCase().contains(String.valueOf(value).toLowerCase()));
            case QCP.not_like:
                return actuals.stream().noneMatch(this::like);
            case QCP.equals:
                return actuals.stream().anyMatch(v -> same(v, value));
            default:
                return actuals.stream().anyMatch(v -> v != null && value != null && compareOk(compare(v, value)));
        }
    }

    private boolean compareOk(int c) {
        switch (cp) {
            case ">": return c > 0;
            case "<": return c < 0;
            case ">=": return c >= 0;
            case "<=": return c <= 0;
            default: throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private List<Object> candidates() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> l = new ArrayList<>();
            for (long v : (long[]) value) {
                l.add(v);
            }
            return l;
        }
        List<Object> l = new ArrayList<>();
        l.add(value);
        return l;
    }

    private boolean like(Object v) {
        if (v == null || value == null) {
            return false;
        }
        // The pattern must match the whole text, ignoring case. % stands for any run of characters
        // and _ for one character, so "ab%" matches "ABC".
        String regex = ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
        return Pattern.compile(regex, Pattern.DOTALL | Pattern.CASE_INSENSITIVE).matcher(text(v)).matches();
    }

    /** All values a dotted property reaches, entry rows included. */
    static List<Object> values(Object current, String path) {
        List<Object> out = new ArrayList<>();
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) current) {
                out.addAll(values(r, path));
            }
            return out;
        }
        if (!(current instanceof DynamicObject)) {
            out.add(path.equals("id") ? current : null);
            return out;
        }
        DynamicObject obj = (DynamicObject) current;
        if (!obj.containsProperty(path) && path.indexOf('.') < 0) {
            // property names are not case-sensitive, as in the host's ORM
            for (String name : obj.getValues().keySet()) {
                if (name.equalsIgnoreCase(path)) {
                    path = name;
                    break;
                }
            }
        }
        // A collection property yields each row's "fbasedataid_id" or each row's primary key. A
        // dotted path descends into the referenced object or into every entry row.
        if (obj.containsProperty(path) || path.indexOf('.') < 0) {
            Object v = obj.get(path);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    out.add(r.containsProperty("fbasedataid") ? r.get("fbasedataid_id") : r.getPkValue());
                }
                return out;
            }
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return out;
        }
        int dot = path.indexOf('.');
        return values(obj.get(path.substring(0, dot)), path.substring(dot + 1));
    }

    private static String text(Object v) {
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        return String.valueOf(v);
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        // Numbers are compared through BigDecimal, so 1L equals "1" and "1.0". If either side is
        // not numeric text, the result is false.
        if (a instanceof Number || b instanceof Number) {
            try {
                return new BigDecimal(text(a).trim()).compareTo(new BigDecimal(text(b).trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return text(a).equals(text(b));
    }

    private static boolean truth(Object o) {
        String s = String.valueOf(o);
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        try {
            return new BigDecimal(text(a).trim()).compareTo(new BigDecimal(text(b).trim()));
        } catch (NumberFormatException e) {
            return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : text(a).compareTo(text(b));
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return sb.toString();
    }
}
