// Stand-in for the host platform: hears the closing of a tab page.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TabCloseListener extends EventListener {
    default void tabClose(TabCloseEvent evt) {
    }
}
