// Stand-in for the host platform: business roles; a user's roles are the rows of the store entity
// "perm_userbizrole" (user, bizrole), the selected one is kept in memory per user.
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserBizRoleCache {
    private static final Map<Long, String> SELECTED = new ConcurrentHashMap<>();

    /** The selected role's id, or "" when none is selected. */
    public static String getSelBizRole(long userId) {
        return SELECTED.getOrDefault(userId, "");
    }

    public static void setSelBizRole(long userId, String bizRoleId) {
        if (bizRoleId == null) {
            SELECTED.remove(userId);
        } else {
            SELECTED.put(userId, bizRoleId);
        }
    }

    public static List<Long> getUserBizRoles(long userId) {
        List<Long> roles = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("perm_userbizrole", "user,bizrole", new QFilter[]{new QFilter("user", "=", userId)})) {
            roles.add(row.getLong("bizrole"));
        }
        return roles;
    }
}
