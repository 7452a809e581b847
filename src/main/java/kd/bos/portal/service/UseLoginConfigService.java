/*
 * Picks the main page logo url by trying sources in a fixed order and returning the first
 * non-empty one. The order is: the LogoUtils custom logo, a brand-upgrade image for the given app,
 * the login-config logo passed through UrlService.getCheckAuthImageUrl, the extension service's
 * main page logo for the current request language, and finally the default logo.
 */
package kd.bos.portal.service;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.model.BrandUpEnum;
import kd.bos.portal.util.LogoUtils;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

/**
 * 使用登录配置中的信息
 */
public class UseLoginConfigService {
    private static Log logger = LogFactory.getLog(UseLoginConfigService.class);
    /**
     * Supplied through the second constructor so a different ExtLoginConfigService can be used;
     * the no-argument constructor creates a new one.
     */
    private ExtLoginConfigService extLoginConfigService;

    public UseLoginConfigService(){
        this(new ExtLoginConfigService());
    }

    public UseLoginConfigService(ExtLoginConfigService extLoginConfigService){
        this.extLoginConfigService = extLoginConfigService;
    }

    /**
     * 从多个地方取自定义logo图片地址
     * @param appNumber 应用基础标识
     * @return 自定义logo图片地址
     */
    public String getCustomLogo(String appNumber){
        String customUrl = LogoUtils.getCustomLogo();
        if(StringUtils.isNotEmpty(customUrl)){
            return customUrl;
        }
        //如果是品牌升级的应用的话，用品牌升级定义的图片
        if(StringUtils.isNotEmpty(appNumber)){
            customUrl = getBrandUpLogo(appNumber);
            if(StringUtils.isNotEmpty(customUrl)){
                return customUrl;
            }
        }
        //如果登录配置了logo，那么就用
        customUrl = LogoUtils.getLoginConfigLogo();
        if(StringUtils.isNotEmpty(customUrl)){
            return UrlService.getCheckAuthImageUrl(customUrl);
        }

        try {
            // A failure here is only logged; customUrl is still empty, so the default logo is
            // returned.
            customUrl = extLoginConfigService.getMainPageLogoData(RequestContext.get().getLang().name());
        } catch(Exception e) {
            logger.info("UseLoginConfigService--getMainPageLogoData error", e);
        }



        if(StringUtils.isNotEmpty(customUrl)){
            return customUrl;
        }

        //用默认的
        return LogoUtils.getDefaultLogo();
    }

    private String getBrandUpLogo(String appNumber) {
        boolean isNewPortal = ParameterService.isSupportNewPortal();
        // A brand-upgrade image is used only when the new portal is not supported and BrandUpEnum
        // knows the app number.
        boolean isBrandUp = !isNewPortal && BrandUpEnum.getAppNumbers(appNumber) != null;
        if(isBrandUp){
            return BrandUpEnum.getImgUrl(appNumber);
        }
        return null;
    }
}
