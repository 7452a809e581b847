// Stand-in for the host platform: writes the login/app log into the store entity "bos_login_log"
// (username, type, success, client, opname, isadmin, accountid, time).
package kd.bos.login.utils.log;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class LoginLogUtils {
    public static void addAppLog(AppLogParams params) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("bos_login_log");
        log.set("username", params.getUserName());
        log.set("type", params.getType());
        log.set("success", params.isSuccess());
        log.set("client", params.getClient());
        log.set("opname", params.getOpName());
        log.set("isadmin", params.isAdmin());
        log.set("accountid", params.getAccount() == null ? null : params.getAccount().getAccountId());
        log.set("time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
