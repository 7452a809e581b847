// Stand-in for the host platform: the unsalted password hash (SHA-256, hex).
package kd.bos.util;

import org.apache.commons.codec.digest.DigestUtils;

public class EncryptUtils {
    public static String encryptPSW(String password) {
        return DigestUtils.sha256Hex(password);
    }
}
