// Stand-in for the host platform: SHA digests for request signatures.
package kd.bos.login.utils;

import org.apache.commons.codec.digest.DigestUtils;

public class SHAUtils {

    /** The SHA-1 digest of the UTF-8 text, in lower-case hex. */
    public static String sha(String text) {
        return DigestUtils.sha1Hex(text);
    }
}
