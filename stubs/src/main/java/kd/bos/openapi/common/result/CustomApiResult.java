// Stand-in for the host platform: the result an open API method returns to its caller.
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
    private boolean status;
    private String errorCode;
    private String message;
    private T data;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> result = new CustomApiResult<>();
        result.status = true;
        result.errorCode = "0";
        result.data = data;
        return result;
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
