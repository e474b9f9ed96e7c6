import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.junit.Test;
import org.kxml2.io.KXmlParser;

/**
 * The pull parser reads a destination configuration the way the model's loops do: start tags
 * with their attributes, text, end tags, then the end of the document.
 */
public class XmlParserTest {

    @Test
    public void readsAttributesEntitiesAndTextUpToTheEnd() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><configuration>"
                + "<urlPattern>http://localhost</urlPattern>"
                + "<target id=\"PB\" name=\"Photos &amp; videos\" authType=\"1\"/></configuration>";
        KXmlParser parser = new KXmlParser();
        parser.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), "UTF-8");
        Hashtable attributes = new Hashtable();
        String text = "";
        String urlPattern = null;
        int type;
        while ((type = parser.next()) != 1) {
            if (type == 2 && parser.getName().equals("target")) {
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
            } else if (type == 4) {
                text = parser.getText();
            } else if (type == 3 && parser.getName().equals("urlPattern")) {
                urlPattern = text;
            }
        }
        assertTrue(parser.getEventType() == KXmlParser.END_DOCUMENT);
        assertEquals("http://localhost", urlPattern);
        assertEquals("Photos & videos", attributes.get("name"));
        assertEquals("1", attributes.get("authType"));
    }
}
