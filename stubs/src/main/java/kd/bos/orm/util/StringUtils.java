// Stand-in for the host platform: string checks of the ORM layer.
package kd.bos.orm.util;

public class StringUtils {
    /** True for null and for a value whose text is empty. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
