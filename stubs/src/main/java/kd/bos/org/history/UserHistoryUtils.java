// Stand-in for the host platform: user history; each call stores a copy of the users' current rows of
// "bos_user" in the store entity "bos_user_his" (userid, phone, email, username, time).
package kd.bos.org.history;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserHistoryUtils {
    public static void saveUserHistory(List<Long> userIds) {
        for (Long userId : userIds) {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
            if (user == null) {
                continue;
            }
            DynamicObject his = BusinessDataServiceHelper.newDynamicObject("bos_user_his");
            his.set("userid", userId);
            his.set("phone", user.get("phone"));
            his.set("email", user.get("email"));
            his.set("username", user.get("username"));
            his.set("time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{his});
        }
    }
}
