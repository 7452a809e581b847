// Stand-in for the host platform: reads web requests.
package kd.bos.login.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

public class RequestUtils {
    /** The request body as UTF-8 text. */
    public static String getRequestBody(HttpServletRequest request) throws IOException {
        try (InputStream in = request.getInputStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The request's "accountId" parameter, else the given default account. */
    public static String getParamerter(HttpServletRequest request, String defaultAccountId) {
        String accountId = request.getParameter("accountId");
        return accountId == null || accountId.isEmpty() ? defaultAccountId : accountId;
    }
}
