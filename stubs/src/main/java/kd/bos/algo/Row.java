// Stand-in for the host platform: one row of a DataSet, read by column index or name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {
    private final Object[] values;
    private final Map<String, Integer> names;

    Row(Object[] values, Map<String, Integer> names) {
        this.values = values;
        this.names = names;
    }

    public Object get(int i) {
        return values[i];
    }

    public Object get(String name) {
        Integer i = names.get(name.toLowerCase());
        if (i == null) {
            throw new IllegalArgumentException("no column " + name);
        }
        return values[i];
    }

    public String getString(int i) {
        return values[i] == null ? null : values[i].toString();
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Long getLong(int i) {
        return toLong(values[i]);
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    public Integer getInteger(int i) {
        Long l = toLong(values[i]);
        return l == null ? null : l.intValue();
    }

    public Integer getInteger(String name) {
        Long l = toLong(get(name));
        return l == null ? null : l.intValue();
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : (v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(int i) {
        return (Date) values[i];
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }
}
