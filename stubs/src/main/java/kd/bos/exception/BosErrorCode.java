/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode deleteFailed = new ErrorCode("deleteFailed", "%s");
}
