import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Thumbnails of the phone's photos: the creator of each thumbnail_creation mode, the JPEG header
 * check for photos above maximum_jpeg_width/height, and the loader thread the gallery, the
 * preview and the postcard use. Everything runs through the app's classes in the emulator, on
 * JPEGs written into the phone's file system.
 */
public class ThumbnailTest {

    /**
     * Prefix of every locator. The loader's events are recorded with it stripped.
     */
    private static final String PHOTOS = "file:///c:/photos/";

    /** A thumbnail's requested size: not square, so a swapped width and height shows. */
    private static final int W = 48;
    private static final int H = 36;

    /**
     * One-colour thumbnails, so a thumbnail taken from the photo's gradient instead shows up.
     */
    private static final int RED = 0xE02020;
    private static final int GREEN = 0x20C020;

    private static Object model;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        Phone.waitFor(300);
        Phone.command("screenCommand");
        Phone.waitFor(48);
        // small lies within the 640x480 maximum and big lies above it. Only small has a copy in
        // thumb/, and only exif has a thumbnail inside, so big falls back to the photo in modes 12
        // and 13.
        Phone.photo("c:/photos/small.jpg", 320, 240);
        Phone.photo("c:/photos/big.jpg", 1600, 1200);
        exifPhoto("c:/photos/exif.jpg", 1024, 768, 160, 120, RED);
        solid("c:/photos/thumb/small.jpg", 160, 120, GREEN);
        // Not a JPEG, so every load of it fails.
        Files.write(new File(Phone.home, ".microemulator/filesystem/c:/photos/broken.jpg").toPath(),
                "not a picture".getBytes());
        model = Phone.call(Phone.app("ModelFacade"), "getInstance", new Object[0]);
    }

    @Test
    public void everyModeGivesAThumbnailOfTheRequestedSizeFromTheRightSource() throws Exception {
        // default (10) and moto (14) decode the photo itself
        assertGradient(thumbnail(10, "small.jpg"));
        assertGradient(thumbnail(14, "small.jpg"));
        // jpeg_decoder (11): the platform decoder for a photo within the maximum, the sampling
        // decoder for one above it
        assertGradient(thumbnail(11, "small.jpg"));
        assertGradient(thumbnail(11, "big.jpg"));
        // exif_thumb (12): the thumbnail inside the EXIF block, else the photo
        assertSolid(thumbnail(12, "exif.jpg"), RED);
        assertGradient(thumbnail(12, "big.jpg"));
        // samsung (13): the file of the same name in thumb/, else the photo
        assertSolid(thumbnail(13, "small.jpg"), GREEN);
        assertGradient(thumbnail(13, "big.jpg"));
    }

    @Test
    public void aPhotoLargerThanTheMaximumIsFoundSoFromItsHeader() throws Exception {
        int maxWidth = ((Integer) Phone.field(Phone.app("PixotaMIDlet"), "maximumJpegWidth")).intValue();
        int maxHeight = ((Integer) Phone.field(Phone.app("PixotaMIDlet"), "maximumJpegHeight")).intValue();
        // The fixtures depend on this maximum: 320x240 lies within it and 1600x1200 above it, in
        // each dimension.
        assertEquals(640, maxWidth);
        assertEquals(480, maxHeight);

        assertEquals("[1600, 1200]", Arrays.toString(resolution("big.jpg")));
        assertEquals("[320, 240]", Arrays.toString(resolution("small.jpg")));
        // the EXIF block, with the thumbnail's own frame header, is skipped whole
        assertEquals("[1024, 768]", Arrays.toString(resolution("exif.jpg")));
        // A file with no JPEG header gives null.
        assertNull(resolution("broken.jpg"));
    }

    @Test
    public void theLoaderThreadDeliversTheListInOrderAndStopsWhenCancelled() throws Exception {
        // Three big photos, so a stop can land while one of them loads.
        Phone.photo("c:/photos/c.jpg", 1600, 1200);
        Phone.photo("c:/photos/d.jpg", 1600, 1200);
        Phone.photo("c:/photos/e.jpg", 1600, 1200);
        final List events = new ArrayList();
        Object listener = Proxy.newProxyInstance(Phone.app("ActionHandler").getClassLoader(),
                new Class[] {Phone.app("ActionHandler")}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("handle")) {
                            // args[1] is the result code. args[2] holds the locator and the image,
                            // and is null when the load failed. Each event reads "code name WxH".
                            Object[] data = (Object[]) args[2];
                            String uri = data == null ? "" : ((String) data[0]).substring(PHOTOS.length());
                            Image image = data == null ? null : (Image) data[1];
                            synchronized (events) {
                                events.add(args[1] + " " + uri
                                        + (image == null ? "" : " " + image.getWidth() + "x" + image.getHeight()));
                                // Wakes waitForEvents.
                                events.notify();
                            }
                        }
                        return null;
                    }
                });
        Object config = Phone.app("LoaderConfig").getConstructor(new Class[] {int.class, int.class})
                .newInstance(new Object[] {new Integer(W), new Integer(H)});
        Object loader = Phone.app("MediaLoaderThread").getConstructor(new Class[] {Phone.app("Sized")})
                .newInstance(new Object[] {config});
        Phone.call(loader, "setListener", new Object[] {listener});
        Thread thread = new Thread((Runnable) loader);
        thread.start();

        // a failed picture is reported and the next one follows
        Phone.call(loader, "enqueue", new Object[] {new String[] {PHOTOS + "small.jpg", PHOTOS + "broken.jpg",
                PHOTOS + "exif.jpg"}});
        waitForEvents(events, 3);
        assertEquals(Arrays.asList(new String[] {"200 small.jpg 48x36", "400 broken.jpg", "200 exif.jpg 48x36"}),
                events);

        // stopped while the first of three big photos loads: that one at most comes back, as
        // loaded or cancelled, and the thread ends
        events.clear();
        Phone.call(loader, "enqueue", new Object[] {new String[] {PHOTOS + "c.jpg", PHOTOS + "d.jpg",
                PHOTOS + "e.jpg"}});
        // 50 ms lets the first load start before the stop.
        Thread.sleep(50);
        Phone.call(loader, "stop", new Object[0]);
        thread.join(10000);
        assertFalse(thread.isAlive());
        // This is enqueued after the thread ended. For a second afterwards nothing from it may
        // arrive.
        Phone.call(loader, "enqueue", new Object[] {new String[] {PHOTOS + "small.jpg"}});
        Thread.sleep(1000);
        // Allowed outcomes: no event, c.jpg loaded, or the cancel code with no data.
        assertTrue(events.toString(), events.isEmpty() || events.size() == 1
                && (events.get(0).equals("200 c.jpg 48x36") || events.get(0).equals("300 ")));
    }

    @Test
    public void theGalleryOffersThePreviewWhichShowsTheFocusedPhotoAtItsSize() throws Exception {
        // The fire key on the menu opens the gallery, 61.
        Phone.key(-5);
        Object gallery = Phone.waitFor(61);
        Vector commands = (Vector) Phone.call(gallery, "getCommands", new Object[0]);
        assertTrue(commands.contains(Phone.field(gallery, "selectCommand")));
        assertTrue(commands.contains(Phone.field(gallery, "cancelCommand")));
        // Up to 12 downs, until big.jpg is the selection.
        for (int i = 0; i < 12 && !Phone.call(gallery, "getSelectedName", new Object[0]).equals(PHOTOS + "big.jpg"); i++) {
            Phone.key(-2);
        }
        // The preview is reached through the gallery's cancelCommand.
        Phone.call(gallery, "invokeCommand", new Object[] {Phone.field(gallery, "cancelCommand")});
        Object controller = Phone.field(gallery, "host");
        // One 20 s deadline covers both waits.
        long end = System.currentTimeMillis() + 20000;
        while (Phone.field(controller, "previewView") == null) {
            assertTrue("no preview", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        Object view = Phone.field(controller, "previewView");
        // the view shows its wait icon until the loader delivers
        while (Phone.field(view, "image") == null || Phone.field(view, "image") == Phone.field(view, "waitImage")) {
            assertTrue("no preview image", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
        assertTrue(Phone.current() == Phone.field(controller, "uploadScreen"));
        assertEquals(PHOTOS + "big.jpg", Phone.field(controller, "selectedLocator"));
        Image image = (Image) Phone.field(view, "image");
        // The image fills the view's content area exactly.
        assertEquals(Phone.call(view, "getContentWidth", new Object[0]) + "x"
                + Phone.call(view, "getContentHeight", new Object[0]), image.getWidth() + "x" + image.getHeight());
    }

    /**
     * The thumbnail of a photo as UrlMediaCreator has the creator of the given mode make it.
     */
    private static Image thumbnail(int mode, String name) throws Exception {
        Object creator = Phone.call(Phone.app("ThumbnailCreatorFactory"), "createThumbnailCreator",
                new Object[] {new Integer(mode), model});
        Image image = (Image) Phone.call(creator, "createThumbnail", new Object[] {PHOTOS + name,
                new Integer(W), new Integer(H)});
        // The message names the mode and the file, so a failure shows which creator failed.
        assertEquals(mode + " " + name, W + "x" + H, image.getWidth() + "x" + image.getHeight());
        return image;
    }

    /**
     * The resolution read from the photo's header, as OldJpegImageLoader reads it.
     */
    private static int[] resolution(String name) throws Exception {
        InputConnection connection = (InputConnection) Phone.call(model, "getFileInputConnection",
                new Object[] {PHOTOS + name});
        InputStream is = connection.openInputStream();
        Object encoder = Phone.app("JpegImageEncoder").newInstance();
        // Gives {width, height}, or null.
        int[] resolution = (int[]) Phone.call(encoder, "extractResolution", new Object[] {is});
        is.close();
        connection.close();
        return resolution;
    }

    /**
     * Checks that the thumbnail shows Phone.photo's picture: red grows to the right, green
     * downwards, blue stays 0x40.
     */
    private static void assertGradient(Image image) {
        // Four pixels in from each corner, plus the centre.
        int[][] points = {{4, 4}, {W - 5, 4}, {4, H - 5}, {W - 5, H - 5}, {W / 2, H / 2}};
        for (int i = 0; i < points.length; i++) {
            int x = points[i][0];
            int y = points[i][1];
            // Expected channel at the pixel's centre = (2p + 1) × 255 / (2 × size). At (4, 4): red
            // 9 × 255 / 96 = 23 (0x17) and green 9 × 255 / 72 = 31 (0x1F), giving 0x171F40.
            assertColor(image, x, y, (x * 2 + 1) * 255 / (2 * W) << 16 | (y * 2 + 1) * 255 / (2 * H) << 8 | 0x40);
        }
    }

    private static void assertSolid(Image image, int rgb) {
        assertColor(image, 4, 4, rgb);
        assertColor(image, W - 5, H - 5, rgb);
    }

    private static void assertColor(Image image, int x, int y, int rgb) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Shifts 0, 8 and 16 check blue, green and red; alpha is ignored. Each channel may be up
        // to 24 off.
        for (int shift = 0; shift <= 16; shift += 8) {
            int diff = ((pixel[0] >> shift) & 0xFF) - ((rgb >> shift) & 0xFF);
            assertTrue("pixel " + x + "," + y + " is " + Integer.toHexString(pixel[0] & 0xFFFFFF) + ", expected "
                    + Integer.toHexString(rgb), Math.abs(diff) <= 24);
        }
    }

    /**
     * Returns after 20 s without failing. The caller's assert then shows the short list.
     */
    private static void waitForEvents(List events, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        synchronized (events) {
            while (events.size() < count && System.currentTimeMillis() < end) {
                events.wait(500);
            }
        }
    }

    /**
     * A JPEG of one colour in the phone's file system.
     */
    private static void solid(String path, int width, int height, int rgb) throws Exception {
        File file = new File(Phone.home, ".microemulator/filesystem/" + path);
        // Creates thumb/ for the samsung-mode copy.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), jpeg(width, height, rgb));
    }

    private static byte[] jpeg(int width, int height, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /**
     * A camera-style photo: Phone.photo's picture, whose JPEG starts with an EXIF block (APP1)
     * that carries a one-colour thumbnail JPEG in IFD1, as cameras write them.
     */
    private static void exifPhoto(String path, int width, int height, int thumbWidth, int thumbHeight, int rgb)
            throws Exception {
        byte[] photo = Files.readAllBytes(Phone.photo(path, width, height).toPath());
        byte[] thumb = jpeg(thumbWidth, thumbHeight, rgb);
        ByteArrayOutputStream tiff = new ByteArrayOutputStream();
        tiff.write(new byte[] {'M', 'M', 0, 42, 0, 0, 0, 8}); // big-endian, IFD0 at 8
        tiff.write(new byte[] {0, 0, 0, 0, 0, 14}); // IFD0: no entries, IFD1 at 14
        tiff.write(new byte[] {0, 2}); // IFD1: two entries, the thumbnail after them at 44
        // Offset 44 = 8 header + 6 IFD0 + 2 entry count + 2 × 12 entries + 4 next-IFD link.
        tiff.write(new byte[] {2, 1, 0, 4, 0, 0, 0, 1, 0, 0, 0, 44}); // JPEGInterchangeFormat
        tiff.write(new byte[] {2, 2, 0, 4, 0, 0, 0, 1}); // JPEGInterchangeFormatLength
        // Only the low two bytes of the length are filled, so the thumbnail must stay below 65 536
        // bytes.
        tiff.write(new byte[] {0, 0, (byte) (thumb.length >> 8), (byte) thumb.length});
        // No IFD follows IFD1.
        tiff.write(new byte[] {0, 0, 0, 0});
        tiff.write(thumb);
        // The APP1 length counts its own two bytes and "Exif\0\0" but not the marker. It must fit
        // in 16 bits.
        int length = 2 + 6 + tiff.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8),
                (byte) length, 'E', 'x', 'i', 'f', 0, 0});
        tiff.writeTo(out);
        // the photo's own segments follow, from its JFIF block (APP0) on
        out.write(photo, 2, photo.length - 2);
        Files.write(new File(Phone.home, ".microemulator/filesystem/" + path).toPath(), out.toByteArray());
    }
}
