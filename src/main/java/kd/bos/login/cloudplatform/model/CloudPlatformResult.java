/*
 * Outcome of a cloud platform call, with an error code, a failure message and a success payload.
 */
package kd.bos.login.cloudplatform.model;

/**
 * 云平台接口调用结果
 * errCode 为 "0" 表示调用成功；只检测连通性的调用直接置 success。
 */
public class CloudPlatformResult {
	/**
	 * 成功的错误码
	 */
	private static final String SUCCESS_CODE = "0";

	private boolean success;
	/**
	 * 云平台返回的错误码
	 */
	private String errCode;
	/**
	 * 失败时云平台返回的描述
	 */
	private String message;
	/**
	 * 成功时返回的数据
	 */
	private Object data;

	/**
	 * Success holds when the flag was set directly or the code is exactly "0". For example, code
	 * "0" with the flag false gives true, while a null code with the flag false gives false.
	 */
	public boolean isSuccess() {
		return success || SUCCESS_CODE.equals(errCode);
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
