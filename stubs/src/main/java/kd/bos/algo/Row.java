// Stand-in for the host platform: one row of a DataSet, read by column index.
package kd.bos.algo;

public class Row {
    private final Object[] values;

    Row(Object[] values) {
        this.values = values;
    }

    public Object get(int i) {
        return values[i];
    }

    public String getString(int i) {
        return values[i] == null ? null : values[i].toString();
    }

    public Long getLong(int i) {
        return toLong(values[i]);
    }

    public Integer getInteger(int i) {
        Long l = toLong(values[i]);
        return l == null ? null : l.intValue();
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }
}
