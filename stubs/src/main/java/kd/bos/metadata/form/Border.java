// Stand-in for the host platform: the border sides of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Border {
    final Map<String, String> sides = new LinkedHashMap<>();

    public void setLeft(String left) {
        sides.put("left", left);
    }
}
