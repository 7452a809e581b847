// Stand-in for the host platform: a tree list builds the list filter of the focused node.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BuildTreeListFilterEvent extends EventObject {
    private final Object nodeId;
    private final List<QFilter> qFilters = new ArrayList<>();
    private boolean cancel;

    public BuildTreeListFilterEvent(Object source, Object nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void addQFilter(QFilter filter) {
        qFilters.add(filter);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
