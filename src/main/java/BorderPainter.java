import javax.microedition.lcdui.Graphics;

/**
 * Paints a plain rectangular border of the given colour and width inside a rectangle.
 */
public class BorderPainter {

    /** Border width in pixels. */
    public int width;
    private int color;

    /**
     * @param color border colour (0xRRGGBB)
     * @param width border width in pixels
     */
    public BorderPainter(int color, int width) {
        this.color = color;
        this.width = width;
    }

    /**
     * Paints the border along the inside of the given rectangle.
     */
    public void paint(int x, int y, int w, int h, Graphics g) {
        g.setColor(this.color);
        for (int i = 0; i < this.width; i++) {
            // Each pass draws one ring one pixel wide and steps one pixel inward. drawRect covers
            // w + 1 pixels, hence w - 1. With width 2 and w 10, the rings are at x (width 9) and x
            // + 1 (width 7).
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }
}
