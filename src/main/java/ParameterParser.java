/**
 * Looks up named values in one string of semicolon-separated entries: getParameter returns the
 * trimmed text after the first occurrence of the name, up to the next semicolon or the end, and
 * throws IllegalArgumentException when the name is absent.
 */
public class ParameterParser {
	public Logger log = Logger.getLogger("GatewayResponse");
	
	private String source;
	
	public ParameterParser(String source) {
        this.source = source;
        log.setLevel(LogLevel.levelInfo);
	}
	
	public String getParameter(String name) {
		String result = findParameter(source, name);
		if (result != null) {
			return result;
		} else {
			throw new IllegalArgumentException();
		}
	}

	private String findParameter(String source, String name) {
		source = source.trim();
		int index = source.indexOf(name);
        int start = index + name.length();
        if (index == -1) {
            return null;
        }
        // For source "a=1; b=2" and name "b=", index is 5, start is 7 and no semicolon follows, so
        // the result is "2".
        int end = source.indexOf(";", start);
        if (end == -1) {
            end = source.length();
        }
        return source.substring(start, end).trim();
	}
}
