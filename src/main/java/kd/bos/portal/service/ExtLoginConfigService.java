/*
 * Implements IExtLoginConfigService by combining a login configuration service, chosen from
 * LoginConfigBuildFactory by type, with extension plugins found through PluginProxy.
 * getLoginConfigServiceData merges two results into one map keyed by LoginConfigEnum keys: the
 * branding texts, images and policy flag from getCustomLoginConfig, and the footer policy links
 * from getCustomPolicyLink. It uses a service resolved for each call. The configService field is
 * set once in a constructor and is read only by getMainPageLogoData. The plugin-based methods use
 * the first plugin found, except getExtData, which merges the results of all plugins.
 */
package kd.bos.portal.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.emun.LoginConfigEnum;
import kd.bos.login.service.IExtLoginConfigService;
import kd.bos.login.service.ILoginConfigService;
import kd.bos.login.service.IThirdAppExtService;
import kd.bos.login.service.dto.CustomLoginConfig;
import kd.bos.login.service.dto.CustomLoginParams;
import kd.bos.login.service.dto.CustomPolicyLink;
import kd.bos.login.service.factory.BaseFactory;
import kd.bos.login.service.factory.LoginConfigBuildFactory;
import kd.bos.login.utils.StringUtils;
import kd.bos.portal.aggregator.ApiAggregatePostProcessor;
import kd.bos.portal.aggregator.GeneralResponse;
import kd.bos.portal.privacy.IPrivacyStatementExtService;
import kd.bos.util.CollectionUtils;

public class ExtLoginConfigService implements IExtLoginConfigService {

    private static Log logger = LogFactory.getLog(ExtLoginConfigService.class);

    /**
     * Set by a constructor and read only by getMainPageLogoData, which returns null when it is
     * null.
     */
    private ILoginConfigService configService;

    public ExtLoginConfigService() {
        // Defaults to the bizextplugin factory type, the same type getLoginConfigServiceData(List)
        // uses.
        this("bizextplugin");
    }

    public ExtLoginConfigService(String type) {
        BaseFactory factory = LoginConfigBuildFactory.getFactory(type);
        configService = factory.getLoginConfigService();
    }

    /**
     * 使用给定的登录配置服务实例初始化
     *
     * @param loginConfigService 登录配置服务实例
     */
    public ExtLoginConfigService(ILoginConfigService loginConfigService) {
        this.configService = loginConfigService;
    }


    @Override
    public Map<String, Object> getLoginConfigServiceData(CustomLoginParams loginParams, String others) {
        // Resolves the factory from the request type on each call, so different calls can use
        // different configuration services.
        BaseFactory factory = LoginConfigBuildFactory.getFactory(loginParams.getType());
        // The service for this type is kept local to the call, so the instance field used by
        // getMainPageLogoData is left as set by the constructor.
        ILoginConfigService configService = factory.getLoginConfigService();
        Map<String, Object> result = new HashMap<>(16);
        // With no service for this type, the caller gets an empty map rather than null.
        if (configService == null) {
            return result;
        }
        //该方法获取自定义配的登录页未授权状态下品牌及底部政策
        result.putAll(getCustomLoginConfig(loginParams, configService));
        //底部政策为数组
        result.putAll(getCustomPolicyLink(loginParams.getLangList(), configService));
        // Both helpers catch their own errors, so the map may hold only branding keys, only policy
        // links, or nothing.
        return result;
    }

    @Override
    public Map<String, Object> getLoginConfigServiceData(List<String> numList) {
        // The type is fixed to bizextplugin, so getCustomLoginConfig takes the language-list
        // branch rather than the full-parameter one.
        CustomLoginParams customParams = new CustomLoginParams();
        customParams.setType("bizextplugin");
        customParams.setLangList(numList);
        return getLoginConfigServiceData(customParams, "");
    }

