// Stand-in for the host platform: the grid of a list; its rows come from the store and its
// selection from the runner's "select" step.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;

public class BillList extends AbstractGrid {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow current;
    private List<DynamicObject> rows = new ArrayList<>();
    private String entityId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return current;
    }

    public Object getFocusRowPkId() {
        return current == null ? null : current.getPrimaryKeyValue();
    }

    /** The host's part: the user selects the rows of these keys. */
    public void select(List<Object> pks) {
        selectedRows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                    row.setPrimaryKeyValue(rows.get(i).getPkValue());
                    row.setRowKey(i);
                    row.setNumber(rows.get(i).getString("number"));
                    row.setName(rows.get(i).getString("name"));
                }
            }
            selectedRows.add(row);
        }
        current = selectedRows.isEmpty() ? null : selectedRows.get(selectedRows.size() - 1);
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public IListModel getListModel() {
        return new IListModel() {
            public String getAchiveKey() {
                return "";
            }

            public String getRouteKey() {
                return "";
            }
        };
    }
}
