// Stand-in for the host platform: the parameters of a chat (AI) command: named values and the page parameters.
package kd.bos.entity.api;

import java.util.HashMap;
import java.util.Map;

public class AICommandParameter {
    private final Map<String, Object> parameters = new HashMap<>();
    private Map<String, Object> para = new HashMap<>();

    public Object getParameter(String key) {
        return parameters.get(key);
    }

    public void setParameter(String key, Object value) {
        parameters.put(key, value);
    }

    public Map<String, Object> getPara() {
        return para;
    }

    public void setPara(Map<String, Object> para) {
        this.para = para;
    }
    @Override
    public String toString() {
        return "{parameters=" + parameters + ", para=" + para + "}";
    }
}
