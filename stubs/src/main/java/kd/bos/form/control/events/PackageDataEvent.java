// Stand-in for the host platform: one cell a grid packs for the client.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private final DynamicObject rowData;
    private final int rowIndex;
    private final Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, int rowIndex, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getFormatValue() {
        return formatValue;
    }
}
