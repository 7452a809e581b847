// Stand-in for the host platform: the salted password hash (SHA-256 of salt and password, hex).
package kd.bos.util;

import org.apache.commons.codec.digest.DigestUtils;

public class PasswordEncryptUtil {
    public static String getEncryptePasswordWithSalt(String password, String salt) {
        return DigestUtils.sha256Hex(salt + password);
    }

    public static boolean checkPasswordWithSalt(String salt, String password, String stored) {
        return stored != null && stored.equals(getEncryptePasswordWithSalt(password, salt));
    }
}
