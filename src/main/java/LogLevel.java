/**
 * A fixed set of log levels, each holding a numeric rank and a bracketed label that toString
 * returns, for example "[INFO]". The private constructor limits the levels to these constants, and
 * INFO and DEFAULT are aliases of levelInfo.
 */
public class LogLevel
{
	private int value;
	private String label;
	public static final LogLevel levelFine = new LogLevel(1, "FINE");
	public static final LogLevel levelInfo = new LogLevel(2, "INFO");
	public static final LogLevel levelWarning = new LogLevel(3, "WARNING");
	public static final LogLevel levelSevere = new LogLevel(4, "SEVERE");
	public static final LogLevel levelOff = new LogLevel(100, "OFF");
	/**
	 * Other names of levelInfo: the level the classes set by default.
	 */
	public static final LogLevel INFO = levelInfo;
	public static final LogLevel DEFAULT = levelInfo;
	
	private LogLevel(int value, String label)
	{
		this.value = value;
		this.label = "[" + label + "]";
	}
	
	public String toString()
	{
		return label;
	}
}
