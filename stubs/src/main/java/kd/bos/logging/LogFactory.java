/* Stand-in for the host platform: hands out loggers that write through java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    public static Log getLog(Class<?> cls) {
        Logger logger = Logger.getLogger(cls.getName());
        return new Log() {
            public void debug(String msg, Object... args) {
                write(Level.FINE, msg, args);
            }

            public void info(String msg, Object... args) {
                write(Level.INFO, msg, args);
            }

            public void warn(String msg, Object... args) {
                write(Level.WARNING, msg, args);
            }

            public void error(String msg, Object... args) {
                write(Level.SEVERE, msg, args);
            }

            private void write(Level level, String msg, Object... args) {
                if (!logger.isLoggable(level)) {
                    return;
                }
                Throwable thrown = null;
                StringBuilder text = new StringBuilder();
                int argIdx = 0;
                int from = 0;
                String pattern = String.valueOf(msg);
                for (int at = pattern.indexOf("{}"); at >= 0 && argIdx < args.length; at = pattern.indexOf("{}", from)) {
                    text.append(pattern, from, at).append(args[argIdx++]);
                    from = at + 2;
                }
                text.append(pattern.substring(from));
                if (argIdx < args.length && args[args.length - 1] instanceof Throwable) {
                    thrown = (Throwable) args[args.length - 1];
                }
                logger.log(level, text.toString(), thrown);
            }
        };
    }
}
