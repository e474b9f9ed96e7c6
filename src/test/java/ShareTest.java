/*
 * Drives the app as a share target in the emulator: a one-time setup runs the app once and stops
 * it, then each test registers a shared media URL with Phone.share, launches the app, walks its
 * screens and checks the files the server saved under uploads. The end of every share request is
 * read from standard output, which the setup copies into a buffer that finishes() searches. The
 * first test expects totals of 1, 2 and 3; the second counts from the total it finds first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A photo or video shared from another app: the app is launched as its share target, the
 * content-handler stand-in hands it the media URL, and the app ends the request with the stand-in.
 */
public class ShareTest {

    /** What this JVM printed since the phone started: the stand-ins' lines. */
    private static ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private static final String FINISHED = "content handler: request finished with status 5 (OK)";

    /**
     * A phone whose user has run the app once (terms accepted, user active at the server, so the
     * destination update is done) and has a memory card with its camera folder (e:/dcim).
     */
    @BeforeClass
    public static void aPhoneThatRanTheAppOnce() throws Exception {
        // Keeps the real console stream so each byte still reaches it while also going into
        // printed, whichever thread prints.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                printed.write(b);
            }
        }, true));
        // The user file is written before the splash is awaited, so the first run already finds an
        // active user; accepting the terms with screenCommand reaches the main menu (48).
        Phone.start();
        Files.write(new File(Phone.server, "user.properties").toPath(), "sub=1\n".getBytes("UTF-8"));
        // The camera folder must exist because the shared copies of the second test land in
        // e:/dcim/temp.
        new File(Phone.home, ".microemulator/filesystem/e:/dcim").mkdirs();
        Phone.waitFor(300);
        Phone.command("screenCommand");
        Phone.waitFor(48);
        // Stopped here so that each test starts the app itself with Phone.launch after registering
        // its share.
        Phone.call(Phone.midlet(), "destroyApp", new Object[] {Boolean.TRUE});
        Phone.waitLeft();
    }

    @Test
    public void aPhotoSharedToAChosenDestinationIsRememberedForTheNextShare() throws Exception {
        File first = Phone.photo("c:/photos/first.jpg", 320, 240);
        Phone.share("file:///c:/photos/first.jpg");
        Phone.launch();
        Displayable choice = Phone.waitFor("173 Album");
        assertEquals(Arrays.asList(new String[] {"173 Album", "173 Postcards", "173 Login album", "139", " 222"}),
                Phone.texts(choice));
        // Six presses down reach the remember-my-selection entry and six up return to the first
        // entry, Album.
        keys(-2, 6);
        Phone.key(-5); // remember my selection
        keys(-1, 6);
        Phone.key(-5); // Album
        Phone.waitFor("36 Album. 151");
        Phone.waitLeft();
        assertEquals(1, finishes());
        // Server upload names count up per upload, so this first share is 1.jpg and the next
        // 2.jpg.
        assertArrayEquals(Files.readAllBytes(first.toPath()), upload("1.jpg"));

        File second = Phone.photo("c:/photos/second.jpg", 200, 100);
        Phone.share("file:///c:/photos/second.jpg");
        // No choice screen this time: the remembered destination takes the photo straight to the
        // confirmation.
        Phone.launch();
        Phone.waitFor("36 Album. 151");
        Phone.waitLeft();
        assertEquals(2, finishes());
        assertArrayEquals(Files.readAllBytes(second.toPath()), upload("2.jpg"));
        assertTrue(new String(upload("2.xml"), "UTF-8").indexOf("<destination id=\"PB\">") > 0);

        // A photo shared from the camera's folder, which the gallery does not list, is taken for
        // none of the gallery's photos.
        File camera = Phone.photo("e:/dcim/cam.jpg", 160, 120);
        Phone.share("file:///e:/dcim/cam.jpg");
        Phone.launch();
        Phone.waitFor("36 Album. 151");
        // The media entities are read while the app still runs, before it leaves.
        Map entities = (Map) Phone.call(Phone.field(Phone.app("ModelFacade"), "instance"), "getMediaEntities", new Object[0]);
        Phone.waitLeft();
        assertEquals(3, finishes());
        assertArrayEquals(Files.readAllBytes(camera.toPath()), upload("3.jpg"));
        // Neither gallery photo holds a temp entity, so the camera file was not matched to either.
        assertEquals(null, Phone.call(entities.get("file:///c:/photos/first.jpg"), "getTempEntity", new Object[0]));
        assertEquals(null, Phone.call(entities.get("file:///c:/photos/second.jpg"), "getTempEntity", new Object[0]));
    }

    @Test
    public void aVideoTooLargeForUploadIsRefusedAndACancelledShareLeavesNoCopy() throws Exception {
        int before = finishes();
        RandomAccessFile big = new RandomAccessFile(new File(Phone.home, ".microemulator/filesystem/c:/videos/big.3gp"), "rw");
        // setLength makes an 11 MB file without writing its bytes; the refusal screen (119) shows
        // and no temp copy is made.
        big.setLength(11 * 1024 * 1024);
        big.close();
        Phone.share("file:///c:/videos/big.3gp");
        Phone.launch();
        Phone.waitFor(119);
        assertFalse(temp("big.tmp").exists());
        Phone.command("confirmCommand");
        Phone.waitLeft();
        assertEquals(before + 1, finishes());

        // A 5000-byte video is accepted: its temp copy exists while the choice shows, and exit
        // removes it yet still ends the request.
        Files.write(new File(Phone.home, ".microemulator/filesystem/c:/videos/small.3gp").toPath(), new byte[5000]);
        Phone.share("file:///c:/videos/small.3gp");
        Phone.launch();
        Phone.waitFor("173 Album");
        assertTrue(temp("small.tmp").exists());
        Phone.command("exitCommand");
        Phone.waitLeft();
        assertFalse(temp("small.tmp").exists());
        assertEquals(before + 2, finishes());
    }

    private static void keys(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Phone.key(key);
        }
    }

    private static int finishes() throws Exception {
        String text = printed.toString("UTF-8");
        int count = 0;
        // Searching again from at + 1 counts each occurrence once; two finished lines give 2.
        for (int at = text.indexOf(FINISHED); at >= 0; at = text.indexOf(FINISHED, at + 1)) {
            count++;
        }
        return count;
    }

    private static byte[] upload(String name) throws Exception {
        return Files.readAllBytes(new File(Phone.server, "uploads/" + name).toPath());
    }

    private static File temp(String name) {
        return new File(Phone.home, ".microemulator/filesystem/e:/dcim/temp/" + name);
    }
}
