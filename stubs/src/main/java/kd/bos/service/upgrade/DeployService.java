// Stand-in for the host platform: the deploy service. deploySql runs a script's statements (one per item)
// on the database in one transaction and logs the script (ksqlname, appname, version) in the store entity
// "host_deploy_log"; a script already logged is not run again and is named in the check info.
package kd.bos.service.upgrade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public interface DeployService {

    default Map<String, Object> deploySql(Map<String, Object> params, List<String> sqlList) {
        String name = String.valueOf(params.get("ksqlname"));
        String app = String.valueOf(params.get("appname"));
        String ver = String.valueOf(params.get("version"));
        Map<String, Object> result = new HashMap<>();
        result.put("errorinfo", "");
        result.put("checkinfo", "");
        QFilter[] logged = {new QFilter("ksqlname", "=", name), new QFilter("appname", "=", app), new QFilter("version", "=", ver)};
        if (QueryServiceHelper.exists("host_deploy_log", logged)) {
            result.put("success", true);
            result.put("checkinfo", "script " + name + " of " + app + " " + ver + " was run before");
            return result;
        }
        try (TXHandle tx = TX.required()) {
            try {
                for (String sql : sqlList) {
                    String one = sql.trim().replaceAll(";+$", "");
                    if (!one.isEmpty()) {
                        DB.execute(DBRoute.of(String.valueOf(params.get("dbkey"))), one);
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                result.put("success", false);
                result.put("errorinfo", String.valueOf(e.getCause() == null ? e.getMessage() : e.getCause().getMessage()));
                return result;
            }
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("host_deploy_log");
        log.set("ksqlname", name);
        log.set("appname", app);
        log.set("version", ver);
        log.set("count", sqlList.size());
        SaveServiceHelper.save(new DynamicObject[]{log});
        result.put("success", true);
        return result;
    }
}
