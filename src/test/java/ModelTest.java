import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The model, persistence and network client layer against the server stand-in: the app runs
 * from the terms prompt to the main menu, then each test calls ModelFacade as the app's
 * controllers and flows call it, waits for its events, and checks the state at the stand-in
 * and in the model. The tests share the phone and run in name order: each one starts from
 * what the earlier ones left (an activated user, the updated configuration, uploads).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModelTest {

    /** The model's events, as "event=data". */
    private static final LinkedBlockingQueue EVENTS = new LinkedBlockingQueue();

    /** What the test JVM printed since the start: the stand-in's request lines among it. */
    private static final ByteArrayOutputStream PRINTED = new ByteArrayOutputStream();

    /** The model the listener is registered with. */
    private static Object listened;

    @BeforeClass
    public static void startTheApp() throws Exception {
        // The test server prints its request lines to this JVM's System.out. The copy in PRINTED
        // lets tests search them. It is synchronized because server threads write while tests
        // read.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (PRINTED) {
                    PRINTED.write(b);
                }
            }
        }, true));
        Phone.start();
        Phone.waitFor(300);
        Phone.command("screenCommand");
        Phone.waitFor(48);
        Phone.allowReflection();
    }

    @Before
    public void forgetEarlierEvents() {
        // Events from earlier tests are dropped, so await only sees this test's events.
        EVENTS.clear();
    }

    @Test
    public void t1_readsTheShippedDestinationConfiguration() throws Exception {
        // Parsed as a sync message, every destination counts as new. Parsed at start-up below,
        // none does.
        Object config = Phone.app("DestinationConfiguration").newInstance();
        Phone.call(config, "parseSyncTransactionMessage", new Object[] {
                Phone.app("ModelFacade").getResourceAsStream("/destinationConfig_UK.xml"), "UK"});

        assertEquals("1.0", Phone.call(config, "getVersion", new Object[0]));
        assertEquals("http://localhost/uk", Phone.call(config, "getFullUrlPattern", new Object[0]));
        assertEquals("[PB, PC, LA, PA]", list(Phone.call(config, "getSlots", new Object[0])));
        assertEquals("[PB, PC, LA, PA]", list(Phone.call(config, "getNewDestinationIds", new Object[0])));
        assertEquals("[1, 2, 3, 4]", list(Phone.call(config, "getThemesList", new Object[0])));
        assertEquals(0, Phone.call(config, "getFixedIndex", new Object[0]));
        assertEquals(true, Phone.call(config, "isRoamingForbidden", new Object[0]));
        // 10485760 = 10 × 1024 × 1024 bytes.
        assertEquals(10485760L, Phone.call(config, "getMaxVideoUploadSize", new Object[0]));
        // The English targets only, each with its own metadata.
        assertEquals("PB Album /ugc-upload auth 1 http://localhost/album/PB price  PV details true"
                + " Title Description Visibility [private=Private, public=Public] [keywords=Keywords/Add]",
                describe(Phone.call(config, "findDestination", new Object[] {"PB"})));
        // PC has no metadata: its three labels are empty, and its lists are empty rather than
        // null.
        assertEquals("PC Postcards /ugc-upload auth 1 http://localhost/album/PC price 1.50 P details false"
                + "    [] []",
                describe(Phone.call(config, "findDestination", new Object[] {"PC"})));
        assertEquals("LA Login album /ugc-upload auth 2 http://localhost/album/LA price  PV details true"
                + " Title Description Visibility [private=Private, public=Public] [keywords=Keywords/Add]",
                describe(Phone.call(config, "findDestination", new Object[] {"LA"})));
        assertEquals("[PB, PC, LA, PA]", list(Phone.call(config, "getDestinationIds", new Object[0])));

        // Parsed as at start-up, none of them is new.
        Object startup = Phone.app("DestinationConfiguration").newInstance();
        Phone.call(startup, "parseTransaction", new Object[] {
                Phone.app("ModelFacade").getResourceAsStream("/destinationConfig_UK.xml"), "UK", Boolean.TRUE});
        assertEquals("[]", list(Phone.call(startup, "getNewDestinationIds", new Object[0])));
    }

    @Test
    public void t2_aNewUsersFirstUploadActivatesTheUserAndItsBytesArriveWhole() throws Exception {
        // The stand-in's user is not activated yet: the upload's user status check starts the
        // activation, and the app goes on with the upload once it is done.
        assertEquals(false, call("isUserActivated"));
        // The roaming override before any upload ran has no connection to change.
        call("clearSync");
        File photo = Phone.photo("c:/photos/small.jpg", 320, 240);
        String locator = "file:///c:/photos/small.jpg";
        call("markEntity", locator);
        call("uploadPhotoalbumEntities");
        // The activation runs before the upload goes on.
        await("registration=5");
        assertEquals(true, call("isUserActivated"));
        assertTrue(serverFile("user.properties").contains("sub=1"));
        // Sub 0 gives the activation URL, which is fetched; the check after it gets sub 1.
        assertTrue(printed().contains("GET /uk/ugc-user-activation -> 200 X-newbay-sub 0: Sub: 0; ActivationURL: http://localhost/activate"));
        assertTrue(printed().contains("GET /activate -> 200"));
        assertTrue(printed().contains("GET /uk/ugc-user-activation -> 200 X-newbay-sub 1: Sub: 1"));
        awaitStatus(locator, 23);
        // The first upload is followed by an update of the destination configuration.
        await("destination_update=50");

        String id = lastUploadId(locator);
        // The server must hold the photo byte for byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(Phone.server, "uploads/" + id + ".jpg").toPath()));
        // The media goes as its own file, so mediaContent is empty. PB has auth 1 and sends no
        // username or password. The title defaults to the file name.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" ?><upload type=\"1\" base64=\"false\"><uploadId>" + id
                + "</uploadId><client>Telco_UGC_PV_JC_2.13.13</client><destinations><destination id=\"PB\"><username></username>"
                + "<pw></pw></destination></destinations><mimeType>image/jpeg</mimeType><title>small.jpg</title>"
                + "<description></description><visibilities><visibility id=\"private\" /></visibilities><tags></tags>"
                + "<location>0</location><mediaContent><![CDATA[]]></mediaContent></upload>",
                serverFile("uploads/" + id + ".xml"));
    }

    @Test
    public void t3_updatesTheDestinationConfiguration() throws Exception {
        // The server's configuration gains a target and a version.
        String xml = new String(Files.readAllBytes(new File("src/main/resources/destinationConfig_UK.xml").toPath()), "UTF-8");
        // Each replace must match the shipped file's text; a miss leaves the XML as it was, and
        // the version checks below fail.
        xml = xml.replace("<version>1.0</version>", "<version>2.0</version>")
                .replace("targets=\"PB,PC,LA,PA\"", "targets=\"PB,PC,LA,PA,NW\"")
                .replace("<targets lang=\"en\">", "<targets lang=\"en\"><target id=\"NW\" name=\"New album\""
                        + " desc=\"New\" urlPattern=\"/ugc-upload\" authType=\"1\" wapUrl=\"http://localhost/album/NW\""
                        + " mediaSupported=\"P\" showDetails=\"true\" price=\"\"><title label=\"Name\"/></target>");
        // A message with a bare "&" after a new target fails as a whole, and its target does not
        // come with the next message.
        String broken = xml.replace("\"NW\"", "\"XX\"").replace("photos and videos", "photos & videos");
        Files.write(new File(Phone.server, "ugc-config_UK.xml").toPath(), broken.getBytes("UTF-8"));
        Object model = model();
        call("startDestinationConfigUpdate", model);
        // 52 is the failed update; 50 below is the one that succeeds.
        await("destination_update=52");

        Files.write(new File(Phone.server, "ugc-config_UK.xml").toPath(), xml.getBytes("UTF-8"));
        call("startDestinationConfigUpdate", model);
        await("destination_update=50");
        // The failed message's target XX was never stored, and the good message does not bring it.
        assertEquals(null, call("getDestination", "XX"));

        Object config = call("getDestinationConfig");
        assertEquals("2.0", Phone.call(config, "getVersion", new Object[0]));
        assertEquals("[NW]", list(call("getNewDestinationIds")));
        assertEquals("[PB, PC, LA, PA, NW]", list(call("getDestinationVersionIds")));
        assertEquals("NW New album /ugc-upload auth 1 http://localhost/album/NW price  P details true"
                + " Name   [] []", describe(call("getDestination", "NW")));
        // The request carried the old version, 1.0.
        assertTrue(printed().contains("GET /uk/ugc-config -> 200 locale en_UK version 1.0: "
                + new File(Phone.server, "ugc-config_UK.xml")));
    }

    @Test
    public void t4_logsInToADestinationWithAWrongAndARightPassword() throws Exception {
        // One account per line: destination, user name, password.
        Files.write(new File(Phone.server, "accounts.txt").toPath(), "LA alice secret\n".getBytes("UTF-8"));
        Class controller = Phone.app("ApiRequest");
        Object la = call("getDestination", "LA");

        // The password goes as encryptPassword gives it, which is also what the model stores.
        call("authenticate", false, "LA", "alice", Phone.call(controller, "encryptPassword", new Object[] {"wrong"}));
        await("authentication=61");
        // The model stores the cleared login after telling its listeners; the user reads the alert
        // before trying again (the emulator's file RMS cannot open a store another thread writes).
        Thread.sleep(1000);
        assertEquals(false, Phone.call(la, "isLoginValidated", new Object[0]));
        // A failed login leaves empty strings, not null.
        assertEquals("", Phone.call(la, "getUserName", new Object[0]));
        assertEquals("", Phone.call(la, "getEncryptedPassword", new Object[0]));

        String password = (String) Phone.call(controller, "encryptPassword", new Object[] {"secret"});
        call("authenticate", false, "LA", "alice", password);
        await("authentication=60");
        assertEquals(true, Phone.call(la, "isLoginValidated", new Object[0]));
        assertEquals("alice", Phone.call(la, "getUserName", new Object[0]));
        assertEquals(password, Phone.call(la, "getEncryptedPassword", new Object[0]));
        assertTrue(printed().contains("GET /uk/ugc-auth -> 200 Auth: -1 for LA/alice"));
        assertTrue(printed().contains("GET /uk/ugc-auth -> 200 Auth: 1 for LA/alice"));
    }

    @Test
    public void t5_anUploadToALoginDestinationLogsInAndCarriesTheLogin() throws Exception {
        File photo = Phone.photo("c:/photos/login.jpg", 160, 120);
        String locator = "file:///c:/photos/login.jpg";
        // LA is chosen only for this upload; PB is chosen again so the later uploads go to PB.
        call("selectDestinationById", "LA");
        call("markEntity", locator);
        call("uploadPhotoalbumEntities");
        awaitStatus(locator, 23);
        call("selectDestinationById", "PB");

        String id = lastUploadId(locator);
        String password = (String) Phone.call(call("getDestination", "LA"), "getEncryptedPassword", new Object[0]);
        // One successful LA login from t4 and one from this upload: two in all.
        assertEquals(2, printed().split("GET /uk/ugc-auth -> 200 Auth: 1 for LA/alice").length - 1);
        assertTrue(serverFile("uploads/" + id + ".xml").contains("<destinations><destination id=\"LA\"><username>alice"
                + "</username><pw>" + password + "</pw></destination></destinations>"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(Phone.server, "uploads/" + id + ".jpg").toPath()));
    }

    @Test
    public void t6_resumesAnInterruptedUploadFromItsOffset() throws Exception {
        // 2000 × 1500 noise makes a JPEG of a few megabytes, so the cancel can come while it is on
        // its way.
        File photo = noisyPhoto("c:/photos/big.jpg", 2000, 1500);
        String locator = "file:///c:/photos/big.jpg";
        call("markEntity", locator);
        call("uploadPhotoalbumEntities");

        // The user cancels while the media is on its way (the cancel prompt), then declines to
        // drop the uploads: the queue goes on with the interrupted upload.
        File partial = awaitPartialMedia();
        call("cancelSync");
        String id = partial.getName().replace(".media", "");
        // Waits until the server has stopped writing, so the count is the bytes it really kept.
        long received = settledLength(partial);
        assertTrue(received > 0 && received < photo.length());
        assertEquals(true, Phone.call(call("getSyncManager"), "isWaitingForResume", new Object[0]));
        call("resumeCurrentConnection");
        awaitStatus(locator, 23);

        assertEquals(id, lastUploadId(locator));
        long xmlLength = new File(Phone.server, "uploads/" + id + ".xml").length();
        // The resumed request counts the XML plus what had arrived, e.g. a 600-byte XML and
        // 1,000,000 bytes received give "Upload: 1000600".
        assertTrue(printed().contains("GET /uk/ugc-upload -> 200 Upload: " + (xmlLength + received) + "; Id: " + id + " (resumed"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(Phone.server, "uploads/" + id + ".jpg").toPath()));
    }

    @Test
    public void t7_anAlbumSyncAddsTheServersNewAlbum() throws Exception {
        // The server lists one album, s1, named Trip.
        Files.write(new File(Phone.server, "albums.txt").toPath(), "s1|Trip|public|3\n".getBytes("UTF-8"));
        call("startAlbumSync");
        await("album_sync=null");
        assertEquals("[Trip]", albumNames());
    }

    @Test
    public void t8_anAlbumSyncDeletesTheAlbumTheServerDeleted() throws Exception {
        // A sync whose connection breaks before the answer keeps what the phone had to tell.
        final java.net.ServerSocket dead = new java.net.ServerSocket(0);
        new Thread() {
            public void run() {
                // Each request (the JDK sends a POST twice) is read whole, then left unanswered.
                while (!dead.isClosed()) {
                    try (java.net.Socket socket = dead.accept()) {
                        // The 2 s timeout ends a read the client keeps open, so the loop can
                        // accept the next request.
                        socket.setSoTimeout(2000);
                        while (socket.getInputStream().read() != -1) {
                        }
                    } catch (Exception e) {
                        // the request has been read, or the socket is closed
                    }
                }
            }
        }.start();
        // albumSyncUrl is a static field of the app. It points at the dead server only for this
        // sync and is set back after it.
        java.lang.reflect.Field url = Phone.app("PixotaMIDlet").getField("albumSyncUrl");
        Object syncUrl = url.get(null);
        url.set(null, "http://localhost:" + dead.getLocalPort() + "/albumsync");
        try {
            // Through reflection the broken connection can come back as an
            // InvocationTargetException, but the sync still ends with its event.
            call("startAlbumSync");
        } catch (java.lang.reflect.InvocationTargetException e) {
            // the broken connection
        }
        await("album_sync=null");
        url.set(null, syncUrl);
        dead.close();

        // The phone tells the server it holds the album, the album is deleted at the server, and
        // the next sync deletes it on the phone.
        call("startAlbumSync");
        await("album_sync=null");
        // The phone reported the server's id s1 with the key it holds for the album.
        assertEquals("s1|" + ((Object[]) albums())[0], serverFile("phone-albums.txt").trim());
        // An empty list: the server now has no albums.
        Files.write(new File(Phone.server, "albums.txt").toPath(), new byte[0]);
        call("startAlbumSync");
        await("album_sync=null");
        assertEquals("[]", albumNames());
    }

    @Test
    public void t9_readsSettingsAndTheUploadQueueBackAfterARestart() throws Exception {
        // Values set only to be read back after the restart.
        call("setStickyMode", 202);
        call("setSortMode", 502);
        // Two marked photos: the older one goes first and its end stores the queue, which still
        // holds the second; the app is left while the second is on its way.
        File first = Phone.photo("c:/photos/first.jpg", 320, 240);
        File second = noisyPhoto("c:/photos/second.jpg", 2000, 1500);
        // A minute older, so first.jpg uploads first.
        first.setLastModified(second.lastModified() - 60000);
        call("markEntity", "file:///c:/photos/first.jpg");
        call("markEntity", "file:///c:/photos/second.jpg");
        call("uploadPhotoalbumEntities");
        awaitStatus("file:///c:/photos/first.jpg", 23);
        String firstId = lastUploadId("file:///c:/photos/first.jpg");
        File partial = awaitPartialMedia();
        call("cancelSync");
        // The server must be done with the cancelled request before the app is left.
        settledLength(partial);
        // The user leaves the app (its exit stops and holds the queue), and starts it again.
        Phone.call(Phone.midlet(), "exitApplication", new Object[0]);
        Phone.waitLeft();
        // A new launch makes a new model, so model() registers the listener again.
        Phone.launch();
        Phone.waitFor(48);
        Phone.allowReflection();
        Object settings = call("getSettings");
        assertEquals(202, Phone.field(settings, "stickyMode"));
        assertEquals(502, call("getSortMode"));
        assertEquals(true, call("isUserActivated"));
        assertEquals("2.0", Phone.call(call("getDestinationConfig"), "getVersion", new Object[0]));
        assertEquals("[PB, PC, LA, PA, NW]", list(call("getDestinationVersionIds")));
        assertEquals("alice", Phone.call(call("getDestination", "LA"), "getUserName", new Object[0]));
        assertEquals(true, Phone.call(call("getDestination", "LA"), "isLoginValidated", new Object[0]));
        assertEquals(23, call("getMediaStatus", "file:///c:/photos/first.jpg"));
        assertEquals(firstId, lastUploadId("file:///c:/photos/first.jpg"));
        // The second photo's upload was read back with the queue and runs again.
        awaitStatus("file:///c:/photos/second.jpg", 23);
        String id = lastUploadId("file:///c:/photos/second.jpg");
        assertArrayEquals(Files.readAllBytes(second.toPath()), Files.readAllBytes(new File(Phone.server, "uploads/" + id + ".jpg").toPath()));

        // The gateway reports another country: its destinations are stored and its own is chosen.
        call("handle", Phone.app("HttpGatewayClient").getConstructor(boolean.class).newInstance(Boolean.FALSE), 10, "FR");
        assertEquals("EP", Phone.call(call("getCurrentDestination"), "getDestination", new Object[0]));
        assertTrue(call("getCurrentDestination") == call("getDestination", "EP"));
        // Loads the stored configuration; EP must be in it, so the new country's destinations were
        // stored.
        Phone.call(model(), "loadDestinationConfig", new Object[0]);
        assertTrue(call("getDestination", "EP") != null);
    }

    // ---- helpers ----

    private static Object model() throws Exception {
        Object model = Phone.call(Phone.app("ModelFacade"), "getInstance", new Object[0]);
        // One listener per model instance; after a restart getInstance gives a new one.
        if (model != listened) {
            Class type = Phone.app("CallbackListener");
            Object listener = Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("onModelEvent")) {
                        // The data is kept as is when it is a String, "null" when null, and
                        // "object" otherwise.
                        EVENTS.add(args[1] + "=" + (args[2] instanceof String ? args[2] : args[2] == null ? "null" : "object"));
                        return null;
                    } else if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    } else if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    return "test listener";
                }
            });
            Phone.call(model, "addListener", new Object[] {listener});
            listened = model;
        }
        return model;
    }

    private static Object call(String method, Object... args) throws Exception {
        return Phone.call(model(), method, args);
    }

    private static void await(String event) throws Exception {
        // Events other than the awaited one are taken off the queue and dropped, so awaiting a
        // later event first loses an earlier one.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (event.equals(EVENTS.poll(100, TimeUnit.MILLISECONDS))) {
                return;
            }
        }
        throw new AssertionError("no model event " + event);
    }

    private static void awaitStatus(String locator, int status) throws Exception {
        // 60 s, because uploads take longer than other model calls.
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !Integer.valueOf(status).equals(call("getMediaStatus", locator))) {
            Thread.sleep(100);
        }
        assertEquals(status, call("getMediaStatus", locator));
    }

    /** The media of the upload under way at the stand-in, once some of its bytes are in. */
    private static File awaitPartialMedia() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            File[] files = new File(Phone.server, "partial").listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].getName().endsWith(".media") && files[i].length() > 0) {
                    return files[i];
                }
            }
            // A 2 ms poll catches the file soon after its first bytes, well before the upload
            // ends.
            Thread.sleep(2);
        }
        throw new AssertionError("no upload under way");
    }

    private static long settledLength(File file) throws Exception {
        long length = -1;
        // The length must be the same on two readings a second apart. Starting at -1 forces at
        // least one wait.
        while (length != file.length()) {
            length = file.length();
            Thread.sleep(1000);
        }
        return length;
    }

    /** The upload id of the entity's last finished upload (its history gets it after status 23). */
    private static String lastUploadId(String locator) throws Exception {
        Object entity = ((Hashtable) call("getMediaEntities")).get(locator);
        Object history = Phone.call(entity, "getDestinationHistory", new Object[0]);
        // The history is filled after status 23, so this waits up to 10 s for its first entry.
        for (int i = 0; i < 100 && Array.getLength(history) == 0; i++) {
            Thread.sleep(100);
            history = Phone.call(entity, "getDestinationHistory", new Object[0]);
        }
        return (String) Phone.call(Array.get(history, Array.getLength(history) - 1), "getUploadId", new Object[0]);
    }

    private static Object[] albums() throws Exception {
        return ((Hashtable) call("getAlbumMap")).keySet().toArray();
    }

    private static String albumNames() throws Exception {
        List names = new ArrayList();
        for (Object item : ((Hashtable) call("getAlbumMap")).values()) {
            names.add(Phone.call(item, "getName", new Object[0]));
        }
        return names.toString();
    }

    private static String serverFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(Phone.server, name).toPath()), "UTF-8");
    }

    private static String printed() {
        synchronized (PRINTED) {
            return PRINTED.toString();
        }
    }

    private static String list(Object array) {
        return Arrays.toString((Object[]) array);
    }

    /** A destination's fields and metadata in one line. */
    private static String describe(Object destination) throws Exception {
        StringBuffer s = new StringBuffer();
        // Each label goes before the value at its index. An empty price gives two spaces, as in
        // "price  PV".
        String[] getters = {"getDestination", "getName", "getUrlPattern", "getAuthType", "getWapUrl", "getPrice", "getMediaSupported", "isShowDetails"};
        String[] labels = {"", " ", " ", " auth ", " ", " price ", " ", " details "};
        for (int i = 0; i < getters.length; i++) {
            s.append(labels[i]).append(Phone.call(destination, getters[i], new Object[0]));
        }
        Object metadata = Phone.call(destination, "getMetadata", new Object[0]);
        s.append(' ').append(Phone.call(metadata, "getTitleLabel", new Object[0]));
        s.append(' ').append(Phone.call(metadata, "getDescriptionLabel", new Object[0]));
        s.append(' ').append(Phone.call(metadata, "getVisibilityLabel", new Object[0]));
        Object visibilities = Phone.call(metadata, "getVisibilityOptions", new Object[0]);
        // " null" keeps a missing list apart from an empty one, which shows as [].
        if (visibilities == null) {
            s.append(" null");
        } else {
            List items = new ArrayList();
            for (int i = 0; i < Array.getLength(visibilities); i++) {
                Object v = Array.get(visibilities, i);
                items.add(Phone.call(v, "getEntryId", new Object[0]) + "=" + Phone.call(v, "getLabel", new Object[0]));
            }
            s.append(' ').append(items);
        }
        Object tags = Phone.call(metadata, "getMetaGroups", new Object[0]);
        if (tags == null) {
            s.append(" null");
        } else {
            List items = new ArrayList();
            for (int i = 0; i < Array.getLength(tags); i++) {
                Object t = Array.get(tags, i);
                items.add(Phone.call(t, "getId", new Object[0]) + "=" + Phone.call(t, "getLabel", new Object[0])
                        + "/" + Phone.call(t, "getActionLabel", new Object[0]));
            }
            s.append(' ').append(items);
        }
        return s.toString();
    }

    /** A JPEG of noise, which compresses little: a photo of a few megabytes. */
    private static File noisyPhoto(String path, int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Seeded from the path, so a path always gives the same image.
        Random random = new Random(path.hashCode());
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Any 24-bit RGB value, so the JPEG barely compresses.
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        File file = new File(Phone.home, ".microemulator/filesystem/" + path);
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
