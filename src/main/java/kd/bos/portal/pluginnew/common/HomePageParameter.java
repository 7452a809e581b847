/*
 * Resolves which tab the home page opens on. A non-blank public parameter mainpage_tab_key wins.
 * Otherwise the GPT home tab is used when its switch is on, and the personal workbench tab
 * otherwise.
 */
package kd.bos.portal.pluginnew.common;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.portal.util.SystemParamConfigUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 首页页签参数
 */
public class HomePageParameter {

    /** 个人工作台页签 */
    private static final String KEY_TABPAGEAP = "tabpageap";
    /** GPT 首页页签 */
    private static final String KEY_GPT_HOME_PAGE = "gpt_home_page";

    /**
     * 自定义首页页签：公共参数 mainpage_tab_key，未配置时为空
     */
    public static String getCustomHomePageId() {
        // Null when the parameter is unset; a blank value is returned as is and rejected by
        // getHomePageId.
        Object tabKey = SystemParamServiceHelper.getPublicParameter("mainpage_tab_key");
        return tabKey == null ? null : tabKey.toString();
    }

    /**
     * 首页页签：配置了自定义首页时取自定义首页，否则开启 GPT 首页时取 GPT 首页，否则取个人工作台
     */
    public static String getHomePageId() {
        String customHomePageId = getCustomHomePageId();
        if (StringUtils.isNotBlank(customHomePageId)) {
            return customHomePageId;
        }
        // Boolean.TRUE.equals treats a null switch value as off.
        return Boolean.TRUE.equals(SystemParamConfigUtils.getGPTHomeSwitch()) ? KEY_GPT_HOME_PAGE : KEY_TABPAGEAP;
    }
}
