// Stand-in for the host platform: JSON (de)serialisation through Jackson.
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class SerializationUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<?> type) {
        try {
            return (T) MAPPER.readValue(json, type);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String toJsonString(Object o) {
        try {
            return MAPPER.writeValueAsString(o);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
