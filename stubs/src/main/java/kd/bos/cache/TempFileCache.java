// Stand-in for the host platform: temporary files kept in memory and reached by a generated URL. Each file is
// also kept on local disk (FileService area "tempfile"), so a later run can read a URL an earlier one printed;
// a URL that is a local file path reads that file, as an upload of it would.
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
            byte[] data = in.readAllBytes();
            files.put(url, data);
            java.nio.file.Path file = disk(url);
            java.nio.file.Files.createDirectories(file.getParent());
            java.nio.file.Files.write(file, data);
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        return saveAsUrl(name, new ByteArrayInputStream(data), timeoutSeconds);
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        if (data == null && url != null) {
            try {
                java.nio.file.Path file = url.contains("id=") ? disk(url) : java.nio.file.Paths.get(url);
                data = java.nio.file.Files.isRegularFile(file) ? java.nio.file.Files.readAllBytes(file) : null;
            } catch (IOException | java.nio.file.InvalidPathException e) {
                data = null;
            }
        }
        return data == null ? null : new ByteArrayInputStream(data);
    }

    /** The local file of a URL: its id, in the "tempfile" area of the file service. */
    private static java.nio.file.Path disk(String url) {
        String id = url.replaceFirst(".*[?&]id=([^&]*).*", "$1").replaceAll("[^A-Za-z0-9_-]", "_");
        return new kd.bos.fileservice.FileService("tempfile").file(id);
    }
}
