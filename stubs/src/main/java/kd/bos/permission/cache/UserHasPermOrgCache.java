// Stand-in for the host platform: the login organisation; the default one is the "org" of the user's row in
// the store entity "bas_userdefaultorg" (user, org), the permitted ones the rows of "perm_userorg" (user, org).
package kd.bos.permission.cache;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserHasPermOrgCache {

    /** The user's default login organisation, or null when none is set. */
    public static Long processChangeLoginOrg(String userId, Long orgId) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bas_userdefaultorg", "user,org",
                new QFilter[]{new QFilter("user", "=", Long.parseLong(userId))});
        if (row == null || row.getLong("org") == 0L) {
            return null;
        }
        return row.getLong("org");
    }

    /** The current organisation if the user has permissions in it, else the first one the user has, else null. */
    public static Long resetHasPermLoginOrg(long userId, long curOrgId) {
        List<Long> orgs = PermissionServiceHelper.getUserHasPermOrgs(userId, true).getHasPermOrgs();
        if (orgs.contains(curOrgId)) {
            return curOrgId;
        }
        return orgs.isEmpty() ? null : orgs.get(0);
    }
}
