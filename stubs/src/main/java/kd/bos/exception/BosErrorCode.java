// Stand-in for the platform's common error codes (kd.bos.exception).
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("systemError", "%s");
    public static final ErrorCode sQL = new ErrorCode("sQL", "%s");
    public static final ErrorCode reportHeadEmpty = new ErrorCode("reportHeadEmpty", "%s");
    public static final ErrorCode bOS = new ErrorCode("bOS", "%s");
}
