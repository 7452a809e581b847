package kd.bos.portal.model;

import kd.sdk.annotation.SdkPublic;

/**
 * 卡片计数状态
 * <pre>
 * SUCCESS: 取值成功
 * ERROR: 取值失败
 * </pre>
 */
@SdkPublic
public enum CountStatusEnum {
	/**
	 * Only two outcomes exist; there is no pending or partial state.
	 */
	SUCCESS,
	ERROR
}
