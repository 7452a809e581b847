/*
 * Mutable holder for the addresses and credentials used to call the cloud platform: two endpoints,
 * one service identifier and two id and secret pairs. Every field is a plain string with no
 * validation. Each getter returns exactly what its setter stored, or null if it was never set.
 */
package kd.bos.login.cloudplatform.model;

/**
 * 云平台接口调用配置
 * url 为种子应用接口地址，serviceUrl 为用户服务接口地址；
 * seedId/seedStr 为种子应用凭证，appId/appStr 为业务应用凭证。
 */
public class CloudPlatformConfigInfo {
	/**
	 * 种子应用接口地址（创建、获取应用）
	 */
	private String url;
	/**
	 * 用户服务接口地址（验证码、绑定、解绑等）
	 */
	private String serviceUrl;
	/**
	 * 服务标识，创建应用时随产品信息提交
	 */
	private String serviceId;
	/**
	 * 种子应用ID
	 */
	private String seedId;
	/**
	 * 种子应用密钥
	 */
	private String seedStr;
	/**
	 * 业务应用ID
	 */
	private String appId;
	/**
	 * 业务应用密钥
	 */
	private String appStr;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getSeedId() {
		return seedId;
	}

	public void setSeedId(String seedId) {
		this.seedId = seedId;
	}

	/**
	 * Returned as stored; it pairs with seedId as the seed app credential.
	 */
	public String getSeedStr() {
		return seedStr;
	}

	public void setSeedStr(String seedStr) {
		this.seedStr = seedStr;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	/**
	 * Returned as stored; it pairs with appId as the business app credential.
	 */
	public String getAppStr() {
		return appStr;
	}

	public void setAppStr(String appStr) {
		this.appStr = appStr;
	}
}
