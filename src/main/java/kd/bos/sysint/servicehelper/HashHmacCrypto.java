/*
 * Signs an open-API request: getSignContent builds a text from the method, the path, the
 * parameters and the signed headers, and sign computes HmacSHA256 over it with the secret. The key
 * order comes from the TreeMap arguments themselves, so both sides must sort keys the same way to
 * get the same signature.
 */
package kd.bos.sysint.servicehelper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * 开放接口请求签名（HmacSHA256）
 * 待签名串：请求方法、请求路径、按键排序的参数(k=v&k=v)、按名排序的签名请求头(name:value)，各占一行；
 * 用clientSecret做HmacSHA256，十六进制摘要再做Base64(MIME，超过76个字符会换行)。
 */
public class HashHmacCrypto {

    private static final String HMAC_SHA256 = "HmacSHA256";

    private static final String LF = "\n";

    private HashHmacCrypto() {
    }

    public static String sign(String method, String uri, TreeMap<String, String> params,
            TreeMap<String, String> signHeaders, String secret) throws Exception {
        String signContent = getSignContent(method, uri, params, signHeaders);
        Mac mac = Mac.getInstance(HMAC_SHA256);
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), HMAC_SHA256));
        byte[] digest = mac.doFinal(signContent.getBytes(StandardCharsets.UTF_8));
        // The hex text of the digest, not the raw bytes, is Base64-encoded: 32 digest bytes give
        // 64 hex characters, which become 88 Base64 characters split after the 76th.
        String hex = Hex.encodeHexString(digest);
        return Base64.getMimeEncoder().encodeToString(hex.getBytes(StandardCharsets.UTF_8));
    }

    //待签名串
    static String getSignContent(String method, String uri, TreeMap<String, String> params,
            TreeMap<String, String> signHeaders) {
        StringBuilder sb = new StringBuilder();
        // Example: GET /api/x with params b=2 and a=1 and header X-Ca-Key: k gives the four lines
        // GET, /api/x, a=1&b=2 and x-ca-key:k, each ending in a newline.
        sb.append(method.toUpperCase()).append(LF);
        sb.append(uri).append(LF);
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // A null value is written as empty, so a null value and an empty string sign the
                // same.
                query.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
            }
        }
        // The query line is written even when it is empty, so a request without parameters still
        // has a blank third line.
        sb.append(query).append(LF);
        if (signHeaders != null) {
            for (Map.Entry<String, String> entry : signHeaders.entrySet()) {
                // Names are lowercased only when written, so the header order follows the original
                // keys; for example, B-Key sorts before a-key.
                sb.append(entry.getKey().toLowerCase()).append(':')
                        .append(entry.getValue() == null ? "" : entry.getValue()).append(LF);
            }
        }
        return sb.toString();
    }
}
