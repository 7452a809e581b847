// Stand-in for the host platform: a file service that keeps its files on local disk, under the folder
// named by -Dhost.file.root (default: a folder in the system temp directory), one sub-folder per area.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileService {
    private final String area;

    public FileService(String area) {
        this.area = area;
    }

    /** The local file that keeps a stored path; a URL-encoded path ("%2F" for "/") is decoded first. */
    public Path file(String path) {
        if (path.contains("%")) {
            path = java.net.URLDecoder.decode(path, java.nio.charset.StandardCharsets.UTF_8);
        }
        String root = System.getProperty("host.file.root", Paths.get(System.getProperty("java.io.tmpdir"), "host-files").toString());
        return Paths.get(root, area).resolve(path.replaceFirst("^/+", "")).normalize();
    }

    /** The stored file's content; a missing file throws an unchecked error, as the platform's service does. */
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Stores the item's content under its path and returns that path. */
    public String upload(FileItem item) {
        Path target = file(item.getPath());
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        return item.getPath();
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(path));
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
