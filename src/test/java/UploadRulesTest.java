import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * The rules the upload job rests on: a refused login and the way back from it, and the photos or
 * videos a destination does not take.
 */
public class UploadRulesTest {

    @Test
    public void aRefusedLoginLeadsBackAndMediaADestinationRefusesAreUnmarked() throws Exception {
        Phone.start();
        Phone.photo("c:/photos/a.jpg", 320, 240);
        UploadTest.video("c:/videos/v.3gp", 30000);
        // Not yet provisioned: the first login check activates the user.
        UploadTest.write(new File(Phone.server, "user.properties"), "sub=0\nroaming=0\n");
        UploadTest.write(new File(Phone.server, "accounts.txt"), "LA user password\n");
        Phone.toGallery();
        Object model = Phone.field(Phone.app("ModelFacade"), "instance");
        Object la = Phone.call(model, "getDestination", new Object[] {"LA"});

        // A wrong password: the failure alert, whose back leads to the gallery with the marks kept
        // and the credentials forgotten.
        mark(2);
        UploadTest.wrongLogin();
        Phone.command("secondaryBackCommand");
        Phone.waitFor(61);
        // The refused login leaves the destination with an empty user name.
        assertEquals("", Phone.call(la, "getUserName", new Object[0]));
        // Both marks survive the failed login.
        assertEquals(2, marked(model).size());
        // The description shows on a destination's first use only; cancel on the login form
        // leads back to the gallery too.
        Phone.commandLabeled("121 Login album");
        Phone.waitFor(102);
        Phone.command("cancelCommand");
        Phone.waitFor(61);

        // The photo-only destination, from the send menu: the alert about the video; cancel
        // keeps both marked, OK unmarks the video and only the photo goes.
        Phone.subCommandLabeled("24", "121 Photo album");
        Phone.waitFor("Photos only.");
        Phone.command("confirmCommand");
        Phone.waitFor(76);
        Phone.command("cancelCommand");
        Phone.waitFor(61);
        // Cancel on the alert changes nothing: both items stay marked.
        assertEquals(2, marked(model).size());
        Phone.subCommandLabeled("24", "121 Photo album");
        Phone.waitFor(76);
        Phone.command("confirmCommand");
        Phone.waitFor("121 Photo album");
        assertEquals(1, marked(model).size());
        assertFalse(((Boolean) Phone.call(model, "isMarked", new Object[] {"file:///c:/videos/v.3gp"})).booleanValue());
        Phone.key(-2);
        Phone.key(-2);
        UploadTest.edit("Only photos");
        Phone.command("confirmCommand");
        List xml = UploadTest.uploads(1);
        assertTrue(xml.get(0).toString(), xml.get(0).toString().contains("<destination id=\"PA\">"));
        // The pause gives any extra upload time to arrive before the files are counted.
        Thread.sleep(2000);
        // Each upload leaves three files on the server, so three files count as one upload and a
        // sent video would make it two.
        assertEquals(1, new File(Phone.server, "uploads").list().length / 3);

        // The sticky setting "last details" (as its settings form stores it): the next details
        // form of the destination starts from the details saved last.
        Phone.call(model, "setStickyMode", new Object[] {Integer.valueOf(202)});
        Thread.sleep(2000);
        Phone.waitFor(61);
        Phone.key(-1);
        Phone.key(-1);
        mark(1);
        Phone.subCommandLabeled("24", "121 Photo album");
        Object form = Phone.waitFor("121 Photo album");
        assertTrue(Phone.texts(form).toString(), Phone.texts(form).contains("Only photos"));
    }

    /**
     * Marks count items in a row, pausing so each key press is handled before the next.
     */
    private static void mark(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Phone.key(-5);
            Thread.sleep(500);
            Phone.key(-2);
        }
    }

    /**
     * The entities the model would upload. Its size is the number of items marked.
     */
    private static Vector marked(Object model) throws Exception {
        return (Vector) Phone.call(model, "getUploadableEntities", new Object[0]);
    }
}
