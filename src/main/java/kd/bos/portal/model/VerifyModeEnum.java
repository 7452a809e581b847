package kd.bos.portal.model;

/**
 * 个人设置身份验证方式：手机、邮箱、密码
 * <pre>
 * type 与验证方式下拉框的取值一致
 * </pre>
 */
public enum VerifyModeEnum {
	/**
	 * 手机验证
	 */
	PHONE("1"),
	/**
	 * 邮箱验证
	 */
	EMAIL("2"),
	/**
	 * 密码验证
	 */
	PASSWORD("3");

	private final String type;

	VerifyModeEnum(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}
}
