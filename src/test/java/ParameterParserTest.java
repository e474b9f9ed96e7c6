import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The server answers in "Key: value; Key: value" text, read by ParameterParser.
 */
public class ParameterParserTest {

    @Test
    public void readsEachValueUpToTheNextSemicolonOrTheEnd() {
        // The spaces around the text show that values come back trimmed, and each key is asked for
        // with its colon.
        ParameterParser reply = new ParameterParser(" Upload: 20400; Id: 17 ");
        assertEquals("20400", reply.getParameter("Upload:"));
        assertEquals("17", reply.getParameter("Id:"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aMissingKeyIsRefused() {
        new ParameterParser("Sub: 1; Locale: en_UK").getParameter("Auth:");
    }
}
