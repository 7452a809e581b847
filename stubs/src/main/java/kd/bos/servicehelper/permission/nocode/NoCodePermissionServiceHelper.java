// Stand-in for the host platform: no-code app permissions, kept in the store entities "nocode_appuser"
// (user, app) and "nocode_userperm" (user, entity, permitem).
package kd.bos.servicehelper.permission.nocode;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NoCodePermissionServiceHelper {

    /** The ids of the no-code apps the user may use (a new, changeable set). */
    public static Set<String> getUsableAppIds(long userId) {
        Set<String> ids = new LinkedHashSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("nocode_appuser", "user,app", new QFilter[]{new QFilter("user", "=", userId)})) {
            ids.add(row.getString("app_id"));
        }
        return ids;
    }

    /** The permission items the user holds on the no-code form. */
    public static Set<String> getPermItems(long userId, String entityNumber) {
        Set<String> items = new LinkedHashSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("nocode_userperm", "permitem", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("entity", "=", entityNumber)})) {
            items.add(row.getString("permitem"));
        }
        return items;
    }
}
