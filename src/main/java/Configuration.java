import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The application configuration bundled as /config.xml: the application name and version, an
 * optional default destination, the products and the themes (postcard frames). The record store
 * manager parses it on the first run and keeps the products and themes as raw records, one
 * record per entry.
 * <p>
 * File format:
 * <pre>
 * &lt;config&gt;
 *   &lt;name&gt;..&lt;/name&gt; &lt;version&gt;..&lt;/version&gt; &lt;destination&gt;..&lt;/destination&gt;
 *   &lt;products&gt;&lt;product name=".." id=".." description=".." type=".." image=".."/&gt;..&lt;/products&gt;
 *   &lt;themes&gt;&lt;theme name=".." id=".." description=".." type=".." image=".."/&gt;..&lt;/themes&gt;
 * &lt;/config&gt;
 * </pre>
 * Each product and theme becomes a String[] of its attributes in the order name (0), id (1),
 * description (2), type (3), image (4, a Base64 PNG); a missing attribute gives "".
 */
public class Configuration {

    /**
     * The attributes of a product or theme, in their String[] order.
     */
    private static final String[] ENTRY_FIELDS = {"name", "id", "description", "type", "image"};

    private Logger log = Logger.getLogger("Configuration");

    private String name = "";

    private String version = "";

    private String destination = "";

    /**
     * Products, each a String[] in the order of ENTRY_FIELDS.
     */
    private Vector products = new Vector(2);

    /**
     * Themes, each a String[] in the order of ENTRY_FIELDS.
     */
    private Vector themes = new Vector(4);

    /**
     * Constructs an empty configuration, to be filled from the record stores.
     */
    public Configuration() {
        log.setLevel(LogLevel.levelInfo);
    }

    /**
     * Parses a configuration file.
     *
     * @param in the content of /config.xml
     */
    public Configuration(InputStream in) throws IOException, XmlPullParserException {
        log.setLevel(LogLevel.levelInfo);
        KXmlParser parser = new KXmlParser();
        // The encoding is passed explicitly, so the parser does not guess it from the stream.
        parser.setInput(in, "UTF-8");
        String text = "";
        int type;
        while ((type = parser.next()) != KXmlParser.END_DOCUMENT) {
            if (type == KXmlParser.START_TAG) {
                // text is cleared at every start tag, so an empty element gives "" rather than the
                // text of the element before it. An empty version after name App would otherwise
                // read App.
                text = "";
                // Products and themes are read whole from the attributes of their start tag. Any
                // child text or elements they have are ignored.
                if (parser.getName().equals("product")) {
                    products.addElement(readEntry(parser));
                } else if (parser.getName().equals("theme")) {
                    themes.addElement(readEntry(parser));
                }
            } else if (type == KXmlParser.TEXT) {
                text = parser.getText().trim();
            } else if (type == KXmlParser.END_TAG) {
                // These names are matched at any depth, and the last such element wins. A
                // product's name attribute is an attribute, not an element, so it never sets the
                // application name.
                if (parser.getName().equals("name")) {
                    name = text;
                } else if (parser.getName().equals("version")) {
                    version = text;
                } else if (parser.getName().equals("destination")) {
                    destination = text;
                }
            }
        }
        log.info("Configuration() name=" + name + ", version=" + version + ", products="
                + products.size() + ", themes=" + themes.size());
    }

    /**
     * The attributes of the current start tag as an entry.
     */
    private String[] readEntry(KXmlParser parser) {
        String[] entry = new String[ENTRY_FIELDS.length];
        for (int i = 0; i < ENTRY_FIELDS.length; i++) {
            // With a null namespace, kXML matches the attribute in any namespace. A missing
            // attribute becomes "", so writeUTF in toRecords never gets null.
            String value = parser.getAttributeValue(null, ENTRY_FIELDS[i]);
            entry[i] = (value == null) ? "" : value;
        }
        return entry;
    }

    /**
     * Record layout of one entry: int count, then each field (writeUTF).
     */
    private static byte[][] toRecords(Vector entries) throws IOException {
        byte[][] records = new byte[entries.size()][];
        for (int i = 0; i < records.length; i++) {
            String[] entry = (String[]) entries.elementAt(i);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The count goes first so fromRecords knows how many strings follow. Parsed entries
            // always hold five, but fromRecords accepts any count.
            out.writeInt(entry.length);
            for (int j = 0; j < entry.length; j++) {
                // writeUTF limits each field to 65535 encoded bytes. A longer field, such as a
                // large Base64 image, throws UTFDataFormatException.
                out.writeUTF(entry[j]);
            }
            // Closing flushes the DataOutputStream, so toByteArray sees every field.
            out.close();
            records[i] = bytes.toByteArray();
        }
        return records;
    }

    /**
     * Reads every record of the enumeration back into an entry, in the layout toRecords writes.
     */
    private static Vector fromRecords(RecordEnumeration records)
            throws IOException, RecordStoreException {
        // numRecords only sizes the Vector. The loop below still stops at hasNextElement.
        Vector entries = new Vector(records.numRecords());
        while (records.hasNextElement()) {
            // Entries come back in the order of the enumeration the caller built, which need not
            // be the order getProducts wrote.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
            // A record not written by toRecords gives a wrong count and ends in EOFException.
            String[] entry = new String[in.readInt()];
            for (int j = 0; j < entry.length; j++) {
                entry[j] = in.readUTF();
            }
            in.close();
            entries.addElement(entry);
        }
        return entries;
    }

    /**
     * @return one record per product
     */
    public byte[][] getProducts() throws IOException {
        return toRecords(products);
    }

    /**
     * @return one record per theme
     */
    public byte[][] getThemes() throws IOException {
        return toRecords(themes);
    }

    /**
     * Replaces the products with the records of the product store.
     */
    public void loadProducts(RecordEnumeration records) throws IOException, RecordStoreException {
        // This replaces the parsed products rather than adding to them.
        products = fromRecords(records);
    }

    /**
     * Replaces the themes with the records of the theme store.
     */
    public void loadThemes(RecordEnumeration records) throws IOException, RecordStoreException {
        // This replaces the parsed themes rather than adding to them.
        themes = fromRecords(records);
    }

    /**
     * @return the themes, each a String[]: name, id, description, type, Base64 image
     */
    public Vector getAlbums() {
        // This returns the themes Vector itself. A change the caller makes to it changes the
        // configuration's themes.
        return themes;
    }

    /**
     * @param name the application name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the application name
     */
    public String getName() {
        return name;
    }

    /**
     * @param version the application version
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * @return the application version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param destination the default destination id
     */
    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * @return the default destination id; "" when none is set
     */
    public String getDestination() {
        return destination;
    }

    /**
     * @return true when a default destination is set
     */
    public boolean hasDestination() {
        // setDestination may store null. getDestination then returns null, not "", so this test is
        // the one to use.
        return destination != null && destination.length() > 0;
    }
}
