// Stand-in for the host platform: rows of values for a batch of new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public void addRow(Object... values) {
        rows.add(values);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        int i = fields.indexOf(field);
        Object[] values = rows.get(row);
        return i < 0 || i >= values.length ? null : values[i];
    }
}
