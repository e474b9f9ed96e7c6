import javax.microedition.lcdui.Graphics;

/**
 * Paints the background of a widget or screen. The base painter paints nothing; ImageRect fills a
 * colour and draws an image.
 */
public class Painter {

    /** Width of the border this background brings along; widgets keep that much room around it. */
    public int width;

    /**
     * The base painter brings no border: width stays 0.
     */
    public Painter() {
    }

    /**
     * Paints the background into the given rectangle.
     */
    public void paint(int x, int y, int w, int h, Graphics g) {
    }

    /**
     * @return true when the background changed since the last call and needs a repaint
     */
    public boolean hasAnimation() {
        // The base background never changes, so it never asks for a repaint.
        return false;
    }

    /**
     * Lets go of a loaded image; it is loaded again when needed.
     */
    public void unloadImage() {
    }
}
