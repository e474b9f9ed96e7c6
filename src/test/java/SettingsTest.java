import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.Test;

/**
 * The settings screens through the app: a choice saved in each, found again after a restart, the
 * preferred destinations seen in the gallery's destination commands, and a destination's saved
 * details filling the details form of an upload in sticky mode 201.
 */
public class SettingsTest {

    @Test
    public void theChoicesOfEverySettingsScreenSurviveARestart() throws Exception {
        Phone.start();
        // the operator's configuration lets this user roam: the home network entry is offered
        String config = new String(Files.readAllBytes(new File("src/main/resources/destinationConfig_UK.xml").toPath()), "UTF-8");
        Files.write(new File(Phone.server, "ugc-config_UK.xml").toPath(),
                config.replace("roamingForbidden=\"true\"", "roamingForbidden=\"false\"").getBytes("UTF-8"));
        // The same file the share tests write to make the user active at the server.
        Files.write(new File(Phone.server, "user.properties").toPath(), "sub=1\n".getBytes("UTF-8"));
        Phone.photo("c:/photos/a.jpg", 320, 240);
        Phone.waitFor(300);
        Phone.command("screenCommand");
        settings();
        // The seven entries of the settings list, in order. open() finds each entry by these
        // texts.
        assertEquals(Arrays.asList(new String[] {"260", "233", "122", "16", "148", "112", "153"}), Phone.texts(Phone.current()));

        open(260);
        pick("Photo album");
        save(139);
        // the details of a destination chosen in the preferences: title, description, Public, a tag
        open(233);
        pick("Album");
        save(95);
        UploadTest.edit("Holiday");
        Phone.key(-2);
        UploadTest.edit("At the sea");
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-6);
        UploadTest.focusTags(Phone.current(), 8);
        Phone.key(-5);
        UploadTest.edit("sea");
        save(139);
        open(122);
        pick("Login album");
        Phone.key(-2);
        Phone.key(-5);
        Phone.type("alice");
        Phone.key(-2);
        Phone.key(-5);
        Phone.type("secret");
        save(139);
        open(16);
        // the note of 168 shows once, however often it is chosen again
        pick("168");
        pick("152");
        // After 152 the focus can rest on another item. At most five ups bring it back to the
        // choice popup.
        for (int i = 0; i < 5 && !"ChoiceGroup".equals(focused(Phone.current()).getClass().getName()); i++) {
            Phone.key(-1);
        }
        pick("168");
        // 113 must appear exactly once after 168 has been chosen twice.
        assertEquals(1, Collections.frequency(Phone.texts(Phone.current()), "113"));
        save(139);
        open(148);
        pick("172");
        save(139);
        // entry 112 shows the details saved; a description cleared there is stored cleared
        open(112);
        assertTrue(Phone.texts(Phone.current()).containsAll(Arrays.asList(new String[] {"Holiday", "At the sea", "sea"})));
        Phone.key(-2);
        // Clears the description. After the restart it must read "", and the upload must send it
        // empty.
        Phone.command("CLEAR_TEXT");
        save(139);
        open(153);
        save(139);

        // Ends the MIDlet and launches it again, so every value checked below comes from storage.
        Phone.call(Phone.midlet(), "destroyApp", new Object[] {Boolean.TRUE});
        Phone.waitLeft();
        Phone.launch();
        settings();
        open(260);
        assertEquals("Photo album", shown(slot(1)));
        assertEquals("Login album", shown(slot(2)));
        back();
        open(122);
        pick("Login album");
        // The password is shown masked, not as typed.
        assertTrue(Phone.texts(Phone.current()).containsAll(Arrays.asList(new String[] {"alice", "******"})));
        back();
        open(16);
        assertEquals("168", shown(Phone.call(Phone.current(), "getFocusedItem", new Object[0])));
        back();
        open(148);
        assertEquals("172", shown(Phone.call(Phone.current(), "getFocusedItem", new Object[0])));
        back();
        open(112);
        assertEquals(Arrays.asList(new String[] {"Title", "Holiday", "Description", "", "Visibility", "Private", "Public",
                "Keywords", "sea", "Add"}), Phone.texts(Phone.current()));
        assertEquals("Public", shown(Phone.call(Phone.current(), "getItem", new Object[] {Integer.valueOf(6)})));
        back();
        open(153);
        assertEquals("168", shown(Phone.call(Phone.current(), "getFocusedItem", new Object[0])));
        back();
        back();
        Phone.waitFor(48); // the main menu's second page
        back();
        // Waits at most 20 x 100 ms for the menu's first page.
        for (int i = 0; i < 20 && !"67".equals(Phone.call(Phone.current(), "getItemLabel", new Object[] {new Integer(0)})); i++) {
            Thread.sleep(100); // to its first page
        }
        Phone.key(-5);
        Phone.waitFor(61);
        List labels = labels();
        // The gallery's first three destination commands follow the slot order saved at 464.
        assertEquals(Arrays.asList(new String[] {"121 Album", "121 Photo album", "121 Login album"}), labels.subList(0, 3));

