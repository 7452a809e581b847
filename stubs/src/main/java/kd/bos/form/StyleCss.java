// Stand-in for the host platform: inline style of a control.
package kd.bos.form;

import java.util.LinkedHashMap;

public class StyleCss extends LinkedHashMap<String, Object> {
    public void setWidth(String v) {
        put("w", v);
    }

    public void setHeight(String v) {
        put("h", v);
    }
}
