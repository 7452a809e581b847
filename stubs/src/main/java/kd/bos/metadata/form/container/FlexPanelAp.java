// Stand-in for the host platform: the design metadata of a flex panel and the controls it holds.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {
    private final List<ControlAp> items = new ArrayList<>();

    @Override
    protected String getType() {
        return "flexpanel";
    }

    public List<ControlAp> getItems() {
        return items;
    }

    public void setDirection(String direction) {
        props.put("direction", direction);
    }

    public void setAlignItems(String alignItems) {
        props.put("alignItems", alignItems);
    }

    public void setAlignContent(String alignContent) {
        props.put("alignContent", alignContent);
    }

    public void setJustifyContent(String justifyContent) {
        props.put("justifyContent", justifyContent);
    }

    public void setOverflow(String overflow) {
        props.put("overflow", overflow);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        control.put("items", children);
        return control;
    }
}
