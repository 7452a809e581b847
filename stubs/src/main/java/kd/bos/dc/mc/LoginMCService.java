// Stand-in for the host platform: management-center data, kept in the store entity "host_mc_data" (tenant, key, value).
package kd.bos.dc.mc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LoginMCService {
    public static LoginMCService create() {
        return new LoginMCService();
    }

    private static QFilter[] filter(String tenantId, String key) {
        return new QFilter[]{new QFilter("tenant", "=", tenantId), new QFilter("key", "=", key)};
    }

    public String getMCData(String tenantId, String key) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("host_mc_data", "value", filter(tenantId, key));
        return row == null ? null : row.getString("value");
    }

    public void setMCData(String tenantId, String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("host_mc_data", "value", filter(tenantId, key));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("host_mc_data");
            row.set("tenant", tenantId);
            row.set("key", key);
        }
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
