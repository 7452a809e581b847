// Stand-in for the host platform: the event fired before one imported row is imported; it can cancel.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private boolean cancel;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
