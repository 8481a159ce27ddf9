// Stand-in for the platform's BosErrorCode: the error codes this module raises.
package kd.bos.exception;

public class BosErrorCode {

    public static final ErrorCode bOS = new ErrorCode("bos", "%s");

    public static final ErrorCode openFeign = new ErrorCode("bos.openFeign", "%s");
}
