import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The photo album entry of the main menu (text 67): the gallery of the photos and videos in the
 * JAD's media_folders (c:/photos/, c:/videos/), driven through the MIDlet in the emulator as its
 * keys and menus do. The gallery's title is text 61; the menu's sub menus are 156 (mark 9, unmark
 * 155, mark all 98, unmark all 201), 206 (views: list 44, grid 77, full screen 165) and 258 (sort:
 * 261, 158, 239, 144, 45); delete is 92.
 */
public class GalleryTest {

    /**
     * A fixed start with files a day apart keeps the gallery's date order the same on every run.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private static final long START = 1590000000000L;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.waitFor(300);
        Phone.command("screenCommand");
        Phone.waitFor(48);
        Phone.allowReflection();
    }

    @Test
    public void theGalleryListsTheFoldersNewestFirstAndCountsTheMarks() throws Exception {
        media(new String[] {"c:/photos/beach.jpg", "c:/videos/clip.3gp", "c:/photos/alps.jpg", "c:/photos/city.jpg"});
        // Neither a photo nor a video, so the gallery must leave it out of the four it shows.
        Files.write(new File(Phone.home, ".microemulator/filesystem/c:/photos/notes.txt").toPath(), "no".getBytes());
        Displayable gallery = openGallery();
        assertShows(new String[] {"city.jpg", "alps.jpg", "clip.3gp", "beach.jpg"});

        // -5 is fire and marks the focused item, city.jpg. Down (-2) then fire marks alps.jpg as
        // well, two in all.
        Phone.key(-5);
        assertMarks(gallery, 1);
        Phone.key(-2);
        Phone.key(-5);
        assertMarks(gallery, 2);
        // the menu now offers to unmark the item shown
        Phone.subCommandLabeled("156", "155");
        assertMarks(gallery, 1);
        // Mark all marks every item, whatever was marked before.
        Phone.subCommandLabeled("156", "98");
        assertMarks(gallery, 4);
        Phone.subCommandLabeled("156", "201");
        assertMarks(gallery, 0);

        Phone.command("exitCommand");
        Phone.waitFor(48);
    }

    @Test
    public void eachSortOrderOfTheMenuOrdersTheGallery() throws Exception {
        // These names are used by no other test. The model keys statuses by locator, and the phone
        // is shared with the other tests.
        media(new String[] {"c:/photos/s-beach.jpg", "c:/videos/s-clip.3gp", "c:/photos/s-alps.jpg", "c:/photos/s-city.jpg"});
        openGallery();
        Object model = Phone.call(Phone.app("ModelFacade"), "getInstance", new Object[0]);
        // s-alps was uploaded (it has a history), s-beach is uploading (its upload entry is on)
        Phone.call(model, "setMediaStatus", new Object[] {"file:///c:/photos/s-alps.jpg", Integer.valueOf(23)});
        Phone.call(model, "setMediaStatus", new Object[] {"file:///c:/photos/s-beach.jpg", Integer.valueOf(22)});
        // an upload's end shows the gallery again
        Thread.sleep(1000);
        waitForView("ListMediaGallery");

        // 500: uploaded first, then newest first
        Phone.subCommandLabeled("258", "261");
        assertShows(new String[] {"s-alps.jpg", "s-city.jpg", "s-clip.3gp", "s-beach.jpg"});
        // 501: not uploaded first
        Phone.subCommandLabeled("258", "158");
        assertShows(new String[] {"s-city.jpg", "s-clip.3gp", "s-beach.jpg", "s-alps.jpg"});
        // 502: uploading first
        Phone.subCommandLabeled("258", "239");
        assertShows(new String[] {"s-beach.jpg", "s-city.jpg", "s-alps.jpg", "s-clip.3gp"});
        // 503: by name
        Phone.subCommandLabeled("258", "144");
        assertShows(new String[] {"s-alps.jpg", "s-beach.jpg", "s-city.jpg", "s-clip.3gp"});
        // 504: newest first, the order of a first start
        Phone.subCommandLabeled("258", "45");
        assertShows(new String[] {"s-city.jpg", "s-alps.jpg", "s-clip.3gp", "s-beach.jpg"});
        // s-beach leaves its uploading state, so the later tests find no item uploading.
        Phone.call(model, "setMediaStatus", new Object[] {"file:///c:/photos/s-beach.jpg", Integer.valueOf(-1)});

        Phone.command("exitCommand");
        Phone.waitFor(48);
    }

    @Test
    public void deleteAsksFirstAndIsRefusedWhileAnItemUploads() throws Exception {
        String[] names = {"c:/photos/d1.jpg", "c:/photos/d2.jpg", "c:/photos/d3.jpg", "c:/photos/d4.jpg",
                "c:/photos/d5.jpg"};
        media(names);
        Displayable gallery = openGallery();
        Object model = Phone.call(Phone.app("ModelFacade"), "getInstance", new Object[0]);
        // Four steps down from d5, the newest, bring the focus to d1, the oldest and last item.
        for (int i = 0; i < 4; i++) {
            Phone.key(-2);
        }
        // the item shown uploads: refused (161)
        Phone.call(model, "setMediaStatus", new Object[] {"file:///c:/photos/d1.jpg", Integer.valueOf(22)});
        Phone.commandLabeled("92");
        Phone.waitFor(161);
        // Confirming the refusal goes back to the gallery (title 61), with nothing deleted.
        Phone.command("confirmCommand");
        Phone.waitFor(61);
        // a marked item uploads: refused
        Phone.call(model, "markEntity", new Object[] {"file:///c:/photos/d1.jpg"});
        // The focus moves up to d2, so this refusal comes from the marked d1 and not from the item
        // shown.
        Phone.key(-1);
        Phone.commandLabeled("92");
        Phone.waitFor(161);
        Phone.command("confirmCommand");
        Phone.waitFor(61);
        Phone.call(model, "setMediaStatus", new Object[] {"file:///c:/photos/d1.jpg", Integer.valueOf(-1)});
        Phone.call(model, "unmarkAll", new Object[0]);
        // Neither refusal deleted anything.
        assertTrue(file(names[0]).exists());

        // nothing uploads: asked first (166); no keeps the item, yes deletes it
        Phone.key(-2);
        Phone.commandLabeled("92");
        Phone.waitFor(166);
        Phone.command("secondaryBackCommand");
        Phone.waitFor(61);
        assertTrue(file(names[0]).exists());
        Phone.commandLabeled("92");
        Phone.waitFor(166);
        Phone.command("screenCommand");
        // The four left, newest first.
        assertShows(new String[] {"d5.jpg", "d4.jpg", "d3.jpg", "d2.jpg"});
        assertFalse(file(names[0]).exists());
        // the released gallery asks its stopped loader for no more pictures
        Displayable released = gallery;
        // Deleting rebuilds the gallery, so the screen shown is a new Displayable.
        gallery = Phone.current();
        assertFalse(released == gallery);
        Vector queue = (Vector) Phone.field(Phone.field(released, "worker"), "queue");
        int queued = queue.size();
        // Calls the released gallery's handler with 200 and the new gallery's first item. Its
        // worker's queue must keep its size.
        Phone.call(released, "handle", new Object[] {Phone.field(released, "content"), Integer.valueOf(200),
                Phone.call(gallery, "itemAt", new Object[] {Integer.valueOf(0)})});
        assertEquals(queued, queue.size());
        // the rebuilt gallery has its menu: mark all marks the four
        Phone.subCommandLabeled("156", "98");
        assertMarks(gallery, 4);

        Phone.command("exitCommand");
        Phone.waitFor(48);
    }

    @Test
    public void fireTogglesTheMarkInEachView() throws Exception {
        media(new String[] {"c:/photos/v1.jpg", "c:/photos/v2.jpg", "c:/photos/v3.jpg"});
        Displayable gallery = openGallery();
        // Every gallery opens in the list view.
        assertEquals("ListMediaGallery", gallery.getClass().getName());
        Phone.key(-5);
        assertMarks(gallery, 1);

        // grid with check boxes
        Phone.subCommandLabeled("206", "77");
        gallery = waitForView("GridMediaGallery");
        // Right (-4) moves to the next cell; fire marks it, so two are marked.
        Phone.key(-4);
        Phone.key(-5);
        assertMarks(gallery, 2);

        // full screen, and back to the grid through its gallery command (150)
        Phone.subCommandLabeled("206", "165");
        gallery = waitForView("FullScreenMediaGallery");
        // The item shown full screen is already marked, so fire unmarks it, from two marks to one.
        Phone.key(-5);
        assertMarks(gallery, 1);
        Phone.commandLabeled("150");
        waitForView("GridMediaGallery");

        // Back to the list view, because openGallery in every test waits for ListMediaGallery.
        Phone.subCommandLabeled("206", "44");
        waitForView("ListMediaGallery");
        Phone.command("exitCommand");
        Phone.waitFor(48);
    }

    /**
     * Leaves only the given media in the phone's folders, the first the oldest, a day apart.
     */
    private static void media(String[] paths) throws Exception {
        String[] folders = {"c:/photos", "c:/videos"};
        for (int f = 0; f < folders.length; f++) {
            File[] old = new File(Phone.home, ".microemulator/filesystem/" + folders[f]).listFiles();
            for (int i = 0; i < old.length; i++) {
                old[i].delete();
            }
        }
        for (int i = 0; i < paths.length; i++) {
            if (paths[i].endsWith(".jpg")) {
                Phone.photo(paths[i], 64, 48);
            } else {
                // Videos are 100 zero bytes; the gallery is only checked for their names and
                // dates.
                Files.write(file(paths[i]).toPath(), new byte[100]);
            }
            // A day apart from START, in the order given, so the first path is the oldest.
            file(paths[i]).setLastModified(START + i * DAY);
        }
    }

