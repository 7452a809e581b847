/*
 * Formats the current moment with the given pattern, creating a new formatter on each call.
 */
package kd.bos.portal.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 按格式返回当前时间，如 "yyyy-MM-dd HH:mm:ss"
     */
    public static String getDate(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
