import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sending a photo postcard from the gallery, through the app in the emulator, to the server
 * stand-in: the texts, the theme, the address typed or taken from the phonebook; and the rules the
 * flow rests on (field lengths, empty address fields, one photo only, not a too small one).
 */
public class PostcardTest {

    /**
     * Starts the app, leaves its first screen, and adds two 1600x1200 photos and one of only
     * 40x30, which is the one refused as too small. Every test that moves through the screens ends
     * back at waitFor(61), so the tests do not depend on their order.
     */
    @BeforeClass
    public static void openTheGallery() throws Exception {
        Phone.start();
        Phone.waitFor(300);
        Phone.command("screenCommand");
        Phone.waitFor(48);
        Phone.allowReflection();
        Phone.photo("c:/photos/card.jpg", 1600, 1200);
        Phone.photo("c:/photos/other.jpg", 1600, 1200);
        Phone.photo("c:/photos/tiny.jpg", 40, 30);
        Phone.key(-5);
        Phone.waitFor(61);
    }

    @Test
    public void aPostcardWithATypedAddressThenOneFromThePhonebookReachTheServer() throws Exception {
        startPostcard("card.jpg");
        Phone.waitFor(171);
        // The three texts go into the card's fields in order, and the upload at 84 carries them as
        // recipientName, addressLine and postalCode, whatever the texts say.
        type(new String[] {"Greetings", "Wish you were here", "Tom"});
        Phone.command("confirmCommand");
        Phone.waitFor(262);
        // the second theme
        Phone.key(-4);
        Phone.command("confirmCommand");
        Phone.waitFor("Address Source");
        // create new
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitFor(59);
        Phone.key(-2);
        // The form's order is name, street, postal code, city, country. The upload orders them
        // street, city, postalCode, country and adds an empty houseName and extraLine.
        type(new String[] {"Ann Smith", "12 High Street", "AB1 2CD", "Leeds", "UK"});
        Phone.command("confirmCommand");
        // save to the phonebook: yes
        Phone.waitFor(243);
        Phone.command("screenCommand");
        // The confirmation screen must list every text typed, card and address alike.
        List confirm = Phone.texts(Phone.waitFor(227));
        assertTrue(confirm.toString(), confirm.containsAll(Arrays.asList(new String[] {"1 1.50.", "Greetings",
                "Wish you were here", "Tom", "Ann Smith", "12 High Street", "AB1 2CD", "Leeds", "UK"})));
        // it scrolls down to the address, its last line
        Object bar = Phone.field(Phone.current(), "actionBar");
        // The items are taken before scrolling. The same objects are measured after the four
        // presses below.
        Object[] lines = (Object[]) Phone.call(bar, "getItems", new Object[0]);
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        // The last line's bottom (offsetY + measuredHeight), moved by scrollOffset, must not pass
        // maxHeight, so it is in view.
        assertTrue(number(lines[lines.length - 1], "offsetY") + number(lines[lines.length - 1], "measuredHeight")
                + number(bar, "scrollOffset") <= number(bar, "maxHeight"));
        Phone.command("SEND");
        Phone.waitFor(274);
        // The server numbers uploads in the order they come, starting at 1. This is the only test
        // in the class that sends one.
        String first = upload(1);
        // The second theme is sent as theme="1", so themes count from 0.
        assertTrue(first, first.contains("<postcard theme=\"1\"><recipientName>Greetings</recipientName>"
                + "<addressLine>Wish you were here</addressLine><postalCode>Tom</postalCode><contact>"
                + "<name>Ann Smith</name><houseName></houseName><extraLine></extraLine><street>12 High Street"
                + "</street><city>Leeds</city><postalCode>AB1 2CD</postalCode><country>UK</country></contact>"));

        // another postcard, its address from the phonebook
        Phone.command("screenCommand");
        Phone.waitFor(171);
        // No text is typed this time: each screen is confirmed as it stands.
        Phone.command("confirmCommand");
        Phone.waitFor(262);
        Phone.command("confirmCommand");
        Phone.waitFor("Address Source");
        // The entry above the one the list opens on, rather than "create new" below it.
        Phone.key(-1);
        Phone.key(-5);
        // This contact exists only because the first postcard saved it to the phonebook.
        Phone.waitFor("Ann Smith");
        Phone.command("confirmCommand");
        Phone.waitFor("12 High Street");
        Phone.command("confirmCommand");
        Phone.waitFor(227);
        Phone.command("SEND");
        Phone.waitFor(274);
        String second = upload(2);
        // The address read back from the phonebook must give the same elements as the typed one,
        // with houseName and extraLine still empty.
        assertTrue(second, second.contains("<contact><name>Ann Smith</name><houseName></houseName><extraLine>"
                + "</extraLine><street>12 High Street</street><city>Leeds</city><postalCode>AB1 2CD</postalCode>"
                + "<country>UK</country></contact>"));
        // no more: back to the gallery
        Phone.command("secondaryBackCommand");
        Phone.waitFor(61);
        // Both uploads must carry the photo's bytes unchanged.
        byte[] photo = Files.readAllBytes(new File(Phone.home, ".microemulator/filesystem/c:/photos/card.jpg").toPath());
        assertTrue(Arrays.equals(photo, Files.readAllBytes(new File(Phone.server, "uploads/1.jpg").toPath())));
        assertTrue(Arrays.equals(photo, Files.readAllBytes(new File(Phone.server, "uploads/2.jpg").toPath())));
    }

