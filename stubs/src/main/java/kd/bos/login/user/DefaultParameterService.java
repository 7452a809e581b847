// Stand-in for the host platform: default parameters, read from the store entity "host_param" (key, value)
// as kd.bos.base.parameter.ParameterService reads them.
package kd.bos.login.user;

import kd.bos.base.parameter.ParameterService;

public class DefaultParameterService {
    public static String getDefaultValueByKey(String key) {
        return ParameterService.getDefaultValueByKey(key);
    }

    /** The second argument names the parameter group; the store keeps one value per key. */
    public static String getDefaultValueByKey(String key, String group) {
        return ParameterService.getDefaultValueByKey(key);
    }

    /** Stores the parameter's value in the store entity "host_param" (key, value), adding the key if new. */
    public static void updateDefaultParamsConfig(kd.bos.dc.api.model.Account account, String key, String value) {
        kd.bos.dataentity.entity.DynamicObject row = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("host_param", "key,value",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("key", "=", key)});
        if (row == null) {
            row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("host_param");
            row.set("key", key);
        }
        row.set("value", value);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[]{row});
    }
}
