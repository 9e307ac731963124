/*
 * Stand-in for the host platform's log factory: writes "{}"-formatted lines to java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                log(Level.INFO, msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                log(Level.WARNING, msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                log(Level.SEVERE, msg, args);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
            }

            @Override
            public void debug(String msg, Object... args) {
                log(Level.FINE, msg, args);
            }

            @Override
            public boolean isInfoEnabled() {
                return logger.isLoggable(Level.INFO);
            }

            @Override
            public boolean isDebugEnabled() {
                return logger.isLoggable(Level.FINE);
            }

            private void log(Level level, String msg, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                StringBuilder text = new StringBuilder();
                Throwable thrown = null;
                int argIndex = 0;
                String format = String.valueOf(msg);
                for (int i = 0; i < format.length(); i++) {
                    if (format.startsWith("{}", i) && args != null && argIndex < args.length) {
                        text.append(args[argIndex++]);
                        i++;
                    } else {
                        text.append(format.charAt(i));
                    }
                }
                if (args != null && args.length > argIndex && args[args.length - 1] instanceof Throwable) {
                    thrown = (Throwable) args[args.length - 1];
                }
                logger.log(level, text.toString(), thrown);
            }
        };
    }
}