    private static File file(String path) {
        return new File(Phone.home, ".microemulator/filesystem/" + path);
    }

    /**
     * Opens the photo album, the main menu's first entry, and returns the gallery.
     */
    private static Displayable openGallery() throws Exception {
        // Waits for the main menu (title 48) before pressing ok on its first entry.
        Phone.waitFor(48);
        Phone.command("okCommand");
        return waitForView("ListMediaGallery");
    }

    /**
     * Waits for a gallery view whose class name starts with the given one.
     */
    private static Displayable waitForView(String view) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Both the class and title 61 are checked: a gallery class is not enough while its title
        // is not 61 yet.
        while (!Phone.current().getClass().getName().startsWith(view) || !"61".equals(Phone.current().getTitle())) {
            assertTrue("no " + view + ": " + Phone.current(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        Thread.sleep(500);
        return Phone.current();
    }

    /**
     * Waits for the gallery to show the items, in that order.
     */
    private static void assertShows(String[] names) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // The gallery fills its items on its own threads, so the texts are polled until they match
        // or 20 s pass.
        List shown = Phone.texts(Phone.current());
        while (!shown.equals(Arrays.asList(names)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shown = Phone.texts(Phone.current());
        }
        assertEquals(Arrays.asList(names), shown);
    }

    /**
     * Waits for the gallery, shown, to show the number of marks on its items.
     */
    private static void assertMarks(Displayable gallery, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Also waits for the gallery to be the screen shown again after a menu or alert.
        while ((marks(gallery) != count || Phone.current() != gallery) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(count, marks(gallery));
        assertEquals(gallery, Phone.current());
        Thread.sleep(300);
    }

    private static int marks(Displayable gallery) throws Exception {
        int marks = 0;
        int count = ((Integer) Phone.call(gallery, "itemCount", new Object[0])).intValue();
        for (int i = 0; i < count; i++) {
            Object item = Phone.call(gallery, "itemAt", new Object[] {Integer.valueOf(i)});
            // A mark is the item model's selected flag, not anything drawn.
            if (((Boolean) Phone.call(Phone.field(item, "model"), "getSelected", new Object[0])).booleanValue()) {
                marks++;
            }
        }
        return marks;
    }
}
