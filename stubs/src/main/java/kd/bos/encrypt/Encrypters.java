// Stand-in for the host platform: value encryption; an encoded value is "{enc}" and the Base64 of the text,
// any other value is plain and kept as it is.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {
    private static final String MARK = "{enc}";

    public static String decode(String value) {
        if (!isEncrypted(value)) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value.substring(MARK.length())), StandardCharsets.UTF_8);
    }

    public static String encode(String value) {
        if (value == null || isEncrypted(value)) {
            return value;
        }
        return MARK + Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(MARK);
    }
}
