// Stand-in for the host platform: hears the selection of a tab page.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface TabSelectListener extends EventListener {
    default void tabSelected(TabSelectEvent evt) {
    }
}
