/*
 * A card's count result, held entirely as strings: the value, the read time in milliseconds, a
 * status name and an error code name.
 */
package kd.bos.portal.model;

import kd.sdk.annotation.SdkPublic;

/**
 * 卡片计数结果：数值、取值时间戳（毫秒）、状态（CountStatusEnum 名称）及错误码（CountErrorCode 名称）
 */
@SdkPublic
public class CountRst {

	private String count;
	private String timeStamp;
	private String status;
	private String errorCode;

	/**
	 * Leaves every field null, to be filled through the setters.
	 */
	public CountRst() {
	}

	/**
	 * The three-argument constructor leaves errorCode null.
	 */
	public CountRst(String count, String timeStamp, String status) {
		this.count = count;
		this.timeStamp = timeStamp;
		this.status = status;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
