// Stand-in for the host platform: the user's choice of portal, the "isnewportal" field of the user's row in
// the store entity "bos_user_params_config" (userid, ...).
package kd.bos.login.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NewPortalService {

    /** True when the user's personal setting chooses the new portal. */
    public static boolean isPersonalSettingNewPortal(long userId, String accountId) {
        DynamicObject config = BusinessDataServiceHelper.loadSingle("bos_user_params_config", "isnewportal",
                new QFilter[]{new QFilter("userid", "=", userId)});
        return config != null && config.getBoolean("isnewportal");
    }
}
