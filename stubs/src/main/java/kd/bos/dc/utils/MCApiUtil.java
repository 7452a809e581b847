// Stand-in for the host platform: calls the management center's API (an outside service) with a JSON POST
// to the mc.server.url system property plus the path; the reply's "data" is returned.
package kd.bos.dc.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDException;
import kd.bos.util.HttpClientUtils;

public class MCApiUtil {
    public static Object getMCAPIInfo(String path, boolean post, Map<String, String> headers, Map<String, Object> body) {
        String url = System.getProperty("mc.server.url") + path;
        try {
            String resp = post ? HttpClientUtils.postjson(url, headers, JSON.toJSONString(body)) : HttpClientUtils.get(url, headers, body);
            JSONObject json = JSON.parseObject(resp);
            if (json != null && json.containsKey("data")) {
                return json.get("data");
            }
            return json;
        } catch (java.io.IOException e) {
            throw new KDException(e.getMessage());
        }
    }
}
