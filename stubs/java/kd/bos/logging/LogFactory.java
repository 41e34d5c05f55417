// Stand-in for the host platform: loggers; info goes nowhere and errors go to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void info(String message) {
            }

            @Override
            public void info(String format, Object... args) {
            }

            @Override
            public void error(String message) {
                System.err.println(type.getSimpleName() + " ERROR " + message);
            }

            @Override
            public void error(Throwable e) {
                error(String.valueOf(e));
            }

            @Override
            public void error(String message, Throwable e) {
                error(message + ": " + e);
            }
        };
    }
}
