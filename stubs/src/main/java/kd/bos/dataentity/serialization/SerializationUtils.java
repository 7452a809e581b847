// Stand-in for the host platform: JSON (de)serialisation through Jackson.
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The JSON methods share one ObjectMapper that skips unknown properties and writes a DynamicObject
 * as its value map; every IOException comes back wrapped in a RuntimeException.
 */
public class SerializationUtils {
    /** A data entity is written as the map of its values (so an entry collection as a list of maps). */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new com.fasterxml.jackson.databind.module.SimpleModule().addSerializer(DynamicObject.class,
                    new com.fasterxml.jackson.databind.JsonSerializer<DynamicObject>() {
                        @Override
                        public void serialize(DynamicObject value, com.fasterxml.jackson.core.JsonGenerator gen,
                                com.fasterxml.jackson.databind.SerializerProvider provider) throws java.io.IOException {
                            provider.defaultSerializeValue(value.getValues(), gen);
                        }
                    }));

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
    /** The object by Java serialisation, as Base64 text. */
    public static String serializeToBase64(Object o) {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(o);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /** A JSON array as a list of the item type. */
    @SuppressWarnings("unchecked")
    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<?> itemType) {
        try {
            return (java.util.List<T>) MAPPER.readValue(json,
                    MAPPER.getTypeFactory().constructCollectionType(java.util.ArrayList.class, itemType));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
