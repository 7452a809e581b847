// Stand-in for the host platform: the event fired before a form operation runs; it can cancel.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;
    private String cancelMessage;
    private final ListSelectedRowCollection listSelectedData;

    public BeforeDoOperationEventArgs(Object source, ListSelectedRowCollection listSelectedData) {
        super(source);
        this.listSelectedData = listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }
}
