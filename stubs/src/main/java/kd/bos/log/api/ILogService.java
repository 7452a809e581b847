// Stand-in for the host platform: the audit log; entries land in the store entity "bos_log_operation".
package kd.bos.log.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public interface ILogService {
    default void addLog(OpLogAppInfo info) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_log_operation");
        row.set("user", info.getUserID());
        row.set("bizobj", info.getBizObjID());
        row.set("bizapp", info.getBizAppID());
        row.set("opname", info.getOpName());
        row.set("opdesc", info.getOpDesc());
        row.set("optime", info.getOpTime());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
