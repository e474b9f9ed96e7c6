/*
 * Drives the emulated phone from its first screen through the main menu with the Phone helper:
 * each step sends a command or key, then polls until the expected title, text or list labels show.
 * The one test opens each entry of two menu pages and the MIDlet's own menu. It collects the URLs
 * the platform is asked to open through a log appender. It ends by leaving the app while a large
 * video upload runs, then checks the server holds only partial files. The helpers read the list's
 * private listCore field, so they run after Phone.allowReflection.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The main menu, About, the feature menu and exit, with and without a pending upload.
 */
public class MainMenuTest {

    @Test
    public void everyEntryOpensItsScreenAndExitAsks() throws Exception {
        // Synchronized because the appender adds from whichever thread logs, while the test reads
        // the list after a sleep.
        final List urls = Collections.synchronizedList(new ArrayList());
        org.microemu.log.Logger.addAppender(event -> {
            String m = event.getMessage();
            if (m != null && m.indexOf("handle the following URL: ") != -1) {
                // The URL is the text after "URL: ", which starts 5 characters past that marker's
                // index.
                urls.add(m.substring(m.indexOf("URL: ") + 5).trim());
            }
        });
        Phone.start();
        Phone.waitFor(300);
        Phone.command("screenCommand");
        Phone.waitFor(48);
        Phone.allowReflection();
        menu("[67, 250, 232]");

        open(0, 61);
        Phone.command("exitCommand");
        Phone.waitFor(48);
        open(1, 250);
        Phone.command("exitCommand");
        Phone.waitFor(48);
        // Entry 2 with OK turns to the second menu page, checked next by its three labels.
        select(2);
        Phone.command("okCommand");
        menu("[139, 301, 10]");

        open(0, 139);
        Phone.command("exitCommand");
        Phone.waitFor(48);
        // Two rounds show that opening the screen again, and restarting its controller each time,
        // still leaves exactly one "94" text.
        for (int i = 0; i < 2; i++) {
            Displayable about = open(2, 10);
            // shown again by its controller (as the provision alert does): still one text
            Phone.call(Phone.field(Phone.midlet(), "currentController"), "startController", new Object[0]);
            assertEquals(1, Collections.frequency(Phone.texts(about), "94"));
            Phone.command("exitCommand");
            Phone.waitFor(48);
        }

        assertEquals("[52, 73, 32, 253]", labels(open(1, 301)));
        // Each of the four entries ends in a platform request; their URLs must be logged in entry
        // order.
        for (int i = 0; i < 4; i++) {
            select(i);
            Phone.command("okCommand");
        }
        // Gives the appender time to record the last request before the list is read.
        Thread.sleep(500);
        assertEquals("[http://localhost/update, http://localhost/update/check, http://localhost/help,"
                + " http://localhost/album]", urls.toString());
        Phone.command("exitCommand");
        menu("[139, 301, 10]");

        Phone.command("exitCommand");
        menu("[67, 250, 232]");
        // backCommand leads to the screen titled 58, and secondaryBackCommand from there comes
        // back to the same menu.
        Phone.command("backCommand");
        Phone.waitFor(58);
        Phone.command("secondaryBackCommand");
        menu("[67, 250, 232]");

        // the MIDlet's own menu, shown when no main controller runs: each info screen goes back
        String[] infos = {"settingsCommand", "infoCommand", "helpCommand"};
        int[] titles = {69, 13, 81};
        for (int i = 0; i < infos.length; i++) {
            // The menu is built and shown directly, so the test reaches it without a running
            // controller.
            Phone.call(Phone.midlet(), "showDisplayable", new Object[] {Phone.call(Phone.midlet(), "createMainMenu", new Object[0])});
            Phone.waitFor(273);
            Phone.command(infos[i]);
            Phone.waitFor(titles[i]);
            Phone.command("exitCommand");
            menu("[67, 250, 232]");
        }

        // 8 << 20 is 8,388,608 bytes, filled from a fixed seed so the file is the same on every
        // run.
        byte[] video = new byte[8 << 20];
        new Random(1).nextBytes(video);
        Files.write(new File(Phone.home, ".microemulator/filesystem/c:/videos/v.3gp").toPath(), video);
        open(0, 61);
        Phone.waitFor("v.3gp");
        mark(1);
        Phone.commandLabeled("121 Album");
        Phone.waitFor("Your photos and videos online.");
        Phone.command("confirmCommand");
        Phone.waitFor("Title");
        Phone.command("confirmCommand");
        Phone.waitFor(87);
        Phone.waitFor("v.3gp");
        Phone.command("exitCommand");
        menu("[67, 250, 232]");
        Phone.command("backCommand");
        Phone.waitFor(47);
        Phone.command("secondaryBackCommand");
        menu("[67, 250, 232]");
        Phone.command("backCommand");
        Phone.waitFor(47);
        // Leaving while the video is still on its way: no upload is finished, and its partial
        // files stay at the server.
        Phone.command("screenCommand");
        Phone.waitLeft();
        assertEquals("[]", Arrays.toString(new File(Phone.server, "uploads").list()));
        // The TreeSet sorts the listing, since File.list gives no fixed order.
        assertEquals("[1.media, 1.properties, 1.xml]", new TreeSet(Arrays.asList(new File(Phone.server, "partial").list())).toString());
    }

