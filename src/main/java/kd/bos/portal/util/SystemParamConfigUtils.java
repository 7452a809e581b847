/*
 * Reads the public parameter that turns the GPT home page on, as a Boolean.
 */
package kd.bos.portal.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 门户公共参数读取
 */
public class SystemParamConfigUtils {

    /**
     * 是否显示 GPT 首页的公共参数
     */
    private static final String GPT_HOME_SWITCH = "gpt_home_switch";

    /**
     * 是否开启 GPT 首页；参数未设置时为关闭
     */
    public static Boolean getGPTHomeSwitch() {
        Object value = SystemParamServiceHelper.getPublicParameter(GPT_HOME_SWITCH);
        if (value == null) {
            return Boolean.FALSE;
        }
        // Boolean.valueOf is true only for the text true, in any case, so any other value that is
        // set reads as off.
        return Boolean.valueOf(value.toString());
    }
}
