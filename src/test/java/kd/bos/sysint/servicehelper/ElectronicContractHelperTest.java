/*
 * Checks the contract helper's calls against a local HTTP server. Applying for an app id must send
 * an HMAC-signed POST and return the answer, and a blank answer must raise an error. Registering
 * must AES/CBC-encrypt the data, using the nonce it sends as the IV. Uploading a seal must post
 * the file as multipart under its bare name. Seal names that are not jpg or png, or that have
 * extra dots, must be rejected before any request is made.
 */
package kd.bos.sysint.servicehelper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.HostTestSupport;
import host.LocalHttp;
import host.Runner;
import kd.bos.exception.KDException;

class ElectronicContractHelperTest extends HostTestSupport {

    /**
     * Sixteen bytes long, so it serves as an AES-128 key.
     */
    private static final String KEY = "0123456789abcdef";

    @Test
    void applyingSendsTheSignedRequestAndReturnsTheAnswer() throws Exception {
        // The helper takes its client id and secret from system properties; the finally block
        // clears them so later tests start without them.
        System.setProperty("clientId", "cid");
        System.setProperty("clientSecret", "secret");
        try (LocalHttp http = LocalHttp.start()) {
            http.answer("/emerchant/merchant/add", "{\"kdAppId\":\"app-1\"}");
            // The description contains a space and non-ASCII text, so it must be URL-encoded in
            // the query and decode back to the same value.
            String out = Runner.exec("call", ElectronicContractHelper.class.getName(), "applyKdappid", "--args", "[\"门户 测试\"]");
            assertTrue(out.contains("returned: {\"kdAppId\":\"app-1\"}"), out);
            LocalHttp.Request r = http.requests.get(0);
            assertEquals("门户 测试", r.query("kdAppDesc"));
            String product = r.query("product");
            assertFalse(product.isEmpty());
            assertEquals("cid", r.header("X-Api-ClientID"));
            // The signature is recomputed from method, path and secret, with the query params
            // sorted by name (kdAppDesc in its raw encoded form) and the nonce and timestamp
            // headers as signed headers.
            TreeMap<String, String> params = new TreeMap<>();
            params.put("kdAppDesc", r.rawQuery.replaceAll(".*kdAppDesc=([^&]*).*", "$1"));
            params.put("product", product);
            TreeMap<String, String> signed = new TreeMap<>();
            signed.put("X-Api-Nonce", r.header("X-Api-Nonce"));
            signed.put("X-Api-TimeStamp", r.header("X-Api-TimeStamp"));
            // Tabs and line breaks are removed from the computed value, because an HTTP header
            // value cannot carry them.
            String expected = HashHmacCrypto.sign("POST", "/emerchant/merchant/add", params, signed, "secret").replaceAll("[\\t\\r\\n]", "");
            assertEquals(expected, r.header("X-Api-Signature"));
        } finally {
            System.clearProperty("clientId");
            System.clearProperty("clientSecret");
        }
    }

    @Test
    void aBlankAnswerToTheApplicationIsAnError() throws Exception {
        // No answer is registered, so the reply is blank and the helper must throw with the
        // merchant application failure message.
        try (LocalHttp http = LocalHttp.start()) {
            KDException e = assertThrows(KDException.class, () -> ElectronicContractHelper.applyKdappid("门户"));
            assertTrue(e.getMessage().contains("商户申请认证失败"), e.getMessage());
        }
    }

    @Test
    void registeringEncryptsTheDataWithTheNonceItSends() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("companyName", "测试公司");
        try (LocalHttp http = LocalHttp.start()) {
            http.answer("/contract/api/contract/companyAuthUrl", "{\"url\":\"auth\"}");
            assertEquals("{\"url\":\"auth\"}", ElectronicContractHelper.companyRegister("app-1", KEY, data));
            LocalHttp.Request r = http.requests.get(0);
            assertEquals("app-1", r.query("kdAppId"));
            assertEquals("AES", r.query("signType"));
            // The body's sign field is Base64-decoded and decrypted with the shared key, using the
            // hex nonce from the query as the IV; the result must be the JSON of the data map.
            String sign = JSON.parseObject(r.bodyText()).getString("sign");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(Hex.decodeHex(r.query("nonce"))));
            String plain = new String(cipher.doFinal(Base64.getDecoder().decode(sign)), StandardCharsets.UTF_8);
            assertEquals("测试公司", JSON.parseObject(plain).getString("companyName"));
        }
    }

    @Test
    void uploadingASealSendsTheFileUnderItsPlainName() throws Exception {
        // The file is placed at image/seal/c.png under host.file.root, so the given path
        // /seal/c.png must resolve inside the image directory and its ?v=2 suffix must be dropped.
        Path root = Files.createTempDirectory("files");
        Path seal = root.resolve("image/seal/c.png");
        Files.createDirectories(seal.getParent());
        // The content includes a byte above 0x7F, so any text re-encoding of the file part would
        // change it.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(seal, png);
        System.setProperty("host.file.root", root.toString());
        try (LocalHttp http = LocalHttp.start()) {
            // The answer ends with a newline, which the helper must trim before returning it.
            http.answer("/contract/api/contract/uploadSignatureImage", "{\"sealId\":\"s1\"}\n");
            assertEquals("{\"sealId\":\"s1\"}", ElectronicContractHelper.uploadSeal("app-1", KEY, new HashMap<>(), "/seal/c.png?v=2"));
            LocalHttp.Request r = http.requests.get(0);
            assertTrue(r.header("Content-Type").startsWith("multipart/form-data; boundary="));
            // ISO-8859-1 maps each byte to exactly one char, so offsets found in the string equal
            // byte offsets in r.body.
            String body = new String(r.body, StandardCharsets.ISO_8859_1);
            assertTrue(body.contains("name=\"file\"; filename=\"c.png\""), body);
            assertTrue(body.contains("name=\"sign\""), body);
            // The file content starts right after the blank line that ends the file part's
            // headers.
            int at = body.indexOf("\r\n\r\n", body.indexOf("filename=")) + 4;
            byte[] sent = new byte[png.length];
            System.arraycopy(r.body, at, sent, 0, png.length);
            assertArrayEquals(png, sent);
        } finally {
            System.clearProperty("host.file.root");
        }
    }

    @Test
    void sealFilesThatAreNotAPlainJpgOrPngAreRejected() throws Exception {
        try (LocalHttp http = LocalHttp.start()) {
            // A gif is refused with the jpg-or-png message, and a name with two dots fails path
            // parsing; neither sends a request.
            KDException gif = assertThrows(KDException.class, () -> ElectronicContractHelper.uploadSeal("app-1", KEY, new HashMap<>(), "/seal/c.gif"));
            assertTrue(gif.getMessage().contains("jpg或png"), gif.getMessage());
            KDException dots = assertThrows(KDException.class, () -> ElectronicContractHelper.uploadSeal("app-1", KEY, new HashMap<>(), "/seal/my.seal.png"));
            assertTrue(dots.getMessage().contains("服务器文件路径解析出错"), dots.getMessage());
            assertTrue(http.requests.isEmpty());
        }
    }
}
