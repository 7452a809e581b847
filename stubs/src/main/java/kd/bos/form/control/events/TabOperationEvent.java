// Stand-in for the host platform: an operation on tab pages.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;

public class TabOperationEvent extends EventObject {
    private final List<String> tabKeys;

    public TabOperationEvent(Object source, List<String> tabKeys) {
        super(source);
        this.tabKeys = tabKeys;
    }

    /** The first page operated on. */
    public String getTabKey() {
        return tabKeys == null || tabKeys.isEmpty() ? null : tabKeys.get(0);
    }
}
