// Stand-in for the host platform: reverse-proxy URL helpers.
package kd.bos.util;

public class RevProxyUtil {
    /** The URL without its trailing slashes. */
    public static String removeSlash(String url) {
        if (url == null) {
            return null;
        }
        String out = url;
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }
    /** The URL with one trailing slash. */
    public static String addSlash(String url) {
        return url == null ? "/" : removeSlash(url) + "/";
    }

    /** The separator that appends a query parameter to the URL: "&" when it has a query, else "?". */
    public static String getHttpParamCollectFlag(String url) {
        return url != null && url.contains("?") ? "&" : "?";
    }

    /** The tenant of a request: its "tenantid" header, else its "tenantid" parameter, else the current tenant. */
    public static String getTenantCode(javax.servlet.http.HttpServletRequest request) {
        String tenant = request.getHeader("tenantid");
        if (tenant == null || tenant.isEmpty()) {
            tenant = request.getParameter("tenantid");
        }
        return tenant == null || tenant.isEmpty() ? kd.bos.context.RequestContext.get().getTenantId() : tenant;
    }
}
