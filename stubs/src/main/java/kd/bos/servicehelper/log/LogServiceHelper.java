// Stand-in for the host platform: the application operation log; entries land in the store entity "bos_log_operation".
package kd.bos.servicehelper.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LogServiceHelper {
    public static void addLog(AppLogInfo info) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        row.set("user", info.getUserID());
        row.set("org", info.getOrgID());
        row.set("bizobj", info.getBizObjID());
        row.set("bizapp", info.getBizAppID());
        row.set("opname", info.getOpName());
        row.set("opdesc", info.getOpDescription());
        row.set("optime", info.getOpTime());
        row.set("client", info.getClientType());
        row.set("clientip", info.getClientIP());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
