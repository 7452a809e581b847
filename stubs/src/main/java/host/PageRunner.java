// Stand-in for the host platform: the pages a session already has open when the host calls into the module,
// and the runner's "ai" kind.
//
//   ./run.sh ai COMMAND --form FORMID [--params JSON] [--args JSON] [--open FORMID@PAGEID,...]
//       runs a chat (AI) command on the page FORMID (page id "root", or --params pageId): --args holds the
//       command's parameters, "para" among them the page parameters
//   ./run.sh call CLASS --open FORMID@PAGEID,... ...  opens the pages first, so a service finds them by page id
//   ./run.sh action CLASS [--query 'a=1&b=2'] [--headers JSON] [--body TEXT] METHOD...
//       calls each web action METHOD(request, response) as the host's web dispatcher does and prints the
//       response it wrote
package host;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.api.AICommandParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.aicommand.DefaultAICommand;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/**
 * Query values are kept exactly as written, with no percent-decoding, unlike a servlet container,
 * which decodes them.
 */
public final class PageRunner {
    private PageRunner() {
    }

    /** Starts a new session with a bare page (no plug-ins) per "FORMID@PAGEID" spec open; their root page is "root". */
    public static void openPages(String specs) {
        SessionManager.getCurrent().clear();
        kd.bos.mvc.cache.PageCache.clearAll();
        for (String spec : specs.split(",")) {
            String[] fp = spec.trim().split("@", 2);
            FormShowParameter p = new FormShowParameter();
            p.setFormId(fp[0]);
            p.setPageId(fp.length > 1 ? fp[1] : fp[0]);
            p.setRootPageId("root");
            new FormView(p, "page " + p.getPageId());
        }
        FormHost.drainJournal();
    }

    static void runAICommand(Map<String, String> options, String className) throws Exception {
        FormHost.clear();
        SessionManager.getCurrent().clear();
        kd.bos.mvc.cache.PageCache.clearAll();
        if (options.containsKey("open")) {
            openPages(options.get("open"));
        }
        JSONObject params = options.containsKey("params") ? JSON.parseObject(options.get("params")) : new JSONObject();
        FormShowParameter p = new FormShowParameter();
        p.setFormId(options.get("form"));
        p.setPageId(params.containsKey("pageId") ? params.getString("pageId") : "root");
        p.setRootPageId(params.containsKey("rootPageId") ? params.getString("rootPageId") : p.getPageId());
        if (params.containsKey("appId")) {
            p.setAppId(params.getString("appId"));
        }
        FormView target = new FormView(p, "page " + p.getPageId());
        AICommandParameter command = new AICommandParameter();
        JSONObject args = options.containsKey("args") ? JSON.parseObject(options.get("args")) : new JSONObject();
        for (Map.Entry<String, Object> e : args.entrySet()) {
            if ("para".equals(e.getKey())) {
                command.getPara().putAll((JSONObject) e.getValue());
            } else {
                command.setParameter(e.getKey(), e.getValue());
            }
        }
        DefaultAICommand cmd = (DefaultAICommand) Class.forName(className).getDeclaredConstructor().newInstance();
        Map<String, List<String>> before = DbDiff.snapshot();
        String outcome = "done";
        try {
            cmd.execute(target, command);
        } catch (RuntimeException e) {
            outcome = "threw " + e;
        }
        Runner.print("ai " + className.substring(className.lastIndexOf('.') + 1), outcome, before);
    }
    static void runAction(Map<String, String> options, List<String> steps, String className) throws Exception {
        Object action = Class.forName(className).getDeclaredConstructor().newInstance();
        for (String step : Runner.steps(steps)) {
            java.lang.reflect.Method m = action.getClass().getMethod(step, javax.servlet.http.HttpServletRequest.class,
                    javax.servlet.http.HttpServletResponse.class);
            java.io.StringWriter written = new java.io.StringWriter();
            Map<String, String> responseHeaders = new java.util.LinkedHashMap<>();
            Map<String, List<String>> before = DbDiff.snapshot();
            String outcome = "done";
            try {
                m.invoke(action, request(options, step), response(written, responseHeaders));
            } catch (java.lang.reflect.InvocationTargetException e) {
                outcome = "threw " + e.getCause();
            }
            System.out.println("== action " + step);
            System.out.println("returned: " + outcome);
            System.out.println("response: " + responseHeaders + " " + written);
            Runner.printSeen(before);
        }
    }

    /** A request of the query (a=1&b=2), headers (JSON object) and body the runner was given. */
    private static javax.servlet.http.HttpServletRequest request(Map<String, String> options, String step) {
        Map<String, String> query = new java.util.LinkedHashMap<>();
        String raw = options.get("query");
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
            }
        }
        JSONObject headers = options.containsKey("headers") ? JSON.parseObject(options.get("headers")) : new JSONObject();
        byte[] body = options.getOrDefault("body", "").getBytes(java.nio.charset.StandardCharsets.UTF_8);
        java.io.ByteArrayInputStream in = new java.io.ByteArrayInputStream(body);
        return (javax.servlet.http.HttpServletRequest) java.lang.reflect.Proxy.newProxyInstance(PageRunner.class.getClassLoader(),
                new Class<?>[]{javax.servlet.http.HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter":
                            // Only the query string is read, so fields posted in a form-encoded
                            // body are not parameters here, unlike a servlet container.
                            return query.get((String) args[0]);
                        case "getHeader":
                            return headers.getString((String) args[0]);
                        case "getMethod":
                            // The method is inferred from whether a body was given, whereas a real
                            // request reports the method the client sent.
                            return body.length > 0 ? "POST" : "GET";
                        case "getRequestURI":
                            return "/" + step;
                        case "getQueryString":
                            return raw;
                        case "getCharacterEncoding":
                            return "UTF-8";
                        case "getContentLength":
                            return body.length;
                        case "getInputStream":
                            return new javax.servlet.ServletInputStream() {
                                public boolean isFinished() {
                                    return in.available() == 0;
                                }

                                public boolean isReady() {
                                    return true;
                                }

                                public void setReadListener(javax.servlet.ReadListener l) {
                                }

                                public int read() {
                                    return in.read();
                                }
                            };
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "request /" + step;
                        // Every other request method, such as getParameterMap, getHeaders,
                        // getContentType or getSession, gives null here, unlike a servlet
                        // container, which returns real values.
                        default:
                            return null;
                    }
                });
    }

    /** A response that keeps what the action writes and the headers it sets. */
    private static javax.servlet.http.HttpServletResponse response(java.io.StringWriter written, Map<String, String> headers) {
        java.io.PrintWriter writer = new java.io.PrintWriter(written);
        return (javax.servlet.http.HttpServletResponse) java.lang.reflect.Proxy.newProxyInstance(PageRunner.class.getClassLoader(),
                new Class<?>[]{javax.servlet.http.HttpServletResponse.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getWriter":
                            return writer;
                        case "setContentType":
                            headers.put("Content-Type", (String) args[0]);
                            return null;
                        case "setHeader":
                        // addHeader replaces an earlier value of the same name here, whereas the
                        // servlet API keeps both values.
                        case "addHeader":
                            headers.put((String) args[0], (String) args[1]);
                            return null;
                        case "setStatus":
                            headers.put("status", String.valueOf(args[0]));
                            return null;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "response";
                        // Other response methods give null or do nothing here, so getOutputStream
                        // returns no stream and sendError writes nothing, unlike a servlet
                        // container.
                        default:
                            return null;
                    }
                });
    }
}
