// Stand-in for the host platform: a list box; a click on an item reaches its listeners.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;

public class Listbox extends Control {
    private final List<ListboxClickListener> listboxClickListeners = new ArrayList<>();
    private final List<ListboxItem> items = new ArrayList<>();

    public void addListboxClickListener(ListboxClickListener listener) {
        listboxClickListeners.add(listener);
    }

    public void addItems(List<ListboxItem> newItems) {
        items.addAll(newItems);
        record("addItems(" + newItems + ")");
    }

    /** The host's part: the user clicks an item. */
    public int fireListboxClick(String itemId) {
        ListboxEvent e = new ListboxEvent(this, itemId);
        for (ListboxClickListener l : new ArrayList<>(listboxClickListeners)) {
            l.listboxClick(e);
        }
        return listboxClickListeners.size();
    }
}
