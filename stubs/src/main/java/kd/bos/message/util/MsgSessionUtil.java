// Stand-in for the host platform: builds the web-socket action text the client runs.
package kd.bos.message.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class MsgSessionUtil {
    /** {"actionName": action, "params": data} as JSON. */
    public static String buildWebSocketAction(String action, Object data) {
        Map<String, Object> act = new LinkedHashMap<>();
        act.put("actionName", action);
        act.put("params", data);
        return JSON.toJSONString(act);
    }
}
