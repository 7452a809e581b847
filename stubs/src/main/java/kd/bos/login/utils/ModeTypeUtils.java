// Stand-in for the host platform: the deployment mode; neither education nor galaxy here.
package kd.bos.login.utils;

public class ModeTypeUtils {
    public static boolean isEducation() {
        return false;
    }

    public static boolean isGalaxyMode() {
        return false;
    }
}
