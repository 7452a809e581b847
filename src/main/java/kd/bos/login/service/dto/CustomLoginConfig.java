/*
 * Holds the customizable pieces of the login page as a mutable bean: localized background, logo
 * and header images, header text, the description under the account field, the welcome message
 * under the logo, and a flag for showing the terms of use and privacy statement in the login
 * panel. Each field stays null or false until its setter is called, and no setter checks its
 * argument.
 */
package kd.bos.login.service.dto;

import kd.bos.dataentity.entity.LocaleString;

public class CustomLoginConfig {
	/**
	 * 登录窗口背景图
	 */
	private LocaleString bgImg;
	/**
	 * 登录框单位logo 图
	 */
	private LocaleString logoImg;
	/**
	 * title 头部图片
	 */
	private LocaleString tabImg;
	/**
	 * title 头部文字
	 */
	private LocaleString tabWord;
	/**
	 * 账号下部描述
	 */
	private LocaleString accountTypeDesc;
	/**
	 * logo 下部欢迎词
	 */
	private LocaleString welcomeMsg;

	/**
	 * 是否在登录面板中显示使用条款和隐私声明
	 */
	private boolean showpolicy;

	public LocaleString getBgImg() {
		return bgImg;
	}

	public void setBgImg(LocaleString bgImg) {
		this.bgImg = bgImg;
	}

	public LocaleString getLogoImg() {
		return logoImg;
	}

	public void setLogoImg(LocaleString logoImg) {
		this.logoImg = logoImg;
	}

	public LocaleString getTabImg() {
		return tabImg;
	}

	public void setTabImg(LocaleString tabImg) {
		this.tabImg = tabImg;
	}

	public LocaleString getTabWord() {
		return tabWord;
	}

	public void setTabWord(LocaleString tabWord) {
		this.tabWord = tabWord;
	}

	public LocaleString getAccountTypeDesc() {
		return accountTypeDesc;
	}

	public void setAccountTypeDesc(LocaleString accountTypeDesc) {
		this.accountTypeDesc = accountTypeDesc;
	}

	public LocaleString getWelcomeMsg() {
		return welcomeMsg;
	}

	public void setWelcomeMsg(LocaleString welcomeMsg) {
		this.welcomeMsg = welcomeMsg;
	}

	/**
	 * Returns false unless setShowpolicy(true) has been called, because a boolean field defaults
	 * to false.
	 */
	public boolean isShowpolicy() {
		return showpolicy;
	}

	public void setShowpolicy(boolean showpolicy) {
		this.showpolicy = showpolicy;
	}

	/**
	 * Builds a debug string from every field, relying on each LocaleString's own toString; null
	 * fields print as "null".
	 */
	@Override
	public String toString() {
		return "CustomLoginConfig{" + "bgImg=" + bgImg + ", logoImg=" + logoImg + ", tabImg=" + tabImg + ", tabWord="
				+ tabWord + ", accountTypeDesc=" + accountTypeDesc + ", welcomeMsg=" + welcomeMsg + ", showpolicy="
				+ showpolicy + '}';
	}

}
