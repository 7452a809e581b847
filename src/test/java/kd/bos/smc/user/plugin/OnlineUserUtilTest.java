/*
 * Seeds today's session history and runs the online user routines through the host runner, then
 * reads the stored results. One test checks hourly counts per client and in total, the daily count
 * and max rows, expiry of sessions that are no longer live, and removal of old history. The others
 * check how calculateOnlineTime adds up a user's closed sessions for the day. It subtracts the
 * gaps between sessions and carries the gap found by an earlier run forward in compensatetime.
 */
package kd.bos.smc.user.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.HostTestSupport;
import host.Runner;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

class OnlineUserUtilTest extends HostTestSupport {

    /**
     * Today's date as yyyyMMdd, written unquoted so it matches the numeric datetime column.
     */
    private static final String TODAY = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);

    /**
     * Today at the given hour and minute, in the timestamp text format used in the seeds.
     */
    private static String at(int hour, int minute) {
        return LocalDate.now().atTime(hour, minute).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    @Test
    void countsOnlineUsersExpiresGoneSessionsAndPurgesOldHistory() throws Exception {
        // Nanoseconds are dropped so the login time fits the seconds-precision format.
        String now = LocalDateTime.now().withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        // Users 11 and 12 are on web and 13 on mobile, all logged in now. Only session a is still
        // live in host_session. Row 9 is a closed session far older than a year.
        String seed = file(".json", "{\"bos_smc_onlinesession_his\":["
                + "{\"id\":1,\"userid\":11,\"client\":\"web\",\"sessionid\":\"a\",\"logintime\":\"" + now + "\",\"datetime\":" + TODAY + "},"
                + "{\"id\":2,\"userid\":12,\"client\":\"web\",\"sessionid\":\"b\",\"logintime\":\"" + now + "\",\"datetime\":" + TODAY + "},"
                + "{\"id\":3,\"userid\":13,\"client\":\"mobile\",\"sessionid\":\"c\",\"logintime\":\"" + now + "\",\"datetime\":" + TODAY + "},"
                + "{\"id\":9,\"sessionid\":\"z\",\"logintime\":\"2020-01-01 08:00:00\",\"logouttime\":\"2020-01-01 09:00:00\",\"datetime\":20200101}],"
                + "\"host_session\":[{\"sessionid\":\"a\",\"loginTime\":\"" + now + "\"}]}");
        String out = Runner.exec("call", OnlineUserUtil.class.getName(), "--data", seed,
                "setOnlineNum", "countOnlineUser", "setOnlineUserMax", "sessionTimeOut", "removeDataForOneYear");
        // Sorted by client, the hourly rows are "any" with the total of 3, then mobile with 1 and
        // web with 2.
        List<DynamicObject> hourly = Store.select("bos_smc_onlineuser_number", null, "client", -1);
        assertEquals("any=3 mobile=1 web=2", hourly.get(0).get("client") + "=" + hourly.get(0).get("online_user_num") + " "
                + hourly.get(1).get("client") + "=" + hourly.get(1).get("online_user_num") + " "
                + hourly.get(2).get("client") + "=" + hourly.get(2).get("online_user_num"), out);
        assertEquals(3, Store.select("bos_smc_onlineuser_numday", null, null, -1).get(0).getInt("onlinenumber"));
        assertEquals(3, Store.select("bos_smc_onlineuser_max", null, null, -1).size(), out);
        // Row 2, whose session b is not live, must be written to t_bas_session_history, while row
        // 1 with live session a must not.
        assertTrue(out.contains("+ t_bas_session_history {fid=2") && !out.contains("+ t_bas_session_history {fid=1,"), out);
        // Only row 9 is purged as older than a year; today's rows 1 to 3 remain.
        assertEquals(List.of("1", "2", "3"), Store.select("bos_smc_onlinesession_his", null, "id", -1).stream().map(o -> o.getString("id")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void onlineTimeSpansTheSessionsLessTheGapBetweenThem() throws Exception {
        // Sessions 01:00–02:00 and 02:30–03:00 span 2 hours; subtracting the 30-minute gap gives
        // 1.50 hours, and the gap is kept in compensatetime as 1,800,000 ms.
        String seed = file(".json", "{\"bos_smc_onlinetime\":[{\"id\":7,\"userid\":11,\"islogout\":\"0\",\"datetime\":" + TODAY + "}],"
                + "\"bos_smc_onlinesession_his\":["
                + "{\"id\":1,\"userid\":11,\"logintime\":\"" + at(1, 0) + "\",\"logouttime\":\"" + at(2, 0) + "\",\"datetime\":" + TODAY + ",\"iscalculation\":\"0\"},"
                + "{\"id\":2,\"userid\":11,\"logintime\":\"" + at(2, 30) + "\",\"logouttime\":\"" + at(3, 0) + "\",\"datetime\":" + TODAY + ",\"iscalculation\":\"0\"}]}");
        Runner.exec("call", OnlineUserUtil.class.getName(), "--data", seed, "calculateOnlineTime");
        DynamicObject time = Store.byPk("bos_smc_onlinetime", 7);
        assertEquals("1.50", time.get("onlinetime").toString());
        assertEquals(30 * 60 * 1000L, time.getLong("compensatetime"));
        // Every processed session is flagged so that a later run does not count it again.
        assertTrue(Store.select("bos_smc_onlinesession_his", null, null, -1).stream().allMatch(o -> "1".equals(o.get("iscalculation"))));
    }

    /**
     * One run over a stored window with a stored 30-minute gap and one closed session; returns the
     * stored online time row.
     */
    private static DynamicObject runAfterAStoredWindow(int startHour, int endHour, int loginHour, int logoutHour) throws Exception {
        // The stored window bounds are epoch milliseconds, the form in which the online time row
        // keeps them.
        long start = java.sql.Timestamp.valueOf(at(startHour, 0)).getTime();
        long end = java.sql.Timestamp.valueOf(at(endHour, 0)).getTime();
        String seed = file(".json", "{\"bos_smc_onlinetime\":[{\"id\":7,\"userid\":11,\"islogout\":\"0\",\"datetime\":" + TODAY
                + ",\"calculationstart\":" + start + ",\"calculationend\":" + end + ",\"compensatetime\":" + 30 * 60 * 1000L + "}],"
                + "\"bos_smc_onlinesession_his\":["
                + "{\"id\":3,\"userid\":11,\"logintime\":\"" + at(loginHour, 0) + "\",\"logouttime\":\"" + at(logoutHour, 0) + "\",\"datetime\":" + TODAY + ",\"iscalculation\":\"0\"}]}");
        Runner.exec("call", OnlineUserUtil.class.getName(), "--data", seed, "calculateOnlineTime");
        return Store.byPk("bos_smc_onlinetime", 7);
    }

    @Test
    void aLaterRunSubtractsTheGapStoredByTheEarlierOne() throws Exception {
        // Stored window 01:00–03:00 plus a new session 04:00–05:00 leaves a new 60-minute gap from
        // 03:00 to 04:00.
        DynamicObject time = runAfterAStoredWindow(1, 3, 4, 5);
        // window 01:00-05:00 less the 30-minute gap of the first run and the 60-minute gap of this one
        assertEquals("2.50", time.get("onlinetime").toString());
        assertEquals(90 * 60 * 1000L, time.getLong("compensatetime"));
    }

    @Test
    void aLateSessionCoveringTheWholeWindowClearsTheStoredGap() throws Exception {
        // The stored window is 02:00–04:00, and the new session 01:00–05:00 starts before it and
        // ends after it.
        DynamicObject time = runAfterAStoredWindow(2, 4, 1, 5);
        // one session 01:00-05:00 covers the whole stored window, so no gap is left
        assertEquals("4.00", time.get("onlinetime").toString());
        assertEquals(0L, time.getLong("compensatetime"));
    }
}