        // sticky mode 201: the details form of an upload starts from the destination's details
        Phone.key(-5);
        Phone.commandLabeled("121 Album");
        Phone.waitFor("Your photos and videos online.");
        Phone.command("confirmCommand");
        assertTrue(Phone.texts(Phone.waitFor("121 Album")).containsAll(Arrays.asList(new String[] {"Holiday", "sea"})));
        Phone.command("confirmCommand");
        String xml = UploadTest.uploads(1).get(0).toString();
        assertTrue(xml, xml.contains("<title>Holiday</title><description></description><visibilities>"
                + "<visibility id=\"public\" /></visibilities><tags><tag id=\"keywords\">sea</tag></tags>"));
    }

    /** From the main menu to the settings list: "more", then its first entry. */
    static void settings() throws Exception {
        Phone.waitFor(48);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-5);
        Phone.waitFor(139);
    }

    /** Moves down the settings list (which keeps its place) to the entry showing the text and opens it. */
    static void open(int text) throws Exception {
        Object list = Phone.current();
        // Only moves down, at most ten times, and opens whatever is focused if the text is not
        // found. Entries must therefore be opened in list order after settings().
        for (int i = 0; i < 10 && !String.valueOf(text).equals(text(focused(list))); i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Thread.sleep(500);
    }

    /** Opens the focused popup, moves to the entry and takes it. */
    static void pick(String entry) throws Exception {
        Object group = focused(Phone.current());
        Phone.key(-5);
        // focusedIndex is read while the popup is open, because it moves with each key.
        for (int i = 0; i < 10 && !entry.equals(Phone.call(group, "getItemString",
                new Object[] {Phone.field(group, "focusedIndex")})); i++) {
            Phone.key(-2);
        }
        Phone.key(-5);
        Thread.sleep(300);
    }

    /** Saves the settings form shown through its menu's save entry, and waits for the screen. */
    static void save(int next) throws Exception {
        Object form = Phone.current();
        // The first soft key opens the menu. The second takes the entry whose label matches
        // confirmCommand's.
        Phone.key(-6);
        String label = ((Command) Phone.field(Phone.app("Commands"), "confirmCommand")).getLabel();
        for (int i = 0; i < 5 && !label.equals(((Command) Phone.field(focused(Phone.field(form, "menu")), "command")).getLabel()); i++) {
            Phone.key(-2);
        }
        Phone.key(-6);
        Phone.waitFor(next);
    }

    static void back() throws Exception {
        Phone.key(-7);
        Thread.sleep(500);
    }

    /** The popup of a preferred destination slot. */
    static Object slot(int slot) throws Exception {
        // Index 0 is the fixed first slot, so the slots a user sets are 1 and 2.
        return ((Object[]) Phone.field(Phone.app("DestinationSettingsForm"), "slotChoices"))[slot];
    }

    /** The entry a closed popup shows. */
    static String shown(Object group) throws Exception {
        return (String) Phone.field(Phone.field(group, "dropDownChoice"), "value");
    }

    /** The text of a text widget, or null for another widget. */
    static String text(Object widget) throws Exception {
        try {
            return (String) Phone.field(widget, "value");
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    static Object focused(Object screen) throws Exception {
        return Phone.call(screen, "getFocusedItem", new Object[0]);
    }

    /** The labels of the commands of the screen shown. */
    static List labels() throws Exception {
        Vector commands = (Vector) Phone.call(Phone.current(), "getCommands", new Object[0]);
        List labels = new java.util.ArrayList();
        for (int i = 0; i < commands.size(); i++) {
            labels.add(((Command) commands.elementAt(i)).getLabel());
        }
        return labels;
    }
}
