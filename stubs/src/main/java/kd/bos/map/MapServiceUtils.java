// Stand-in for the host platform: the map service settings, the first row of the store entity
// "host_mapservice" (provider, key, ...), as a map; empty when none is set.
package kd.bos.map;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MapServiceUtils {
    public static Map<String, Object> getMapServiceConfiguration() {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("host_mapservice", null, (QFilter[]) null);
        Map<String, Object> out = new LinkedHashMap<>();
        if (row != null) {
            row.getValues().forEach((k, v) -> {
                if (!"id".equals(k)) {
                    out.put(k, v);
                }
            });
        }
        return out;
    }
}