    /**
     * Marks the gallery's focused item with the fire key, pressed again while the gallery had not
     * taken it, until the given number of items is marked.
     */
    private static void mark(int marked) throws Exception {
        Object model = Phone.call(Phone.app("ModelFacade"), "getInstance", new Object[0]);
        // At most 10 presses, 500 ms apart, so about 5 s before the count is asserted.
        for (int i = 0; i < 10 && ((Integer) Phone.call(model, "countMarked", new Object[0])).intValue() < marked; i++) {
            Phone.key(-5);
            Thread.sleep(500);
        }
        assertEquals(Integer.valueOf(marked), Phone.call(model, "countMarked", new Object[0]));
    }

    /**
     * Waits up to 20 s for the main menu page with the given entries.
     */
    private static void menu(String entries) throws Exception {
        String shown = null;
        // 200 polls of 100 ms give the 20 s; shown stays null while the current screen is not
        // titled "48".
        for (int i = 0; i < 200 && !entries.equals(shown); i++) {
            Thread.sleep(100);
            Displayable d = Phone.current();
            shown = d != null && "48".equals(d.getTitle()) ? labels(d) : null;
        }
        assertEquals(entries, shown);
    }

    /**
     * Picks the menu entry and waits for the screen with the given title or text.
     */
    private static Displayable open(int index, int textId) throws Exception {
        select(index);
        Phone.command("okCommand");
        return Phone.waitFor(textId);
    }

    /**
     * Moves the list's focus to the entry, with the keys.
     */
    private static void select(int index) throws Exception {
        Object list = Phone.field(Phone.current(), "listCore");
        // Key -1 lowers the selected index and -2 raises it. The index is read again after each
        // press, so the loops stop on the entry. index must be a valid entry of the list.
        while (((Integer) Phone.call(list, "getSelectedIndex", new Object[0])).intValue() > index) {
            Phone.key(-1);
        }
        while (((Integer) Phone.call(list, "getSelectedIndex", new Object[0])).intValue() < index) {
            Phone.key(-2);
        }
    }

    /**
     * The labels of the list's entries.
     */
    private static String labels(Displayable list) throws Exception {
        List labels = new ArrayList();
        Object core = Phone.field(list, "listCore");
        // The count comes from listCore, but each label is read from the list itself by position.
        int count = ((Integer) Phone.call(core, "size", new Object[0])).intValue();
        for (int i = 0; i < count; i++) {
            labels.add(Phone.call(list, "getItemLabel", new Object[] {Integer.valueOf(i)}));
        }
        return labels.toString();
    }
}
