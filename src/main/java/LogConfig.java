/**
 * The logging level the model sets at start.
 */
public class LogConfig {
    /**
     * This starts at LogLevel.DEFAULT until something assigns another level.
     */
    public static LogLevel level = LogLevel.DEFAULT;
}
