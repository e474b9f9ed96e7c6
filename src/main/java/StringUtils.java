import java.util.Vector;

/**
 * String helpers CLDC lacks.
 */
public class StringUtils {

    /**
     * The parts of the text between the separators, e.g. "40,60" gives {"40", "60"}.
     */
    public static String[] split(String text, char separator) {
        // Separators at the ends or side by side give empty parts: ",a," gives {"", "a", ""}, and
        // "" gives {""}.
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
