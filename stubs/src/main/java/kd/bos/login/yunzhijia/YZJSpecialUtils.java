// Stand-in for the host platform: the YZJ special edition (an outside service). It is on when the default
// parameter "yzj_special_version" is "true"; app links start at the default parameter "yzj_app_host".
// This host has no YZJ cloud to issue visit tickets, so none is given.
package kd.bos.login.yunzhijia;

import kd.bos.dc.api.model.Account;
import kd.bos.login.user.DefaultParameterService;

public class YZJSpecialUtils {
    public static boolean hasYZJSpecialVersion(Account account) {
        return account != null && "true".equals(DefaultParameterService.getDefaultValueByKey("yzj_special_version"));
    }

    public static String getYZJAppUrl(Account account, String path, String appId, String lang) {
        return DefaultParameterService.getDefaultValueByKey("yzj_app_host") + "/app/" + appId + path;
    }

    public static String visitPermit(Account account, String openId) {
        return null;
    }
}
