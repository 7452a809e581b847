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

    /**
     * The web client files of a key, kept in the store entity "host_mc_webclient" (tenant, dcid, isv, keys,
     * relativepath, files as JSON); an empty list clears them.
     */
    public void setWebClientFiles(kd.bos.mc.webclient.WebClientFiles client) {
        QFilter[] filters = {new QFilter("tenant", "=", client.getTenantId()), new QFilter("keys", "=", client.getKeys())};
        DynamicObject row = BusinessDataServiceHelper.loadSingle("host_mc_webclient", "files", filters);
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject("host_mc_webclient");
            row.set("tenant", client.getTenantId());
            row.set("keys", client.getKeys());
        }
        row.set("dcid", client.getDcid());
        row.set("isv", client.getIsv());
        row.set("relativepath", client.getIsRelativePath());
        row.set("files", com.alibaba.fastjson.JSON.toJSONString(client.getFiles()));
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
    /** The tenant runs in a gray environment when its management-center value "grayenvironment" is "true". */
    public boolean getGrayEnvironmentInfo() {
        return "true".equals(getMCData(kd.bos.context.RequestContext.get().getTenantId(), "grayenvironment"));
    }
}
