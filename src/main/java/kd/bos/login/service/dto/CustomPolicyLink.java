/*
 * One item in the login page policy links. Its type is fixed when it is built, and it may also
 * have localized text and a url.
 */
package kd.bos.login.service.dto;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.login.emun.PolicyLinkType;

/**
 * 登录页底部的一项政策链接：链接文字、分隔符或图标。
 * 文字按语言设置，图标只有 url。
 */
public class CustomPolicyLink {
	/**
	 * 链接类型
	 */
	private PolicyLinkType type;
	/**
	 * 按语言设置的文字
	 */
	private LocaleString value;
	/**
	 * 链接或图标地址
	 */
	private String url;

	/**
	 * The type-only constructor leaves text and url null, as for a separator. Because type has no
	 * setter, it never changes after construction.
	 */
	public CustomPolicyLink(PolicyLinkType type) {
		this.type = type;
	}

	public CustomPolicyLink(PolicyLinkType type, LocaleString value, String url) {
		this.type = type;
		this.value = value;
		this.url = url;
	}

	public PolicyLinkType getType() {
		return type;
	}

	public LocaleString getValue() {
		return value;
	}

	public void setValue(LocaleString value) {
		this.value = value;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
