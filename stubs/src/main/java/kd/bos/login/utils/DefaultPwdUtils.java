// Stand-in for the host platform: the default password kept in the management center, the rows of the
// store entity "mc_data" (key, value), and its encryption (AES, key from the SHA-256 of the account id).
package kd.bos.login.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DefaultPwdUtils {
    private static final String ENTITY = "mc_data";

    private static DynamicObject row(String key) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "key,value", new QFilter[]{new QFilter("key", "=", key)});
    }

    /** The value saved under the key (as saved, encrypted), or null. */
    public static String getDefaultPwd(String key) {
        DynamicObject row = row(key);
        return row == null ? null : row.getString("value");
    }

    public static void saveMcData(String key, String value) {
        DynamicObject row = row(key);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("key", key);
        }
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static String AESEncrypt(String content, String accountId) throws Exception {
        byte[] key = Arrays.copyOf(DigestUtils.sha256(accountId), 16);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }
}
