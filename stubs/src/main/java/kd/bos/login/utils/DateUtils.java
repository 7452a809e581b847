// Stand-in for the host platform: date texts of the login module.
package kd.bos.login.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    /** Now, as yyyy-MM-dd HH:mm:ss. */
    public static String getDate() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
