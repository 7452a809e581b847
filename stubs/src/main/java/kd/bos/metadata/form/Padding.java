// Stand-in for the host platform: the padding sides of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Padding {
    final Map<String, String> sides = new LinkedHashMap<>();

    public void setTop(String top) {
        sides.put("top", top);
    }

    public void setBottom(String bottom) {
        sides.put("bottom", bottom);
    }

    public void setLeft(String left) {
        sides.put("left", left);
    }
}
