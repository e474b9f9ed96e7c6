import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The style sheet and display holder of the toolkit: creates the styles the screens and widgets
 * name, in their plainest form (a font, colours, padding, a background painter), loads images,
 * shows screens and keeps track of the screen on display for painting and the repaint thread.
 */
public class Layout {

    private static Logger log = Logger.getLogger("Layout");

    /** The display of the MIDlet, set at start. */
    public static Display display;
    /** The MIDlet, set at start. */
    public static MIDlet midlet;
    /** The screen on display; widgets repaint only this one. */
    public static ActiveMedia currentScreen;
    /** The screen the repaint thread serves; cleared by the thread when it leaves the display. */
    public static ActiveMedia activeMedia;

    private static RepaintThread repaintThread;
    /**
     * The cache is keyed by resource path; entries stay until reset.
     */
    private static Hashtable imageCache = new Hashtable();

    /** Layout flags. */
    private static final int CENTER = 3;
    /**
     * Flags combine with |; for example, CENTER | EXPAND is 0x803.
     */
    private static final int EXPAND = 0x800;
    private static final int NEWLINE = 0x100;

    /** Colours. */
    private static final int BLACK = 0x000000;
    private static final int WHITE = 0xFFFFFF;
    private static final int GREY = 0x555555;
    private static final int RED = 0xCC0000;
    private static final int BLUE = 0x003399;
    private static final int DIALOG = 0xEEEEEE;
    private static final int FOCUS = 0xCCDDFF;

    private static final Font SMALL = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final Font MEDIUM = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    private static final Font BOLD = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font SMALL_BOLD = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /** Style of the text children (labels). */
    public static ChangeListener defaultStyle = text(SMALL_BOLD, BLACK, 0);
    /** Style with no spacing and no painters. */
    public static ChangeListener emptyStyle = text(SMALL, BLACK, 0);
    /** Focused style of items whose own style names none. */
    public static ChangeListener fallbackStyle = flags(framed(text(SMALL, BLACK, 2), FOCUS, BLUE), EXPAND);

    // Screens.
    public static ChangeListener LIST = screen(WHITE);
    public static ChangeListener WAITING_FORM = screen(WHITE);
    public static ChangeListener GALLERY_SCREEN = screen(WHITE);
    public static ChangeListener FULL_SCREEN = screen(BLACK);
    public static ChangeListener UNAUTHORIZED_SCREEN = screen(WHITE);
    /**
     * framed replaces the background painter that screen(WHITE) set and adds a one-pixel grey
     * border.
     */
    public static ChangeListener UPLOAD_SCREEN = framed(screen(WHITE), WHITE, GREY);
    public static ChangeListener CHOICE_LIST = screen(WHITE);
    public static ChangeListener STYLE_MENU = screen(WHITE);
    public static ChangeListener STYLE_SPLASH = screen(WHITE);
    public static ChangeListener STYLE_DIALOG = screen(DIALOG);
    public static ChangeListener STYLE_INFO = screen(DIALOG);
    public static ChangeListener STYLE_ERROR = screen(DIALOG);
    public static ChangeListener STYLE_CONFIRM = screen(DIALOG);
    public static ChangeListener STYLE_WARNING_DIALOG = screen(DIALOG);
    public static ChangeListener STYLE_ALERT_BOX = screen(DIALOG);
    public static ChangeListener CENTERED_DIALOG = screen(DIALOG);
    public static ChangeListener ALERT = screen(DIALOG);
    public static ChangeListener DEST_ALERT = screen(DIALOG);
    public static ChangeListener HELP_SCREEN = screen(WHITE);
    public static ChangeListener MENU_SCREEN = screen(WHITE);
    public static ChangeListener BUTTON = screen(DIALOG);
    public static ChangeListener alert = screen(DIALOG);
    public static ChangeListener alertLayout = screen(DIALOG);

