// Stand-in for the host platform: a click on a toolbar item before it acts; it can cancel.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source, itemKey, operationKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
