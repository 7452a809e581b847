// Stand-in for the host platform: public system parameters, kept in the store entity "bos_publicparameter" (key, value).
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SystemParamServiceHelper {
    private static final String ENTITY = "bos_publicparameter";

    private static DynamicObject row(String key) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "key,value", new QFilter[]{new QFilter("key", "=", key)});
    }

    public static Object getPublicParameter(String key) {
        DynamicObject row = row(key);
        return row == null ? null : row.get("value");
    }

    public static Object loadPublicParameterFromCache(String key) {
        return getPublicParameter(key);
    }

    /** Every public parameter, key to value. */
    public static Map<String, Object> loadPublicParameters() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (DynamicObject row : Store.select(ENTITY, null, null, -1)) {
            out.put(row.getString("key"), row.get("value"));
        }
        return out;
    }

    /** Saves each entry: an existing key is updated, a new one added. */
    public static void savePublicParameter(Map<String, Object> params) {
        for (Map.Entry<String, Object> e : params.entrySet()) {
            DynamicObject row = row(e.getKey());
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("key", e.getKey());
            }
            if (!java.util.Objects.equals(row.get("value"), e.getValue())) {
                row.set("value", e.getValue());
                SaveServiceHelper.save(new DynamicObject[]{row});
            }
        }
    }

    /**
     * The custom parameters asked for, key to value: rows of the store entity "bos_customparameter" (key, value);
     * a key with no row is left out.
     */
    public static Map<String, String> loadCustomParameterFromCache(kd.bos.entity.param.CustomParam customParam) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String key : customParam.getSearchKeySet()) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_customparameter", "key,value", new QFilter[]{new QFilter("key", "=", key)});
            if (row != null) {
                out.put(key, row.getString("value"));
            }
        }
        return out;
    }

    /**
     * An application's parameters, key to value: the rows of the store entity "bos_appparameter"
     * (appid, orgid, key, value) for the app and org of the AppParam.
     */
    /** One parameter of the app (see loadAppParameterFromCache(AppParam)), or null. */
    public static Object loadAppParameterFromCache(kd.bos.entity.param.AppParam appParam, String key) {
        return loadAppParameterFromCache(appParam).get(key);
    }

    public static Map<String, Object> loadAppParameterFromCache(kd.bos.entity.param.AppParam appParam) {
        Map<String, Object> out = new LinkedHashMap<>();
        QFilter[] filters = {new QFilter("appid", "=", appParam.getAppId()), new QFilter("orgid", "=", appParam.getOrgId())};
        for (DynamicObject row : Store.select("bos_appparameter", filters, null, -1)) {
            out.put(row.getString("key"), row.get("value"));
        }
        return out;
    }
}
