// Stand-in for the host platform: a logger.
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void info(String msg);

    void info(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);

    default void debug(String format, Object... args) {
        debug(String.format(format.replace("{}", "%s"), args));
    }

    default void error(String format, Object... args) {
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        String msg = String.format(format.replace("{}", "%s"), args);
        if (t == null) {
            error(msg);
        } else {
            error(msg, t);
        }
    }

    default void info(String format, Object... args) {
        info(String.format(format.replace("{}", "%s"), args));
    }
}
