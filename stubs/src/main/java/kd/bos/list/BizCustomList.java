// Stand-in for the host platform: a custom list control.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class BizCustomList extends Control {
    private final List<Object> customListListeners = new ArrayList<>();

    public void addCustomListListener(Object listener) {
        customListListeners.add(listener);
    }
}
