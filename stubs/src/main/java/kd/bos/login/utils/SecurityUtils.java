// Stand-in for the host platform: path checks; a path is normalised ("a/./b/../c" gives "a/c").
package kd.bos.login.utils;

import java.nio.file.Paths;

public class SecurityUtils {
    public static String normalize(String path) {
        return path == null ? null : Paths.get(path).normalize().toString();
    }
}
