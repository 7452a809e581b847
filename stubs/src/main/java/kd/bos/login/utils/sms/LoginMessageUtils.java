// Stand-in for the host platform: verification-code settings; the validity in seconds is the default
// parameter "msg_timeout" (store entity "host_param"), 60 when it is not set.
package kd.bos.login.utils.sms;

import kd.bos.dc.api.model.Account;
import kd.bos.login.user.DefaultParameterService;

public class LoginMessageUtils {
    public static int getMsgTimeout(Account account) {
        String value = DefaultParameterService.getDefaultValueByKey("msg_timeout");
        return value == null || value.trim().isEmpty() ? 60 : Integer.parseInt(value.trim());
    }
}
