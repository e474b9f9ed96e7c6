import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the preferred destinations screen: a destination fills one slot at most, and a
 * destination that needs a login it has not got leads to its login first.
 */
public class PreferredDestinationsTest {

    @BeforeClass
    public static void theSettingsList() throws Exception {
        Phone.start();
        Phone.waitFor(300);
        Phone.command("screenCommand");
        SettingsTest.settings();
    }

    @Test
    public void aSlotOffersNoDestinationAnotherSlotHolds() throws Exception {
        SettingsTest.open(260);
        // the first slot holds Album for good; the others Postcards and Login album
        assertEquals(Arrays.asList(new String[] {"2 {0}", "Postcards", "Photo album"}), entries(1));
        assertEquals(Arrays.asList(new String[] {"2 {0}", "Login album", "Photo album"}), entries(2));
        // Once Photo album is picked, it leaves slot 2's list.
        SettingsTest.pick("Photo album");
        assertEquals(Arrays.asList(new String[] {"2 {0}", "Postcards", "Login album"}), entries(2));
        Phone.key(-2);
        // Setting this slot back to "2 {0}" frees Photo album again, so slot 1 offers all four
        // entries.
        SettingsTest.pick("2 {0}");
        assertEquals(Arrays.asList(new String[] {"2 {0}", "Postcards", "Login album", "Photo album"}), entries(1));
        SettingsTest.save(139);
        assertEquals(Arrays.asList(new String[] {"PB", "PA", "__", "PC", "LA"}), Arrays.asList(
                (Object[]) Phone.call(model(), "getDestinationVersionIds", new Object[0])));
    }

    @Test
    public void aLoginDestinationWithoutCredentialsLeadsToItsLoginFirst() throws Exception {
        // The login screen (256) opens with Login album focused; cancelling it leaves slot 1 at "2
        // {0}".
        SettingsTest.open(260);
        Phone.key(-2);
        SettingsTest.pick("2 {0}");
        Phone.key(-1);
        SettingsTest.pick("Login album");
        Phone.waitFor(256);
        assertEquals("Login album", SettingsTest.shown(SettingsTest.focused(Phone.current())));
        Phone.command("cancelCommand");
        Phone.waitFor(260);
        assertEquals("2 {0}", SettingsTest.shown(SettingsTest.slot(1)));

        SettingsTest.pick("Login album");
        Phone.waitFor(256);
        // Fills the two fields below the focus, the user name and then the password, before
        // confirming.
        Phone.key(-2);
        Phone.key(-5);
        Phone.type("bob");
        Phone.key(-2);
        Phone.key(-5);
        Phone.type("pw");
        Phone.command("confirmCommand");
        Phone.waitFor(260);
        assertEquals("Login album", SettingsTest.shown(SettingsTest.slot(1)));
        Object destination = Phone.call(model(), "getDestination", new Object[] {"LA"});
        assertEquals("bob", Phone.call(destination, "getUserName", new Object[0]));
        // The password is kept only in encrypted form, so it is checked through ApiRequest's own
        // decryptPassword.
        assertEquals("pw", Phone.call(Phone.app("ApiRequest"), "decryptPassword",
                new Object[] {Phone.call(destination, "getEncryptedPassword", new Object[0])}));
        SettingsTest.back();
        Phone.waitFor(139);
    }

    private static List entries(int slot) throws Exception {
        Object group = SettingsTest.slot(slot);
        List entries = new ArrayList();
        // getItems is called again on each pass only to get the number of entries; each entry's
        // text comes from getItemString.
        for (int i = 0; i < ((Object[]) Phone.call(group, "getItems", new Object[0])).length; i++) {
            entries.add(Phone.call(group, "getItemString", new Object[] {new Integer(i)}));
        }
        return entries;
    }

    private static Object model() throws Exception {
        return Phone.call(Phone.midlet(), "getModelFacade", new Object[0]);
    }
}
