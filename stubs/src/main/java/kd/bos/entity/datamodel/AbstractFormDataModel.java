// Stand-in for the host platform: the data model of a form. Schema-less: a field set with a row index
// belongs to an entry (the one named by the last entry call, else the first entry of the data).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;

public abstract class AbstractFormDataModel implements IDataModel {
    private final String entityId;
    private DynamicObject data;
    private final Map<String, String> fieldEntry = new LinkedHashMap<>();
    private final Map<String, Integer> currentRows = new LinkedHashMap<>();
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final Map<String, String> fieldTypes = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> entryDefaults = new LinkedHashMap<>();
    private String lastEntry;
    private boolean changed;
    private int initDepth;

    protected AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
        this.data = new DynamicObject(new DynamicObjectType(entityId));
    }

    public String getEntityId() {
        return entityId;
    }

    /** Values (and entry rows) a new data entity starts with; the host takes them from the form's field defaults. */
    public Map<String, Object> getDefaults() {
        return defaults;
    }

    /** The default values of the new rows of each entry. */
    public Map<String, Map<String, Object>> getEntryDefaults() {
        return entryDefaults;
    }

    private DynamicObject newRow(String entryKey) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entryKey));
        Map<String, Object> d = entryDefaults.get(entryKey);
        if (d != null) {
            d.forEach((field, value) -> row.getValues().put(field, host.FormHost.newValue(value)));
            for (String field : d.keySet()) {
                fieldEntry.putIfAbsent(field, entryKey);
            }
        }
        return row;
    }

    /**
     * Field types the runner names (the host knows them from the form's metadata): "text",
     * "integer", "decimal", "boolean", "multilang" (a multi-language text) or "basedata:ENTITY"; setValue
     * converts values to them.
     */
    public Map<String, String> getFieldTypes() {
        return fieldTypes;
    }

    private Object convert(String key, Object value) {
        String type = fieldTypes.get(key);
        if (type == null) {
            return value;
        }
        if (type.startsWith("basedata:")) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            DynamicObject obj = host.Store.byPk(type.substring("basedata:".length()), value);
            return obj;
        }
        if (value == null) {
            return "text".equals(type) ? "" : "boolean".equals(type) ? Boolean.FALSE : null;
        }
        switch (type) {
            case "text":
                return value instanceof kd.bos.dataentity.entity.ILocaleString ? ((kd.bos.dataentity.entity.ILocaleString) value).getLocaleValue() : value.toString();
            case "integer":
                return "".equals(value.toString()) ? 0L : Long.valueOf(value.toString());
            case "decimal":
                return new java.math.BigDecimal(value.toString());
            case "boolean":
                return value instanceof Boolean ? value : Boolean.valueOf("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
            case "multilang": {
                kd.bos.dataentity.entity.OrmLocaleValue text = new kd.bos.dataentity.entity.OrmLocaleValue();
                if (value instanceof Map) {
                    ((Map<?, ?>) value).forEach((k, v) -> text.put(String.valueOf(k), v == null ? null : v.toString()));
                } else {
                    text.setLocaleValue(value.toString());
                }
                return text;
            }
            default:
                return value;
        }
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    public void createNewData() {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entityId));
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            obj.set(e.getKey(), host.Store.copy(wrap(e.getKey(), host.FormHost.newValue(e.getValue()))).get(e.getKey()));
        }
        createNewData(obj);
    }

    private static DynamicObject wrap(String key, Object value) {
        DynamicObject holder = new DynamicObject();
        holder.getValues().put(key, value);
        return holder;
    }

    public void createNewData(DynamicObject newData) {
        this.data = newData;
        this.changed = false;
        currentRows.clear();
    }

    /** Loads the stored data entity of the form's entity with this primary key. */
    public void load(Object pk) {
        DynamicObject obj = host.Store.byPk(entityId, pk);
        if (obj == null) {
            List<DynamicObject> rows = host.Store.select(entityId, new QFilter[] {new QFilter("id", "=", pk)}, null, 1);
            obj = rows.isEmpty() ? null : rows.get(0);
        }
        if (obj == null) {
            throw new IllegalArgumentException("no " + entityId + " with id " + pk);
        }
        this.data = obj;
        this.changed = false;
        currentRows.clear();
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        if (initDepth > 0) {
            initDepth--;
        }
    }

    private boolean isEntryField(String key) {
        return fieldEntry.containsKey(key);
    }

    private String entryOf(String key) {
        String entry = fieldEntry.get(key);
        if (entry == null) {
            entry = lastEntry;
            if (entry == null) {
                for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
                    if (e.getValue() instanceof DynamicObjectCollection) {
                        entry = e.getKey();
                        break;
                    }
                }
            }
            if (entry == null) {
                entry = "entryentity";
            }
            fieldEntry.put(key, entry);
        }
        return entry;
    }

    private void useEntry(String entryKey) {
        lastEntry = entryKey;
        for (DynamicObject row : data.getDynamicObjectCollection(entryKey)) {
            for (String field : row.getValues().keySet()) {
                fieldEntry.putIfAbsent(field, entryKey);
            }
        }
    }

    @Override
    public Object getValue(String key) {
        if (!data.containsProperty(key) && isEntryField(key)) {
            String entry = fieldEntry.get(key);
            return getValue(key, getEntryCurrentRowIndex(entry));
        }
        return data.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        if (row < 0 && !isEntryField(key)) {
            return data.get(key);
        }
        String entry = entryOf(key);
        DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
        int r = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return r >= 0 && r < rows.size() ? rows.get(r).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        if (isEntryField(key) && !data.containsProperty(key)) {
            setValue(key, value, getEntryCurrentRowIndex(fieldEntry.get(key)));
            return;
        }
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject target;
        if (row < 0) {
            target = data;
        } else {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entryOf(key));
            if (row >= rows.size()) {
                throw new IndexOutOfBoundsException("entry " + entryOf(key) + " has no row " + row);
            }
            target = rows.get(row);
        }
        Object old = target.get(key);
        value = convert(key, value);
        if (value instanceof DynamicObjectCollection) {
            target.set(key, value);
        } else {
            target.getValues().put(key, value);
        }
        if (initDepth > 0) {
            return;
        }
        changed = true;
        if (!java.util.Objects.equals(old, value)) {
            PropertyChangedArgs args = new PropertyChangedArgs(property(key), new ChangeData[] {new ChangeData(row, target, old, value)});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    private static IDataEntityProperty property(String key) {
        return () -> key;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        useEntry(entryKey);
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return data.getDynamicObjectCollection(entryKey).isEmpty() ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, null);
    }

    public int createNewEntryRow(String entryKey, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject r = row == null ? newRow(entryKey) : row;
        rows.add(r);
        int index = rows.size() - 1;
        afterAdd(entryKey, new int[] {index});
        return index;
    }

    private void afterAdd(String entryKey, int[] indexes) {
        currentRows.put(entryKey, indexes[indexes.length - 1]);
        if (initDepth == 0) {
            changed = true;
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryKey, indexes);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterAddRow(args);
            }
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[Math.max(count, 0)];
        for (int i = 0; i < indexes.length; i++) {
            rows.add(newRow(entryKey));
            indexes[i] = rows.size() - 1;
        }
        if (indexes.length > 0) {
            afterAdd(entryKey, indexes);
        }
        return indexes;
    }

    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[values.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject r = newRow(entryKey);
            for (String field : values.getFields()) {
                r.getValues().put(field, convert(field, values.getValue(field, i)));
                fieldEntry.putIfAbsent(field, entryKey);
            }
            rows.add(r);
            indexes[i] = rows.size() - 1;
        }
        if (indexes.length > 0) {
            afterAdd(entryKey, indexes);
        }
        return indexes;
    }

    /** Asks the listeners first (beforeDeleteRow can cancel), then removes the rows. */
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryKey, rowIndexes);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        currentRows.put(entryKey, rows.isEmpty() ? -1 : Math.min(sorted.length == 0 ? 0 : sorted[0], rows.size() - 1));
        changed = true;
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryKey, rowIndexes);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterDeleteRow(after);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public void clearNoDataRow() {
        for (Object v : data.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).removeIf(r -> r.getValues().values().stream().allMatch(x -> x == null || "".equals(x)));
            }
        }
    }

    /** The data entity flattened for the runner's record: "field" and "entry[row].field" to text. */
    public Map<String, String> snapshot() {
        Map<String, String> out = new LinkedHashMap<>();
        flatten("", data, out);
        return out;
    }

    private static void flatten(String prefix, DynamicObject obj, Map<String, String> out) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                out.put(prefix + e.getKey() + ".rows", String.valueOf(rows.size()));
                for (int i = 0; i < rows.size(); i++) {
                    flatten(prefix + e.getKey() + "[" + i + "].", rows.get(i), out);
                }
            } else {
                out.put(prefix + e.getKey(), host.FormHost.str(v));
            }
        }
    }
}
