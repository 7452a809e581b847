// Stand-in for the host platform: picture captchas; the picture is a small SVG data URL showing the answer.
package kd.bos.base.param.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public class CaptchaGeneratorUtils {
    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghjkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** {"verifycode": the answer, "content": the picture as a data URL}. */
    public static Map<String, Object> generatorCaptcha() throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='80' height='30'><text x='10' y='22'>" + code + "</text></svg>";
        Map<String, Object> map = new HashMap<>();
        map.put("verifycode", code.toString());
        map.put("content", "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(svg.getBytes(StandardCharsets.UTF_8)));
        return map;
    }
}
