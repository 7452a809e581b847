// Stand-in for the host platform: common error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode bOS = new ErrorCode("bos", "%s");
    public static final ErrorCode sQL = new ErrorCode("sql", "%s");
    public static final ErrorCode metaNotFound = new ErrorCode("metaNotFound", "%s");
}
