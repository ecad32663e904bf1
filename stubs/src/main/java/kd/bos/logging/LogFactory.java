// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Loggers that write through java.util.logging. */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(String message, Throwable cause) {
                logger.log(Level.SEVERE, message, cause);
            }

            @Override
            public void error(Throwable cause) {
                logger.log(Level.SEVERE, cause.getMessage(), cause);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(String.format(format, args));
            }

            @Override
            public void error(String format, Object... args) {
                logger.severe(String.format(format, args));
            }
        };
    }
}
