// Stand-in for the host platform: inline style of a control.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class StyleCss extends LinkedHashMap<String, Object> {
    public void setWidth(String v) {
        put("w", v);
    }

    public void setHeight(String v) {
        put("h", v);
    }

    public void setFontSize(String v) {
        put("fs", v);
    }

    public void setForeColor(String v) {
        put("fc", v);
    }

    public void setBackColor(String v) {
        put("bc", v);
    }

    public Map<String, Object> toMap() {
        return this;
    }
}
