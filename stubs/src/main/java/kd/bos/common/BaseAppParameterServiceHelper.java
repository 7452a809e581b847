// Stand-in for the host platform: the base application's parameters, read from the store entity
// "host_appparam" (key, value).
package kd.bos.common;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseAppParameterServiceHelper {
    private static final String ENTITY = "host_appparam";

    /** All parameters by key. */
    public static Map<String, Object> getParameterFromCache() {
        Map<String, Object> params = new LinkedHashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "key,value", null)) {
            params.put(row.getString("key"), row.get("value"));
        }
        return params;
    }

    /** One parameter's value, or null when it is not set. */
    public static Object getParameterFromCache(String key) {
        return getParameterFromCache().get(key);
    }
}
