// Stand-in for the host platform: common permission checks of forms; administrators are the users
// with a row in the store entity "perm_admin" or "perm_useradmintags" (see PermissionServiceHelper).
package kd.bos.permission.cache.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class PermCommonUtil {
    private PermCommonUtil() {
    }

    /** Cancels the opening of a form, with a message, when the current user is no administrator. */
    public static void showMesIfUserIsNotAdmin(PreOpenFormEventArgs e) {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("只有管理员才能访问此功能。", "PermCommonUtil_0", "bos-permission-cache"));
        }
    }
}
