/*
 * Reads the public parameter "ignoresql" from the parameter cache as a Boolean, defaulting to
 * false.
 */
package kd.bos.portal.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class MainPageSchemeUtil {
    private static Log logger = LogFactory.getLog(MainPageSchemeUtil.class);
    public static Boolean isIgnoreSql() {
        Boolean isIgnoreSql = Boolean.FALSE;
        try {
            // 使用缓存开关
            Object object =SystemParamServiceHelper.loadPublicParameterFromCache("ignoresql");
            if (object != null) {
                // parseBoolean gives true only for "true" in any case; e.g. "1" or "yes" gives
                // false. A lookup exception is logged at info and false is returned.
                isIgnoreSql = Boolean.parseBoolean(object.toString());
            }
        } catch (Exception e) {
            logger.info("获取首页卡片使用缓存开关时间异常：", e);
        }return isIgnoreSql;
    }
}
