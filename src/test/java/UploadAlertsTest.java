import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The server's answers that stop an upload raise their alerts, and each alert's commands do what
 * they say: roaming (cancel drops the uploads, override sends them), no network, connection back,
 * service denied.
 */
public class UploadAlertsTest {

    /**
     * The server starts out not roaming, so the gallery opens normally; roaming is turned on only
     * just before the first upload.
     */
    @Test
    public void roamingAndNoNetworkRaiseTheirAlerts() throws Exception {
        Phone.start();
        File v = UploadTest.video("c:/videos/v.3gp", 100000);
        UploadTest.write(new File(Phone.server, "user.properties"), "sub=1\nroaming=0\n");
        // The server's destinations allow uploads while roaming, if the user agrees.
        String config = new String(Files.readAllBytes(new File("src/main/resources/destinationConfig_UK.xml").toPath()),
                "UTF-8");
        UploadTest.write(new File(Phone.server, "ugc-config_UK.xml"),
                config.replace("roamingForbidden=\"true\"", "roamingForbidden=\"false\""));
        Phone.toGallery();
        Object model = Phone.field(Phone.app("ModelFacade"), "instance");
        Object queue = Phone.call(model, "getSyncManager", new Object[0]);

        // Roaming: no drops the upload.
        UploadTest.write(new File(Phone.server, "user.properties"), "sub=1\nroaming=1\n");
        // The first upload goes through the album's description, which the app shows only on the
        // album's first use.
        upload(true);
        Phone.waitFor(60);
        Phone.command("secondaryBackCommand");
        backToGallery();
        // Cancelling on the roaming alert leaves the queue idle, so the upload was dropped rather
        // than held back.
        assertFalse(((Boolean) Phone.call(queue, "isBusy", new Object[0])).booleanValue());
        // Yes sends it all the same.
        upload(false);
        Phone.waitFor(60);
        Phone.command("screenCommand");
        // The server numbers uploads across the whole test, so this video is 1.3gp and the next
        // one is 2.3gp.
        UploadTest.uploads(1);
        assertArrayEquals(Files.readAllBytes(v.toPath()), UploadTest.received("1.3gp"));

        // No network: the third failed try raises its alert; once the server answers again after
        // a fourth, the connection-back alert. The test lets the 90 s between tries pass at once.
        UploadTest.write(new File(Phone.server, "user.properties"), "sub=-1\nroaming=0\n");
        Thread.sleep(4000);
        backToGallery();
        upload(false);
        // Round i resumes only once noNetworkCount has reached i. Each notifyResume therefore ends
        // a wait between tries rather than landing mid-try.
        for (int i = 1; i <= 4; i++) {
            failures(queue, i);
            if (i == 3) {
                Phone.waitFor(7);
                Phone.command("confirmCommand");
            } else if (i == 4) {
                // The server answers again before the fourth resume, so the fifth try succeeds and
                // raises the connection-back alert.
                UploadTest.write(new File(Phone.server, "user.properties"), "sub=1\nroaming=0\n");
            }
            Phone.call(queue, "notifyResume", new Object[0]);
        }
        Phone.waitFor(252);
        Phone.command("confirmCommand");
        UploadTest.uploads(2);
        assertArrayEquals(Files.readAllBytes(v.toPath()), UploadTest.received("2.3gp"));

        // Service denied: the server refuses the upload as unpaid; the alert's dismiss closes it
        // and the queue is emptied.
        UploadTest.write(new File(Phone.server, "user.properties"), "sub=1\nroaming=0\nbilling=refused\n");
        backToGallery();
        upload(false);
        Phone.waitFor(20);
        Phone.command("dismissCommand");
        Thread.sleep(1000);
        assertFalse(((Boolean) Phone.call(queue, "isBusy", new Object[0])).booleanValue());
        // Two uploads have arrived so far, so a third would be numbered 3. A refused upload leaves
        // no 3.xml on the server.
        assertFalse(new File(Phone.server, "uploads/3.xml").exists());
    }

    /** Marks the video and uploads it to the album, through the description on its first use. */
    private static void upload(boolean first) throws Exception {
        Thread.sleep(500);
        Phone.key(-5);
        Thread.sleep(500);
        Phone.commandLabeled("121 Album");
        if (first) {
            Phone.waitFor("Your photos and videos online.");
            Phone.command("confirmCommand");
        }
        Phone.waitFor("121 Album");
        Phone.command("confirmCommand");
    }

    /** Waits for the given number of failed tries in a row, and for the wait before the next. */
    private static void failures(Object queue, int count) throws Exception {
        // This polls at most 200 times 100 ms, about 20 s. It ends without failing, so a count
        // that never arrives shows up as a later wait failing.
        for (int i = 0; i < 200 && ((Integer) Phone.field(queue, "noNetworkCount")).intValue() < count; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
    }

    /**
     * OK or cancel on an alert raised right after the details were saved shows the screen the
     * app holds as the previous one: the details form (the gallery came back through
     * setDisplayable, which keeps the screen before it), whose cancel leads to the gallery.
     */
    private static void backToGallery() throws Exception {
        Thread.sleep(1000);
        // Cancel is needed only when the details form, titled "121 ...", is the screen showing.
        if (Phone.current().getTitle().startsWith("121 ")) {
            Phone.command("cancelCommand");
        }
        Phone.waitFor(61);
    }
}
