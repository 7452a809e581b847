// Stand-in for the host platform: the event fired before entry rows are deleted; it can cancel.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BeforeDeleteRowEventArgs extends EventObject {
    private final String entryKey;
    private final int[] rowIndexs;
    private boolean cancel;

    public BeforeDeleteRowEventArgs(String entryKey, int[] rowIndexs) {
        super(entryKey);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
