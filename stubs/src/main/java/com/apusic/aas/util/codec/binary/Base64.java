// Stand-in for the host platform: the application server's Base64 codec (standard alphabet, no line breaks).
package com.apusic.aas.util.codec.binary;

public class Base64 {
    public static String encodeBase64String(byte[] data) {
        return data == null ? null : java.util.Base64.getEncoder().encodeToString(data);
    }
}
