// Stand-in for the host platform: the rows picked in a base data field's F7 list.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection rows) {
        super(source);
        this.listSelectedRowCollection = rows;
    }
}
