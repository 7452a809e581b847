// Stand-in for the host platform: the parameters a list is shown with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private int f7Style;
    private String billFormId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private List<Object> selectedRows = new ArrayList<>();
    private PageMode pageMode;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setSelectedRow(Object pk) {
        selectedRows.add(pk);
    }

    public void setSelectedRows(Object[] pks) {
        selectedRows = new ArrayList<>(java.util.Arrays.asList(pks));
    }

    public void setPageMode(String pageMode) {
        this.pageMode = PageMode.valueOf(pageMode);
    }

    @Override
    protected void describeMore(StringBuilder sb) {
        sb.append(", billFormId=").append(billFormId);
        if (!listFilterParameter.getQFilters().isEmpty() || listFilterParameter.getFilter() != null) {
            sb.append(", filter=").append(listFilterParameter);
        }
        if (!selectedRows.isEmpty()) {
            sb.append(", selectedRows=").append(selectedRows);
        }
        if (f7Style != 0) {
            sb.append(", f7Style=").append(f7Style);
        }
    }

    /** The style code of an F7 list. */
    public void setF7Style(int f7Style) {
        this.f7Style = f7Style;
    }
}