    // Texts.
    public static ChangeListener TEXT = text(SMALL, BLACK, 2);
    public static ChangeListener PLAIN_TEXT = text(SMALL, BLACK, 2);
    public static ChangeListener STYLE_PLAIN = text(SMALL, BLACK, 2);
    public static ChangeListener STYLE_BODY_TEXT = text(SMALL, BLACK, 2);
    public static ChangeListener BODY_STYLE = text(SMALL, BLACK, 2);
    public static ChangeListener FORM_TEXT = text(SMALL, BLACK, 2);
    public static ChangeListener AUTH_TEXT = text(SMALL, BLACK, 2);
    public static ChangeListener DEST_TEXT = text(SMALL, BLACK, 2);
    public static ChangeListener HELP_TEXT = text(SMALL, BLACK, 2);
    public static ChangeListener MENU_TEXT = text(SMALL, BLACK, 2);
    public static ChangeListener ALERT_TEXT = text(MEDIUM, BLACK, 2);
    public static ChangeListener alertText = text(MEDIUM, BLACK, 2);
    public static ChangeListener alertTextLayout = text(MEDIUM, BLACK, 2);
    public static ChangeListener STYLE_NOTE = text(SMALL, GREY, 2);
    public static ChangeListener HINT = text(SMALL, GREY, 2);
    public static ChangeListener captionStyle = text(SMALL, GREY, 0);
    public static ChangeListener ERROR = text(SMALL, RED, 2);
    public static ChangeListener ERROR_TEXT = text(SMALL, RED, 2);
    public static ChangeListener STYLE_WARNING = text(SMALL, RED, 2);
    public static ChangeListener LABEL = text(SMALL_BOLD, BLACK, 2);
    public static ChangeListener LABEL_STYLE = text(SMALL_BOLD, BLACK, 2);
    public static ChangeListener HEADING = text(BOLD, BLUE, 2);
    public static ChangeListener heading = text(BOLD, BLUE, 2);
    public static ChangeListener SECTION_TITLE = text(BOLD, BLUE, 2);
    public static ChangeListener CENTERED_TEXT = flags(text(MEDIUM, BLACK, 2), CENTER | EXPAND);
    public static ChangeListener STATUS_BAR = text(SMALL, WHITE, 0);
    public static ChangeListener MEDIA_PREVIEW = flags(text(SMALL, BLACK, 2), CENTER | EXPAND);

    // Focusable items.
    public static ChangeListener LIST_ITEM = flags(text(MEDIUM, BLACK, 3), EXPAND);
    public static ChangeListener itemLayout = flags(text(MEDIUM, BLACK, 3), EXPAND);
    public static ChangeListener fixedItem = flags(text(MEDIUM, BLACK, 3), EXPAND);
    public static ChangeListener ACTION_LABEL = text(SMALL_BOLD, BLUE, 2);
    public static ChangeListener STYLE_BUTTON = flags(framed(text(MEDIUM, BLACK, 3), DIALOG, GREY), CENTER);
    public static ChangeListener CHECKBOX = flags(text(MEDIUM, BLACK, 3), EXPAND);
    public static ChangeListener MEDIA_ITEM = text(SMALL, BLACK, 2);
    public static ChangeListener mediaItemLayout = text(SMALL, BLACK, 2);
    public static ChangeListener COMMAND = flags(text(MEDIUM, BLACK, 3), EXPAND);

    // Input fields.
    public static ChangeListener TEXT_FIELD = flags(framed(text(SMALL, BLACK, 2), WHITE, GREY), EXPAND);
    public static ChangeListener TEXT_AREA = flags(framed(text(SMALL, BLACK, 2), WHITE, GREY), EXPAND);
    public static ChangeListener FIELD = flags(framed(text(SMALL, BLACK, 2), WHITE, GREY), EXPAND);
    public static ChangeListener INPUT = flags(framed(text(SMALL, BLACK, 2), WHITE, GREY), EXPAND);

