/*
 * Request parameters for fetching custom login page settings before login: the type used to choose
 * a service factory and the language codes to fill. Both are plain nullable fields.
 */
package kd.bos.login.service.dto;

import java.util.List;

/**
 * 未授权状态下获取自定义登录页配置的参数
 */
public class CustomLoginParams {
	/**
	 * 取登录配置服务的方式，决定使用哪个工厂，例如 "bizextplugin"
	 */
	private String type;
	/**
	 * 需要设置的语言编码列表，例如 zh_CN、en_US
	 */
	private List<String> langList;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<String> getLangList() {
		return langList;
	}

	public void setLangList(List<String> langList) {
		this.langList = langList;
	}
}
