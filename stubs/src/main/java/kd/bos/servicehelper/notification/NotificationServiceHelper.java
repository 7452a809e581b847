// Stand-in for the host platform: the notification service (an outside service); each notification sent
// is kept in the store entity "host_notification" (users, notificationid, title, content, clickclass), so a
// run shows it.
package kd.bos.servicehelper.notification;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.notification.NotificationBody;
import kd.bos.notification.NotificationFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class NotificationServiceHelper {

    public static void sendNotification(List<String> userIds, NotificationFormInfo info) {
        NotificationBody body = info.getNotification();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("host_notification");
        row.set("users", String.join(",", userIds));
        row.set("notificationid", body.getNotificationId());
        row.set("title", body.getTitle());
        row.set("content", body.getContent());
        row.set("clickclass", body.getClickClassName());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
