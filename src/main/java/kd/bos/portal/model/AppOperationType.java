/*
 * Kinds of app scheme operation recorded in audit logs, each with a fixed int code from 1 to 4
 * returned by getValue.
 */
package kd.bos.portal.model;

/**
 * 我的应用方案操作类型，记录审计日志用
 */
public enum AppOperationType {

	/**
	 * 修改应用个性方案
	 */
	MODIFYUSERSCHEME(1),

	/**
	 * 修改应用默认方案
	 */
	MODIFYDEFAULTSCHEME(2),

	/**
	 * 恢复默认
	 */
	RESETDEFAULTSCHEME(3),

	/**
	 * 恢复显示所有应用
	 */
	RESETFACTORYSCHEME(4);

	private final int value;

	AppOperationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
