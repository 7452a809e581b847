// Stand-in for the host platform: a container (panel) of controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();

    /**
     * Starts empty and nothing in this stub fills it, whereas the platform's Container lists its
     * child controls.
     */
    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Map<String, Object>> controls) {
        record("addControls(" + str(controls) + ")");
    }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        record("insertControls(" + index + ", " + str(controls) + ")");
    }

    public void deleteControls(String... keys) {
        record("deleteControls(" + java.util.Arrays.toString(keys) + ")");
    }

    public void setBackgroundImg(String url) {
        record("setBackgroundImg(" + str(url) + ")");
    }
}
