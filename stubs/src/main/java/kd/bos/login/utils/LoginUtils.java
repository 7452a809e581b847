// Stand-in for the host platform: login helpers; a user's password salt is the user id.
package kd.bos.login.utils;

public class LoginUtils {
    public static String getCorrectUserIDSalt(String userId) {
        return userId;
    }
    /** The URL as a path prefix: ends with "/". */
    public static String getPathString(String url) {
        return url == null ? "/" : (url.endsWith("/") ? url : url + "/");
    }
}
