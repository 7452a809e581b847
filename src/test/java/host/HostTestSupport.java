/*
 * Gives each test a fresh host: before each test it empties the in-memory store, clears the common
 * cache, resets the database and installs a new request context. The file helper writes seed or
 * parameter text to a temporary UTF-8 file, deleted when the JVM exits, and returns the path to
 * pass to the runner.
 */
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

/** Starts each test on an empty store and database, and writes the runner's input files. */
public abstract class HostTestSupport {

    @BeforeEach
    void resetHost() {
        Store.clear();
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clear();
        DB.reset();
        RequestContext.set(new RequestContext());
    }

    protected static String file(String suffix, String content) throws IOException {
        Path path = Files.createTempFile("host", suffix);
        Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        path.toFile().deleteOnExit();
        return path.toString();
    }
}
