// Stand-in for the host platform: hears clicks on a control.
package kd.bos.form.control.events;

import java.util.EventListener;
import java.util.EventObject;

public interface ClickListener extends EventListener {
    default void click(EventObject evt) {
    }
}