    @Override
    public Map<String, Object> getExtData(String caseName, String type) {
        Map<String, Object> result = new HashMap<>(16);
        // 查找插件
        PluginProxy<ApiAggregatePostProcessor> pluginProxy = PluginProxy.create(
                null, ApiAggregatePostProcessor.class, caseName, null);

        List<ApiAggregatePostProcessor> plugins = pluginProxy.getPlugins();
        for (ApiAggregatePostProcessor apiAggregatePostProcessor : plugins) {
            try {
                GeneralResponse generalResponse = apiAggregatePostProcessor.getData();
                // If two plugins return the same key, the later plugin in list order overwrites
                // the earlier one.
                result.put(generalResponse.getKey(), generalResponse.getPlayload());
            } catch (Exception e) {
                // A failing plugin is logged and skipped, and the results from the other plugins
                // are still returned.
                logger.info("getData error", e);
            }
        }
        return result;
    }

    @Override
    public Map<String, Object> afterLoginApps(Long userId, String appType, String entryRole) {
        IThirdAppExtService thirdAppLoginPlugin = getThirdAppLoginPlugin();
        if (thirdAppLoginPlugin != null) {
            try {
                // The caller gets null both when no plugin is registered and when the plugin
                // throws.
                return thirdAppLoginPlugin.afterLoginApps(userId, appType, entryRole);
            } catch (Exception e) {
                logger.info("afterLoginApps error", e);
            }
        }
        return null;
    }

    @Override
    public boolean hasLoginThirdAppPlugin() {
        IThirdAppExtService thirdAppLoginPlugin = getThirdAppLoginPlugin();
        return thirdAppLoginPlugin != null;
    }

    private IThirdAppExtService getThirdAppLoginPlugin() {
        PluginProxy<IThirdAppExtService> pluginProxy = PluginProxy.create(
                null, IThirdAppExtService.class, "BOS_SVC_LOGIN_THIRDAPP", null);
        List<IThirdAppExtService> plugins = pluginProxy.getPlugins();
        if (plugins != null && plugins.size() > 0) {
            // Only the first plugin under BOS_SVC_LOGIN_THIRDAPP is used, and any others are
            // ignored.
            return plugins.get(0);
        }
        return null;
    }

    @Override
    public Map<String, Object> getExtData(String caseName) {
        // Delegates with the bizextplugin type.
        return getExtData(caseName, "bizextplugin");
    }

    @Override
    public String getMainPageLogoData(String langStr) {
        if (configService == null) {
            return null;
        }
        //主页右上角的logo
        return configService.getMainPageCustomLogo(langStr);
    }

    /**
     * 获取自定义登录页配置
     * @param loginParams 未授权状态下参数
     * @return map
     */
    private Map<String, Object> getCustomLoginConfig(CustomLoginParams loginParams, ILoginConfigService configService) {
        Map<String, Object> result = new HashMap<>(16);
        try {
            CustomLoginConfig customLoginConfig = null;
            // Only the extConfigPlugin type passes the full parameters; every other type passes
            // just the language list.
            if ("extConfigPlugin".equals(loginParams.getType())) {
                customLoginConfig = configService.getCustomLoginConfig(loginParams);
            } else {
                customLoginConfig = configService.getCustomLoginConfig(loginParams.getLangList());
            }
            if (customLoginConfig != null) {
                logger.info("getLoginConfigServiceData:" + customLoginConfig);
                LocaleString accountTypeDesc = customLoginConfig.getAccountTypeDesc();
                if (isNotEmptyValue(accountTypeDesc)) {
                    // subLengthStr trims the LocaleString in place before it is stored, so the map
                    // holds the shortened object.
                    subLengthStr(accountTypeDesc);
                    result.put(LoginConfigEnum.ACCOUNT_TYPE_DESC.getKey(), accountTypeDesc);
                }
                LocaleString tabWord = customLoginConfig.getTabWord();
                if (isNotEmptyValue(tabWord)) {
                    subLengthStr(tabWord);
                    result.put(LoginConfigEnum.TAB_WORD.getKey(), tabWord);
                }
                LocaleString welcomeMsg = customLoginConfig.getWelcomeMsg();
                if (isNotEmptyValue(welcomeMsg)) {
                    subLengthStr(welcomeMsg);
                    result.put(LoginConfigEnum.WELCOME_MSG.getKey(), welcomeMsg);
                }
                // Image values are stored without the 50-character trim applied to the text
                // fields.
                LocaleString bgImg = customLoginConfig.getBgImg();
                if (isNotEmptyValue(bgImg)) {
                    // 暂不限制图片url长度
                    result.put(LoginConfigEnum.BG_IMG.getKey(), bgImg);
                }
                LocaleString logoImg = customLoginConfig.getLogoImg();
                if (isNotEmptyValue(logoImg)) {
                    result.put(LoginConfigEnum.LOGO_IMG.getKey(), logoImg);
                }
                LocaleString tabImg = customLoginConfig.getTabImg();
                if (isNotEmptyValue(tabImg)) {
                    result.put(LoginConfigEnum.TAB_IMG.getKey(), tabImg);
                }
                // The flag is only added when true, so a missing key means the policy is not
                // shown.
                if (customLoginConfig.isShowpolicy()) {
                    result.put(LoginConfigEnum.SHOW_POLICY.getKey(), customLoginConfig.isShowpolicy());
                }
            }
        } catch (Exception e) {
            // Keys put before an exception stay in the result, so a partial configuration can be
            // returned.
            logger.info("getLoginConfigServiceData--getCustomLoginConfig error", e);
        }
        return result;
    }

