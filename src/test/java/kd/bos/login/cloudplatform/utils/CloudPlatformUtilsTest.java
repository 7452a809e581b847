/*
 * Checks the cloud platform helper. Identity verification runs against LocalHttp, its request
 * headers are checked for the app id and an HMAC-SHA256 signature, and success and failure replies
 * are checked as they map to result maps. Secret decryption is checked by sealing a known text
 * with AES-GCM inside the test.
 */
package kd.bos.login.cloudplatform.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.HmacAlgorithms;
import org.apache.commons.codec.digest.HmacUtils;
import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.LocalHttp;
import host.Runner;

class CloudPlatformUtilsTest extends HostTestSupport {

    /**
     * While LocalHttp runs, the HTTP calls go to it rather than to these hosts. appId and appStr
     * feed the signature headers.
     */
    private static final String CONFIG = "{\"url\":\"https://seed.example.com\",\"serviceUrl\":\"https://cloud.example.com\",\"seedId\":\"seed-1\","
            + "\"seedStr\":\"seed-secret\",\"appId\":\"app-1\",\"appStr\":\"app-secret\"}";

    @Test
    void identityIsVerifiedWithASignedRequestAndAFailureKeepsTheDescription() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            http.answer("/api/user/verifyIdentity", "{\"errcode\":\"0\",\"data\":{\"uid\":\"u-7\"}}");
            String out = Runner.exec("call", CloudPlatformUtils.class.getName(), "--args", "[" + CONFIG + ", {\"uid\":\"u-7\"}]",
                    "verifyIdentityByCloudPlatform");
            // On errcode 0, the data object comes back as a JSON string under data, with success
            // true.
            assertTrue(out.contains("returned: {\"data\":\"{\\\"uid\\\":\\\"u-7\\\"}\",\"success\":true}"), out);
            LocalHttp.Request request = http.requests.get(0);
            assertEquals("app-1", request.header("x-acgw-appid"));
            // The signature is recomputed here as Base64 of HMAC-SHA256, keyed with appStr, over
            // the timestamp header followed by the nonce header. The test therefore needs neither
            // value in advance.
            String expected = Base64.getEncoder().encodeToString(new HmacUtils(HmacAlgorithms.HMAC_SHA_256, "app-secret".getBytes(StandardCharsets.UTF_8))
                    .hmac(request.header("x-acgw-timestamp") + request.header("x-acgw-nonce")));
            assertEquals(expected, request.header("x-acgw-sign"));
            // Replacing the answer for the same path makes the next call fail. A non-zero errcode
            // maps to success false, with description copied to message.
            http.answer("/api/user/verifyIdentity", "{\"errcode\":\"1001\",\"description\":\"user not found\"}");
            out = Runner.exec("call", CloudPlatformUtils.class.getName(), "--args", "[" + CONFIG + ", {\"uid\":\"x\"}]", "verifyIdentityByCloudPlatform");
            assertTrue(out.contains("returned: {\"message\":\"user not found\",\"success\":false}"), out);
        }
    }

    @Test
    void appSecretFromTheSeedServiceIsDecryptedWithTheSeedKey() throws Exception {
        // A 16-byte key gives AES-128, and GCM here uses a 16-byte IV and a 128-bit tag.
        String key = "0123456789abcdef";
        byte[] iv = "sixteen-byte-iv!".getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal("app-secret-1".getBytes(StandardCharsets.UTF_8));
        // The Base64 text passed in is the IV followed by the ciphertext and tag, the layout
        // decryptGCM must split back at 16 bytes.
        byte[] all = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(sealed, 0, all, iv.length, sealed.length);
        assertEquals("app-secret-1", CloudPlatformUtils.decryptGCM(key, Base64.getEncoder().encodeToString(all)));
    }
}
