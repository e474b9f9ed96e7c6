/*
 * Starts the emulated app once, then has each test build widgets of the app's own classes by name
 * through make and call, show them through the app's Layout and drive them with key codes. Results
 * are checked by reading app fields through Phone.field and by sampling pixels of the emulator's
 * display. make and call pick constructors and methods with fits, which matches runtime argument
 * types, and invoke them through method handles. The static mainMenu is shared across tests: a
 * test that leaves the menu stores the screen it ends on back into it, and later tests rely on
 * that when they call show(mainMenu).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The UI toolkit as the emulator runs it: forms of the app's own widgets (FormScreen,
 * ChoiceGroup, InputField…) built in the app's class loader, shown through Layout and driven by
 * the phone's keys; the main menu's number keys; the gallery's views laid out from their styles.
 */
public class ToolkitTest {

    /**
     * The menu screen captured at startup; reassigned by tests that navigate away and back, so
     * that show(mainMenu) always refers to the screen now serving as the menu.
     */
    private static Object mainMenu;

    /**
     * Runs once before any test: starts the app, registers two 320x240 photos, then waits, issues
     * the screen command and keeps the screen returned by the last wait as the menu.
     */
    @BeforeClass
    public static void startTheApp() throws Throwable {
        Phone.start();
        Phone.photo("c:/photos/a.jpg", 320, 240);
        Phone.photo("c:/photos/b.jpg", 320, 240);
        Phone.waitFor(300);
        Phone.command("screenCommand");
        mainMenu = Phone.waitFor(48);
    }

    @Test
    public void aFormLaysOutAndPaintsItsItemsAndKeysMoveTheFocusAndScroll() throws Throwable {
        // Six items, with a group of each choice type between two input fields; the list must be
        // taller than the screen, since the test later asserts that the form scrolled.
        Object form = form(new Object[] {
            make("TextItem", null, "head", style("HEADING")),
            make("InputField", null, "1", 5, 2, style("TEXT_FIELD")),
            group(1), group(2), group(4),
            make("InputField", null, "x", 20, 0, style("TEXT_FIELD"))});
        // The form's items, focus index and scroll offset are all held by its actionBar, so every
        // later check reads them from there.
        Object bar = Phone.field(form, "actionBar");
        Object[] items = (Object[]) call(bar, "getItems");
        int width = ((Displayable) form).getWidth();
        // Checks stacking pairwise from index 1: each item's offsetY must be at least the previous
        // item's offsetY plus measuredHeight, and no item may be wider than the screen.
        for (int i = 1; i < items.length; i++) {
            int top = num(items[i - 1], "offsetY") + num(items[i - 1], "measuredHeight");
            assertTrue("item " + i + " below item " + (i - 1), num(items[i], "offsetY") >= top);
            assertTrue("item " + i + " fits the width", num(items[i], "measuredWidth") <= width);
        }
        // Index 1 rather than 0, because the heading TextItem at index 0 does not take focus.
        assertEquals("the first focusable item has the focus", 1, num(bar, "focusedIndex"));
        BufferedImage shown = screenshot("form");
        // getRGB returns alpha in the top byte, so each colour check masks to the low 24 bits.
        assertEquals("title bar", 0x333333, shown.getRGB(1, 1) & 0xFFFFFF);
        assertTrue("the heading's text is painted in its colour", count(shown, 0x003399) > 0);

        int last = items.length - 1;
        // Presses down (-2) until the last item is focused, capped at 30 presses so that a focus
        // that never arrives fails the assertion below instead of looping; after each press the
        // innermost focused widget must be visible.
        for (int i = 0; i < 30 && num(bar, "focusedIndex") != last; i++) {
            Phone.key(-2);
            assertFocusVisible(form);
        }
        assertEquals(last, num(bar, "focusedIndex"));
        // A negative scrollOffset means the content has moved up past the top of the form.
        assertTrue("the form scrolled", num(bar, "scrollOffset") < 0);
        for (int i = 0; i < 30 && num(bar, "focusedIndex") != 1; i++) {
            Phone.key(-1);
            assertFocusVisible(form);
        }
        assertEquals(1, num(bar, "focusedIndex"));
        // Focus is already on the first focusable item, so one more up press scrolls back to
        // reveal the unfocusable heading rather than moving the focus.
        Phone.key(-1);
        assertEquals("up once more shows the heading above", 0, num(bar, "scrollOffset"));

        // A screen whose style paints no background leaves nothing of the screen shown before:
        // the menu's lower half, under its three entries, is white.
        show(mainMenu);
        BufferedImage menu = screenshot("menu");
        // Counts white pixels in a 40-row strip starting at half the screen height; the count must
        // equal width*40, so every pixel there is white. For a 240-pixel-wide screen that is 9600.
        assertEquals(width * 40, count(menu.getSubimage(0, menu.getHeight() / 2, width, 40), 0xFFFFFF));
    }

