// Stand-in for the host platform: string helpers of the data entity layer.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /** Null, or a value whose text is empty or only whitespace. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    /** The opposite of isBlank(Object). */
    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return kd.bos.util.StringUtils.equals(a, b);
    }

    public static boolean isNumeric(CharSequence s) {
        return kd.bos.util.StringUtils.isNumeric(s);
    }

    public static boolean isEmail(String s) {
        return kd.bos.util.StringUtils.isEmail(s);
    }

    public static String join(Object[] items, String separator) {
        return kd.bos.util.StringUtils.join(items, separator);
    }

    public static String randomNumber(int length) {
        return kd.bos.util.StringUtils.randomNumber(length);
    }

    public static String substringBeforeLast(String s, String sep) {
        return kd.bos.util.StringUtils.substringBeforeLast(s, sep);
    }
}
