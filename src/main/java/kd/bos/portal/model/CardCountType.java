package kd.bos.portal.model;

import kd.sdk.annotation.SdkPublic;

/**
 * 卡片计数类型
 *
 * 统计类型.
 * <pre>
 * 数量.
 * 求和.
 * </pre>
 * <br>
 */
@SdkPublic
public enum CardCountType {

	/**
	 * 数量.
	 */
	COUNT(1),
	
	/**
	 * 求和.
	 */
	SUM(2);
	
	/**
	 * getValue returns 1 for COUNT and 2 for SUM.
	 */
	private CardCountType(Integer value) {
		this.value = value;
	}

	/**
	 * 值.
	 */
	private Integer value;

	/**
	 * 获取值.
	 * 
	 * @return 值
	 */
	public Integer getValue() {
		return value;
	}

	/**
	 * 设置值.
	 * 
	 * @param value 值
	 */
	private void setValue(Integer value) {
		this.value = value;
	}
}
