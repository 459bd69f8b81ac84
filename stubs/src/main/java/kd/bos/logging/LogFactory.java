// Stand-in for the platform's log factory (kd.bos.logging): logs go to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getName());
    }

    public static Log getLog(String name) {
        final Logger logger = Logger.getLogger(name);
        return new Log() {
            public void debug(String msg) {
                logger.fine(msg);
            }

            // Info goes to FINE here, below the default INFO threshold of java.util.logging, so it
            // is dropped unless the logger allows it; the platform logs it at info level.
            public void info(String msg) {
                logger.fine(msg);
            }

            public void warn(String msg) {
                logger.warning(msg);
            }

            public void warn(String msg, Throwable e) {
                logger.log(Level.WARNING, msg, e);
            }

            public void error(String msg) {
                logger.warning(msg);
            }

            public void error(Throwable e) {
                logger.log(Level.WARNING, String.valueOf(e), e);
            }

            public void error(String msg, Throwable e) {
                logger.log(Level.WARNING, msg, e);
            }

            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.FINE);
            }
        };
    }
}
