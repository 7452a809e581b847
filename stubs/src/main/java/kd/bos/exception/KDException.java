// Stand-in for the host platform: the platform's unchecked exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
        this.errorCode = code;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
    }

    private static String format(ErrorCode code, Object[] args) {
        String msg = code.getMessage();
        return msg != null && args != null && args.length > 0 ? String.format(msg, args) : msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
