// Stand-in for the host platform: a click on a list box item.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ListboxEvent extends EventObject {
    private final String itemId;

    public ListboxEvent(Object source, String itemId) {
        super(source);
        this.itemId = itemId;
    }

    public String getItemId() {
        return itemId;
    }
}
