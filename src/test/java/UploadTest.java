import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The upload job: marked photos and a video go to a destination without login and to one with
 * login, with the details typed in the details form, and arrive whole at the server stand-in.
 */
public class UploadTest {

    @Test
    public void markedPhotosAndVideoReachBothDestinationsWithTheirDetails() throws Exception {
        // Each run starts from a fresh phone, so the files below must be in place before the
        // gallery opens.
        Phone.start();
        File a = Phone.photo("c:/photos/a.jpg", 320, 240);
        File b = Phone.photo("c:/photos/b.jpg", 200, 300);
        File v = video("c:/videos/v.3gp", 50000);
        // Not yet provisioned: the first upload activates the user.
        write(new File(Phone.server, "user.properties"), "sub=0\nroaming=0\n");
        // This is the account for the LA destination used by the second round. The password
        // "wrong" typed in wrongLogin is not in it, so that login fails.
        write(new File(Phone.server, "accounts.txt"), "LA user password\n");
        Phone.toGallery();

        markAll();
        Phone.commandLabeled("121 Album");
        Phone.waitFor("Your photos and videos online.");
        Phone.command("confirmCommand");
        Object form = Phone.waitFor("121 Album");
        // Right on the preview shows the next item, with its own title.
        Phone.key(-4);
        assertTrue(Phone.texts(form).contains("b.jpg"));
        // A cleared title falls back to the file's name; clearing leaves the focus on the preview.
        Phone.key(-2);
        Phone.command("CLEAR_TEXT");
        Phone.key(-2);
        Phone.key(-2);
        edit("At the sea");
        // Visibility: open the pop-up, down to "Public", select with the left soft key.
        Phone.key(-2);
        Phone.key(-5);
        Phone.key(-2);
        Phone.key(-6);
        // Tags: fire on "Add" adds a field, fire on the field opens its editor.
        focusTags(form, 10);
        Phone.key(-5);
        edit("sea");
        Phone.key(-2);
        Phone.key(-5);
        edit("sand");
        Phone.command("confirmCommand");

        // The server numbers uploads in the order they finish: a, b, v give 1.jpg, 2.jpg and
        // 3.3gp. The description typed once applies to every item, while each title stays its own.
        List xml = uploads(3);
        assertTrue(xml.get(1).toString(), xml.get(1).toString().contains("<destination id=\"PB\">"
                + "<username></username><pw></pw></destination></destinations><mimeType>image/jpeg</mimeType>"
                + "<title>b.jpg</title><description>At the sea</description><visibilities><visibility id=\"public\" />"
                + "</visibilities><tags><tag id=\"keywords\">sea</tag><tag id=\"keywords\">sand</tag></tags>"));
        // The title of a was never edited, so it shows the file name.
        assertTrue(xml.get(0).toString().contains("<title>a.jpg</title><description>At the sea</description>"));
        assertTrue(xml.get(2).toString().contains("<mimeType>video/3gpp</mimeType><title>v.3gp</title>"));
        assertArrayEquals(Files.readAllBytes(a.toPath()), received("1.jpg"));
        assertArrayEquals(Files.readAllBytes(b.toPath()), received("2.jpg"));
        assertArrayEquals(Files.readAllBytes(v.toPath()), received("3.3gp"));
        // The items show their progress: the video is marked sent.
        Object model = Phone.field(Phone.app("ModelFacade"), "instance");
        Object[] locator = {"file:///c:/videos/v.3gp"};
        // This polls for up to 50 × 100 ms = 5 s, because the status is set after the upload file
        // appears.
        for (int i = 0; i < 50 && !Integer.valueOf(23).equals(Phone.call(model, "getMediaStatus", locator)); i++) {
            Thread.sleep(100);
        }
        assertEquals(Integer.valueOf(23), Phone.call(model, "getMediaStatus", locator));

        // The gallery comes back once the "upload started" alert closes and the uploads are done.
        Thread.sleep(4000);
        Phone.waitFor(61);
        markAll();
        wrongLogin();
        Phone.command("screenCommand");
        // This reopens the same login form that wrongLogin filled, this time with the password
        // listed in accounts.txt.
        Phone.waitFor(102);
        edit("user");
        Phone.key(-2);
        edit("password");
        Phone.command("confirmCommand");
        form = Phone.waitFor("121 Login album");
        Phone.key(-2);
        edit("Trip");
        focusTags(form, 10);
        Phone.key(-5);
        edit("gone");
        // Clear all drops the group's tags.
        Phone.command("CLEAR_ALL");
        Phone.command("confirmCommand");

        xml = uploads(6);
        // The expected pw comes from the app's own encryptPassword, so the test holds whatever
        // encoding it uses. Index 3 is the fourth upload, the first item of the second round. Its
        // visibility was left untouched, and CLEAR_ALL emptied its tags.
        assertTrue(xml.get(3).toString(), xml.get(3).toString().contains("<destination id=\"LA\"><username>user"
                + "</username><pw>" + Phone.call(Phone.app("ApiRequest"), "encryptPassword", new Object[] {"password"})
                + "</pw></destination></destinations><mimeType>image/jpeg</mimeType><title>Trip</title>"
                + "<description></description><visibilities><visibility id=\"private\" /></visibilities><tags></tags>"));
        // Numbering goes on across rounds, so the video is the sixth upload.
        assertArrayEquals(Files.readAllBytes(v.toPath()), received("6.3gp"));
    }

