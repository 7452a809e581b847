// Stand-in for the host platform: a list asks its plug-ins for filters before it queries its rows.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final List<QFilter> qFilters;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private String orderBy;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public String getOrderBy() {
        return orderBy;
    }
}