    // Choice groups and their entries.
    public static ChangeListener CHOICE_GROUP = flags(text(SMALL, BLACK, 1), EXPAND);
    public static ChangeListener CHOICE_GROUP_STYLE = flags(text(SMALL, BLACK, 1), EXPAND);
    public static ChangeListener POPUP_GROUP = flags(text(SMALL, BLACK, 1), EXPAND);
    public static ChangeListener choiceGroup = flags(text(SMALL, BLACK, 1), EXPAND);
    public static ChangeListener GROUP = flags(text(SMALL, BLACK, 1), EXPAND);
    public static ChangeListener CHOICE_ITEM = flags(text(SMALL, BLACK, 2), EXPAND);
    public static ChangeListener CHOICE_ITEM_STYLE = flags(text(SMALL, BLACK, 2), EXPAND);
    public static ChangeListener POPUP_ITEM = flags(text(SMALL, BLACK, 2), EXPAND);
    public static ChangeListener choiceItem = flags(text(SMALL, BLACK, 2), EXPAND);

    // Others.
    public static ChangeListener GAUGE = flags(text(SMALL, BLUE, 2), EXPAND);
    public static ChangeListener STYLE_GAUGE = flags(text(SMALL, BLUE, 2), EXPAND);
    public static ChangeListener SEPARATOR = flags(text(SMALL, BLACK, 0), CENTER | EXPAND);
    public static ChangeListener separatorLayout = flags(text(SMALL, BLACK, 0), CENTER | EXPAND);

    /** Style of the command menu and its entries. */
    public static ChangeListener menuStyle = flags(framed(text(MEDIUM, BLACK, 2), WHITE, GREY), EXPAND);

    /** Widget tags (Widget.getDefaultText) and the styles of widgets created without one. */
    private static Hashtable tagStyles = new Hashtable();

    static {
        // Keys must equal what getDefaultText returns. For example, Gauge returns "gauge", so a
        // gauge created without a style gets GAUGE.
        tagStyles.put("p", TEXT);
        tagStyles.put("a", LIST_ITEM);
        tagStyles.put("button", LIST_ITEM);
        tagStyles.put("icon", LIST_ITEM);
        tagStyles.put("textfield", TEXT_FIELD);
        tagStyles.put("choicegroup", CHOICE_GROUP);
        tagStyles.put("gauge", GAUGE);
        tagStyles.put("img", emptyStyle);
        tagStyles.put("customitem", emptyStyle);
        tagStyles.put("container", emptyStyle);

        // The gallery views' sizes on the phone's 176x220 screen, under an 18-pixel title bar.
        // List view: its navigator's top and bottom line, right end, arrows' and label's y; the
        // items start below it.
        GALLERY_SCREEN.setAttribute(277, new Integer(23));
        // ListMediaGallery reads these keys into topLineY (277), bottomLineY (263), rightEdgeX
        // (280), arrowY (262) and textY (282). Keys changed here must change there too. Its field
        // defaults of 23 and 45 match the first two values.
        GALLERY_SCREEN.setAttribute(263, new Integer(45));
        GALLERY_SCREEN.setAttribute(280, new Integer(171));
        GALLERY_SCREEN.setAttribute(262, new Integer(34));
        GALLERY_SCREEN.setAttribute(282, new Integer(28));
        GALLERY_SCREEN.height = 27;
        // Full-screen view: the screen's height, the size full-size images are loaded at, the top
        // of the image area (under the 32-pixel status bar), the height it leaves out (that top
        // and the command bar) and the image's offset from the screen's middle.
        FULL_SCREEN.setAttribute(275, new Integer(220));
        FULL_SCREEN.setAttribute(278, new Integer(154));
        FULL_SCREEN.setAttribute(266, new Integer(176));
        FULL_SCREEN.setAttribute(279, new Integer(50));
        FULL_SCREEN.setAttribute(271, new Integer(66));
        FULL_SCREEN.setAttribute(276, new Integer(17));
        // Thumbnail size of the gallery items (the JAD's thumb_width and thumb_height).
        MEDIA_ITEM.setAttribute(274, new Integer(40));
        itemLayout.setAttribute(274, new Integer(40));
        mediaItemLayout.setAttribute(274, new Integer(40));
        // The grid's focused tile keeps its place in the row (the fallback focused style fills it).
        mediaItemLayout.setAttribute(1, framed(text(SMALL, BLACK, 2), FOCUS, BLUE));
    }

