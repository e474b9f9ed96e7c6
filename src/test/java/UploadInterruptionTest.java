import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Pending uploads held up, cancelled, and then kept (the upload goes on from what the server
 * holds) or reset.
 */
public class UploadInterruptionTest {

    @Test
    public void aCancelledUploadGoesOnFromWhatArrivedOrIsReset() throws Exception {
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        final PrintStream out = System.out;
        // This copies System.out into the log, so the resume line can be checked while output
        // still reaches the console. It flushes on each line.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        Phone.start();
        // At 2,000,000 bytes the video is large enough that a cancel mid-course leaves only part
        // of it on the server.
        File v = UploadTest.video("c:/videos/v.3gp", 2000000);
        UploadTest.write(new File(Phone.server, "user.properties"), "sub=1\nroaming=0\n");
        Phone.toGallery();
        Object model = Phone.field(Phone.app("ModelFacade"), "instance");
        Object queue = Phone.call(model, "getSyncManager", new Object[0]);

        // Roaming, where the destinations forbid it: the alert, and the upload waits.
        UploadTest.write(new File(Phone.server, "user.properties"), "sub=1\nroaming=1\n");
        Phone.key(-5);
        Thread.sleep(500);
        Phone.commandLabeled("121 Album");
        Phone.waitFor("Your photos and videos online.");
        Phone.command("confirmCommand");
        Phone.waitFor("121 Album");
        Phone.command("confirmCommand");
        Phone.waitFor(71);
        Phone.command("confirmCommand");
        backToGallery();
        // Busy here means the roaming upload is waiting, not dropped.
        assertTrue(((Boolean) Phone.call(queue, "isBusy", new Object[0])).booleanValue());

        // Back home, the pending upload is cancelled and kept: it starts; cancelled and kept
        // again in its course, it goes on from what the server holds.
        UploadTest.write(new File(Phone.server, "user.properties"), "sub=1\nroaming=0\n");
        Phone.command("pendingSyncCommand");
        Phone.waitFor(40);
        Phone.command("secondaryBackCommand");
        Phone.waitFor(61);
        File media = new File(Phone.server, "partial/1.media");
        // This polls up to 10000 times at 1 ms for the first bytes to reach partial/1.media, so
        // the next cancel falls during the transfer.
        for (int i = 0; i < 10000 && media.length() == 0; i++) {
            Thread.sleep(1);
        }
        Phone.command("pendingSyncCommand");
        Phone.waitFor(40);
        // Waiting lets the partial file stop growing before its length is read.
        Thread.sleep(1000);
        long held = media.length();
        // A length strictly between 0 and the full size shows the transfer was cut short.
        assertTrue(held > 0 && held < 2000000);
        assertFalse(new File(Phone.server, "uploads/1.3gp").exists());
        Phone.command("secondaryBackCommand");
        UploadTest.uploads(1);
        assertArrayEquals(Files.readAllBytes(v.toPath()), UploadTest.received("1.3gp"));
        // The logged size is the bytes already held plus the metadata file. For example, 500000
        // held and a 300-byte 1.xml log "Upload: 500300".
        assertTrue(log.toString().contains("Upload: " + (held + new File(Phone.server, "uploads/1.xml").length())
                + "; Id: 1 (resumed, destination PB)"));

        // Cancelled and reset: the queue is emptied and the video is no longer sending.
        UploadTest.write(new File(Phone.server, "user.properties"), "sub=1\nroaming=1\n");
        Thread.sleep(4000);
        Phone.waitFor(61);
        Phone.key(-5);
        Thread.sleep(500);
        Phone.commandLabeled("121 Album");
        // There is no description this time, since the album has been used before.
        Phone.waitFor("121 Album");
        Phone.command("confirmCommand");
        Phone.waitFor(71);
        Phone.command("confirmCommand");
        backToGallery();
        Phone.command("pendingSyncCommand");
        Phone.waitFor(40);
        Phone.command("screenCommand");
        Phone.waitFor(61);
        assertFalse(((Boolean) Phone.call(queue, "isBusy", new Object[0])).booleanValue());
        assertFalse(Integer.valueOf(22).equals(Phone.call(model, "getMediaStatus", new Object[] {"file:///c:/videos/v.3gp"})));
        // A reset also removes the partial data held on the server.
        assertEquals(0, new File(Phone.server, "partial").list().length);
    }

    /**
     * OK or cancel on an alert raised right after the details were saved shows the screen the
     * app holds as the previous one: the details form (the gallery came back through
     * setDisplayable, which keeps the screen before it), whose cancel leads to the gallery.
     */
    private static void backToGallery() throws Exception {
        Thread.sleep(1000);
        if (Phone.current().getTitle().startsWith("121 ")) {
            Phone.command("cancelCommand");
        }
        Phone.waitFor(61);
    }
}
