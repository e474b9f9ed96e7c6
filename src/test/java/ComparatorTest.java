import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The order each comparator gives the app's media entities. Three photos, b.jpg the oldest, then
 * a.jpg, then c.jpg the newest; a.jpg has been uploaded (it has a history) and b.jpg is being
 * uploaded (its last entry is enabled). The gallery sorts with the comparator of the sort mode
 * (500 to 504, the media menu's choices), the upload queue with ItemComparator.
 */
public class ComparatorTest {

    /**
     * One model for all the tests; each test sets its own sort mode, so test order does not matter
     * for the gallery tests.
     */
    private static Object model;

    @BeforeClass
    public static void startTheAppWithThreePhotos() throws Exception {
        Phone.start();
        Phone.waitFor(300);
        Phone.command("screenCommand");
        Phone.waitFor(48);
        long now = System.currentTimeMillis();
        // The modified times are a million ms apart (about 17 minutes), so the dates, not the
        // order the files are written in, make b the oldest and c the newest.
        Phone.photo("c:/photos/b.jpg", 40, 30).setLastModified(now - 3000000);
        Phone.photo("c:/photos/a.jpg", 40, 30).setLastModified(now - 2000000);
        Phone.photo("c:/photos/c.jpg", 40, 30).setLastModified(now - 1000000);
        model = Phone.call(Phone.app("ModelFacade"), "getInstance", new Object[0]);
        // The gallery is read once before the statuses are set, so the model already lists the
        // photos whose statuses change.
        gallery(503);
        // 23 gives a.jpg its upload history and 22 gives b.jpg its enabled last entry, as
        // described above.
        Phone.call(model, "setMediaStatus", new Object[] {"file:///c:/photos/a.jpg", 23});
        Phone.call(model, "setMediaStatus", new Object[] {"file:///c:/photos/b.jpg", 22});
    }

    /** The gallery's file names in the given sort mode. */
    private static String gallery(int mode) throws Exception {
        Phone.call(model, "setSortMode", new Object[] {mode});
        return names((Vector) Phone.call(model, "getMediaLocators", new Object[0]));
    }

    private static String names(List items) throws Exception {
        List names = new ArrayList();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            // The gallery gives locator strings and the upload queue gives entities, so this reads
            // the locator from either.
            String locator = item instanceof String ? (String) item : (String) Phone.call(item, "getLocator", new Object[0]);
            names.add(locator.substring(locator.lastIndexOf('/') + 1));
        }
        return names.toString();
    }

    @Test
    public void historyThenDateComparatorPutsTheUploadedFirstThenTheNewest() throws Exception {
        assertEquals("[a.jpg, c.jpg, b.jpg]", gallery(500));
    }

    @Test
    public void comparatorByTypePutsTheNotUploadedFirstNewestFirst() throws Exception {
        assertEquals("[c.jpg, b.jpg, a.jpg]", gallery(501));
    }

    @Test
    public void folderFirstComparatorPutsTheUploadingFirstThenTheNewest() throws Exception {
        assertEquals("[b.jpg, c.jpg, a.jpg]", gallery(502));
    }

    @Test
    public void comparatorByNameSortsByName() throws Exception {
        assertEquals("[a.jpg, b.jpg, c.jpg]", gallery(503));
    }

    @Test
    public void itemDateComparatorPutsTheNewestFirst() throws Exception {
        assertEquals("[c.jpg, a.jpg, b.jpg]", gallery(504));
    }

    @Test
    public void itemComparatorQueuesTheMarkedOldestFirst() throws Exception {
        // Marked in an order that is neither by name nor by date, so only the queue's own
        // oldest-first order can give b, a, c.
        Phone.call(model, "markEntity", new Object[] {"file:///c:/photos/c.jpg"});
        Phone.call(model, "markEntity", new Object[] {"file:///c:/photos/a.jpg"});
        Phone.call(model, "markEntity", new Object[] {"file:///c:/photos/b.jpg"});
        assertEquals("[b.jpg, a.jpg, c.jpg]", names((Vector) Phone.call(model, "getUploadableEntities", new Object[0])));
    }
}
