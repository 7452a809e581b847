// Stand-in for the host platform: the gray-release app groups a user belongs to, the rows of the store
// entity "host_appgroupuser" (user, appgroup).
package kd.bos.entity.gray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppGroupUtils {
    public static List<String> getAppGroups(Long userId) {
        List<String> groups = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("host_appgroupuser", "user,appgroup", new QFilter[]{new QFilter("user", "=", userId)})) {
            groups.add(row.getString("appgroup"));
        }
        return groups;
    }
}