    /**
     * 获取登录页底部政策链接
     * @param numList 国家语言类型编码
     * @return map
     */
    private Map<String, Object> getCustomPolicyLink(List<String> numList, ILoginConfigService configService) {
        Map<String, Object> result = new HashMap<>(16);
        try {
            //底部政策内容
            List<List<CustomPolicyLink>> policylink = configService.getCustomPolicyLink(numList);
            if (CollectionUtils.isNotEmpty(policylink)) {
                // Going through JSON and back turns the nested CustomPolicyLink objects into a
                // generic List structure before it goes into the result map.
                String data = SerializationUtils.toJsonString(policylink);
                logger.info("getLoginConfigServiceData:" + data);
                result.put(LoginConfigEnum.POLICY_LINK.getKey(), SerializationUtils.fromJsonString(data, List.class));
            }
        } catch (Exception e) {
            logger.info("getLoginConfigServiceData--getCustomPolicyLink error", e);
        }
        return result;
    }

    /**
     * Returns true when at least one language entry has a non-empty value; a null LocaleString, or
     * one with only empty values, counts as empty.
     */
    private boolean isNotEmptyValue(LocaleString value) {
        if (value == null) {
            return false;
        }
        Set<Map.Entry<String, String>> entrySet = value.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String v = entry.getValue();
            if (StringUtils.isNotEmpty(v)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 限制字符串长度
     * @param value LocaleString
     */
    private void subLengthStr(LocaleString value) {
        // Example: a 60-character text in any language becomes its first 50 characters, while
        // values of 50 or fewer characters and null values are left unchanged.
        int length = 50;
        Set<Map.Entry<String, String>> entrySet = value.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String v = entry.getValue();
            if (v != null && v.length() > length) {
                value.setItem(entry.getKey(), v.substring(0, length));
            }
        }
    }

    /**
     * 获取隐私声明id
     *
     * @param userId 用户id
     * @param lang   登录页语言
     * @param source 来源
     * @return 隐私声明id
     */
    @Override
    public Long getPrivacyStatement(Long userId, Lang lang, String source) {
        // 查找插件
        PluginProxy<IPrivacyStatementExtService> pluginProxy = PluginProxy.create(
                null, IPrivacyStatementExtService.class, "BOS_SVC_PORTAL_PRIVACY_STATEMENT", null
        );
        // 只使用第一个插件
        List<IPrivacyStatementExtService> plugins = pluginProxy.getPlugins();
        // Only the first plugin is used, and unlike afterLoginApps, any exception it throws
        // reaches the caller; null means no plugin is registered.
        if (plugins != null && plugins.size() > 0) {
            IPrivacyStatementExtService iPrivacyStatementExtService = plugins.get(0);
            return iPrivacyStatementExtService.getPrivacyStatement(userId, lang, source);
        }
        return null;
    }
}