    @Test
    public void choiceGroupsSelectExclusivelyMultiplyAndFromAPopup() throws Throwable {
        Object exclusive = group(1);
        Object multiple = group(2);
        Object popup = group(4);
        Object form = form(new Object[] {exclusive, multiple, popup});
        List changed = listen(form);

        // Down-select twice inside the exclusive group: a then b is replaced by c, leaving only
        // index 2 selected, and each select reports the group to the listener once.
        keys(new int[] {-2, -5, -2, -5});
        assertEquals(Arrays.asList(new Boolean[] {false, false, true}), selected(exclusive));
        assertEquals(2, call(exclusive, "getSelectedIndex"));
        assertEquals(Arrays.asList(new Object[] {exclusive, exclusive}), changed);

        // In the multiple group, entries toggle independently: down to a, select, down twice to c,
        // select, up twice back to a and select again clears a, leaving only c. A multiple group
        // reports -1 from getSelectedIndex.
        keys(new int[] {-2, -5, -2, -2, -5, -1, -1, -5});
        assertEquals(Arrays.asList(new Boolean[] {false, false, true}), selected(multiple));
        assertEquals(-1, call(multiple, "getSelectedIndex"));

        // Three downs move from a in the multiple group past b and c onto the popup, and select
        // opens its list; down then select picks b and closes the list again.
        keys(new int[] {-2, -2, -2, -5});
        assertFalse("the popup opened", (Boolean) call(popup, "isDropDownCollapsed"));
        keys(new int[] {-2, -5});
        assertTrue("the popup closed", (Boolean) call(popup, "isDropDownCollapsed"));
        assertEquals(1, call(popup, "getSelectedIndex"));
        // dropDownChoice is the line shown while the popup is collapsed, and its value follows the
        // selection.
        assertEquals("the popup shows its choice", "b", Phone.field(Phone.field(popup, "dropDownChoice"), "value"));
        assertEquals(popup, changed.get(changed.size() - 1));

        // An entry appended selected as the first of an exclusive group stays selected; the first
        // entry appended to a popup gives the popup's line its style.
        Object chosen = make("ChoiceItem", "a", null, 1, style("CHOICE_ITEM"));
        // The entry is marked selected before it is appended, which is what the next assertions
        // depend on.
        call(chosen, "setSelected", true);
        Object single = make("ChoiceGroup", "single", 1, style("CHOICE_GROUP"));
        call(single, "append", chosen);
        assertTrue("the first entry stays selected", (Boolean) Phone.field(chosen, "selected"));
        assertEquals(0, call(single, "getSelectedIndex"));
        Object dropDown = make("ChoiceGroup", "dropDown", 4, style("POPUP_GROUP"));
        call(dropDown, "append", make("ChoiceItem", "a", null, 4, style("POPUP_ITEM")));
        // style returns the same Layout field object on every call, so assertEquals compares
        // identical style objects.
        assertEquals(style("POPUP_ITEM"), Phone.field(Phone.field(dropDown, "dropDownChoice"), "style"));
    }

