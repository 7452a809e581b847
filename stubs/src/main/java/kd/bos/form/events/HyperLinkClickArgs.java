// Stand-in for the host platform: a click on a hyperlink cell of a list; it can cancel the default.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private final HyperLinkClickEvent hyperLinkClickEvent;
    private boolean cancel;

    public HyperLinkClickArgs(HyperLinkClickEvent event) {
        super(event.getSource());
        this.hyperLinkClickEvent = event;
    }

    public HyperLinkClickEvent getHyperLinkClickEvent() {
        return hyperLinkClickEvent;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
