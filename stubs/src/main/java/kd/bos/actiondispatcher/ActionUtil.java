// Stand-in for the host platform: writes a web action's answer to the response.
package kd.bos.actiondispatcher;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

public class ActionUtil {
    public static void writeResponseJson(HttpServletResponse response, String json) throws IOException {
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(json == null ? "" : json);
        response.getWriter().flush();
    }
}
