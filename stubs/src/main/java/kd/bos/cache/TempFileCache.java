// Stand-in for the host platform: temporary files kept in memory and reached by a generated URL.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            String url = "tempfile/download.do?configKey=redis.serversForCache&id=tempfile-" + UUID.randomUUID() + "&name=" + name;
            files.put(url, in.readAllBytes());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        return saveAsUrl(name, new ByteArrayInputStream(data), timeoutSeconds);
    }

    public String saveAsFullUrl(String name, byte[] data, int timeoutSeconds) {
        return saveAsUrl(name, data, timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    public void remove(String url) {
        files.remove(url);
    }
}
