// Stand-in for the host platform: per-user settings, the rows of the store entity "bos_userconfig"
// (user, key, setting); user 0 holds the tenant-wide ones.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserConfigServiceHelper {
    private static final String ENTITY = "bos_userconfig";

    private static QFilter[] filter(Long userId, String key) {
        return new QFilter[]{new QFilter("user", "=", userId), new QFilter("key", "=", key)};
    }

    public static String getSetting(Long userId, String key) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "setting", filter(userId, key));
        return row == null ? null : row.getString("setting");
    }

    public static void setSetting(Long userId, String key, String setting) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, "setting", filter(userId, key));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("user", userId);
            row.set("key", key);
        }
        row.set("setting", setting);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    public static void clearSetting(Long userId, String key) {
        DeleteServiceHelper.delete(ENTITY, filter(userId, key));
    }
}
