/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
