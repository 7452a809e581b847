// Stand-in for the host platform: a grid; row and cell clicks reach its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final EntryState entryState = new EntryState();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public String getEntryKey() {
        return key;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    /** The host's part: a row click focuses and selects the row, then reaches the row listeners. */
    public int fireRowClick(int row, boolean doubleClick) {
        if (!doubleClick) {
            entryState.setFocusRow(row);
            if (getModel() != null) {
                getModel().setEntryCurrentRowIndex(key, row);
            }
        }
        RowClickEvent e = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            if (doubleClick) {
                l.entryRowDoubleClick(e);
            } else {
                l.entryRowClick(e);
            }
        }
        return rowClickListeners.size();
    }

    /** The host's part: a cell click focuses the row, then reaches the cell listeners. */
    public int fireCellClick(int row, String fieldKey, boolean doubleClick) {
        entryState.setFocusRow(row);
        if (getModel() != null && row >= 0) {
            getModel().setEntryCurrentRowIndex(key, row);
        }
        CellClickEvent e = new CellClickEvent(this, row, fieldKey);
        for (CellClickListener l : new ArrayList<>(cellClickListeners)) {
            if (doubleClick) {
                l.cellDoubleClick(e);
            } else {
                l.cellClick(e);
            }
        }
        return cellClickListeners.size();
    }
}
