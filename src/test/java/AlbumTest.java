import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The user's albums, through the app in the emulator against the server stand-in: the gallery's
 * select command syncs them and lists them, the choice is kept; and the main menu's view-album
 * entry opens the chosen destination's album address in the phone's browser.
 */
public class AlbumTest {

    @Test
    public void theServersAlbumsAreListedAndChosenAndTheOnlineAlbumOpensInTheBrowser() throws Exception {
        Phone.start();
        // The server's album list is set before the app starts and syncs it.
        albums("a1|Holidays|public|3\na2|Family|private|5\n");
        Phone.waitFor(300);
        Phone.command("screenCommand");
        Phone.photo("c:/photos/album.jpg", 320, 240);
        openAlbumList();
        assertEquals(map(new Object[] {"143", Boolean.TRUE, "Holidays", Boolean.FALSE, "Family", Boolean.FALSE}),
                albumList());
        // tick Holidays
        while (!((Boolean) Phone.field(item("Holidays"), "focused")).booleanValue()) {
            // Moves until the Holidays entry has focus; an entry that is never reached keeps the
            // loop running.
            Phone.key(-2);
        }
        Phone.key(-5);
        Phone.command("confirmCommand");
        Phone.waitFor(61);
        Phone.commandLabeled("85");
        Phone.waitFor(207);
        assertEquals(map(new Object[] {"143", Boolean.TRUE, "Holidays", Boolean.TRUE, "Family", Boolean.FALSE}),
                albumList());
        Phone.command("exitCommand");
        Phone.waitFor(61);

        // an album added on the server comes with the next run's sync
        albums("a1|Holidays|public|3\na2|Family|private|5\na3|Wedding\n");
        // A new launch runs the sync again, so the third album appears, although its line has only
        // an id and a name.
        Phone.launch();
        openAlbumList();
        // After the relaunch, the list is expected to show no entry ticked.
        assertEquals(map(new Object[] {"143", Boolean.TRUE, "Holidays", Boolean.FALSE, "Family", Boolean.FALSE,
                "Wedding", Boolean.FALSE}), albumList());
        Phone.command("exitCommand");
        Phone.waitFor(61);

        // the online album of the destination "Album"
        Phone.command("exitCommand");
        Phone.waitFor(48);
        Phone.key(-2);
        Phone.key(-5);
        Object list = Phone.waitFor(250);
        assertTrue(Phone.texts(list).containsAll(Arrays.asList(new String[] {"Album", "Postcards", "Photo album"})));
        while (!"Album".equals(Phone.call(Phone.call(list, "getSelectedItem", new Object[0]), "getText",
                new Object[0]))) {
            // Moves through the menu until Album is the selected entry.
            Phone.key(-2);
        }
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // The emulator prints the URL that the app asks the phone to open, so the output is
        // captured here.
        System.setOut(new PrintStream(seen, true));
        try {
            Phone.command("okCommand");
            Phone.waitFor(48);
        } finally {
            // System.out is restored even when the command fails, so later tests print normally.
            System.setOut(out);
        }
        assertTrue(seen.toString(), seen.toString().contains(
                "MIDlet requests that the device handle the following URL: http://localhost/album/PB"));
    }

    /**
     * The user's albums at the server.
     */
    private static void albums(String lines) throws Exception {
        // Overwrites the file on each call, so each list replaces the one before.
        Files.write(new File(Phone.server, "albums.txt").toPath(), lines.getBytes("UTF-8"));
    }

    /**
     * From the main menu, the gallery (its photo shown), then its select command: the album list.
     */
    private static void openAlbumList() throws Exception {
        Phone.waitFor(48);
        Phone.allowReflection();
        Phone.key(-5);
        Phone.waitFor("album.jpg");
        Phone.commandLabeled("85");
        Phone.waitFor(207);
    }

    /**
     * The album list's entries and whether each is ticked.
     */
    private static Map albumList() throws Exception {
        // Keys are the entry texts, so two entries with the same text keep only the last tick.
        Map entries = new HashMap();
        for (int i = 0; i < ((Object[]) Phone.call(Phone.field(Phone.current(), "listCore"), "getItems",
                new Object[0])).length; i++) {
            Object entry = Phone.call(Phone.current(), "getItem", new Object[] {new Integer(i)});
            entries.put(Phone.call(entry, "getText", new Object[0]), Phone.field(entry, "selected"));
        }
        return entries;
    }

    private static Object item(String label) throws Exception {
        Object[] items = (Object[]) Phone.call(Phone.field(Phone.current(), "listCore"), "getItems", new Object[0]);
        for (int i = 0; i < items.length; i++) {
            if (label.equals(Phone.call(items[i], "getText", new Object[0]))) {
                return items[i];
            }
        }
        // Fails the test when no entry carries the label.
        throw new AssertionError("no entry " + label);
    }

    /**
     * pairs holds key, value, key, value; an odd length throws ArrayIndexOutOfBoundsException.
     */
    private static Map map(Object[] pairs) {
        Map map = new HashMap();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }
}
