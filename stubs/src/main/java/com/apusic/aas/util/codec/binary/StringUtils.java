// Stand-in for the host platform: the application server's codec string helpers.
package com.apusic.aas.util.codec.binary;

import java.nio.charset.StandardCharsets;

public class StringUtils {
    public static byte[] getBytesUtf8(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }
}
