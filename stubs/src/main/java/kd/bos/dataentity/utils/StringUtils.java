// Stand-in for the host platform: string helpers of the data entity layer.
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {

    /** Null, or a value whose text is empty or only whitespace. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    /** The opposite of isBlank(Object). */
    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }
}
