// Stand-in for the host platform: admin-group permissions, kept in the store entity "perm_admingroupperm" (admingroup, entity, permitem, bizapp).
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PermissionServiceHelper {
    private static final String ENTITY = "perm_admingroupperm";

    private static boolean has(Object group, String entity, String item) {
        return QueryServiceHelper.exists(ENTITY, new QFilter[]{new QFilter("admingroup", "=", group),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", item)});
    }

    private static void grant(Object group, String app, String entity, String item) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("admingroup", group);
        row.set("bizapp", app);
        row.set("entity", entity);
        row.set("permitem", item);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Rows of {old form, old item, new form, new item, admin group ids}: a group that holds the old
     * item is given the new one.
     */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder info) {
        int added = 0;
        for (Object[] row : rows) {
            for (Long group : (Long[]) row[4]) {
                if (has(group, (String) row[0], (String) row[1]) && !has(group, (String) row[2], (String) row[3])) {
                    grant(group, null, (String) row[2], (String) row[3]);
                    added++;
                }
            }
        }
        info.append("added:").append(added);
        return new PermResult(true, info.toString());
    }

    /** Rows of {app ids, form, item, admin group ids}: each group is given the item in each app. */
    public static PermResult appendPermItemAuthByAppUpgrade(List<Object[]> rows, StringBuilder info) {
        int added = 0;
        for (Object[] row : rows) {
            for (Long group : (Long[]) row[3]) {
                for (String app : (String[]) row[0]) {
                    if (!has(group, (String) row[1], (String) row[2])) {
                        grant(group, app, (String) row[1], (String) row[2]);
                        added++;
                    }
                }
            }
        }
        info.append("added:").append(added);
        return new PermResult(true, info.toString());
    }
}
