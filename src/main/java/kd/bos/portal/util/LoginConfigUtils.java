/*
 * Reads login-page configuration values. It prefers the data-center login config service when the
 * tenant property enable_dataCenter_loginPage is "true", and otherwise, or when that yields
 * nothing, reads MC data through LoginMCServiceUtil. It also supplies the local cache that
 * LogoUtils reads and writes, and queues a logout action for a form view.
 */
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.portal.model.BasLoginConfigParam;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class LoginConfigUtils {

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";


    public static String getLoginConfigValue(IBasLoginConfigService basLoginConfigService, String mcKey) {
        String configData = null;
        if(isEnableLoginConfig()){
            // The service is always queried with locale zh_CN and isSynCommon "0"; a result counts
            // only when its id is non-null.
            BasLoginConfigParam basLoginConfigParam = new BasLoginConfigParam();
            basLoginConfigParam.setLocaleid("zh_CN");
            basLoginConfigParam.setKey(mcKey);
            basLoginConfigParam.setIsSynCommon("0");
            BasLoginConfigParam configParam = basLoginConfigService.get(basLoginConfigParam);
            if (configParam != null && null != configParam.getId()) {
                configData = configParam.getValue();
            }
        }
        // A null or empty configured value also falls back to MC, so an empty value in the config
        // service never hides the MC value.
        if(StringUtils.isEmpty(configData)){ // 配置数据为空，则直接从mc获取数据
            configData = LoginMCServiceUtil.getMcData(mcKey);
        }
        return configData;
    }

    /**
     * 是否使用新登录界面配置
     *
     * @return boolean
     */
    @SdkInternal
    public static boolean isEnableLoginConfig() {
        boolean isEnableLoginConfig = false;
        // Only the exact lowercase string "true" enables it; "TRUE" or a missing property gives
        // false.
        if ("true".equals(SystemPropertyUtils.getProptyByTenant("enable_dataCenter_loginPage", RequestContext.get().getTenantId()))) {
            isEnableLoginConfig = true;
        }
        return isEnableLoginConfig;
    }

    public static LocalMemoryCache getCache() {
        CacheConfigInfo info = new CacheConfigInfo();
        // 缓存6小时
        info.setTimeout(6 * 60 * 60);
        // At most 5000 entries. Each call builds a new config but names the same region
        // "bos_portal_localcache" and type "custLoginConfig".
        info.setMaxItemSize(5000);

        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
                "bos_portal_localcache", "custLoginConfig", info);
    }

    public static void loginOut(IFormView view) {
        IClientViewProxy proxy= (IClientViewProxy) view.getService(IClientViewProxy.class);
        Map<String, String> mpURL=new HashMap(0);
        //直接根据绝对地址退出
        mpURL.put("url", "auth/logout.do");
        mpURL.put("openStyle", "0");
        // The logout log entry is written on the server right after the openUrl action is queued
        // with openStyle "0".
        proxy.addAction("openUrl", mpURL);
        PortalLogUtils.addLog(  "bos_user","83bfebc8000037ac",
                "logout",
                new MultiLangEnumBridge("退出", "PrivacyStatementOperationPlugin_2", BOS_PORTAL_PLUGIN),
                new MultiLangEnumBridge("退出成功", "PrivacyStatementOperationPlugin_3", BOS_PORTAL_PLUGIN));
    }
}
