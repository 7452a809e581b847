// Stand-in for the host platform: date formats of the online-user statistics; days are stored as yyyyMMdd numbers.
package kd.bos.smc.user.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {
    public static final String TIME_DATE_FORMAT = "yyyyMMdd";
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }

    /** 1 January of this year, 00:00. */
    public static Date getCurrYearFirst() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        return c.getTime();
    }

    /** 31 December of this year, 00:00. */
    public static Date getCurrYearLast() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        return c.getTime();
    }
}
