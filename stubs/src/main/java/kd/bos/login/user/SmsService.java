// Stand-in for the host platform: message channels, the rows of the store entity "msg_channel"
// (number: "sms" or "email", enable).
package kd.bos.login.user;

import kd.bos.dc.api.model.Account;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SmsService {
    public static boolean isMsgChannelEnable(Account account, String channel) {
        return QueryServiceHelper.exists("msg_channel", new QFilter[]{new QFilter("number", "=", channel),
                new QFilter("enable", "=", Boolean.TRUE)});
    }

    public static boolean isSmsEnable(Account account) {
        return isMsgChannelEnable(account, "sms");
    }
}