    @Test
    public void aGridMovesTheFocusDownARowAndTakesTheHeightOfItsRows() throws Throwable {
        // Three columns of narrow entries (focused as unfocused, so they keep their widths) and a
        // second row holding one.
        Object entry = make("ChangeListener", null, 0, 2);
        call(entry, "setAttribute", 1, entry);
        Object columns = make("ChangeListener", null, 0, 1);
        call(columns, "setAttribute", 4, 3);
        // The group takes the columns style, so the four entries fill a first row with a, b, c and
        // a second row with d alone.
        Object grid = make("ChoiceGroup", null, 1, columns);
        Object[] entries = new Object[4];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = make("ChoiceItem", String.valueOf((char) ('a' + i)), null, 1, entry);
            call(grid, "append", entries[i]);
        }
        form(new Object[] {grid});
        assertEquals(0, num(grid, "focusedIndex"));
        // Down in a three-column grid jumps by a row: from index 0 to index 3 (d), not to index 1.
        Phone.key(-2);
        assertEquals("down moves to the entry below", 3, num(grid, "focusedIndex"));
        // Gives the layout time to settle before its height is read.
        Thread.sleep(300);
        // layoutHeight must end exactly at the bottom of d, offsetY plus measuredHeight, so no
        // space follows the last row.
        assertEquals("the grid ends with its last row", num(entries[3], "offsetY")
                + num(entries[3], "measuredHeight"), num(grid, "layoutHeight"));
    }

    @Test
    public void aWidgetPaintsItsImageAtItsAnchorAndKnowsWhereItsContentIs() throws Throwable {
        // A style image shorter than the text, anchored at the top (red) or the bottom (green).
        Object top = make("TextItem", null, "top", anchored(0x10, 0xFF0000));
        Object bottom = make("TextItem", null, "bottom", anchored(0x20, 0x00FF00));
        // A group of narrow entries whose label sits beside them, focused without a frame: the
        // focused entry's frame is painted around where the entry says its content is.
        Object entry = make("ChangeListener", null, 0, 2);
        // The entries take attribute 1 from the mediaItemLayout style, while the group's own style
        // points attribute 1 at itself.
        call(entry, "setAttribute", 1, call(style("mediaItemLayout"), "getAttribute", 1));
        Object plain = make("ChangeListener", null, 0, 1);
        call(plain, "setAttribute", 1, plain);
        Object group = make("ChoiceGroup", "g", 1, plain);
        call(group, "append", make("ChoiceItem", "a", null, 1, entry));
        call(group, "append", make("ChoiceItem", "b", null, 1, entry));
        form(new Object[] {top, bottom, group});
        BufferedImage shown = screenshot("anchors");
        // First and last rows holding each colour, read from the screenshot taken after layout.
        int[] red = rows(shown, 0xFF0000);
        int[] green = rows(shown, 0x00FF00);
        int topY = num(call(top, "getAbsoluteY"), null);
        int bottomY = num(call(bottom, "getAbsoluteY"), null);
        // The red, top-anchored image starts 2 pixels below the item's absolute top; an item at
        // y=50 puts red's first row at 52.
        assertEquals("the top-anchored image starts at the content's top", topY + 2, red[0]);
        // The green, bottom-anchored image ends 3 pixels above the item's bottom edge, its
        // absolute Y plus measuredHeight.
        assertEquals("the bottom-anchored image ends at the content's bottom",
                bottomY + num(bottom, "measuredHeight") - 3, green[1]);

        assertTrue("the label sits beside the entries", (Boolean) Phone.field(group, "childInline"));
        Object focused = Phone.field(group, "focusedItem");
        int y = num(call(focused, "getAbsoluteY"), null);
        int left = shown.getWidth();
        // Scans the row 3 pixels below the focused entry's top for the leftmost pixel of the frame
        // colour; that column plus one must equal the entry's absolute X, so the content begins
        // just inside the frame.
        for (int x = 0; x < shown.getWidth(); x++) {
            if ((shown.getRGB(x, y + 3) & 0xFFFFFF) == 0x003399) {
                left = Math.min(left, x);
            }
        }
        assertEquals("the focused entry's content lies inside its frame", left + 1,
                num(call(focused, "getAbsoluteX"), null));
    }

    @Test
    public void anInputFieldTakesTextAndCommandsReachTheirListeners() throws Throwable {
        // Two fields with different size and constraint arguments. The first is focused when the
        // form is shown, so it receives the digit keys below.
        Object number = make("InputField", null, "", 5, 2, style("TEXT_FIELD"));
        Object text = make("InputField", null, "", 20, 0, style("TEXT_FIELD"));
        Object button = make("IconItem", "go", null, style("LIST_ITEM"));
        Object form = form(new Object[] {number, text, button});
        List changed = listen(form);

        // Character codes act as keys here: '4' and '2' go straight into the focused first field
        // without opening an editor.
        keys(new int[] {'4', '2'});
        assertEquals("42", call(number, "getString"));

        // Down to the text field, then select, replaces the form with a TextBox editor.
        keys(new int[] {-2, -5});
        assertTrue("the field's editor is shown", Phone.current() instanceof TextBox);
        // Entering text in the editor returns to the form, stores the text in the field and
        // reports the field to the ItemListener.
        Phone.type("hello");
        assertEquals(form, Phone.current());
        assertEquals("hello", call(text, "getString"));
        assertEquals(text, changed.get(changed.size() - 1));

        // Collects both the button's ActionListener arguments and the form's CommandListener
        // calls, in the order they occur.
        final List heard = new ArrayList();
        Command itemCommand = new Command("item", Command.ITEM, 1);
        Command screenCommand = new Command("screen", Command.SCREEN, 2);
        call(button, "addCommand", itemCommand);
        call(button, "setListener", proxy("ActionListener", heard));
        call(form, "addCommand", screenCommand);
        call(form, "setCommandListener", new CommandListener() {
            public void commandAction(Command command, Displayable screen) {
                heard.add(command);
                heard.add(screen);
            }
        });
        // Down to the button, then the two keys that choose its item command. The proxy
        // ActionListener records the command and the button.
        keys(new int[] {-2, -6, -5});
        assertEquals(Arrays.asList(new Object[] {itemCommand, button}), heard);
        // This sequence reaches the form's screen command instead. The anonymous CommandListener
        // appends the command and the form after the earlier pair.
        keys(new int[] {-6, -2, -5});
        assertEquals(Arrays.asList(new Object[] {itemCommand, button, screenCommand, form}), heard);

        // A password field's editor, cancelled, opens again on the field's text, not its stars.
        Object secret = make("InputField", null, "secret", 20, 0x10000, style("TEXT_FIELD"));
        form(new Object[] {secret});
        // Select opens the editor, which is cancelled; it is then opened again and closed with
        // done, and the field must still hold its own text.
        keys(new int[] {-5});
        closeEditor("cancelCommand");
        keys(new int[] {-5});
        closeEditor("doneCommand");
        assertEquals("secret", call(secret, "getString"));
    }

    @Test
    public void aNumberKeyOnAListOpensItsEntry() throws Throwable {
        show(mainMenu);
        Object entries = Phone.field(mainMenu, "content");
        // The first page of the menu holds exactly three entries, so '3' selects the last one.
        assertEquals(3, call(entries, "size"));
        Phone.key('3');
        // The third entry of the first page opens the second page of the menu.
        Object next = other(mainMenu);
        assertEquals("48", ((Displayable) next).getTitle());
        Object first = call(Phone.field(next, "content"), "getItem", 0);
        // The first entries of the two pages differ, showing that a different page is shown and
        // not the same list again.
        assertFalse(Phone.field(call(entries, "getItem", 0), "value").equals(Phone.field(first, "value")));
        // This key leaves the second page, and other waits for the screen that replaces it, which
        // becomes the menu for later tests.
        Phone.key(-7);
        mainMenu = other(next);
    }

    @Test
    public void theGalleryViewsKeepTheirItemsClearOfTheirBarsAndLoadFullSizeImages() throws Throwable {
        show(mainMenu);
        // Two ups and a select on the menu open the gallery's list view.
        keys(new int[] {-1, -1, -5});
        Object list = waitForView(mainMenu);
        // The first item's absolute top must lie below the navigator's bottomLineY.
        assertTrue("the list view's items start below its navigator",
                top(list) > num(list, "bottomLineY"));
        assertTrue("the navigator reaches across the screen",
                num(list, "rightEdgeX") > ((Displayable) list).getWidth() / 2);

        Object host = Phone.field(list, "host");
        // invokeCommand with the host's skipCommand switches from the list view to the grid view.
        call(list, "invokeCommand", Phone.field(host, "skipCommand"));
        Object grid = waitForView(list);
        screenshot("grid");
        assertTrue("the grid view's items start below its status bar",
                top(grid) >= num(grid, "titleHeight") + 32);

        call(grid, "invokeCommand", Phone.field(host, "overwriteCommand"));
        Object full = waitForView(grid);
        assertTrue(num(full, "fullsizeWidth") > 0 && num(full, "fullsizeHeight") > 0);
        // The full-size image may still be null when the view appears, so this polls every 200 ms
        // for up to 10 seconds before asserting that it loaded.
        long end = System.currentTimeMillis() + 10000;
        while (Phone.field(full, "fullsizeImage") == null && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue("the full-size image loaded", Phone.field(full, "fullsizeImage") != null);
        screenshot("full");
        // Leaves the gallery and waits for the menu, then stores the current screen as mainMenu
        // for the tests that follow.
        Phone.key(-7);
        Phone.waitFor(48);
        mainMenu = Phone.current();
    }

    /** An exclusive (1), multiple (2) or popup (4) choice group of the entries a, b, c. */
    private static Object group(int type) throws Throwable {
        // A seven-argument constructor; the null argument fits only a non-primitive parameter, and
        // false and type must match boolean and int parameters exactly.
        return make("ChoiceGroup", "choice" + type, type, new String[] {"a", "b", "c"}, null,
                style(type == 4 ? "POPUP_GROUP" : "CHOICE_GROUP"), false);
    }

    /** A form of the given items, shown. */
    private static Object form(Object[] items) throws Throwable {
        // Items are appended before the form is shown, so the first layout covers all of them.
        Object form = make("FormScreen", "form", style("STYLE_DIALOG"));
        for (int i = 0; i < items.length; i++) {
            call(form, "append", items[i]);
        }
        show(form);
        return form;
    }

    /** Shows the screen through Layout and waits until it is laid out. */
    private static void show(Object screen) throws Throwable {
        Class layout = Phone.app("Layout");
        // Layout.show is static: passing the Class makes call invoke it without a receiver.
        call(layout, "show", Phone.field(layout, "display"), screen);
        Object content = Phone.field(screen, "content");
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds until the screen is current and its content reports laidOut,
        // then allows 300 ms for painting; the assertion fails if the timeout ran out.
        while ((Phone.current() != screen || !((Boolean) Phone.field(content, "laidOut")))
                && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        assertEquals(screen, Phone.current());
    }

    /** The ItemListener of the form, recording the items it is told of. */
    private static List listen(Object form) throws Throwable {
        List changed = new ArrayList();
        // The ItemListener is a proxy, so the returned list grows as the app reports items.
        call(form, "setItemListener", proxy("ItemListener", changed));
        return changed;
    }

    /** An app interface whose calls add their arguments to the list. */
    private static Object proxy(String name, final List calls) throws Throwable {
        Class type = Phone.app(name);
        // The proxy is defined in the interface's own class loader so that it can implement an app
        // interface. Every call, whatever its method, appends all its arguments to the list and
        // returns null.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.addAll(Arrays.asList(args));
                return null;
            }
        });
    }

    /** Closes the field's editor shown with the command of Commands of the given name. */
    private static void closeEditor(String name) throws Throwable {
        TextBox box = (TextBox) Phone.current();
        // Gets the current TextBox's listener and calls it directly with the app's Commands
        // constant, as if that command had been chosen.
        CommandListener listener = (CommandListener) Phone.call(box, "getCommandListener", new Object[0]);
        listener.commandAction((Command) Phone.field(Phone.app("Commands"), name), box);
        // Allows the editor to close and the form to be shown again before the next key.
        Thread.sleep(300);
    }

    /**
     * A plain text style with the given anchor flags and, as its image, a 10x4 one of the given
     * colour (kept in Layout's image cache under a name of its own).
     */
    private static Object anchored(int flags, int rgb) throws Throwable {
        Image image = Image.createImage(10, 4);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, 10, 4);
        ((Hashtable) Phone.field(Phone.app("Layout"), "imageCache")).put("/test-" + rgb, image);
        Object style = make("ChangeListener", null, 0, 2);
        // styleFlags is a public field, set directly to the anchor flags.
        Phone.app("ChangeListener").getField("styleFlags").setInt(style, flags);
        call(style, "setAttribute", 190, "/test-" + rgb);
        return style;
    }

    /** The first and last rows of the image holding the colour. */
    private static int[] rows(BufferedImage image, int rgb) {
        // Stays {-1, -1} when the colour is absent. The first row is set once and the last row on
        // each match, so red on rows 52 to 55 gives {52, 55}.
        int[] found = {-1, -1};
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    found[0] = found[0] == -1 ? y : found[0];
                    found[1] = y;
                }
            }
        }
        return found;
    }

    /**
     * Sends each code and then waits 150 ms so that the app handles one key before the next
     * arrives.
     */
    private static void keys(int[] codes) throws Throwable {
        for (int i = 0; i < codes.length; i++) {
            Phone.key(codes[i]);
            Thread.sleep(150);
        }
    }

    /**
     * Each entry's selected field, in item order, to compare with a list of Booleans.
     */
    private static List selected(Object group) throws Throwable {
        Object[] entries = (Object[]) call(group, "getItems");
        List flags = new ArrayList();
        for (int i = 0; i < entries.length; i++) {
            flags.add(Phone.field(entries[i], "selected"));
        }
        return flags;
    }

    /** The innermost focused widget lies inside the visible part of the form. */
    private static void assertFocusVisible(Object form) throws Throwable {
        // Descends through focusedItem while the focused object is an ActionBar and stops at the
        // first one that is not, which is the innermost focused widget.
        Object bar = Phone.field(form, "actionBar");
        Object focused = bar;
        while (Phone.field(focused, "focusedItem") != null) {
            focused = Phone.field(focused, "focusedItem");
            if (!Phone.app("ActionBar").isInstance(focused)) {
                break;
            }
        }
        int y = num(call(focused, "getAbsoluteY"), null);
        int top = num(bar, "offsetY");
        // The widget's absolute top must be at or below the bar's offsetY, and its bottom at or
        // above offsetY plus maxHeight.
        assertTrue("focused item at " + y + " below the top " + top, y >= top);
        assertTrue("focused item at " + y + " above the bottom", y + num(focused, "measuredHeight")
                <= top + num(bar, "maxHeight"));
    }

    /** The absolute top of the first item of a gallery view. */
    private static int top(Object view) throws Throwable {
        return num(call(call(view, "getItem", 0), "getAbsoluteY"), null);
    }

    private static void waitForItems(Object view) throws Throwable {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds for at least two items, then sleeps a second more so that
        // their layout settles.
        while ((Integer) call(view, "size") < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        Thread.sleep(1000);
    }

    /** Waits for another screen than the one given to be shown, and returns it. */
    private static Object other(Object screen) throws Throwable {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 seconds for the shown screen to change; assertNotSame fails if it
        // never did.
        while (Phone.current() == screen && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertNotSame(screen, Phone.current());
        Thread.sleep(300);
        return Phone.current();
    }

    private static Object waitForView(Object old) throws Throwable {
        long end = System.currentTimeMillis() + 10000;
        // Both conditions must hold, so that a new screen with a different title is not taken, and
        // neither is the old view under the same title.
        while ((Phone.current() == old || !"61".equals(Phone.current().getTitle()))
                && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        Object view = Phone.current();
        waitForItems(view);
        return view;
    }

    /** The emulator's screen as painted, also kept as target/toolkit-NAME.png. */
    private static BufferedImage screenshot(String name) throws Throwable {
        // Waits 500 ms for painting, then copies the emulator's display into a TYPE_INT_RGB image
        // so that pixel reads give plain RGB, and writes it as a PNG under target.
        Thread.sleep(500);
        J2SEMutableImage display = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        BufferedImage image = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
        image.getGraphics().drawImage(display.getImage(), 0, 0, null);
        ImageIO.write(image, "png", new File("target/toolkit-" + name + ".png"));
        return image;
    }

    /**
     * Counts exact matches of the 24-bit colour, ignoring alpha.
     */
    private static int count(BufferedImage image, int rgb) {
        int found = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) {
                    found++;
                }
            }
        }
        return found;
    }

    private static Object style(String name) throws Throwable {
        // Styles are static fields of Layout looked up by name, so equal names give the same
        // object.
        return Phone.field(Phone.app("Layout"), name);
    }

    private static int num(Object target, String field) throws Throwable {
        // With a null field name the target itself is the Integer, as with the results of
        // getAbsoluteY.
        return ((Integer) (field == null ? target : Phone.field(target, field))).intValue();
    }

    /**
     * Creates an app object through the constructor that takes the arguments. Method handles,
     * not reflection: after a few calls reflection generates accessor classes that the
     * emulator's class loader cannot load.
     */
    private static Object make(String name, Object... args) throws Throwable {
        // Uses the first public constructor whose parameter count and runtime argument types fit.
        Constructor[] all = Phone.app(name).getConstructors();
        for (int i = 0; i < all.length; i++) {
            if (fits(all[i].getParameterTypes(), args)) {
                return MethodHandles.lookup().unreflectConstructor(all[i]).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls the public method that takes the arguments (a static one on a Class). */
    private static Object call(Object target, String name, Object... args) throws Throwable {
        // A Class target searches that class's public methods for a static one. Otherwise the
        // receiver is put first in the argument list, because an unreflected instance method takes
        // its receiver as the first argument.
        boolean isStatic = target instanceof Class;
        Method[] all = (isStatic ? (Class) target : target.getClass()).getMethods();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getName().equals(name) && fits(all[i].getParameterTypes(), args)) {
                List list = new ArrayList();
                if (!isStatic) {
                    list.add(target);
                }
                list.addAll(Arrays.asList(args));
                return MethodHandles.lookup().unreflect(all[i]).invokeWithArguments(list);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A null argument fits only a non-primitive parameter. A primitive parameter needs an argument
     * whose class is exactly its wrapper, found by wrapping the type through MethodType, so int
     * accepts an Integer but not a Long. Any other parameter accepts any instance of its type.
     */
    private static boolean fits(Class[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !(types[i].isPrimitive()
                    ? MethodType.methodType(types[i]).wrap().returnType() == args[i].getClass() : types[i].isInstance(args[i]))) {
                return false;
            }
        }
        return true;
    }
}
