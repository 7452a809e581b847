// Stand-in for the host platform: public system parameters, kept as one JSON object (key to value) in "fdata" of the
// row of subsystem "public/common" of the table t_bas_sysparameter (fid, fsubsystem, fdata).
package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SystemParamServiceHelper {
    private static final String SUBSYSTEM = "public/common";

    public static Object getPublicParameter(String key) {
        return loadPublicParameters().get(key);
    }

    public static Object loadPublicParameterFromCache(String key) {
        return getPublicParameter(key);
    }

    /** Every public parameter, key to value. */
    public static Map<String, Object> loadPublicParameters() {
        String data = DB.query(DBRoute.basedata, "select fdata from t_bas_sysparameter where fsubsystem = ?", new Object[]{SUBSYSTEM},
                rs -> rs.next() ? rs.getString(1) : null);
        Map<String, Object> out = new LinkedHashMap<>();
        if (data != null && !data.isBlank()) {
            out.putAll(JSON.parseObject(data));
        }
        return out;
    }

    /** Saves each entry: an existing key is updated, a new one added. */
    public static void savePublicParameter(Map<String, Object> params) {
        Map<String, Object> all = loadPublicParameters();
        all.putAll(params);
        String data = JSON.toJSONString(all);
        if (DB.update(DBRoute.basedata, "update t_bas_sysparameter set fdata = ? where fsubsystem = ?", new Object[]{data, SUBSYSTEM}) == 0) {
            DB.update(DBRoute.basedata, "insert into t_bas_sysparameter (fid, fsubsystem, fdata) values (?, ?, ?)",
                    new Object[]{String.valueOf(Store.nextId()), SUBSYSTEM, data});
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
