// Stand-in for the host platform: marks a deliberately ignored value.
package kd.bos.util;

public class DisCardUtil {
    public static void discard() {
    }
}
