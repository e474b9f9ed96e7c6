import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * A style: the font, text colour, margins, padding, painters and layout flags a widget or screen
 * takes over in applyStyle, plus numbered attributes (1 = focused style, 39 = renderer, 4/5 =
 * columns, 13/14/15 = drop-down alt text and colours, 28 = minimum height, 84 = text offset,
 * 147/148/149 = arrow colour and size, 190 = image path, 262-282 = gallery sizes). Created only by
 * Layout.
 */
public class ChangeListener {

    /** Text font; null means the default font. */
    public Font font;
    /** Text colour. */
    public ColorValue color;
    /** Text given to a widget that has no text of its own. */
    public String defaultText;

    /** Space outside the border. */
    public int leftMargin, rightMargin, topMargin, bottomMargin;
    /** Space inside the border. */
    public int paddingLeft, paddingRight, paddingTop, paddingBottom;
    /** Horizontal and vertical gap between the items of a container. */
    public int paddingX, paddingY;
    /** Space kept between an item and its image, and between a style image and the content. */
    public int imagePadding, imageGap;
    /** Layout flags: alignment (bits 1 and 2), anchoring (0x10, 0x20), row breaks, full width (0x800). */
    public int styleFlags;
    /** Height a screen gives its content; 0 leaves it to the screen. */
    public int height;

    /** Background painter, or null. */
    public Painter backgroundPainter;
    /** Border painter, or null. */
    public BorderPainter borderPainter;

    /** Numbered attributes, keyed by Integer. */
    private Hashtable attributes = new Hashtable();

    /**
     * Creates a style with the given font, text colour and padding on all four sides.
     * @param font text font
     * @param color text colour (0xRRGGBB)
     * @param padding padding on every side
     */
    public ChangeListener(Font font, int color, int padding) {
        this.font = font;
        this.color = new ColorValue(color, false);
        this.paddingLeft = padding;
        this.paddingRight = padding;
        this.paddingTop = padding;
        this.paddingBottom = padding;
    }

    /**
     * @return the text colour
     */
    public int getColor() {
        return this.color.getColorValue().intValue();
    }

    /**
     * Stores a numbered attribute.
     * @param key attribute number
     * @param value value; an Integer, String, ChangeListener or FormItem
     */
    public void setAttribute(int key, Object value) {
        // Hashtable needs object keys. Integers compare by value, so getAttribute finds what was
        // stored here under a new Integer. A null value makes Hashtable.put throw
        // NullPointerException.
        this.attributes.put(new Integer(key), value);
    }

    /**
     * @param key attribute number
     * @return the attribute, or null when the style has none
     */
    public Object getAttribute(int key) {
        return this.attributes.get(new Integer(key));
    }

    /**
     * @param key attribute number
     * @return the attribute as an Integer, or null
     */
    public Integer getInteger(int key) {
        // Throws ClassCastException when the attribute under this key was stored as another type.
        return (Integer) getAttribute(key);
    }

    /**
     * @param key attribute number
     * @return the attribute as a String, or null
     */
    public String getString(int key) {
        // Throws ClassCastException when the attribute under this key is not a String.
        return (String) getAttribute(key);
    }

    /**
     * @param key attribute number
     * @return the attribute as an int; throws NullPointerException when the style has none
     */
    public int getInt(int key) {
        // This is only for attributes the style is known to have. For an optional one, use
        // getInteger and test for null.
        return getInteger(key).intValue();
    }

    /**
     * Same as getInt, for the gallery sizes.
     * @param key attribute number
     * @return the attribute as an int; throws NullPointerException when the style has none
     */
    public int getIntValue(int key) {
        // This is the same lookup as getInt, so a change to getInt also changes it.
        return getInt(key);
    }

    /**
     * Same as getInt, for the thumbnail size.
     * @param key attribute number
     * @return the attribute as an int; throws NullPointerException when the style has none
     */
    public int getSize(int key) {
        // This is the same lookup as getInt, so a change to getInt also changes it.
        return getInt(key);
    }
}
