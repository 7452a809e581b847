// Stand-in for the host platform: the deployment mode; not education here.
package kd.bos.login.utils;

public class ModeTypeUtils {
    public static boolean isEducation() {
        return false;
    }
}
