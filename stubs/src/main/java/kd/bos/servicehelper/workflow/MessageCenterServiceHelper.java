// Stand-in for the host platform: the message center (an outside service), read from the store entities
// "wf_task" (id, userid, title, content, time, handlestate; pending ones) and "msg_message"
// (id, userid, title, content, createdate, read; activity messages also msgtype, appnum, showtype, url,
// duration, timeout, popup).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MessageCenterServiceHelper {

    public static List<Map<String, Object>> getToHandleTasksMessage(Long userId, int count) {
        return rows("wf_task", new QFilter[]{new QFilter("userid", "=", userId)}, "time desc", count);
    }

    public static List<Map<String, Object>> getUnReadMessage(String userId, int count) {
        return rows("msg_message", new QFilter[]{new QFilter("userid", "=", Long.valueOf(userId)),
                new QFilter("read", "!=", Boolean.TRUE)}, "createdate desc", count);
    }

    /**
     * The user's unread activity messages of the apps ("msg_message" rows with msgtype "activity", appnum,
     * showtype, url, duration, timeout) that may still pop up (popup not false), oldest first.
     */
    public static List<Map<String, Object>> getUnreadActivityMessageByAppNum(long userId, String[] appNums) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("msg_message", null, new QFilter[]{new QFilter("userid", "=", userId),
                new QFilter("msgtype", "=", "activity"), new QFilter("appnum", "in", appNums), new QFilter("read", "!=", Boolean.TRUE),
                new QFilter("popup", "!=", Boolean.FALSE)}, "createdate asc")) {
            Map<String, Object> msg = new java.util.LinkedHashMap<>();
            msg.put("id", row.get("id"));
            msg.put("msgType", row.get("msgtype"));
            msg.put("showType", row.getString("showtype"));
            msg.put("title", row.get("title"));
            msg.put("content", row.get("content"));
            msg.put("url", row.get("url"));
            msg.put("duration", row.get("duration"));
            msg.put("timeOut", row.get("timeout"));
            out.add(msg);
        }
        return out;
    }

    /** Sets whether the message may still pop up for the users. */
    public static void setMessagePopup(Long msgId, List<Long> userIds, boolean popup) {
        for (DynamicObject row : BusinessDataServiceHelper.load("msg_message", null, new QFilter[]{new QFilter("id", "=", msgId),
                new QFilter("userid", "in", userIds)})) {
            row.set("popup", popup);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /**
     * The message center card options of the given ids, in that order: the rows of the store entity
     * "wf_msgcenter_option" (id, name, billformid, entity); "count" is the number of the user's rows of the
     * option's entity (userid) not yet read.
     */
    public static List<Map<String, Object>> getMsgCenterCardOptions(String userId, List<String> ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (String id : ids) {
            DynamicObject option = BusinessDataServiceHelper.loadSingle("wf_msgcenter_option", "id,name,billformid,entity",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (option == null) {
                continue;
            }
            Map<String, Object> map = new java.util.LinkedHashMap<>();
            map.put("id", option.getString("id"));
            map.put("name", option.getLocaleString("name") == null ? null : option.getLocaleString("name").getLocaleValue());
            map.put("billFormId", option.getString("billformid"));
            map.put("count", BusinessDataServiceHelper.load(option.getString("entity"), null, new QFilter[]{
                    new QFilter("userid", "=", Long.valueOf(userId)), new QFilter("read", "!=", Boolean.TRUE)}).length);
            out.add(map);
        }
        return out;
    }

    /**
     * Mails the user's notices that ask for a mail ("msg_message" rows with sendmail true and mailsent not
     * true) through the message service, to the user's "email", and marks them mailed.
     */
    public static void sendNoticeMessageByLoginUser(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        for (DynamicObject row : BusinessDataServiceHelper.load("msg_message", null, new QFilter[]{new QFilter("userid", "=", userId),
                new QFilter("sendmail", "=", Boolean.TRUE), new QFilter("mailsent", "!=", Boolean.TRUE)})) {
            kd.bos.message.api.IMessageService.record("email", user == null ? null : user.getString("email"), row.getString("title"), row.getString("content"));
            row.set("mailsent", Boolean.TRUE);
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /**
     * Pushes to each user's client the badge count: the user's pending "wf_task" rows and unread
     * "msg_message" rows.
     */
    public static void updateBadgeCount(List<Long> userIds) {
        for (Long userId : userIds) {
            int tasks = BusinessDataServiceHelper.load("wf_task", null, new QFilter[]{new QFilter("userid", "=", userId)}).length;
            int messages = getUnReadMessage(String.valueOf(userId), -1).size();
            Map<String, Object> badge = new java.util.LinkedHashMap<>();
            badge.put("task", tasks);
            badge.put("message", messages);
            String msg = kd.bos.message.util.MsgSessionUtil.buildWebSocketAction("updateBadgeCount", badge);
            kd.bos.pushservice.PushMessagePublisher.sendPushMessage(new kd.bos.dataentity.message.PushMessage(
                    kd.bos.dataentity.message.PushMessageRange.User, String.valueOf(userId), msg));
        }
    }

    private static List<Map<String, Object>> rows(String entity, QFilter[] filters, String orderBy, int count) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, null, filters, orderBy, count)) {
            out.add(new java.util.LinkedHashMap<>(row.getValues()));
        }
        return out;
    }
}