    /** Marks the gallery's three items, from the top. */
    private static void markAll() throws Exception {
        // Three presses up bring focus to the top item, as long as it started no more than three
        // items down.
        for (int i = 0; i < 3; i++) {
            Phone.key(-1);
        }
        for (int i = 0; i < 3; i++) {
            Phone.key(-5);
            // The pause lets each mark register before focus moves on.
            Thread.sleep(500);
            Phone.key(-2);
        }
        Object model = Phone.field(Phone.app("ModelFacade"), "instance");
        // The destination command acts on the marked entities, so all three must be marked before
        // it is chosen.
        assertEquals(3, ((Vector) Phone.call(model, "getUploadableEntities", new Object[0])).size());
    }

    /**
     * Picks the login album for the marked items, reads its description and answers its login
     * form with a wrong password: the failure alert shows.
     */
    static void wrongLogin() throws Exception {
        Phone.commandLabeled("121 Login album");
        Phone.waitFor("Needs your username and password.");
        Phone.command("confirmCommand");
        Phone.waitFor(102);
        edit("user");
        Phone.key(-2);
        edit("wrong");
        Phone.command("confirmCommand");
        Phone.waitFor(83);
    }

    /** Opens the focused text field's editor and types the text in. */
    static void edit(String text) throws Exception {
        Phone.key(-5);
        // The pause lets the editor open. The assertion catches focus resting on an item that
        // opens no text editor.
        Thread.sleep(300);
        assertTrue(Phone.current() instanceof TextBox);
        Phone.type(text);
    }

    /** Moves down to the form's tag group, its item at the index. */
    static void focusTags(Object form, int index) throws Exception {
        Object tags = Phone.call(form, "getItem", new Object[] {Integer.valueOf(index)});
        // This takes at most three presses. The check uses identity, so only that exact item
        // counts.
        for (int i = 0; i < 3 && Phone.call(form, "getFocusedItem", new Object[0]) != tags; i++) {
            Phone.key(-2);
        }
        assertTrue(Phone.call(form, "getFocusedItem", new Object[0]) == tags);
    }

    /** Waits for the given number of finished uploads and returns their XML documents in order. */
    static List uploads(int count) throws Exception {
        File done = new File(Phone.server, "uploads");
        // This waits up to 300 × 100 ms = 30 s, and only for the last file. Files 1 to count are
        // then read, so a later call returns the earlier rounds as well.
        for (int i = 0; i < 300 && !new File(done, count + ".xml").exists(); i++) {
            Thread.sleep(100);
        }
        List xml = new ArrayList();
        for (int i = 1; i <= count; i++) {
            xml.add(new String(Files.readAllBytes(new File(done, i + ".xml").toPath()), "UTF-8"));
        }
        return xml;
    }

    /** The bytes of a finished upload's media file at the server. */
    static byte[] received(String name) throws Exception {
        return Files.readAllBytes(new File(Phone.server, "uploads/" + name).toPath());
    }

    /** A video file of the given size in the phone. */
    static File video(String path, int size) throws Exception {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // The bytes run 0, 7, 14 and so on, wrapping at 256 (i = 37 gives 3). Shifted or cut
            // bytes therefore fail assertArrayEquals.
            bytes[i] = (byte) (i * 7);
        }
        File file = new File(Phone.home, ".microemulator/filesystem/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Writes a data file of the server stand-in at once, as it may read it at any time. */
    static void write(File file, String text) throws Exception {
        // The temporary file sits in the same directory, so the move is a rename within one file
        // system. ATOMIC_MOVE throws instead of copying where a rename cannot be atomic.
        File next = new File(file.getPath() + ".next");
        Files.write(next.toPath(), text.getBytes("UTF-8"));
        Files.move(next.toPath(), file.toPath(), java.nio.file.StandardCopyOption.ATOMIC_MOVE);
    }
}
