/*
 * Turns a task or message time into a short label relative to now, comparing it with the current
 * time and with midnight today and yesterday in the default time zone.
 */
package kd.bos.portal.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 任务与消息工具类
 */
public class TaskAndMsgUtil {

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    private static final long MINUTE = 60 * 1000L;

    private static final long HOUR = 60 * MINUTE;

    /**
     * 计算任务、消息时间的显示文本：一分钟内为“刚刚”，一小时内为“n分钟前”，当天为“n小时前”，
     * 前一天为“昨天 HH:mm”，今年内为“MM-dd”，更早为“yyyy-MM-dd”
     */
    public static String caculateTime(Date time) {
        Calendar now = Calendar.getInstance();
        // Positive for past times; a future time skips the first three labels, since each of them
        // needs diff >= 0.
        long diff = now.getTimeInMillis() - time.getTime();
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Calendar yesterday = (Calendar) today.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        Calendar then = Calendar.getInstance();
        then.setTime(time);
        // Example: 5 s ago gives just now, and 90 s ago gives 1 minute ago, because 90000 / 60000
        // truncates to 1.
        if (diff >= 0 && diff < MINUTE) {
            return ResManager.loadKDString("刚刚", "TaskAndMsgUtil_0", BOS_PORTAL_PLUGIN);
        }
        if (diff >= 0 && diff < HOUR) {
            return String.format(ResManager.loadKDString("%s分钟前", "TaskAndMsgUtil_1", BOS_PORTAL_PLUGIN), diff / MINUTE);
        }
        // Past times since local midnight that are an hour or more old; for example, 3 h 59 min
        // ago, still today, gives 3 hours ago.
        if (!then.before(today) && diff >= 0) {
            return String.format(ResManager.loadKDString("%s小时前", "TaskAndMsgUtil_2", BOS_PORTAL_PLUGIN), diff / HOUR);
        }
        // A future time falls through to the date formats: later this year it shows MM-dd, and in
        // another year yyyy-MM-dd.
        if (!then.before(yesterday) && then.before(today)) {
            return ResManager.loadKDString("昨天", "TaskAndMsgUtil_3", BOS_PORTAL_PLUGIN) + " "
                    + new SimpleDateFormat("HH:mm").format(time);
        }
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd").format(time);
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(time);
    }
}
