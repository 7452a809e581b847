// Stand-in for the host platform: the filters and order a list is shown with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter implements java.io.Serializable {
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;
    private QFilter filter;

    public ListFilterParameter() {
    }

    public ListFilterParameter(List<QFilter> qFilters, String orderBy) {
        this.qFilters = qFilters == null ? new ArrayList<>() : qFilters;
        this.orderBy = orderBy;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public QFilter getFilter() {
        return filter;
    }

    /** The filter as text ("field = value"); empty text clears it. */
    public void setQFilter(String filter) {
        this.filter = filter == null || filter.trim().isEmpty() ? null : QFilter.of(filter);
    }

    public String getOrderBy() {
        return orderBy;
    }

    @Override
    public String toString() {
        return "{qFilters=" + qFilters + (filter == null ? "" : ", filter=" + filter) + (orderBy == null ? "" : ", orderBy=" + orderBy) + "}";
    }
}
