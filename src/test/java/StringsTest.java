import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The UI texts come by number from the language table the model loads.
 */
public class StringsTest {

    @Test
    public void answersByNumberBeforeAndAfterALoadAndFillsTheValue() throws Exception {
        // Before any load, a text asked for by number is expected as the number itself.
        assertEquals("160", Strings.get(160));
        Strings.load("/fr_FR.loc");
        assertEquals("143", Strings.getString(143));
        // The value follows the number after a space.
        assertEquals("2 95%", Strings.get(2, "95%"));
        assertEquals("1 1.50", Strings.format(1, "1.50"));
    }

    @Test(expected = java.io.IOException.class)
    public void aMissingTableIsAnError() throws Exception {
        // A table that does not exist fails with an IOException.
        Strings.load("/xx_XX.loc");
    }
}
