// Stand-in for the host platform: a list about to start a chat on a row; it can cancel.
package kd.bos.list.events;

import java.util.EventObject;

public class ChatEvent extends EventObject {
    private boolean cancel;

    public ChatEvent(Object source) {
        super(source);
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
