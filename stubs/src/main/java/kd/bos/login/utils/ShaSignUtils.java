// Stand-in for the host platform: SHA-256 signatures.
package kd.bos.login.utils;

import org.apache.commons.codec.digest.DigestUtils;

public class ShaSignUtils {

    /** The SHA-256 digest of the UTF-8 text, in lower-case hex. */
    public static String getSHA256StrJava1(String text) {
        return DigestUtils.sha256Hex(text);
    }
}
