// Stand-in for the host platform: the result of a web API call.
package kd.bos.entity.api;

public class ApiResult implements java.io.Serializable {
    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.success = true;
        r.errorCode = "0";
        r.data = data;
        return r;
    }

    public static ApiResult fail(String message) {
        return fail(message, "1");
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult r = new ApiResult();
        r.message = message;
        r.errorCode = errorCode;
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", errorCode=" + errorCode + ", message=" + message + ", data=" + data + "}";
    }
}
