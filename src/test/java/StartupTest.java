import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.io.file.FileConnection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.ConnectorDelegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Start-up, from the splash to the main menu. The tests share one phone and server (one JVM):
 * each one leaves the app if it runs and starts it again, after wiping its record stores when it
 * needs a first run, as reinstalling the app does.
 */
public class StartupTest {

    /**
     * One phone serves the whole class: the emulator starts once here, and every test restarts the
     * app inside it.
     */
    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
        Phone.waitFor(300);
    }

    @Test
    public void aFirstRunAsksTheTermsAndAboutNewDestinationsAndALaterRunGoesStraightToTheMenu() throws Exception {
        // Only this test serves Diary, so on a first run the configuration holds a destination the
        // stored settings do not yet know.
        server("sub=1\n", true);
        restart(true, "org.microemu.cldc.file.FileSystem");
        Phone.waitFor(300);
        Phone.command("screenCommand");
        // The list must name Diary. Without the served configuration this screen would not have
        // it.
        Phone.waitFor("248:\n- Diary <254>\n- Album\n- Postcards\n- Login album\n- Photo album\n245");
        Phone.command("screenCommand");
        Phone.waitFor("Diary");
        Phone.command("cancelCommand");
        Phone.waitFor(48);

        // There is no wipe, so the first run's answers are kept and neither the terms nor the
        // destinations are asked again.
        restart(false, "org.microemu.cldc.file.FileSystem");
        Phone.waitFor(48);
    }

    @Test
    public void anUploadLeftUnfinishedIsQueuedAgainAtTheNextStartAndEndsAtTheServer() throws Exception {
        server("sub=1\n", false);
        // Dated two hours back (7 200 000 ms).
        Phone.photo("c:/photos/a.jpg", 640, 480).setLastModified(System.currentTimeMillis() - 7200000);
        // 4 << 20 = 4 194 304 bytes from a fixed seed. The last assert compares the received size
        // with this length.
        byte[] video = new byte[4 << 20];
        new Random(1).nextBytes(video);
        Files.write(new File(Phone.home, ".microemulator/filesystem/c:/videos/v.3gp").toPath(), video);
        restart(true, "org.microemu.cldc.file.FileSystem");
        Phone.waitFor(300);
        Phone.command("screenCommand");
        Phone.waitFor(48);
        Phone.command("okCommand");
        Phone.waitFor("v.3gp");
        // Marks the focused item, moves down and marks the next, so the photo and the video are
        // both marked.
        mark(1);
        Phone.key(-2);
        mark(2);
        Phone.commandLabeled("121 Album");
        Phone.waitFor("Your photos and videos online.");
        Phone.command("confirmCommand");
        Phone.waitFor("Title");
        Phone.command("confirmCommand");
        Phone.waitFor(87);
        Phone.waitFor("v.3gp");
        File uploads = new File(Phone.server, "uploads");
        // The test waits only for the photo. The app is then left, and no finished .3gp may exist
        // yet.
        waitUploaded(uploads, ".jpg");
        Phone.command("exitPlayerCommand");
        Phone.waitFor(47);
        Phone.command("screenCommand");
        Phone.waitLeft();
        assertEquals("[]", uploaded(uploads, ".3gp"));

        // The second run starts with sub=0 at the server and no wipe, so only the queue kept in
        // the record stores can send the video.
        server("sub=0\n", false);
        restart(false, "org.microemu.cldc.file.FileSystem");
        Phone.waitFor(48);
        waitUploaded(uploads, ".3gp");
        // Exactly one finished video of exactly the written length.
        assertEquals("[" + video.length + "]", uploaded(uploads, ".3gp"));
        // After this run the server's user file holds sub=1 again, though the run began with
        // sub=0.
        assertTrue(new String(Files.readAllBytes(new File(Phone.server, "user.properties").toPath()), "UTF-8")
                .contains("sub=1"));
    }

    @Test
    public void aFirstRunOfferingOneDestinationLeavesTheOtherPreferredSlotsEmpty() throws Exception {
        // the operator's configuration offers Album alone: fewer than three preferred slots
        server("sub=1\n", false);
        // Built from the app's own configuration. The target list is cut to PB, PC's self-closed
        // element is removed, and LA and PA lose their whole elements. (?s) lets the lazy .*?
        // cross lines and stop at the first closing tag.
        String xml = new String(Files.readAllBytes(new File("src/main/resources/destinationConfig_UK.xml").toPath()), "UTF-8");
        // This is written after server(), which deletes any configuration file.
        Files.write(new File(Phone.server, "ugc-config_UK.xml").toPath(), xml.replace("PB,PC,LA,PA", "PB")
                .replaceAll("<target id=\"PC\"[^>]*/>", "").replaceAll("(?s)<target id=\"(LA|PA)\".*?</target>", "")
                .getBytes("UTF-8"));
        restart(true, "org.microemu.cldc.file.FileSystem");
        Phone.waitFor(300);
        Phone.command("screenCommand");
        SettingsTest.settings();
        SettingsTest.open(260);
        assertEquals("260", Phone.current().getTitle());
        // With one destination offered, slots 1 and 2 show the same unfilled text.
        assertEquals("2 {0}", SettingsTest.shown(SettingsTest.slot(1)));
        assertEquals("2 {0}", SettingsTest.shown(SettingsTest.slot(2)));
    }

    @Test
    public void decliningTheTermsLeavesAndTheyAreAskedAgainNextTime() throws Exception {
        restart(true, "org.microemu.cldc.file.FileSystem");
        Phone.waitFor(300);
        // Declining stores nothing that would skip the terms, so a restart without wipe asks them
        // again.
        Phone.command("secondaryBackCommand");
        Phone.waitLeft();

        restart(false, "org.microemu.cldc.file.FileSystem");
        Phone.waitFor(300);
    }

    @Test
    public void withoutAPermissionTheAlertShowsAndExitLeaves() throws Exception {
        // Started through Headless rather than restart(), so the permission can be set first.
        leave();
        // started as a share target too: the request is left, and the thread that brought it ends
        Phone.share("file:///c:/photos/a.jpg");
        org.microemu.app.util.MIDletSystemProperties.setPermission("javax.microedition.pim.ContactList.write", 0);
        // The emulator keeps its file system and record stores under user.home, so this must point
        // at the phone's home before it starts.
        System.setProperty("user.home", Phone.home.getPath());
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                new File("target/midlet.jad").toURI().toString()});
        Phone.waitFor(226);
        // Polls up to 50 × 100 ms = 5 s for the request thread to end. The thread is found by its
        // name among all live threads.
        boolean requestThread = true;
        for (int i = 0; i < 50 && requestThread; i++) {
            Thread.sleep(100);
            requestThread = Thread.getAllStackTraces().keySet().toString().contains("content handler request");
        }
        // Cleared before the assert, so a failure does not leave the share request to later tests.
        Phone.share("");
        assertFalse(requestThread);
        Phone.command("EXIT");
        Phone.waitLeft();
    }

    @Test
    public void aNearlyFullMemoryWarnsBackGoesOnAndExitLeaves() throws Exception {
        server("sub=0\n", false);
        restart(true, "StartupTest$FullMemory");
        Phone.waitFor(300);
        Phone.command("screenCommand");
        // The warning carries the 96 that FullMemory reports.
        Phone.waitFor("2 96");
        Phone.command("backCommand");
        Phone.waitFor(48);

        // Back does not silence the warning: the next start without wipe shows it again.
        restart(false, "StartupTest$FullMemory");
        Phone.waitFor("2 96");
        Phone.command("exitCommand");
        Phone.waitLeft();
    }

    /**
     * Marks the gallery's focused item with the fire key, pressed again while the gallery had not
     * taken it, until the given number of items is marked.
     */
    private static void mark(int marked) throws Exception {
        // Presses up to 10 times, 500 ms apart. The count must end at exactly marked.
        Object model = Phone.call(Phone.app("ModelFacade"), "getInstance", new Object[0]);
        for (int i = 0; i < 10 && ((Integer) Phone.call(model, "countMarked", new Object[0])).intValue() < marked; i++) {
            Phone.key(-5);
            Thread.sleep(500);
        }
        assertEquals(Integer.valueOf(marked), Phone.call(model, "countMarked", new Object[0]));
    }

    /**
     * The sizes of the files with the given ending the server holds as finished uploads.
     */
    private static String uploaded(File uploads, String ending) {
        List sizes = new ArrayList();
        File[] files = uploads.listFiles();
        // A missing uploads folder gives a null listing and thus "[]".
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].getName().endsWith(ending)) {
                sizes.add(Long.valueOf(files[i].length()));
            }
        }
        return sizes.toString();
    }

    /**
     * Waits up to 60 s for a finished upload with the given ending at the server.
     */
    private static void waitUploaded(File uploads, String ending) throws Exception {
        // 600 × 100 ms = 60 s. Any matching file ends the wait.
        for (int i = 0; i < 600 && uploaded(uploads, ending).equals("[]"); i++) {
            Thread.sleep(100);
        }
        assertNotEquals("[]", uploaded(uploads, ending));
    }

    /**
     * Sets the server's user and whether it serves a destination configuration with a new
     * destination, Diary (PD).
     */
    private static void server(String user, boolean newDestination) throws Exception {
        Files.write(new File(Phone.server, "user.properties").toPath(), user.getBytes("UTF-8"));
        File config = new File(Phone.server, "ugc-config_UK.xml");
        // Deleted first, so nothing is left from an earlier test. Without a new destination the
        // server holds no configuration file at all.
        config.delete();
        if (newDestination) {
            String xml = new String(Files.readAllBytes(new File("src/main/resources/destinationConfig_UK.xml").toPath()), "UTF-8");
            // PD goes into the target list and becomes the first target of the English list.
            xml = xml.replace("targets=\"PB,PC,LA,PA\"", "targets=\"PB,PC,LA,PA,PD\"")
                    .replace("<targets lang=\"en\">", "<targets lang=\"en\">\n    <target id=\"PD\" name=\"Diary\""
                            + " desc=\"A diary.\" urlPattern=\"/ugc-upload\" authType=\"1\" wapUrl=\"http://localhost/album/PD\""
                            + " mediaSupported=\"PV\" showDetails=\"false\" price=\"\"/>");
            Files.write(config.toPath(), xml.getBytes("UTF-8"));
        }
    }

    /**
     * Leaves the app if it runs, wipes its record stores if asked (a reinstall), and starts it
     * again with the given file system implementation.
     */
    private static void restart(boolean wipe, String files) throws Exception {
        leave();
        if (wipe) {
            // Only files directly inside suite-Photos are deleted.
            File[] stores = new File(Phone.home, ".microemulator/suite-Photos").listFiles();
            for (int i = 0; stores != null && i < stores.length; i++) {
                stores[i].delete();
            }
        }
        System.setProperty("user.home", Phone.home.getPath());
        stubs.Launcher.main(new String[] {"--headless", "--rms", "file", "--impl", files,
                new File("target/midlet.jad").toURI().toString()});
        Phone.allowReflection();
    }

    /**
     * Ends the app as the phone does, if it runs.
     */
    private static void leave() throws Exception {
        // Does nothing unless the current MIDlet is PixotaMIDlet, so this can be called when the
        // app is not running.
        if (Phone.midlet().getClass().getName().equals("PixotaMIDlet")) {
            Phone.call(Phone.midlet(), "destroyApp", new Object[] {Boolean.TRUE});
            Phone.waitLeft();
        }
    }

    /**
     * A phone whose memory is 96% full: the emulator's file system, with each root reporting
     * 100 MB, 96 MB of them used (the emulator's own roots report the host's disk and the size of
     * their folder entry).
     */
    public static class FullMemory extends org.microemu.cldc.file.FileSystem {

        public void registerImplementation(Map parameters) {
            // super must run first, because it sets the impl field read next.
            super.registerImplementation(parameters);
            final ConnectorDelegate files;
            try {
                files = (ConnectorDelegate) Phone.field(this, "impl");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Replaces the file scheme with a delegate to the emulator's own connections.
            ImplFactory.registerGCF("file", new ConnectorAdapter() {
                public Connection open(String name, int mode, boolean timeouts) throws IOException {
                    final Connection c = files.open(name, mode, timeouts);
                    // Only roots (names ending in ":/") are wrapped. Files and folders get the
                    // real connection.
                    if (!name.endsWith(":/")) {
                        return c;
                    }
                    // totalSize is 100 << 20 = 104 857 600 and usedSize is 96 << 20 = 100 663 296
                    // bytes, so 96 % is used. Every other call goes to the real connection.
                    return (Connection) Proxy.newProxyInstance(FileConnection.class.getClassLoader(),
                            new Class[] {FileConnection.class}, (proxy, method, args) ->
                            method.getName().equals("totalSize") ? Long.valueOf(100 << 20)
                            : method.getName().equals("usedSize") ? Long.valueOf(96 << 20) : method.invoke(c, args));
                }
            });
        }
    }
}
