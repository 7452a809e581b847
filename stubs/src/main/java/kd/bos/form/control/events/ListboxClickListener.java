// Stand-in for the host platform: hears clicks on list box items.
package kd.bos.form.control.events;

import java.util.EventListener;

public interface ListboxClickListener extends EventListener {
    default void listboxClick(ListboxEvent event) {
    }
}
