// Stand-in for the host platform: texts of the permission module.
package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

public class ConstantsHelper {
    /** Why the sessions of an administrator who handed over the role were ended. */
    public static String getAdminTransferLogOutDesc(String date) {
        return String.format(ResManager.loadKDString("管理员于%s转让，强制下线。", "ConstantsHelper_0", "bos-permission-cache"), date);
    }
}
