// Stand-in for the host platform: HTTP calls; -Dhost.http.base=http://127.0.0.1:PORT sends every URL to this machine.
package kd.bos.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Only the path and query of each URL are kept: every call goes to the address in the
 * host.http.base system property and fails with IllegalStateException when it is unset, where the
 * platform's client calls the URL as given.
 */
public class HttpClientUtils {
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /** The URL with its scheme, host and port replaced by the host.http.base setting. */
    static String target(String url) {
        String base = System.getProperty("host.http.base");
        if (base == null) {
            throw new IllegalStateException("host.http.base is not set: no outside address is called");
        }
        String path = url.replaceFirst("^[a-zA-Z]+://[^/]*", "");
        return base.replaceAll("/$", "") + (path.startsWith("/") ? path : "/" + path);
    }

    private static String send(String method, String url, Map<String, String> header, String body, String contentType, int readTimeout) throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(target(url))).timeout(Duration.ofMillis(readTimeout));
        if (header != null) {
            header.forEach((k, v) -> {
                if (k != null && v != null && !"host".equalsIgnoreCase(k) && !"content-length".equalsIgnoreCase(k)) {
                    b.header(k, v);
                }
            });
        }
        if ("GET".equals(method)) {
            b.GET();
        } else {
            b.header("Content-Type", contentType);
            b.POST(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
        }
        return exchange(b.build());
    }

    /** Sends the request; a refused connection fails with a message that names the address. */
    private static String exchange(HttpRequest request) throws IOException {
        try {
            return CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
        } catch (java.net.ConnectException e) {
            // The JDK client leaves the message and those of its causes empty.
            throw (IOException) new java.net.ConnectException("Connect to " + request.uri().getAuthority() + " failed: "
                    + (e.getMessage() != null ? e.getMessage() : "Connection refused")).initCause(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    private static String query(String url, Map<String, ?> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? "&" : "?");
        params.forEach((k, v) -> sb.append(URLEncoder.encode(k, StandardCharsets.UTF_8)).append('=')
                .append(URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8)).append('&'));
        return sb.substring(0, sb.length() - 1);
    }

    public static String get(String url) throws IOException {
        return send("GET", url, null, null, null, 10000);
    }

    public static String get(String url, Map<String, String> header, Map<String, ?> params) throws IOException {
        return send("GET", query(url, params), header, null, null, 10000);
    }

    public static String post(String url, Map<String, String> header, Map<String, ?> params) throws IOException {
        String form = query("", params).replaceFirst("^\\?", "");
        return send("POST", url, header, form, "application/x-www-form-urlencoded", 10000);
    }

    public static String postjson(String url, Map<String, String> header, String json) throws IOException {
        return send("POST", url, header, json, "application/json;charset=UTF-8", 10000);
    }

    /** The body map is sent as a JSON object. */
    public static String postAppJson(String url, Map<String, String> header, Map<String, ?> body) throws IOException {
        return postjson(url, header, com.alibaba.fastjson.JSON.toJSONString(body));
    }

    /** A raw body (e.g. multipart/form-data) with its own content type. */
    public static String post(String url, Map<String, String> header, byte[] body, String contentType) throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(target(url))).timeout(Duration.ofMillis(10000));
        if (header != null) {
            header.forEach((k, v) -> {
                if (k != null && v != null && !"host".equalsIgnoreCase(k) && !"content-length".equalsIgnoreCase(k)
                        && !"content-type".equalsIgnoreCase(k)) {
                    b.header(k, v);
                }
            });
        }
        b.header("Content-Type", contentType).POST(HttpRequest.BodyPublishers.ofByteArray(body));
        return exchange(b.build());
    }

    /**
     * connectTimeout is ignored in this stub, unlike the platform's method, which applies it:
     * every request uses the client's fixed 5-second connect timeout, and only readTimeout is
     * applied.
     */
    public static String postAppJson(String url, Map<String, String> header, String json, int connectTimeout, int readTimeout) throws IOException {
        return send("POST", url, header, json, "application/json;charset=UTF-8", readTimeout);
    }

    /** The body map is sent as a JSON object, with the given read timeout. */
    public static String postAppJson(String url, Map<String, String> header, Map<String, ?> body, int connectTimeout, int readTimeout) throws IOException {
        return postAppJson(url, header, com.alibaba.fastjson.JSON.toJSONString(body), connectTimeout, readTimeout);
    }
}
