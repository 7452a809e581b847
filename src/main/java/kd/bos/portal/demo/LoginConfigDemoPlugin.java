/*
 * Builds a custom login page setup keyed by language. The account-type description, tab label and
 * welcome message get fixed texts. The background, logo and tab images depend on the language:
 * zh_CN gets one picture and every other requested language gets another. Whether policies show is
 * read from a cached custom system parameter. Policy links come back as two rows: two text links
 * around a separator, then two icons and two text links. A separate method chooses the main page
 * logo by language.
 */
package kd.bos.portal.demo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.param.CustomParam;
import kd.bos.lang.Lang;
import kd.bos.login.emun.PolicyLinkType;
import kd.bos.login.service.ILoginConfigService;
import kd.bos.login.service.dto.CustomLoginConfig;
import kd.bos.login.service.dto.CustomPolicyLink;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class LoginConfigDemoPlugin implements ILoginConfigService {
	/**
	 * 客开自定义登录页可调用的接口
	 * 可对登录页中账号类型说明文字、登录页签Tab、欢迎语、系统背景图、系统logo图、切换账号类型Tab页签高亮状态图标
	 * 按语言分别设置
	 * @param language 需要设置的语言
	 * @return 自定义登录页配置
	 */
	@Override
	public CustomLoginConfig getCustomLoginConfig(List<String> language) {
		CustomLoginConfig c = new CustomLoginConfig();
		// 账号类型说明文字
		LocaleString desc = new LocaleString();
		// The three texts are set for zh_CN, zh_TW and en_US whatever the language list holds.
		desc.setItem(Lang.zh_CN.name(), "Testdesc_cn");
		desc.setItem(Lang.zh_TW.name(), "Testtab_cntw");
		desc.setItem(Lang.en_US.name(), "Testdesc_en");
		c.setAccountTypeDesc(desc);
		// 登录页签Tab
		LocaleString tab = new LocaleString();
		tab.setItem(Lang.zh_CN.name(), "Testtab_cn");
		tab.setItem(Lang.zh_TW.name(), "Testtab_cntw");
		tab.setItem(Lang.en_US.name(), "Testtab_en");
		c.setTabWord(tab);
		
		// 欢迎语
		LocaleString wel = new LocaleString();
		wel.setItem(Lang.zh_CN.name(), "Testwel_cn");
		wel.setItem(Lang.zh_TW.name(), "Testwel_cntw");
		wel.setItem(Lang.en_US.name(), "Testwel_en");
		c.setWelcomeMsg(wel);
		// 系统背景图
		LocaleString img = new LocaleString();
		// Only the requested languages get an image, so an empty list leaves img empty. For
		// example, [zh_CN, en_US] gives zh_CN the first picture and en_US the second.
		language.forEach(lang->{
			if(lang.equals(Lang.zh_CN.name())) {
				img.setItem(lang, "http://localhost:8080/ierp/images/pc/other/pt_gfjq_192_128.png");
			} else {
				img.setItem(lang, "http://localhost:8080/ierp/images/pc/other/pt_gzpz_192_128.png");
			}
		});
		c.setBgImg(img);
		// 系统logo图
		LocaleString img1 = new LocaleString();
		language.forEach(lang->{
			if(lang.equals(Lang.zh_CN.name())) {
				img1.setItem(lang, "http://localhost:8080/ierp/images/pc/other/hr_dlxzahbg3_1080_421.png");
			} else {
				img1.setItem(lang, "http://localhost:8080/ierp/images/pc/other/hr_dlxzahbg4_1080_421.png");
			}
		});
		c.setLogoImg(img1);
		// 切换账号类型Tab页签高亮状态图
		LocaleString img2 = new LocaleString();
		language.forEach(lang->{
			if(lang.equals(Lang.zh_CN.name())) {
				img2.setItem(lang, "http://localhost:8080/ierp/images/pc/other/fpy_avator_34_34.png");
			} else {
				img2.setItem(lang, "http://localhost:8080/ierp/images/pc/other/fdcmh_zhongbiao_224_330.png");
			}
		});
		c.setTabImg(img2);
		// The policy flag is read again on every call through showpolicy.
		c.setShowpolicy(showpolicy());
		return c;
	}

	/**
	 * Returns true only when the cached parameter loginconfig_showpolicy equals exactly "true". A
	 * null map, a missing key or any other value such as "TRUE" gives false.
	 */
	private boolean showpolicy() {
		CustomParam customParam = new CustomParam();
		// Asks the cache for this single key, which is then looked up in the returned map.
		customParam.getSearchKeySet().add("loginconfig_showpolicy");
		Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
		return map != null && "true".equals(map.get("loginconfig_showpolicy"));
	}

	/**
	 * 客开自定义登录页可调用的接口
	 * 可添加自定义服务/隐私协议 和 备案信息 等多语言的文字
	 * @param language 需要设置的语言
	 * @return 按行分组的协议链接
	 */
	@Override
	public List<List<CustomPolicyLink>> getCustomPolicyLink(List<String> language) {
		// 每个链接依次指定类型、按语言设置的文本和url地址
		LocaleString localeString = new LocaleString();
		// Text links follow the same rule as the images: zh_CN gets the _cn text and every other
		// requested language gets the _en text.
		language.forEach(l -> {
			if(Lang.zh_CN.name().equals(l)) {
				localeString.setItem(l, "service agreement_cn");
			} else {
				localeString.setItem(l, "service agreement_en");
			}
		});
		LocaleString split = new LocaleString();
		// The separator is the same "|" in every requested language.
		language.forEach(l -> split.setItem(l, "|"));
		CustomPolicyLink customPolicyLink = new CustomPolicyLink(PolicyLinkType.A, localeString, "http://www.a1.com");
		// A SPLIT entry carries only a value, while the A entries above and below carry text and a
		// target URL.
		CustomPolicyLink customPolicyLink0 = new CustomPolicyLink(PolicyLinkType.SPLIT);
		customPolicyLink0.setValue(split);
		LocaleString localeString1 = new LocaleString();
		language.forEach(l -> {
			if(Lang.zh_CN.name().equals(l)) {
				localeString1.setItem(l, "privacy policy_cn");
			} else {
				localeString1.setItem(l, "privacy policy_en");
			}
		});
		CustomPolicyLink customPolicyLink1 = new CustomPolicyLink(PolicyLinkType.A, localeString1, "http://www.a2.com");
		
		// Order inside a row is link, separator, link.
		List<CustomPolicyLink> list = new ArrayList<>();
		list.add(customPolicyLink);
		list.add(customPolicyLink0);
		list.add(customPolicyLink1);
		// ICON entries carry only an image URL and no text.
		CustomPolicyLink customPolicyLinka1 = new CustomPolicyLink(PolicyLinkType.ICON);
		customPolicyLinka1.setUrl("http://localhost:8080/ierp/images/pc/other/AI_bg_108_110.png");
		CustomPolicyLink customPolicyLinka2 = new CustomPolicyLink(PolicyLinkType.ICON);
		customPolicyLinka2.setUrl("http://localhost:8080/ierp/images/pc/other/AI_fxpf_80_80.png");
		LocaleString localeString2 = new LocaleString();
		language.forEach(l -> {
			if(Lang.zh_CN.name().equals(l)) {
				localeString2.setItem(l, "yueICP-05041751-2_cn");
			} else {
				localeString2.setItem(l, "yueICP-05041751-2_en");
			}
		});
		CustomPolicyLink customPolicyLinka3 = new CustomPolicyLink(PolicyLinkType.A, localeString2, "http://www.a3.com");
		LocaleString localeString3 = new LocaleString();
		language.forEach(l -> {
			if(Lang.zh_CN.name().equals(l)) {
				localeString3.setItem(l, "gongwang_44030502002324_cn");
			} else {
				localeString3.setItem(l, "gongwang_44030502002324_en");
			}
		});
		CustomPolicyLink customPolicyLinka4 = new CustomPolicyLink(PolicyLinkType.A, localeString3, "http://www.a4.com");
		
		// Second row in order: two icons, then two text links.
		List<CustomPolicyLink> list1 = new ArrayList<>();
		list1.add(customPolicyLinka1);
		list1.add(customPolicyLinka2);
		list1.add(customPolicyLinka3);
		list1.add(customPolicyLinka4);
		// The order of the outer list gives the order of the rows.
		List<List<CustomPolicyLink>> data = new ArrayList<>();
		data.add(list);
		data.add(list1);
		return data;
	}
	
	/**
	 * 按语言返回主页自定义logo的地址
	 * @param language 当前语言
	 * @return logo图片地址
	 */
    @Override
	public String getMainPageCustomLogo (String language) {
		// Matches zh_CN exactly. Null and every other language, zh_TW included, get the second
		// image.
		if(Lang.zh_CN.name().equals(language)) {
			return "http://localhost:8080/ierp/images/pc/other/AI_bg_108_110.png";
		} else {
			return "http://localhost:8080/ierp/images/pc/other/aaa.png";
		}
	}
}
