// Stand-in for the host platform: hears operations on tab pages (reopen).
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TabOperationListener extends EventListener {
    default void tabReOpen(TabOperationEvent evt) {
    }
}
