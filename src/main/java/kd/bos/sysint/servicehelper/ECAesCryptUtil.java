/*
 * Encrypts a data map for the e-signature interface: the map is turned into JSON, encrypted with
 * the merchant key and the per-request IV, and returned as Base64. Any failure, such as a key of
 * the wrong length or a nonce that is not valid hex or not 16 bytes long, is rethrown as a
 * KDException carrying the key-check message and the original cause.
 */
package kd.bos.sysint.servicehelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 电子签章接口数据加密（signType=AES）
 * 业务数据转为JSON，用商户密钥(key，16/24/32位)做AES/CBC/PKCS5Padding加密，
 * 向量为本次请求的nonce（32位十六进制，即16字节），结果Base64。
 */
public class ECAesCryptUtil {

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    private static final String AES = "AES";

    private static final String AES_CBC = "AES/CBC/PKCS5Padding";

    private ECAesCryptUtil() {
    }

    public static String encryptData(String key, String nonce, Map<String, String> data) {
        try {
            String content = JSON.toJSONString(data);
            // The key's UTF-8 bytes are used directly, so a key of 16, 24 or 32 single-byte
            // characters selects AES-128, AES-192 or AES-256.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), AES);
            IvParameterSpec iv = new IvParameterSpec(Hex.decodeHex(nonce.toCharArray()));
            Cipher cipher = Cipher.getInstance(AES_CBC);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);
            byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            throw new KDException(e, new ErrorCode("sys.base.ecEncryptError", ResManager.loadKDString("电子签章数据加密失败，请检查商户密钥。", "ECAesCryptUtil_0", BOS_PORTAL_PLUGIN)));
        }
    }
}
