import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

/**
 * The UI texts, looked up by number from the language table <code>/&lt;locale&gt;.loc</code>
 * (one <code>number=text</code> entry a line, UTF-8). Until a table is loaded the default table
 * answers, so commands and static fields built before the language is chosen get their texts.
 */
public class Strings {

    /**
     * The table answering before any load.
     */
    private static final String DEFAULT_TABLE = "/en_UK.loc";

    private static Hashtable table;

    /**
     * Loads the language table at the given resource path; it replaces the one loaded before.
     */
    public static synchronized void load(String path) throws IOException {
        // A missing resource is reported as IOException, which get() turns into an empty table.
        InputStream in = Strings.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException("No language table " + path);
        }
        Hashtable entries = new Hashtable();
        // The file is read as UTF-8, whatever the platform default is.
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = reader.read();
                // The last line needs no line feed: the end of the stream ends it too.
                if (c == '\n' || c == -1) {
                    // trim also drops the carriage return of CRLF lines.
                    String entry = line.toString().trim();
                    int separator = entry.indexOf('=');
                    // Lines with no '=' or with '=' first are skipped; the text after '=' keeps
                    // its spaces.
                    if (separator > 0) {
                        // A key that is not a number throws NumberFormatException out of load, and
                        // the table loaded before stays.
                        entries.put(Integer.valueOf(entry.substring(0, separator).trim()),
                                entry.substring(separator + 1));
                    }
                    line.setLength(0);
                } else {
                    line.append((char) c);
                }
            } while (c != -1);
        } finally {
            reader.close();
        }
        // The table is swapped in only after the whole file is read, so get never sees a
        // half-filled one.
        table = entries;
    }

    /**
     * The text with the given number, or "" when the table has none.
     */
    public static synchronized String get(int id) {
        // When the default table is missing, an empty one takes its place, so later calls return
        // "" without trying again.
        if (table == null) {
            try {
                load(DEFAULT_TABLE);
            } catch (IOException e) {
                table = new Hashtable();
            }
        }
        String text = (String) table.get(new Integer(id));
        return text == null ? "" : text;
    }

    /**
     * Same as get(int).
     */
    public static String getString(int id) {
        return get(id);
    }

    /**
     * The text with the given number, its <code>{0}</code> replaced by the value.
     */
    public static String get(int id, String value) {
        String text = get(id);
        // Only the first {0} is replaced: "{0} photos" with "3" gives "3 photos".
        int index = text.indexOf("{0}");
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + value + text.substring(index + 3);
    }

    /**
     * Same as get(int, String).
     */
    public static String format(int id, String value) {
        return get(id, value);
    }
}
