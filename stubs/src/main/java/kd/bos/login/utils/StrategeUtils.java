// Stand-in for the host platform: the password strategy's count of wrong passwords, the rows of the store
// entity "host_pwd_wrongtimes" (accountid, userid, client, times).
package kd.bos.login.utils;

import kd.bos.dc.api.model.Account;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class StrategeUtils {
    public static void clearPasswordWrongTimes(Account account, String userId, String client) {
        DeleteServiceHelper.delete("host_pwd_wrongtimes", new QFilter[]{
                new QFilter("accountid", "=", account == null ? null : account.getAccountId()),
                new QFilter("userid", "=", userId), new QFilter("client", "=", client)});
    }
}
