// Stand-in for the host platform: the selected rows of a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }
}
