// Stand-in for the host platform: gives a list its rows: the store's rows of the list's entity that
// match its filters. Plug-ins may subclass it to change the rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderByExpr(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = host.Store.select(entityId, qFilters.toArray(new QFilter[0]), orderBy, 0);
        DynamicObjectCollection out = new DynamicObjectCollection(new DynamicObjectType(entityId), null);
        for (int i = Math.max(start, 0); i < rows.size() && (limit <= 0 || i < start + limit); i++) {
            out.add(rows.get(i));
        }
        return out;
    }
}
