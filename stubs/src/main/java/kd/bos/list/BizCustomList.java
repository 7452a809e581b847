// Stand-in for the host platform: a custom list control; its custom-list listeners hear the clicks on its items.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;

public class BizCustomList extends Control {

    public void addCustomListListener(ItemClickListener listener) {
        addItemClickListener(listener);
    }
}
