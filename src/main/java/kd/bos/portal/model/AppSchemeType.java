package kd.bos.portal.model;

/**
 * 应用方案类型
 * <pre>
 * USERSCHEME: 用户个性化方案（无个人方案时取租户默认方案）
 * DEFAULTSCHEME: 租户默认方案
 * FACTORYSCHEME: 出厂方案（不套用任何方案）
 * </pre>
 */
public enum AppSchemeType {

	USERSCHEME("1"),

	DEFAULTSCHEME("2"),

	FACTORYSCHEME("3");

	private final String value;

	AppSchemeType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