    /**
     * A text style: font, colour and padding.
     */
    private static ChangeListener text(Font font, int color, int padding) {
        return new ChangeListener(font, color, padding);
    }

    /**
     * A screen style: a plain background of the given colour and a small padding.
     */
    private static ChangeListener screen(int background) {
        // Each call makes a new style. The padding of 2 given to the constructor is then
        // overridden to 0 across and 2 down.
        ChangeListener style = new ChangeListener(SMALL, BLACK, 2);
        style.backgroundPainter = new ImageRect(background, null, 0, 0, 0);
        style.paddingX = 0;
        style.paddingY = 2;
        return style;
    }

    /**
     * Gives the style a background colour and a one-pixel border.
     */
    private static ChangeListener framed(ChangeListener style, int background, int border) {
        // This replaces any background painter already on the style; the argument itself is
        // changed.
        style.backgroundPainter = new ImageRect(background, null, 0, 0, 0);
        style.borderPainter = new BorderPainter(border, 1);
        return style;
    }

    /**
     * Sets the layout flags of the style.
     */
    private static ChangeListener flags(ChangeListener style, int flags) {
        // The flags replace earlier ones rather than being ORed with them.
        style.styleFlags = flags;
        return style;
    }

    /**
     * Looks up the style of a widget created without one, by its tag.
     * @param widget the widget
     * @return the style, or null for an unknown tag
     */
    public static ChangeListener findStyle(Widget widget) {
        String tag = widget.getDefaultText();
        // Hashtable.get throws on a null key, so a null tag is answered here.
        if (tag == null) {
            return null;
        }
        return (ChangeListener) tagStyles.get(tag);
    }

    /**
     * Loads an image from the resources, keeping it for later calls when asked to.
     * @param url resource path
     * @param requester the widget or painter asking; not used for the lookup
     * @param cache true to keep the image for later calls
     * @return the image
     * @throws IOException when the resource is missing or unreadable
     */
    public static Image loadImage(String url, Object requester, boolean cache) throws IOException {
        // The cache is checked whatever the flag says: an image kept by an earlier call is
        // returned even when cache is false. Images not kept are read again on every call.
        Image image = (Image) imageCache.get(url);
        if (image == null) {
            image = Image.createImage(url);
            if (cache) {
                imageCache.put(url, image);
            }
        }
        return image;
    }

    /**
     * Frees the kept images; the repaint thread calls this once the app's screens went away.
     */
    public static void reset() {
        // Cleared images are loaded again on their next loadImage call.
        imageCache.clear();
    }

    /**
     * Shows a screen; null sends the application to the background.
     * @param disp the display
     * @param screen the screen, or null
     */
    public static void show(Display disp, Displayable screen) {
        log.info("show() " + screen);
        disp.setCurrent(screen);
    }

    /**
     * Same as show.
     */
    public static void setCurrent(Display disp, Displayable screen) {
        show(disp, screen);
    }

    /**
     * Makes the given screen the current one and keeps the repaint thread running for it.
     * @param screen the screen that came on display
     */
    public static void setCurrentScreen(ActiveMedia screen) {
        // currentScreen limits widget repaints to this screen; activeMedia is the one the repaint
        // thread serves.
        currentScreen = screen;
        activeMedia = screen;
        // running is set on every call so the thread serves the new screen. The thread is created
        // and started only on the first call, since nothing here clears repaintThread.
        RepaintThread.running = true;
        if (repaintThread == null) {
            repaintThread = new RepaintThread();
            repaintThread.start();
        }
    }
}