    @Test
    public void theFieldsTakeTheirLengthsAndEachEmptyAddressFieldGetsItsAlert() throws Exception {
        startPostcard("card.jpg");
        Phone.waitFor(171);
        // These are the maximum lengths of the three card texts.
        assertEquals(Arrays.asList(new Integer[] {new Integer(20), new Integer(160), new Integer(30)}),
                editorSizes(3));
        Phone.command("confirmCommand");
        Phone.waitFor(262);
        Phone.command("confirmCommand");
        Phone.waitFor("Address Source");
        Phone.key(-2);
        Phone.key(-5);
        Phone.waitFor(59);
        Phone.key(-2);
        // These are the maximum lengths of name, street, postal code, city and country, in form
        // order.
        assertEquals(Arrays.asList(new Integer[] {new Integer(50), new Integer(80), new Integer(50),
                new Integer(50), new Integer(50)}), editorSizes(5));
        // checked in the order name, postal code, street, city: the first empty one is told
        alertAndBack(43);
        type(new String[] {"Ann"});
        alertAndBack(90);
        // Two down from the name, past the street, is the postal code.
        Phone.key(-2);
        Phone.key(-2);
        type(new String[] {"AB1"});
        alertAndBack(255);
        // One up from the postal code is the street.
        Phone.key(-1);
        type(new String[] {"High St"});
        alertAndBack(96);
        // Leaves screen by screen without sending anything.
        Phone.command("exitCommand");
        Phone.waitFor(262);
        Phone.command("exitCommand");
        Phone.waitFor(171);
        Phone.command("exitCommand");
        Phone.waitFor(61);
    }

    @Test
    public void aPostcardTakesOnePhotoOnlyAndNoneTooSmall() throws Exception {
        select("tiny.jpg");
        Phone.call(Phone.current(), "invokeCommand", new Object[] {Phone.field(Phone.app("ApiRequest"), "markCommand")});
        select("other.jpg");
        Phone.call(Phone.current(), "invokeCommand", new Object[] {Phone.field(Phone.app("ApiRequest"), "markCommand")});
        Thread.sleep(500);
        // With two photos marked, the postcard command ends at alert 188 and does not start.
        Phone.commandLabeled("267");
        Phone.waitFor(188);
        Phone.command("confirmCommand");
        Phone.waitFor(61);
        Phone.call(Phone.current(), "invokeCommand", new Object[] {Phone.field(Phone.app("ApiRequest"), "unmarkCommand")});
        Thread.sleep(500);
        // A single photo of 40x30 is refused with 4 and the gallery comes back.
        startPostcard("tiny.jpg");
        Phone.waitFor(4);
        Phone.command("confirmCommand");
        Phone.waitFor(61);
    }

