// Stand-in for the host platform: JSON helpers.
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }

    /** The third argument allows comments and single quotes in the JSON text. */
    public static <T> T cast(String json, Class<T> type, boolean lenient) throws IOException {
        if (!lenient) {
            return cast(json, type);
        }
        return MAPPER.copy().enable(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_COMMENTS)
                .enable(com.fasterxml.jackson.core.JsonParser.Feature.ALLOW_SINGLE_QUOTES).readValue(json, type);
    }
    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
