/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void debug(String msg, Object... args) {
        logger.fine(msg);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void error(String msg) {
        logger.severe(msg);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e), e);
    }

    public void error(String msg, Throwable e) {
        logger.log(Level.SEVERE, msg, e);
    }
}
