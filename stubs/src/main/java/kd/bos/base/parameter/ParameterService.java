// Stand-in for the host platform: default parameters, read from the store entity "host_param" (key, value).
package kd.bos.base.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ParameterService {
    public static String getDefaultValueByKey(String key) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("host_param", "key,value", new QFilter[]{new QFilter("key", "=", key)});
        return row == null ? null : row.getString("value");
    }

    /** The new portal is on unless host_param "isSupportNewPortal" says false. */
    public static boolean isSupportNewPortal() {
        return !"false".equals(getDefaultValueByKey("isSupportNewPortal"));
    }
}
