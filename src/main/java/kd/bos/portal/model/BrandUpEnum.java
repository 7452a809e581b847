/*
 * Maps three groups of app numbers to branded logo paths and a localized login-source label. Each
 * constant stores its app numbers as one hyphen-separated string. isExist splits that string and
 * matches one app number exactly, and the static lookups use it to find an app's constant. The
 * instance logo getters first try a tenant login-config logo, when a tenant property allows
 * sharing it, and then a default logo when the new portal is supported; otherwise they return the
 * stored path. The tenant property cosmic_brandupgrade_restore set to "true" makes the app-number
 * lookups return null.
 */
package kd.bos.portal.model;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kd.bos.base.parameter.ParameterService;
import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.portal.util.LogoUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum BrandUpEnum{
	/**
	 * Its app string yields four app numbers. All three constants pass an empty Traditional
	 * Chinese path.
	 */
	EIP("iscb-iscx-dbc-iscr",
	"/images/pc/other/logo_qklpt_378_72.png",
	"/images/pc/other/logo_jcpt_en_442_72.png",
    "",
	new MultiLangEnumBridge("金蝶云苍穹集成平台","BrandUpEnum_0","bos-portal-plugin")),
	WFS("wf-bpm-bec",
	"/images/pc/other/logo_lcpt_378_72.png",
	"/images/pc/other/logo_lcpt_en_408_72.png",
    "",
	new MultiLangEnumBridge("金蝶云苍穹流程平台","BrandUpEnum_1","bos-portal-plugin")),
	BSC("bcc-bea",
	"/images/pc/other/logo_qklpt_350_72.png",
	"/images/pc/other/logo_qklpt_en_454_72.png",
	"",
	new MultiLangEnumBridge("金蝶云苍穹区块链平台","BrandUpEnum_2","bos-portal-plugin"));   
    
	private String apps;
	private String imgUrl;
	private String enImgurl;
	private String twImgurl;
	private MultiLangEnumBridge bridge;
	/**
	 * Returns the stored path directly, without the default-logo lookup the other two getters
	 * apply.
	 */
	public String getTwImgurl() {
		return twImgurl;
	}

	public String getEnImgurl() {
		String logoUrl = getDefaultLogo(Lang.en_US);
		return logoUrl == null ? enImgurl : logoUrl;
	}

	public MultiLangEnumBridge getBridge()
	{
		return bridge;
	}
	
	public String getApps() {
		return apps;
	}
	
	public String getImgUrl() {
		String logoUrl = getDefaultLogo(Lang.zh_CN);
		return logoUrl == null ? imgUrl : logoUrl;	}

	/**
	 * Returns null only when no shared login logo applies and the new portal is off. That null is
	 * what lets the getters fall back to their stored paths.
	 */
	private String getDefaultLogo(Lang lang) {
		if (isUseTenantLoginConfig()) {
			String logoUrl = LogoUtils.getLoginConfigLogo();
			if (StringUtils.isNotEmpty(logoUrl)) {
				return UrlService.getImageFullUrl(logoUrl);
			}
		}
		boolean enableNewPortal = ParameterService.isSupportNewPortal();
		if(enableNewPortal) {
			return LogoUtils.getDefaultLogo();
		} else {
			return null;
		}
	}


	BrandUpEnum(String apps,String imgUrl,String enImgUrl,String twImgUrl,MultiLangEnumBridge multiLangEnumBridge){
		this.apps = apps;
		this.imgUrl = imgUrl;
		this.enImgurl = enImgUrl;
		this.twImgurl = twImgUrl;
		this.bridge = multiLangEnumBridge;
	}
	/**
	 * Returns null when the switch is on, when appNumber is empty, or when no constant matches.
	 * The loop does not stop at a match, so the last matching constant wins. For example, "bpm"
	 * gives a modifiable list of wf, bpm and bec.
	 */
	public static List<String> getAppNumbers(String appNumber){
		if(getIsDisableBrandUp()){
			return null;
		}
		if(StringUtils.isEmpty(appNumber)) {
		    return null;
		}
		List<String> appNumberS = null;
		for (BrandUpEnum brandUpEnum : BrandUpEnum.values()) {
			if (isExist(brandUpEnum, appNumber)) {
				appNumberS = new LinkedList<String>(Arrays.asList(brandUpEnum.getApps().split("-")));
			}
		}
		return appNumberS;
	}

	public static List<String> getAllAppNumbers(){
		return getAllAppNumbers(true);
	}
	/**
	 * Passing false skips the tenant switch. Lists are concatenated in declaration order: 4 + 3 +
	 * 2 gives 9 entries.
	 */
	public static List<String> getAllAppNumbers(boolean controlByMcParams){
		if (controlByMcParams) {
			if (getIsDisableBrandUp()) {
				return null;
			}
		}

		List<String> appNumberS = new LinkedList<String>() ;
		for (BrandUpEnum brandUpEnum : BrandUpEnum.values()) {
			appNumberS.addAll(new LinkedList(Arrays.asList(brandUpEnum.getApps().split("-"))));
		}
		return appNumberS;
	}
	private static boolean getIsDisableBrandUp(){
			// A missing property is null and counts as not disabled.
			String isDisableBrandUp = SystemPropertyUtils.getProptyByTenant("cosmic_brandupgrade_restore",
					RequestContext.get().getTenantId());
		if (isDisableBrandUp != null && Boolean.parseBoolean(isDisableBrandUp)){
			return true;
		}
		return false;
	}
		
	/**
	 * zh_CN and zh_TW map to the Chinese logo, and every other language maps to the English one.
	 * Returns null for an empty or unmatched appNumber.
	 */
	public static String getImgUrl(String appNumber) {
		if(StringUtils.isEmpty(appNumber)) {
			return null;
		}
		String imgUrl = null;

		for (BrandUpEnum brandUpEnum : BrandUpEnum.values()) {
			if (isExist(brandUpEnum, appNumber)) {
				String lang = Lang.get().toString();
				if (StringUtils.isEmpty(lang))
				{
					return brandUpEnum.getImgUrl();
				}

				switch (lang){
					case "zh_CN":
							imgUrl = brandUpEnum.getImgUrl();
						break;
					case "zh_TW":
							imgUrl = brandUpEnum.getImgUrl();
						break;
					case "en_US":
							imgUrl = brandUpEnum.getEnImgurl();
						break;
					default:
						imgUrl = brandUpEnum.getEnImgurl();
					}
			}
		}
		return imgUrl;
	}

	/**
	 * The first constant containing appNumber wins. A null or unmatched appNumber yields null.
	 */
	public static String getLoginSourceTypeValue(String appNumber) {

		for (BrandUpEnum brandUpEnum : BrandUpEnum.values()) {
			if (isExist(brandUpEnum, appNumber)) {
					return brandUpEnum.getLoginSourceTypeValue();
			}
		}
		return null;
	}

	public static boolean isExist(BrandUpEnum brandUpEnum,String appNumber){
		String[] appNumbers = brandUpEnum.getApps().split("-");
		for (String app : appNumbers) {
			if(app.equals(appNumber)){
				return true;
			}
		}
		return false;
	}

	public String getLoginSourceTypeValue() {

		return this.bridge.loadKDString();

	}

	private static class  Constants {
		public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	}

	/**
	 * With no request context, the property is read with a null tenant id.
	 */
	private static boolean isUseTenantLoginConfig() {
		String tenantId = RequestContext.get() == null ? null:RequestContext.get().getTenantId();
		String value = SystemPropertyUtils.getProptyByTenant("tenant.login.config.share_to_cosmic",tenantId);
		return Boolean.parseBoolean(value);
	}
}
