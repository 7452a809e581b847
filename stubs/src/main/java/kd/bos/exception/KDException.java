// Stand-in for the host platform: the platform's unchecked exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;
    private Object[] args;

    public KDException(String message) {
        super(message);
        this.errorCode = new ErrorCode("", message);
    }

    public KDException(ErrorCode code, Object... args) {
        super(format(code, args));
        this.errorCode = code;
        this.args = args;
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(format(code, args), cause);
        this.errorCode = code;
        this.args = args;
    }

    private static String format(ErrorCode code, Object[] args) {
        String msg = code.getMessage();
        return msg != null && args != null && args.length > 0 ? String.format(msg, args) : msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The stack trace as text, the cause's included. */
    public String getStackTraceMessage() {
        java.io.StringWriter out = new java.io.StringWriter();
        printStackTrace(new java.io.PrintWriter(out));
        return out.toString();
    }
}
