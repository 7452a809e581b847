// Stand-in for the host platform: loggers that write to standard error ("-Dhost.log=debug" shows debug lines).
package kd.bos.logging;

public class LogFactory {
    private static final boolean DEBUG = "debug".equals(System.getProperty("host.log"));

    public static Log getLog(Class<?> cls) {
        return getLog(cls.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String msg, Throwable t) {
                System.err.println("[" + level + "] " + name + ": " + msg + (t == null ? "" : " (" + t + ")"));
            }

            @Override
            public void debug(String msg) {
                if (DEBUG) {
                    write("DEBUG", msg, null);
                }
            }

            @Override
            public void info(String msg) {
                write("INFO", msg, null);
            }

            @Override
            public void info(String msg, Throwable t) {
                write("INFO", msg, t);
            }

            @Override
            public void error(String msg) {
                write("ERROR", msg, null);
            }

            @Override
            public void error(String msg, Throwable t) {
                write("ERROR", msg, t);
            }

            @Override
            public void error(Throwable t) {
                write("ERROR", String.valueOf(t), null);
            }
        };
    }
}
