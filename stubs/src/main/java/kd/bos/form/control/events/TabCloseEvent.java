// Stand-in for the host platform: a tab page closed.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabCloseEvent extends EventObject {
    private final String tabKey;

    public TabCloseEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    /** The pages closed together: here the one page. */
    public java.util.List<String> getTabKeys() {
        return java.util.Collections.singletonList(tabKey);
    }
}
