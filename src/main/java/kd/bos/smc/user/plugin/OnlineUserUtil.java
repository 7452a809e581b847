/*
 * Collects online-user statistics from the session history tables, stores them in daily and hourly
 * entities, and serves them back to reports as maps keyed by hour, minute or formatted date.
 * Scheduled entry points count sessions with SQL on t_bas_session_history. They keep per-client
 * hourly peaks, merge each user's session intervals into a daily online time, close history rows
 * whose session is gone, and purge year-old rows. Days are identified by the numeric key getTime
 * builds with DateUtil.TIME_DATE_FORMAT, and minutes by minute of day, so writers and readers must
 * use the same helpers. Once a slot's row exists, the hourly and peak counts in it are only
 * raised, never lowered.
 */
package kd.bos.smc.user.plugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.smc.user.DateRange;
import kd.bos.smc.user.service.DateRangeDTO;
import kd.bos.smc.user.utils.DateUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OnlineUserUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(OnlineUserUtil.class);

    /**
     * Distributed cache in the customRegion region holding per-account online counts, written by
     * saveMaxData and read back by setOnlineUserMax.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("customRegion", new DistributeCacheHAPolicy(true, true));
    /**
     * Client types that queryFromDB always fills, with 0 when the query returns no row for them.
     */
    public static final String[] client = {"web", "mobile"};
    private static LoginCacheService loginCacheService;

    private OnlineUserUtil() {
    }

    static {
        // Created once when the class loads, on the same customRegion region as CACHE.
        loginCacheService = new LoginCacheService("customRegion");
    }

    /**
     * 定时任务 按小时保存各客户端在线人数
     */
    public static void setOnlineNum() {
        // Counts per client for the current hour window come from getHisCountFromDB, and saveData
        // merges them into that hour's rows.
        Map<String, Integer> countFromDB = getHisCountFromDB();
        if (countFromDB == null || countFromDB.size() <= 0) {
            return;
        }
        saveData(countFromDB);
    }

    /**
     * Stores today's session count as the day's online number, replacing any earlier value for the
     * day.
     */
    public static void countOnlineUser() {
        int count = getOnlineUser();
        setDailyOnlineNum(count);
    }

    private static void setDailyOnlineNum(int count) {
        // Formatting now to the numeric day key and parsing it back gives the same kind of Date
        // value that new rows store in datetime and the filter compares against.
        Date date = getDate(getTime(new Date()));
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_smc_onlineuser_numday",
                "onlinenumber", new QFilter[]{new QFilter("datetime", "=", date)});
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bos_smc_onlineuser_numday");
        DynamicObject dynamicObject = new DynamicObject(mainEntityType);
        if (objectMap != null && objectMap.size() > 0) {
            // When the cache returns several matching records, only the first in the values'
            // stream order is updated.
            List<DynamicObject> collect = objectMap.keySet().stream().map(v -> objectMap.get(v)).collect(Collectors.toList());
            dynamicObject = collect.get(0);
        } else {
            dynamicObject.set("datetype", "day");
            dynamicObject.set("datetime", date);
        }
        // Unlike the hourly peaks, the count overwrites the stored number even when it is lower.
        dynamicObject.set("onlinenumber", count);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});

    }

    private static int getOnlineUser() {
        Calendar calendar = Calendar.getInstance();
        // Midnight today: hour, minute and second are cleared, while milliseconds keep their
        // current value.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        // A history row counts if its session is still open or was logged out between midnight and
        // now; each row counts once, so a user with several sessions counts several times.
        String sql = "select count(1) from t_bas_session_history " +
                "where flogouttime is null or flogouttime between ? and ?";
        int query = DB.query(DBRoute.base, sql, new Object[]{ calendar.getTime(),new Date()}, v -> {
            int count = 0;
            // count(1) yields one row; the loop keeps the last value read, and 0 if none is read.
            while (v.next()) {
                count = v.getInt(1);
            }
            return count;
        });
        return query;
    }

    /**
     * Merges per-client counts into the hourly rows of bos_smc_onlineuser_number, each identified
     * by today's day key in time and the hour's first minute in minute.
     */
    private static void saveData(Map<String, Integer> dataCount) {
        Long day = getTime(Calendar.DAY_OF_YEAR);
        Long hour = getTime(Calendar.HOUR_OF_DAY);
        // The slot's minute is the hour start, e.g. hour 14 gives 840.
        Long minute = hour * 60L;
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_smc_onlineuser_number",
                "client,online_user_num,modifytime", new QFilter[]{new QFilter("time", "=", day)
                        , new QFilter("minute", "=", minute)});
        List<DynamicObject> saveDataList = new ArrayList<>();
        // Existing slot: each client's first record is raised to the new count only when it is
        // larger, so the row keeps the highest count seen during the hour; a client without a
        // record in this slot gets none in this branch.
        if (objectMap != null && objectMap.size() > 0) {
            Map<String, List<DynamicObject>> listMap = objectMap.keySet().stream().map(v -> objectMap.get(v))
                    .collect(Collectors.groupingBy(v -> v.getString("client")));
            for (Map.Entry<String, List<DynamicObject>> listEntry : listMap.entrySet()) {
                Integer count = dataCount.get(listEntry.getKey());
                DynamicObject object = listEntry.getValue().get(0);
                int userNum = object.getInt("online_user_num");
                if (userNum < count) {
                    object.set("online_user_num", count);
                    object.set("modifytime", new Date());
                    saveDataList.add(object);
                }
            }
            // When no count rose, the array is empty and nothing new is written.
            DynamicObject[] dynamicObjects = saveDataList.toArray(new DynamicObject[saveDataList.size()]);
            SaveServiceHelper.save(dynamicObjects);

        } else {
            // First run for this slot: one new row per key in dataCount, normally web, mobile and
            // any, each storing the count as it is.
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bos_smc_onlineuser_number");
            // The array is sized for every key queryFromDB produces.
            DynamicObject[] saveData = new DynamicObject[dataCount.size()];
            int size = 0;
            for (Map.Entry<String, Integer> entry : dataCount.entrySet()) {
                Object o = entry.getValue();
                DynamicObject dynamicObject = new DynamicObject(mainEntityType);
                dynamicObject.set("time", day);
                dynamicObject.set("minute", minute);
                dynamicObject.set("online_user_num", o);
                dynamicObject.set("client", entry.getKey());
                dynamicObject.set("modifytime", new Date());
                saveData[size] = dynamicObject;
                size++;
            }
            SaveServiceHelper.save(saveData);
        }
    }

    /**
     * Counts the currently open sessions per client; queryFromDB completes web, mobile and any.
     */
    public static Map<String, Integer> getMaxCountFromDB() {
        String countSql = "select count(fuserid) as count,fclient from t_bas_session_history " +
                "where flogouttime is null  group by fclient;";
        Object[] params = new Object[0];
        return queryFromDB(countSql, params);
    }

    /**
     * 按小时统计在线人数，统计范围 当前小时至下一小时
     * @return
     */
    public static Map<String, Integer> getHisCountFromDB() {
        // Counts per client the sessions still open or logged out inside the current hour; at
        // 14:20 the window is 14:00 to 15:00.
        String sql = "select count(fuserid)  as count,fclient from t_bas_session_history " +
                "where flogouttime is null or flogouttime between ? and ?  group by fclient;";
        Calendar instance = Calendar.getInstance();
        // Both calls share instance: the second reads the hour the first already set and adds one,
        // so end is exactly one hour after start.
        Date startTime = getNowDateOfHour(instance, 0);
        Date endTime = getNowDateOfHour(instance, 1);
        Object[] objects = {startTime, endTime};
        return queryFromDB(sql, objects);
    }

    /**
     * Sets instance to its current hour plus i, with minutes and seconds zeroed, and changes it
     * for the caller; hour 23 plus 1 rolls into the next day because Calendar is lenient by
     * default.
     */
    private static Date getNowDateOfHour(Calendar instance, int i) {
        instance.set(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH),
                instance.get(Calendar.DATE), instance.get(Calendar.HOUR_OF_DAY) + i, 0, 0);
        return instance.getTime();
    }

    /**
     * Runs a query returning fclient and count columns and normalises the result. Web and mobile
     * default to 0, and any is set to their sum, replacing a row named any. Example: web 5 with no
     * mobile row gives web 5, mobile 0, any 5. Other client names are kept but not added into any.
     */
    public static Map<String, Integer> queryFromDB(String sql,Object[] params) {

        Map<String, Integer> data = new HashMap<>(3);

        getDataFromDB(sql, params, data);

        for (String s : client) {
            Integer count = data.get(s);
            if (count == null) {
                data.put(s, 0);
            }
        }
        data.put("any", data.get("mobile") + data.get("web"));
        LOGGER.info(data.toString());
        return data;
    }

    /**
     * Each result row sets one entry keyed by fclient, and a repeated fclient overwrites the
     * earlier value.
     */
    private static void getDataFromDB(String sql, Object[] params, Map<String, Integer> data) {
        DB.query(DBRoute.base, sql, params, resultSet -> {
                    while (resultSet.next()) {
                        data.put(resultSet.getString("fclient"), resultSet.getInt("count"));
                    }
                    return true;
                }
        );
    }


    /**
     * @param type
     * @return long
     * @descriptions 获取long类型的月（本月），日（今日），小时（当前小时），分钟（当日已过分钟数）
     */
    public static Long getTime(int type) {
        // Builds a numeric key from the current clock. MONTH gives the yyyyMM digits and
        // DAY_OF_YEAR the digits of DateUtil.TIME_DATE_FORMAT. HOUR_OF_DAY gives the hour 0–23,
        // and MINUTE the minute of day, e.g. 14:35 gives 875. Any other type returns 0.
        Calendar calendar = Calendar.getInstance();
        Long time = 0L;
        switch (type) {
            case Calendar.MONTH:
                Date now = calendar.getTime();
                SimpleDateFormat formatMonth = new SimpleDateFormat("yyyyMM");
                time = Long.valueOf(formatMonth.format(now));
                break;
            case Calendar.DAY_OF_YEAR:
                Date date = calendar.getTime();

                time = Long.valueOf(DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).format(date));
                break;
            case Calendar.HOUR_OF_DAY:
                time = (long) calendar.get(type);
                break;
            case Calendar.MINUTE:
                int h = calendar.get(Calendar.HOUR_OF_DAY);
                int m = calendar.get(Calendar.MINUTE);
                time = (long) (h * 60 + m);
                break;
            default:
                break;
        }
        return time;
    }

    /**
     * Returns today's stored values for one client from t_bas_daily_onlinenumber, keyed by hour of
     * day.
     */
    public static Map<Integer, Long> getDataFromDB(String type) {
        Long time = getTime(Calendar.DAY_OF_YEAR);
        HashMap<Integer, Long> hashMap = new HashMap<>(24);
        String sql = "select fminute,fonlineusernum from t_bas_daily_onlinenumber where ftime = ? and fclient = ?";
        Object[] params = {time, type};
        DB.query(DBRoute.base, sql, params, v -> {
            while (v.next()) {
                int fminute = v.getInt("fminute");
                // Only whole-hour slots are read: minute 600 becomes key 10, while minutes such as
                // 615 are skipped.
                if (fminute % 60 == 0) {
                    long fonlineusernum = v.getLong("fonlineusernum");
                    hashMap.put(fminute / 60, fonlineusernum);
                }
            }
            return null;
        });
        return initNumData(hashMap);
    }

    /**
     * Fills hours from 0 up to, but not including, the current hour with 0 when missing; at 14:xx
     * keys 0–13 exist, while the current hour appears only if stored. The same map is returned.
     */
    private static Map<Integer, Long> initNumData(HashMap<Integer, Long> hashMap) {
        Calendar instance = Calendar.getInstance();
        int hour = instance.get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < hour; i++) {
            if (hashMap.get(i) == null) {
                hashMap.put(i, 0L);
            }
        }
        return hashMap;
    }

    /**
     * 根据日期类型查询在线时长
     *
     * @param type
     * @param map
     * @return
     */
    public static Map<String, Number> getOnlineTime(String type, HashMap<String, Long> map) {
        // Sums t_bas_daily_logintime.fonlinetime per fdatetime and returns BigDecimal sums keyed
        // by the date formatted with DEFAULT_DATE_FORMAT.
        String sql = "";
        Object[] params = null;

        // start and end are day keys in the same numeric form as fdatetime.
        Long end = map.get("end");
        Long start = map.get("start");

        // The day type ignores the map and reads only today's key.
        if (type.equals("dateTypeDay")) { //日
            sql = "select sum(fonlinetime) as onlinetime ,fdatetime from t_bas_daily_logintime where fdatetime = ? group by fdatetime";
            params = new Object[]{getTime(Calendar.DAY_OF_YEAR)};
        }
        // Week, month and custom types keep only rows whose fdatetype is 'day'; the year type does
        // not filter on fdatetype.
        if (type.equals("dateTypeWeek") || type.equals("dateTypeMonth")) {
            sql = "select sum(fonlinetime) as onlinetime,fdatetime from t_bas_daily_logintime " +
                    "where fdatetype = 'day' and (fdatetime between  ? and ?) group by fdatetime order by fdatetime ";
            params = new Object[]{start, end};
        }
        if (type.equals("dateTypeYear")) {
            sql = "select sum(fonlinetime) as onlinetime,fdatetime from t_bas_daily_logintime where (fdatetime between  ? and ?) group by fdatetime order by fdatetime ";
            params = new Object[]{start, end};
        }
        if (type.equals("dateTypeCustom")) {
            sql = "select sum(fonlinetime) as onlinetime,fdatetime from t_bas_daily_logintime " +
                    "where fdatetype = 'day' and (fdatetime between  ? and ?) group by fdatetime order by fdatetime";
            params = new Object[]{start, end};
        }
        Map<String, Number> dataMap = new HashMap<>(16);
        DB.query(DBRoute.base, sql, params, v -> {
            while (v.next()) {
                long time = v.getLong("fdatetime");
                // fdatetime is parsed back with getDate, so a stored key that TIME_DATE_FORMAT
                // cannot parse raises KDBizException.
                Date date = getDate(time);
                dataMap.put(DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).format(date), v.getBigDecimal("onlinetime"));
            }
            return null;
        });
        return dataMap;
    }

    /**
     * 获取月份两位数字符串
     * @param month 月
     * @return
     */
    public static String getMonth(int month) {
        // Pads to two digits: 3 gives 03, and 11 stays 11.
        String monthStr = String.valueOf(month).length() < 2 ? ("0" + month) : String.valueOf(month);
        return monthStr;
    }


    /**
     * 计算在线时长 定时任务
     */
    public static void calculateOnlineTime() {

        // Updates today's online time of every user not yet logged out. Each bos_smc_onlinetime
        // row goes to getOnlineTime(DynamicObject), which changes the row in place. It returns the
        // history rows whose sessions ended, now flagged as calculated.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_smc_onlinetime",
                "id,onlinetime,userid,calculationstart,calculationend,compensatetime",
                new QFilter[]{new QFilter("islogout", "=", "0"),
                        new QFilter("datetime", "=", getTime(Calendar.DAY_OF_YEAR))});
        List<DynamicObject> saveData = new ArrayList<>();
        for (DynamicObject onlineInfo : load) {
            List<DynamicObject> onlineTime = getOnlineTime(onlineInfo);
            if (onlineTime.size() > 0) {
                saveData.addAll(onlineTime);
            }
        }
        DynamicObject[] save = toArray(saveData);
        // The online-time rows, carrying the changes made by getOnlineTime, are saved first, then
        // the flagged history rows.
        SaveServiceHelper.save(load);
        SaveServiceHelper.save(save);
    }

    /**
     * Copies the list into an array of the same size, in list order.
     */
    private static DynamicObject[] toArray(List<DynamicObject> saveData) {
        DynamicObject[] save = new DynamicObject[saveData.size()];
        for (int i = 0; i < save.length; i++) {
            save[i] = saveData.get(i);
        }
        return save;
    }

    /**
     * Merges the user's uncalculated sessions of today into the window
     * calculationstart–calculationend, in epoch milliseconds. Time that no session covers is added
     * to compensatetime. The window and hours online are then written back onto onlineInfo.
     */
    private static List<DynamicObject> getOnlineTime(DynamicObject onlineInfo) {
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_smc_onlinesession_his"
                , new QFilter[]{new QFilter("userid", "=", onlineInfo.get("userid.id"))
                        , new QFilter("datetime", "=", getTime(Calendar.DAY_OF_YEAR))
                        , new QFilter("iscalculation", "=", "0")});
        List<DynamicObject> saveData = new ArrayList<>();

        Long calculationend = onlineInfo.getLong("calculationend");
        Long calculationstart = onlineInfo.getLong("calculationstart");
        // The gap starts from the one stored by earlier runs, so a session that covers the whole
        // window clears it.
        Long compensatetime = onlineInfo.getLong("compensatetime");
        HashMap<String, Long> hashMap = null;

        // Sessions are visited in map order, not sorted by login time, so each merge works on the
        // window left by the sessions before it.
        for (Map.Entry<Object, DynamicObject> objectEntry : objectMap.entrySet()) {
            DynamicObject dynamicObject = objectEntry.getValue();
            long logintime = dynamicObject.getDate("logintime").getTime();
            Date logoutDate = dynamicObject.getDate("logouttime");
            long logouttime = 0;
            // An open session is measured up to now and stays uncalculated, so the next run sees
            // it again with a later end.
            if (logoutDate == null) {
                logouttime = Calendar.getInstance().getTimeInMillis();
            } else {
                logouttime = logoutDate.getTime();
                // Only ended sessions are flagged and returned, so later runs do not merge them
                // again.
                dynamicObject.set("iscalculation", "1");
                saveData.add(dynamicObject);
            }
            // With both bounds already set, the session is merged into the window. Otherwise the
            // session visited becomes the window as it is, leaving compensatetime unchanged.
            if (calculationNull(calculationstart, calculationend)) {
                hashMap = toCaculateTime(calculationstart, calculationend, logintime
                        , logouttime, compensatetime);
                calculationstart = hashMap.get("calculationstart");
                calculationend = hashMap.get("calculationend");
                compensatetime = hashMap.get("compensatetime");

            } else {
                calculationstart = logintime;
                calculationend = logouttime;
            }
        }
        setCaculateTime(calculationstart, calculationend, compensatetime, onlineInfo);
        return saveData;
    }

    /**
     * Returns true only when both bounds are non-null and non-zero.
     */
    private static boolean calculationNull(Long calculationstart, Long calculationend) {
        return calculationstart != null && calculationstart != 0L
                && calculationend != null && calculationend != 0L;
    }

    /**
     * Widens the window to cover one session and collects uncovered gaps. Example with window
     * 09:00–10:00 and gap 0: a session 10:30–11:00 starts after the end, so the gap grows by 30
     * minutes and end becomes 11:00. A session 08:00–08:30 ends before the start, so the gap grows
     * by 30 minutes and start becomes 08:00.
     */
    private static HashMap<String, Long> toCaculateTime(Long calculationstart, Long calculationend
            , Long logintime, Long logouttime, Long compensatetime) {

        HashMap<String, Long> hashMap = new HashMap<>(3);
        // Session starting before the window: if it also ends before the start, the space in
        // between is added to the gap. The start moves back either way.
        if (logintime.compareTo(calculationstart) < 0) {
            if (logouttime.compareTo(calculationstart) < 0) {
                compensatetime = compensatetime + (calculationstart - logouttime);
            }
            calculationstart = logintime;
            if (logouttime.compareTo(calculationend) > 0) {
                calculationend = logouttime;
                compensatetime = 0L;
            }
        }
        // A session that starts inside the window and ends after it only extends the end;
        // 09:30–10:30 on 09:00–10:00 gives end 10:30. A session wholly inside the window changes
        // nothing.
        if (logintime.compareTo(calculationstart) >= 0 && logintime.compareTo(calculationend) < 0
                && logouttime.compareTo(calculationend) > 0) {
            calculationend = logouttime;
        }

        // A session that starts at or after the window end adds the time in between to the gap
        // carried from earlier sessions in the same run.
        if (logintime.compareTo(calculationend) >= 0) {
            compensatetime = compensatetime + (logintime - calculationend);
            calculationend = logouttime;
        }
        hashMap.put("calculationstart", calculationstart);
        hashMap.put("calculationend", calculationend);
        hashMap.put("compensatetime", compensatetime);
        return hashMap;

    }

    /**
     * Writes the merged window and gap back onto the bos_smc_onlinetime row and derives onlinetime
     * from them.
     */
    private static void setCaculateTime(
            Long calculationstart, Long calculationend, Long compensatetime, DynamicObject onlineInfo) {
        onlineInfo.set("calculationend", calculationend);
        onlineInfo.set("calculationstart", calculationstart);
        // compensatetime already holds the gap of earlier runs plus this run's.
        onlineInfo.set("compensatetime", compensatetime);
        // The result is in hours with 2 decimals, and rounding mode 4 is HALF_UP. It uses the
        // accumulated gap. For example, 09:00–11:00 with a 30-minute gap gives 5,400,000 ms → 1.50.
        BigDecimal onlineTime = new BigDecimal(calculationend - calculationstart - compensatetime).divide(new BigDecimal(3600000), 2, 4);
        onlineInfo.set("onlinetime", onlineTime);
    }

    private static SimpleDateFormat getDateFormat() {
        // A new instance on each call, so no SimpleDateFormat is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat;
    }

    /**
     * @return java.lang.String
     * @descriptions 计算当日平均在线时长
     */
    public static String getOnlineTime() {
        // Today's average online time per row of t_bas_daily_logintime: the sum divided by the row
        // count to two decimals, rounding mode 4 (HALF_UP). For example, 7.5 over 3 rows gives
        // 2.50. With no rows, or a zero count, the result is 0.
        String sql = "select sum(fonlinetime) as onlinetime,count(1) onlinenum  from t_bas_daily_logintime " +
                " where fdatetime = ?";
        BigDecimal query = DB.query(DBRoute.base, sql, new Object[]{getTime(Calendar.DAY_OF_YEAR)}, res -> {
            BigDecimal bigDecimal = new BigDecimal(0);
            while (res.next()) {
                BigDecimal onlinetime = res.getBigDecimal("onlinetime");
                BigDecimal onlinenum = res.getBigDecimal("onlinenum");
                if (onlinetime != null && onlinenum != null & onlinenum.compareTo(BigDecimal.ZERO) != 0) {
                    bigDecimal = onlinetime.divide(onlinenum, 2, 4);
                }
            }
            return bigDecimal;
        });
        return query.toString();
    }


    /**
     * Returns the days to chart for a report type. crueentDay is used only by the day type, and
     * dateRange only by the custom type. An unrecognised type returns null.
     */
    public static List<Date> getDateListByType(String dateType, Date crueentDay, DateRange dateRange) throws ParseException {

        switch (dateType) {
            case "dateTypeDay":
                List<Date> dateList = new ArrayList<>(1);
                dateList.add(crueentDay);
                return dateList;
            case "dateTypeWeek":
                return getWeekDay();
            case "dateTypeMonth":
                Calendar thisMonthFirstDateCal = Calendar.getInstance();
                // Month: the first day of this month, at the current time of day.
                thisMonthFirstDateCal.set(Calendar.DAY_OF_MONTH, 1);

                Calendar thisMonthEndDateCal = Calendar.getInstance();
                thisMonthEndDateCal.add(Calendar.MONTH, 1);
                // Adding a month and then setting day 0 rolls back to the last day of the current
                // month, because Calendar is lenient; a 30-day month yields 30 dates.
                thisMonthEndDateCal.set(Calendar.DAY_OF_MONTH, 0);

                return getBetweenDays(thisMonthFirstDateCal.getTime(), thisMonthEndDateCal.getTime());
            case "dateTypeYear":
                return getBetweenDays(DateUtil.getCurrYearFirst(), DateUtil.getCurrYearLast());
            case "dateTypeCustom":
                return getBetweenDays(dateRange.getStartDate(), dateRange.getEndDate());
        }
        return null;
    }

    /**
     * Steps back one day at a time to Monday (DAY_OF_WEEK 2) and returns Monday through Sunday of
     * the current week, each at the current time of day. On a Sunday the list ends with that day.
     */
    public static List<Date> getWeekDay() {
        List<Date> dateList = new ArrayList<>(7);
        Calendar calendar = Calendar.getInstance();
        while (calendar.get(Calendar.DAY_OF_WEEK) != 2) {
            calendar.add(Calendar.DAY_OF_WEEK, -1);
        }
        for (int i = 0; i < 7; i++) {
            dateList.add(calendar.getTime());
            calendar.add(Calendar.DATE, 1);
        }
        return dateList;
    }

    /**
     * Formats the dates for chart labels. When the first and last dates fall in the same year,
     * each is formatted with formatString; otherwise setDayOtherYear is used and formatString is
     * ignored. An empty list throws IndexOutOfBoundsException at get(0).
     */
    public static List<String> getDateListForFormat(List<Date> dateList, String formatString) {
        List<String> dateStrList = new ArrayList<>();
        SimpleDateFormat format = new SimpleDateFormat(formatString);

        Date start = dateList.get(0);
        Date end = dateList.get(dateList.size() - 1);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        int stratYear = calendar.get(Calendar.YEAR);

        calendar.setTime(end);
        int endYear = calendar.get(Calendar.YEAR);

        if (stratYear == endYear) {
            for (Date date : dateList) {
                String dateStr = format.format(date);
                dateStrList.add(dateStr);
            }
        } else {
            setDayOtherYear(dateList, dateStrList, stratYear);
        }

        return dateStrList;
    }

    /**
     * Formats with yyyy-MM-dd and keeps the year only on the first date of the start year and on
     * the first date outside it; the others become MM-dd. Dates in any year after that second one
     * get no year, since endFlag is already false.
     */
    private static void setDayOtherYear(List<Date> dateList, List<String> dateStrList, int stratYear) {
        boolean startFlag = true;
        boolean endFlag = true;
        for (Date date : dateList) {
            String dateStr = getDateFormat().format(date);
            if (dateStr.startsWith(String.valueOf(stratYear))) {
                if (startFlag) {
                    startFlag = false;
                } else {
                    // Index 5 is just past the yyyy- prefix, leaving MM-dd.
                    dateStr = dateStr.substring(5, dateStr.length());
                }
            } else {
                if (endFlag) {
                    endFlag = false;
                } else {
                    dateStr = dateStr.substring(5, dateStr.length());
                }
            }
            dateStrList.add(dateStr);
        }
    }

    /**
     * 日期加减n天
     * @param dateTime
     * @param n
     * @return
     */
    public static Date addAndSubtractDaysByGetTime(final Date dateTime, final int n) {
        // Adds n fixed 24-hour periods of 86,400,000 ms each, so a daylight-saving change shifts
        // the time of day; a negative n subtracts.
        return new Date(dateTime.getTime() + n * 24 * 60 * 60 * 1000L);
    }

    /**
     * @param start
     * @param end
     * @return
     * @throws ParseException
     * @desc 返回两个时间内的全部天数
     */
    public static List<Date> getBetweenDays(Date start, Date end) throws ParseException {
        // Returns start and then each following day, at start's time of day, while it is not after
        // end; if end is earlier than the next day, only start is returned. Example: start on the
        // 1st and end on the 3rd at the same time give three dates.
        List<Date> result = new ArrayList<>(32);
        Calendar tempStart = Calendar.getInstance();
        tempStart.setTime(start);
        tempStart.add(Calendar.DAY_OF_YEAR, +1);
        Calendar tempEnd = Calendar.getInstance();
        tempEnd.setTime(end);
        result.add(start);
        while (tempStart.before(tempEnd) || tempStart.equals(tempEnd)) {
            result.add(tempStart.getTime());
            tempStart.add(Calendar.DAY_OF_YEAR, +1);
        }
        return result;
    }

    /**
     * @param date
     * @return long
     * @descriptions date转long
     */
    public static Long getTime(Date date) {
        // Converts a date to its numeric day key with DateUtil.TIME_DATE_FORMAT; null gives null.
        if (date != null) {
            return Long.valueOf(DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).format(date));
        }
        return null;
    }

    /**
     * @param time
     * @return date
     */
    public static Date getDate(Long time) {
        // Parses a numeric day key back into a Date, wrapping a ParseException in KDBizException;
        // null gives null.
        if (time != null) {
            try {
                return DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT)
                        .parse(String.valueOf(time));
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return null;
    }


    /**
     * @param time
     * @return java.lang.Integer
     * @desriptions date 转当前分钟
     */
    public static Integer getMinuteOfDay(Date time) {
        // Minute of day, e.g. 14:35 gives 875; null gives null.
        if (time != null) {
            Calendar instance = Calendar.getInstance();
            instance.setTime(time);
            return instance.get(Calendar.MINUTE) + instance.get(Calendar.HOUR_OF_DAY)*60;
        }
        return null;
    }


    public static void setOnlineUserMax() {

        // Refreshes the cached per-client counts of open sessions for the current account, reads
        // them back, and raises the hour's peak rows in bos_smc_onlineuser_max.
        RequestContext rc = RequestContext.get();
        String accountId = rc.getAccountId();

        //查询在线用户缓存值
        saveMaxData(rc.getAccountId());
        // The keys are svc:login:onlineUserNum: followed by client, an underscore and the account
        // id, the same keys saveMaxData just wrote; an empty or missing value counts as 0.
        String any = CACHE.get("svc:login:onlineUserNum:" + "any" + "_" + accountId);
        String web = CACHE.get("svc:login:onlineUserNum:" + "web" + "_" + accountId);
        String mobile = CACHE.get("svc:login:onlineUserNum:" + "mobile" + "_" + accountId);
        Map<String, String> countFromCache = new HashMap<>(3);
        countFromCache.put("any", StringUtils.isNotEmpty(any) ? any : "0");
        countFromCache.put("web", StringUtils.isNotEmpty(web) ? web : "0");
        countFromCache.put("mobile", StringUtils.isNotEmpty(mobile) ? mobile : "0");
        saveOnlineUserMax(countFromCache);
    }

    /**
     * Counts open sessions per client with getMaxCountFromDB and stores each count as a string
     * under the account's cache key.
     */
    private static void saveMaxData(String accountId) {
        Map<String, Integer> countFromDB = getMaxCountFromDB();
        Integer web = 0;
        Integer any = 0;
        Integer mobile = 0;
        if (!countFromDB.isEmpty()) {
            web = countFromDB.get("web");
            any = countFromDB.get("any");
            mobile = countFromDB.get("mobile");
        }

        CACHE.put("svc:login:onlineUserNum:" + "any" + "_" + accountId, String.valueOf(any));
        CACHE.put("svc:login:onlineUserNum:" + "web" + "_" + accountId, String.valueOf(web));
        CACHE.put("svc:login:onlineUserNum:" + "mobile" + "_" + accountId, String.valueOf(mobile));

    }

    /**
     * Loads today's peak rows whose minute lies in the current hour, e.g. hour 14 covers minutes
     * 840–899. It picks one row per client, or a new object if the client has none, and passes
     * them to saveOnlineUserMaxDB.
     */
    private static void saveOnlineUserMax(Map<String, String> countFromCache) {
        String any = countFromCache.get("any");
        String web = countFromCache.get("web");
        String mobile = countFromCache.get("mobile");
        //获取bos_smc_onlineuser_max实体数据
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int start = hour * 60;
        int end = hour * 60 + 59;
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_smc_onlineuser_max",
                "id,time,minute,online_user_num,client",
                new QFilter[]{new QFilter("time", "=", getTime(new Date()))
                        //在此分钟段,一个用户端只保存一份数据
                        , new QFilter("minute", "<=", end)
                        .and(new QFilter("minute", ">=", start))});
        LOGGER.info("onlineMaxQuery::" + Arrays.toString(load));

        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("bos_smc_onlineuser_max");
        List<DynamicObject> anys = new ArrayList<>();
        List<DynamicObject> webs = new ArrayList<>();
        List<DynamicObject> mobiles = new ArrayList<>();

        if (null != load && load.length > 0) {
            // Grouping by client lets any, web and mobile each be picked separately; rows for
            // other client values are ignored.
            Map<String, List<DynamicObject>> clientMap = Arrays.stream(load).collect(Collectors.groupingBy(v -> v.getString("client")));

            if (null != clientMap.get("any")) {
                anys = clientMap.get("any");
            }
            if (null != clientMap.get("web")) {
                webs = clientMap.get("web");
            }
            if (null != clientMap.get("mobile")) {
                mobiles = clientMap.get("mobile");
            }
        }
        Map<String, DynamicObject> dy = new HashMap<>(3);

        // Only the first row per client is compared and updated.
        dy.put("mobile", mobiles.size() > 0 ? mobiles.get(0) : new DynamicObject(mainEntityType));
        dy.put("web", webs.size() > 0 ? webs.get(0) : new DynamicObject(mainEntityType));
        dy.put("any", anys.size() > 0 ? anys.get(0) : new DynamicObject(mainEntityType));

        saveOnlineUserMaxDB(any, web, mobile, dy);

    }

    /**
     * Any parse failure, including a null or empty string, yields 0.
     */
    private static Integer cacheValueParseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Raises a client's peak only when the cached count is larger than the stored number, and
     * saves just those rows.
     */
    private static void saveOnlineUserMaxDB(String any, String web, String mobile, Map<String, DynamicObject> dy) {
        List<DynamicObject> dynamicObjects = new ArrayList<>();

        // The current minute of day, e.g. 14:35 gives 875, so a raised row records when the new
        // peak was seen. It stays inside the hour range that the next load looks up.
        Long minute = getTime(Calendar.MINUTE);
        for (Map.Entry<String, DynamicObject> o : dy.entrySet()) {
            DynamicObject dynamicObject = o.getValue();
            String s = o.getKey();
            int num = dynamicObject.getInt("online_user_num");
            switch (s) {
                case "any":
                    Integer anyInt = cacheValueParseInt(any);
                    if (anyInt > num) {
                        getSaveData(s, anyInt, minute, dynamicObject, dynamicObjects);
                    }
                    break;
                case "web":
                    Integer webInt = cacheValueParseInt(web);
                    if (webInt > num) {
                        getSaveData(s, webInt, minute, dynamicObject, dynamicObjects);
                    }
                    break;
                case "mobile":
                    Integer mobileInt = cacheValueParseInt(mobile);
                    if (mobileInt > num) {
                        getSaveData(s, mobileInt, minute, dynamicObject, dynamicObjects);
                    }
                    break;
                default:
                    break;
            }
        }

        LOGGER.info("saveOnlineMax" + dynamicObjects.size());
        // Nothing is saved when no peak rose.
        if (dynamicObjects.size() > 0) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }
    }

    /**
     * Stamps the row with today's day key, the given minute and the client, then queues it; new
     * objects get their client here.
     */
    private static void getSaveData(String key, Integer value, Long minute, DynamicObject dynamicObject, List<DynamicObject> dynamicObjects) {
        dynamicObject.set("online_user_num", value);
        dynamicObject.set("time", getTime(new Date()));
        dynamicObject.set("minute", minute);
        dynamicObject.set("client", key);
        dynamicObjects.add(dynamicObject);
    }

    /**
     * Highest peak stored today across all clients; the loop keeps the last row's value, and 0 if
     * no row is read.
     */
    public static Integer getMaxNum() {
        String sql = "select max(fonlineusernum) from t_bas_daily_onlinemax where ftime = ?";
        Integer query = DB.query(DBRoute.base, sql, new Object[]{getTime(new Date())}, (v) -> {
            Integer value = 0;
            while (v.next()) {
                value = v.getInt(1);
            }
            return value;
        });
        return query;
    }

    /**
     * Returns peaks for a report. The day type reads each stored minute of the start date for
     * client type, keyed by the minute as text. Other types take the daily maximum for client any
     * between start and end, keyed by formatted date, and ignore type.
     */
    public static Map<String, Number> getMaxNumFromDate(DateRangeDTO dateRangeDTO, String type) {
        Long start = getTime(dateRangeDTO.getDateRange().getStartDate());
        Long end = getTime(dateRangeDTO.getDateRange().getEndDate());
        Map<String, Number> map = new HashMap<>(16);
        String sql = "";
        Object[] params = null;
        if ("dateTypeDay".equals(dateRangeDTO.getDateType())) {
            sql = "select fonlineusernum, fminute from t_bas_daily_onlinemax where ftime = ? and fclient = ? order by fminute";
            params = new Object[]{start, type};
            DB.query(DBRoute.base, sql, params, v -> {
                while (v.next()) {
                    map.put(v.getString("fminute"), v.getInt("fonlineusernum"));
                }
                return true;
            });
        } else {
            sql = "select max(fonlineusernum) as fonlineusernum, ftime from t_bas_daily_onlinemax where fclient = ? and (ftime between ? and ?) group by ftime order by ftime";
            params = new Object[]{"any", start, end};
            DB.query(DBRoute.base, sql, params, v -> {
                while (v.next()) {
                    long time = v.getLong("ftime");
                    Date date = getDate(time);
                    map.put(DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).format(date), v.getInt("fonlineusernum"));
                }
                return true;
            });
        }
        // Keys sort by length, then as text, so unpadded minute keys such as "95" come before "100".
        Map<String, Number> sortMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1.length() != o2.length()) {
                    return Integer.compare(o1.length(), o2.length());
                }
                return o1.compareTo(o2);
            }
        });
        sortMap.putAll(map);
        return sortMap;
    }

    /**
     * 为session缓存已经失效的session历史数据设置退出时间
     */
    public static void sessionTimeOut() {
        // Loads up to 30,000 history rows without a logout time, newest login first, and checks
        // each against the live session store.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_smc_onlinesession_his", "id,sessionid", new QFilter[]{new QFilter("logouttime", "is null", null)}, "logintime desc", 30000);
        List<String> sessionIdHis = new ArrayList<>();
        if(load != null && load.length > 0) {
            for (DynamicObject object : load) {
                // The stored session id is decoded before the lookup. A session whose loginTime
                // attribute is empty is taken as gone, and its row id is collected.
                String sessionid = Encrypters.decode(object.getString("sessionid"));
                SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(sessionid);
                if(StringUtils.isEmpty(sessionDAO.getAttribute("loginTime"))) {
                    sessionIdHis.add(object.getString("id"));
                }
            }
        }

        // Fewer than 500 ids go in one update. 500 or more are split into ceil(size/500) parts,
        // e.g. 1,234 ids give n = 3 and parts of 411, 411 and 412.
        int pageSize = 500;
        if(sessionIdHis.size() > 0 && sessionIdHis.size() < pageSize) {
            updateSessionHis(sessionIdHis);
        }
        if(sessionIdHis.size() >= pageSize) {
            List<List<String>> lists = averageAssign(sessionIdHis, (int) Math.ceil((double)sessionIdHis.size() /pageSize));
            for (List<String> list : lists) {
                updateSessionHis(list);
            }
        }
    }

    /**
     * Sets the logout time to now for all given row ids in one statement; the ids are written into
     * the IN list, and the time is a bound parameter.
     */
    private static void updateSessionHis(List<String> sessionIdHis) {
        String updateSql = "update t_bas_session_history set flogouttime = ? where fid in %s";
        String inParams = getInParams(sessionIdHis);
        updateSql = String.format(updateSql, inParams);
        DB.execute(DBRoute.base, updateSql,new Object[]{new Date()});
    }

    /**
     * 拼接 in 条件
     * @param sessionIdHis
     * @return
     */
    private static String getInParams(List<String> sessionIdHis) {
        // Builds a parenthesised list of single-quoted ids, e.g. a and b give ('a','b'); callers
        // pass only non-empty lists.
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < sessionIdHis.size(); i++) {
            if(i == sessionIdHis.size() - 1) {
                sb.append("'").append(sessionIdHis.get(i)).append("'").append(")");
            } else {
                sb.append("'").append(sessionIdHis.get(i)).append("'").append(",");
            }
        }
        return sb.toString();
    }


    /**
     * 将一个list均分成n个list,主要通过偏移量来实现的
     * @param source
     * @return
     */
    public static <T> List<List<T>> averageAssign(List<T> source,int n){
        // Splits the list into n consecutive parts of size/n elements each, with the last part
        // taking the remainder; 10 items and n = 3 give 3, 3 and 4. The parts are subList views of
        // source, and n must be positive.
        List<List<T>> result=new ArrayList<List<T>>(64);
        int number = source.size() / n;
        for(int i=0;i<n;i++){
            List<T> value = null;
            if(i==n-1){
                value = source.subList(i*number, source.size());
            }else{
                value = source.subList(i*number, (i+1)*number);
            }
            result.add(value);

        }
        return result;

    }

    /**
     * 删除超过一年的session_his 表数据
     */
    public static void removeDataForOneYear() {

        MainEntityType smcOnlineSessionHis = EntityMetadataCache.getDataEntityType("bos_smc_onlinesession_his");

        // Each map entry is one batch of ids, deleted through the entity's delete service.
        Map<Integer, List<Long>> deletePks = getDeletePks();
        for (Map.Entry<Integer, List<Long>> entry : deletePks.entrySet()) {
            if(entry.getValue() != null)
                DeleteServiceHelper.delete(smcOnlineSessionHis, entry.getValue().toArray() );
        }
    }

    /**
     * 获取要删除的session his 数据id集合
     * @return
     */
    private static Map<Integer, List<Long>> getDeletePks() {
        // The cut-off is the date 12 months ago in yyyyMMdd digits. Rows whose datetime key is at
        // or before it are selected, up to 5,000,000 ids ordered by login time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -12);
        Date lastYearDate = calendar.getTime();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
        String format = simpleDateFormat.format(lastYearDate);
        QFilter qFilter = new QFilter("datetime", "<=", Long.parseLong(format));
        DynamicObjectCollection query = QueryServiceHelper.query("bos_smc_onlinesession_his", "id", new QFilter[]{qFilter},"logintime",5000000);
        // An empty result returns an empty map, so nothing is deleted.
        if(query == null || query.size() < 1) {
            return Collections.EMPTY_MAP;
        }
        return listToBatchMap(query, 2000);
    }

    /**
     * 根据size大小分段批量处理数据
     * @param query
     * @param batchSize
     * @return
     */
    private static Map<Integer, List<Long>> listToBatchMap(DynamicObjectCollection query, int batchSize) {
        // Groups ids into lists of batchSize, keyed by each batch's starting offset. Example:
        // 4,500 ids give keys 0, 2000 and 4000, holding 2,000, 2,000 and 500 ids.
        Map<Integer, List<Long>> hashMap = new HashMap<>(32);
        Integer index = 0;
        List<Long> pks = new ArrayList<>(batchSize);
        for (int i = 0; i < query.size(); i++) {
            if(i >= batchSize && i % batchSize == 0) {
                hashMap.put(index, pks);
                index = i;
                pks = new ArrayList<>(batchSize);
            }
            // The last list is put into the map before its final id is added; the map holds that
            // same list object, so the id still ends up in it.
            if(i == query.size() - 1) {
                hashMap.put(index, pks);
            }
            pks.add(((DynamicObject) query.get(i)).getLong("id"));
        }
        return hashMap;
    }



}
