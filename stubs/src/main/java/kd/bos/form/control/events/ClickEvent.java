// Stand-in for the host platform: a click on a control.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ClickEvent extends EventObject {
    private final java.util.Map<String, Object> paramsMap;

    public ClickEvent(Object source, java.util.Map<String, Object> paramsMap) {
        super(source);
        this.paramsMap = paramsMap;
    }

    public java.util.Map<String, Object> getParamsMap() {
        return paramsMap;
    }
}
