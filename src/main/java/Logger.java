/**
 * Logging is disabled: every logging call is a no-op.
 */
public final class Logger {
    /**
     * There is one shared instance, and getLogger hands it out for every name, so all loggers in
     * the program are the same object.
     */
    private static Logger instance = new Logger();


    public Logger() {

    }


    public static final Logger getLogger(String name) {
        return instance;
    }


    public static final void info(String msg) {
    }

    public static final void error(String msg) {
    }

    public static final void debug(String msg) {
    }

    public static final void warn(String msg) {
    }

    /**
     * setLevel does nothing, so the levels that callers set have no effect.
     */
    public static final void setLevel(LogLevel level) {
    }
}