    @Test
    public void anAddressSavedToThePhonebookComesBackWhole() throws Exception {
        // a house name of two words
        assertEquals("Rose Cottage|Mill Lane|York|YO1 7HH|UK", saveAndRead("Cy Hall", "Rose Cottage"));
        // a phone whose addresses have no postal-code element: the app keeps the whole address in
        // the street element
        Field instance = PIM.class.getDeclaredField("instance");
        instance.setAccessible(true);
        final PIM phone = PIM.getInstance();
        instance.set(null, new PIM() {
            public String[] listPIMLists(int pimListType) {
                return phone.listPIMLists(pimListType);
            }

            public PIMList openPIMList(int pimListType, int mode) throws PIMException {
                return withoutPostalCode(phone.openPIMList(pimListType, mode));
            }

            public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
                return withoutPostalCode(phone.openPIMList(pimListType, mode, name));
            }
        });
        try {
            // The parts still come back separated, even with no postal-code element and an empty
            // house name first.
            assertEquals("|Mill Lane|York|YO1 7HH|UK", saveAndRead("Di Moss", ""));
        } finally {
            instance.set(null, phone);
        }
    }

    /**
     * OK on the address form shows the alert, whose OK returns to the form.
     */
    private static void alertAndBack(int alert) throws Exception {
        Phone.command("confirmCommand");
        Phone.waitFor(alert);
        Phone.command("confirmCommand");
        Phone.waitFor(59);
    }

    /**
     * Focuses the photo in the gallery and runs the postcard command; confirms the postcard
     * destination's description the first time.
     */
    private static void startPostcard(String name) throws Exception {
        select(name);
        Phone.commandLabeled("267");
        // The description screen may or may not come, so its title is checked after a wait instead
        // of waiting for it.
        Thread.sleep(1000);
        if ("Postcards".equals(Phone.current().getTitle())) {
            Phone.command("confirmCommand");
        }
    }

    /**
     * Moves the gallery's focus to the photo.
     */
    private static void select(String name) throws Exception {
        // Five ups reach the first photo. Then at most five downs are taken, and the assert fails
        // if the photo is not reached.
        for (int i = 0; i < 5; i++) {
            Phone.key(-1);
        }
        for (int i = 0; i < 5 && !String.valueOf(Phone.call(Phone.current(), "getSelectedName", new Object[0]))
                .endsWith(name); i++) {
            Phone.key(-2);
        }
        assertTrue(String.valueOf(Phone.call(Phone.current(), "getSelectedName", new Object[0])).endsWith(name));
    }

    /**
     * Types the texts into the focused field and the ones below it.
     */
    private static void type(String[] texts) throws Exception {
        Displayable form = Phone.current();
        for (int i = 0; i < texts.length; i++) {
            if (i > 0) {
                Phone.key(-2);
            }
            Phone.key(-5);
            Phone.type(texts[i]);
            // The editor closes once the text is typed, and the next key must reach the form, not
            // the editor.
            while (Phone.current() != form) {
                Thread.sleep(100);
            }
        }
    }

    /**
     * The maximum sizes of the editors of the focused field and the ones below it, each closed
     * with its Cancel soft key; leaves the focus on the first.
     */
    private static List editorSizes(int count) throws Exception {
        Displayable form = Phone.current();
        Integer[] sizes = new Integer[count];
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                Phone.key(-2);
            }
            Phone.key(-5);
            TextBox box = (TextBox) Phone.current();
            sizes[i] = new Integer(box.getMaxSize());
            ((javax.microedition.lcdui.CommandListener) Phone.call(box, "getCommandListener", new Object[0]))
                    .commandAction((Command) Phone.app("Commands").getField("cancelCommand").get(null), box);
            while (Phone.current() != form) {
                Thread.sleep(100);
            }
            // the release of the editor's soft key comes to the form: it runs nothing there
            Phone.call(form, "keyReleased", new Object[] {new Integer(-6)});
            Thread.sleep(300);
            assertSame(form, Phone.current());
        }
        // Moves back up count - 1 fields, to the first one.
        for (int i = 1; i < count; i++) {
            Phone.key(-1);
        }
        return Arrays.asList(sizes);
    }

    /**
     * Saves an address with the name and house name to the phonebook as the postcard does, reads
     * it back by the name and gives its house name, street, city, postal code and country.
     */
    private static String saveAndRead(String name, String houseName) throws Exception {
        Object model = Phone.call(Phone.app("ModelFacade"), "getInstance", new Object[0]);
        Object address = Phone.app("ContactInfo").newInstance();
        Phone.call(address, "setName", new Object[] {name});
        Phone.call(address, "setHouseName", new Object[] {houseName});
        Phone.call(address, "setStreet", new Object[] {"Mill Lane"});
        Phone.call(address, "setCity", new Object[] {"York"});
        Phone.call(address, "setPostalCode", new Object[] {"YO1 7HH"});
        Phone.call(address, "setCountry", new Object[] {"UK"});
        Phone.call(model, "setContactInfo", new Object[] {address, Boolean.FALSE});
        Object read = Phone.call(model, "getContactInfo", new Object[] {name});
        String[] parts = {"getHouseName", "getStreet", "getCity", "getPostalCode", "getCountry"};
        StringBuffer found = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            found.append(i == 0 ? "" : "|").append(Phone.call(read, parts[i], new Object[0]));
        }
        return found.toString();
    }

    /**
     * The contact list as a phone shows it whose addresses have no postal-code element.
     */
    private static PIMList withoutPostalCode(final PIMList list) {
        // Only ContactList is implemented. Every call but the postal-code check goes to the real
        // list.
        return (PIMList) Proxy.newProxyInstance(PIM.class.getClassLoader(), new Class[] {ContactList.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("isSupportedArrayElement")
                                && ((Integer) args[1]).intValue() == Contact.ADDR_POSTALCODE) {
                            return Boolean.FALSE;
                        }
                        try {
                            return method.invoke(list, args);
                        } catch (InvocationTargetException e) {
                            // Callers get the list's own exception, such as a PIMException, not
                            // the reflective wrapper.
                            throw e.getCause();
                        }
                    }
                });
    }

    private static int number(Object target, String field) throws Exception {
        // The field must hold an Integer, or the cast fails.
        return ((Integer) Phone.field(target, field)).intValue();
    }

    /**
     * The upload document of the given upload at the server, once it has come.
     */
    private static String upload(int id) throws Exception {
        File file = new File(Phone.server, "uploads/" + id + ".xml");
        // Waits at most 100 x 200 ms = 20 s. If the file is still missing after that, readAllBytes
        // throws.
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Thread.sleep(200);
        }
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
