/*
 * Runs an HTTP server on loopback at a port the system picks. It answers by exact request path
 * from a map that tests fill with answer, and records each request so a test can inspect its
 * method, path, query, headers and body afterwards. Creating it through start sets the
 * host.http.base system property to the server's address, and close stops the server and clears
 * that property. Because the property is JVM-wide, the class suits try-with-resources with one
 * instance at a time.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

/**
 * A server on this machine for tests: answers each path with the body set for it (any other path: 404, empty
 * body) and keeps every request. While it runs, host.http.base points every HTTP call of the code at it.
 */
public final class LocalHttp implements AutoCloseable {

    public static final class Request {
        public final String method;
        public final String path;
        public final String rawQuery;
        public final Headers headers;
        public final byte[] body;

        Request(String method, String path, String rawQuery, Headers headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.rawQuery = rawQuery;
            this.headers = headers;
            this.body = body;
        }

        /** A query parameter, decoded; null when absent. */
        public String query(String name) {
            // A request without a query string has a null raw query, so every lookup returns null.
            if (rawQuery == null) {
                return null;
            }
            // Pairs are scanned in order and the first match wins, and a key with no '=' yields an
            // empty string: "a&b=2" gives "" for a and "2" for b. Only the value is decoded, so
            // keys are compared in their raw form.
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }

        public String header(String name) {
            return headers.getFirst(name);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private final HttpServer server;
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    public final List<Request> requests = Collections.synchronizedList(new ArrayList<>());

    private LocalHttp() throws IOException {
        // Port 0 asks the system for a free port, and the port actually bound is read back from
        // getAddress when the property is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            // The body is read fully before the request is recorded, so the stored request keeps
            // its bytes after the exchange ends.
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body));
            // The reply is chosen by path alone, whatever the method or query.
            String answer = answers.get(exchange.getRequestURI().getPath());
            byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the server no body follows. That covers the 404 case and an
            // answer set to an empty string, which still gets status 200.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // The property is set only after start, so code reading it always finds a listening
        // server.
        System.setProperty("host.http.base", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static LocalHttp start() throws IOException {
        return new LocalHttp();
    }

    /**
     * A later call for the same path replaces the earlier body, which lets one test change the
     * reply between two calls.
     */
    public LocalHttp answer(String path, String body) {
        answers.put(path, body);
        return this;
    }

    @Override
    public void close() {
        server.stop(0);
        System.clearProperty("host.http.base");
    }
}
