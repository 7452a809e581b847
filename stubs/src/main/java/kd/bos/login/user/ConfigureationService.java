// Stand-in for the host platform: an account's common login parameters, the rows of the store entity
// "host_account_param" (accountid, key, value).
package kd.bos.login.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dc.api.model.Account;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ConfigureationService {
    /** Key to value for the account; no account gives an empty map. */
    public static Map<String, Object> getCommonParameters(Account account) {
        Map<String, Object> out = new HashMap<>();
        if (account == null) {
            return out;
        }
        QFilter[] filters = {new QFilter("accountid", "=", account.getAccountId())};
        for (DynamicObject row : BusinessDataServiceHelper.load("host_account_param", "accountid,key,value", filters)) {
            out.put(row.getString("key"), row.get("value"));
        }
        return out;
    }
}
