// Stand-in for the host platform: the types a DCXML document may hold, by element name.
package kd.bos.dataentity.serialization;

import java.util.HashMap;
import java.util.Map;

public class DcBinder {
    private final Map<String, Class<?>> types = new HashMap<>();

    public DcBinder(Class<?>... classes) {
        for (Class<?> c : classes) {
            types.put(c.getSimpleName(), c);
        }
    }

    public DcBinder register(String element, Class<?> type) {
        types.put(element, type);
        return this;
    }

    public Class<?> getType(String element) {
        return types.get(element);
    }
}
