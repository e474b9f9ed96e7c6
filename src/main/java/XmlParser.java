import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML pull parser the model reads server documents and /config.xml with: kXML 2, with the
 * two calls its callers add.
 */
public class XmlParser extends KXmlParser {

    /**
     * Same as setInput.
     */
    public void parse(InputStream is, String encoding) throws XmlPullParserException {
        setInput(is, encoding);
    }

    /**
     * True once the end of the document is reached.
     */
    public boolean isCompleted() throws XmlPullParserException {
        return getEventType() == END_DOCUMENT;
    }
}
