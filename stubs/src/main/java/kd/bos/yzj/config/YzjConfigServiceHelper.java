// Stand-in for the host platform: the YZJ integration settings, the first row of the store entity
// "yzj_config" (enable).
package kd.bos.yzj.config;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.yzj.model.YzjConfig;

public class YzjConfigServiceHelper {
    public static YzjConfig getParameterConfig() {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("yzj_config", "enable", (kd.bos.orm.query.QFilter[]) null);
        return new YzjConfig(row != null && row.getBoolean("enable"));
    }
}
