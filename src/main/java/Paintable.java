/*
 * Lets an object draw itself onto an lcdui Graphics context.
 */
import javax.microedition.lcdui.Graphics;

public interface Paintable {
    void paint(Graphics graphics);
}
