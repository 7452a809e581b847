/*
 * Chooses logo image paths. The default logo depends on the OEM flag, the license mode and the
 * language, and the custom logo comes from the tenant's main-page facade. The login-config logo is
 * read from the tenant login config JSON and kept in LoginConfigUtils' local cache. Its cache key
 * is scoped by tenant, or by account when the data-center login page is enabled, and a missing
 * logo is cached as an empty string so later lookups find a hit.
 */
package kd.bos.portal.util;

import java.util.Map;
import java.util.Objects;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.lang.Lang;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.IMainPageFacadeService;
import kd.bos.login.utils.FrameCommonUtls;
import kd.bos.login.utils.ModeTypeUtils;
import kd.bos.portal.service.IBasLoginConfigService;
import kd.bos.portal.service.impl.BasLoginConfigServiceImpl;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.util.StringUtils;

public class LogoUtils {

    private static Log logger = LogFactory.getLog(LogoUtils.class);

    private static final String URL_CACHE_KEY = "_custom_logo_url_";

    public static String getDefaultLogo() {
        Lang lang = RequestContext.get().getLang();
        boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
        if (oemEnv) {
            String logoImage;
            // Simplified and traditional Chinese both get the cn image; every other language gets
            // the en image.
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                logoImage = "/images/pc/other/logo_cc_cn_246_72.png";
            } else {
                logoImage = "/images/pc/other/logo_cc_en_378_72.png";
            }
            return logoImage;
        }
        ILicenseService licenseService = ServiceFactory.getService(ILicenseService.class);
        int modelType = licenseService.getModeType();
        String logoImage;
        // Checked in order: 1, then 2 or 4, then education mode, then the default. For example,
        // mode 4 under zh_TW gives logo_qjb_cn_310_64.png.
        if (modelType == 1) {
            logoImage = "/images/pc/other/logo_single_357_64.png";
        } else if (modelType == 2 || modelType == 4) {
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                logoImage = "/images/pc/other/logo_qjb_cn_310_64.png";
            } else {
                logoImage = "/images/pc/other/logo_qjb_en_398_64.png";
            }
        } else if (ModeTypeUtils.isEducation()) {
            logoImage = "/images/pc/other/logo_1280_288.png";
        } else {
            if (Lang.zh_CN.equals(lang) || Lang.zh_TW.equals(lang)) {
                logoImage = "/images/pc/other/logo_ccs_cn_242_72.png";
            } else {
                logoImage = "/images/pc/other/logo_ccs_abbr_278_72.png";
            }
        }
        return logoImage;
    }

    public static String getCustomLogo() {
        String url = null;
        IMainPageFacadeService service = FrameCommonUtls.getFacadeService(RequestContext.get().getTenantId());
        // Returns null when the tenant has no facade service.
        if (service != null) {
            url = service.getLogoUrl();
        }
        return url;
    }

    public static String getLoginConfigLogo() {
        // E.g. the key is "_custom_logo_url_" plus the tenant id, and the account id takes its
        // place when the login config is enabled.
        String cacheKey = URL_CACHE_KEY + RequestContext.get().getTenantId();
        if (LoginConfigUtils.isEnableLoginConfig()) {
            cacheKey = URL_CACHE_KEY + RequestContext.get().getAccountId();
        }
        String urlFromLocalCache = StringUtils.getStringValue(LoginConfigUtils.getCache().get(cacheKey));
        // Any non-null cached value, including the cached empty string, ends the lookup without
        // calling the service.
        if (null != urlFromLocalCache) {
            logger.debug("get from local cache data:" + urlFromLocalCache);
            return urlFromLocalCache;
        }
        String url = null;
        try {
            IBasLoginConfigService basLoginConfigService = new BasLoginConfigServiceImpl();
            String urlFromMC = LoginConfigUtils.getLoginConfigValue(basLoginConfigService, "_tenant_login_config_values_");
            logger.debug("get from mc data:" + urlFromMC);
            if (StringUtils.isNotEmpty(urlFromMC)) {
                Map<String, String> dataMap = SerializationUtils.fromJsonString(urlFromMC, Map.class);
                // A JSON text that parses to null returns before caching, so the next call asks
                // the service again.
                if (Objects.isNull(dataMap)) {
                    return null;
                }
                url = dataMap.get("lefttoplogoimg");
            }
            // Also reached when the config value is empty, in which case a null url is cached as
            // an empty string. An exception skips this, is logged at info, and url as set so far
            // is returned.
            updateCacheValue(cacheKey, url);
        } catch (Exception e) {
            logger.info("getLoginConfigLogo error", e);
        }
        return url;
    }

    private static void updateCacheValue(String key, String url) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        LocalMemoryCache cache = LoginConfigUtils.getCache();
        if (Objects.isNull(cache)) {
            return;
        }
        // The entry is removed and then put again, with null stored as "" so that the read side
        // sees a non-null hit.
        cache.remove(key);
        cache.put(key, url == null ? "" : url);
    }
}
