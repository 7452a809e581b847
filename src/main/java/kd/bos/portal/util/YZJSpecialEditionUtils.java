/*
 * Answers YZJ edition questions for the portal by combining a license count with flags read from
 * one cached application parameter set. Every parameter check goes through getSystemParams, which
 * builds the same AppParam and reads the cache, so all checks see the same map. isYunZhiJiaEdition
 * needs both a positive license total and the edition flag. isMissYzjParams returns a localized
 * message when any of five credential values is blank.
 */
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class YZJSpecialEditionUtils {


    // 应用设置中是否快速启用门户
    private static final String IS_ENABLE_YZJ_PORTAL = "is_enable_yzj_portal";
    // 云之家专有云版
    private static final String KEY_CONFIG_EDITION = "isyzjspecialversion";
    //ProICPL能力ID
    private static final String LICENSE_GROUP_ID_PRO_ICPL = "103";
    // 云之家网关地址
    private static final String YZJ_APP_HOST = "syunzhijiaapphost";
    // 云之家APPID
    private static final String YZJ_APP_ID = "syzjappid";
    // 云之家APPSECRET
    private static final String YZJ_APP_SECRET = "syzjappsecret";
    // 客户端系统参数--第三方参数--CONSUMER_KEY
    private static final String CONSUMER_KEY = "sconsumerkey";
    // 客户端系统参数--第三方参数--CONSUMER_SECRET
    private static final String CONSUMER_SECRET = "sconsumersecret";

    /**
     * True only when the license check and the edition flag both hold; because of the
     * short-circuit &&, the parameter map is not loaded when no license exists.
     */
    public static Boolean isYunZhiJiaEdition() {
    	return hashYunZhiJiaLicense() && isOpenYunzhiJiaSetting();
    }
    
    /**
     * 是否拥有云之家许可
     */
    public static Boolean hashYunZhiJiaLicense() {
        // Any total above zero counts as licensed; zero or less gives false.
        return LicenseServiceHelper.getTotalNumber(LICENSE_GROUP_ID_PRO_ICPL) > 0;
    }
    
    /**
     * 获取云之家许可名称
     */
    public static String getYunZhiJiaLicenseName() {
        // The value stored under this group ID is cast to String; a group ID absent from the map
        // yields null.
        return (String)(LicenseGroupUtil.getLicenseGroupV2(null).get(LICENSE_GROUP_ID_PRO_ICPL));
    }

    /**
     * 是否打开云之家配置
     */
    public static Boolean isOpenYunzhiJiaSetting() {
    	Map<String, Object> paramMap = getSystemParams();
        // A missing key gives null, which the next line treats as false; a stored value that is
        // not a Boolean fails this cast.
        Boolean isYzjSpecialVersion = (Boolean) paramMap.get(KEY_CONFIG_EDITION);
        return isYzjSpecialVersion != null && isYzjSpecialVersion.booleanValue();
    }

    /**
     * Returns text rather than a flag: an empty string when all five values are present, otherwise
     * the localized hint to show the user.
     */
    public static String isMissYzjParams(){
        Map<String, Object> paramMap = getSystemParams();

        // One blank value among host, app id and secret marks the gateway group as missing; the
        // next line does the same for the consumer key and secret.
        Boolean missGatewayConf = StringUtils.isBlank(paramMap.get(YZJ_APP_HOST)) || StringUtils.isBlank(paramMap.get(YZJ_APP_ID)) || StringUtils.isBlank(paramMap.get(YZJ_APP_SECRET));
        Boolean missConsumerConf = StringUtils.isBlank(paramMap.get(CONSUMER_KEY)) || StringUtils.isBlank(paramMap.get(CONSUMER_SECRET));
        if (missGatewayConf || missConsumerConf){
            return ResManager.loadKDString("打开失败，请前往“基础服务云>公共设置>第三方参数”配置“智能协同云参数”。", "YZJSpecialEditionUtils_0", "bos-portal-plugin", new Object[0]);
        }
        return "";
    }

    private static Map<String, Object> getSystemParams() {
        // The app id, view type, root parameter org and account book 0 are fixed, so every caller
        // reads the same parameter set.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(ParameterOrgUtils.getParamRootOrgId());
        appParam.setActBookId(0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }
    
    /**
     * 是否启用云之家门户
     */
    public static Boolean isStartPortal() {
        Map<String, Object> paramMap = getSystemParams();
        Boolean isYzjSpecialVersion = (Boolean) paramMap.get(IS_ENABLE_YZJ_PORTAL);
        // Same null-as-false handling as isOpenYunzhiJiaSetting, applied to the portal
        // quick-enable key.
        return isYzjSpecialVersion != null && isYzjSpecialVersion.booleanValue();
    }
}
