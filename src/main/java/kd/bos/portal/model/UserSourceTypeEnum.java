/*
 * Login source types with numeric codes 1 to 4, each tied to a localized name looked up by
 * resource key.
 */
package kd.bos.portal.model;

/**
 * 登录页可选的用户来源类型（登录方式）
 * <pre>
 * 数据中心的用户来源类型以编码保存，例如 "[1,2]"；
 * 短信登录不属于用户来源，由“开启短信登录”参数决定是否提供。
 * </pre>
 */
public enum UserSourceTypeEnum {
	CLOUD(1, new MultiLangEnumBridge("云账号", "UserSourceTypeEnum_0", "bos-portal-plugin")),
	SYSTEM(2, new MultiLangEnumBridge("系统用户", "UserSourceTypeEnum_1", "bos-portal-plugin")),
	LDAP(3, new MultiLangEnumBridge("LDAP域账号", "UserSourceTypeEnum_2", "bos-portal-plugin")),
	SMS(4, new MultiLangEnumBridge("短信验证码", "UserSourceTypeEnum_3", "bos-portal-plugin"));

	private final int type;
	private final MultiLangEnumBridge bridge;

	UserSourceTypeEnum(int type, MultiLangEnumBridge bridge) {
		this.type = type;
		this.bridge = bridge;
	}

	public int getType() {
		return type;
	}

	/**
	 * 按编码取登录方式的名称，未知编码返回空串
	 *
	 * @param type 用户来源类型编码
	 * @return 当前语言的名称
	 */
	public static String getLoginSourceTypeValue(int type) {
		// Scans all four values in order. For example, 3 returns the LDAP name in the current
		// language, while 0 or 5 match nothing and return an empty string.
		for (UserSourceTypeEnum item : values()) {
			if (item.type == type) {
				return item.bridge.loadKDString();
			}
		}
		return "";
	}
}
