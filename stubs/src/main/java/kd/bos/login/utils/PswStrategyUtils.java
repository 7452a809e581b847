// Stand-in for the host platform: password strategy; the default password of new users is the
// default parameter "default_pwd" (store entity "host_param").
package kd.bos.login.utils;

import kd.bos.login.user.DefaultParameterService;

public class PswStrategyUtils {
    public static String getUserDefaultPsw(String tenantId) {
        return DefaultParameterService.getDefaultValueByKey("default_pwd");
    }
}
