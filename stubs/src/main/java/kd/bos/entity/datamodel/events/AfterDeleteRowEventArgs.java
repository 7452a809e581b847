// Stand-in for the host platform: the event fired after entry rows were deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterDeleteRowEventArgs extends EventObject {
    private final String entryKey;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(String entryKey, int[] rowIndexs) {
        super(entryKey);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }
}
