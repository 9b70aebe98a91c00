/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(ErrorCode code, Object... args) {
        super(String.format(code.getMessage(), args));
    }

    public KDException(Throwable cause, String message) {
        super(message, cause);
    }

    protected KDException(String message) {
        super(message);
    }
}
