/*
 * Enumerates error codes for card counts; it declares one constant.
 */
package kd.bos.portal.model;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum CountErrorCode {
	/**
	 * 报表方案被删除
	 */
	SCHEMEDELETE
}
