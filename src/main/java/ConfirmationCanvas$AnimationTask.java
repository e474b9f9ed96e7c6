import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Task to draw a video like animation.
 */
public class ConfirmationCanvas$AnimationTask extends TimerTask {

    /** Reference to canvas object */
    private Canvas canvas;
    /** Image array. */
    private Image frames[];

    /** Index of current image. */
    private int frameIndex;

    /** Drawing parameters. */
    private int x, y, width, height;

    /**
     * Used only to fetch the owner's timer through ConfirmationCanvas.getTimer; repainting and
     * commands go through canvas.
     */
    private final ConfirmationCanvas outer;

    /**
     * Constructor, caches all required information.
     * @param outer confirmation canvas owning the animation timer
     * @param canvas canvas object
     * @param frames image array
     */
    public ConfirmationCanvas$AnimationTask(ConfirmationCanvas outer, Canvas canvas, Image[] frames) {
        this.outer = outer;
        // store canvas object
        this.canvas = canvas;
        // store frame array
        this.frames = frames;
        // check if image array is available
        if (frames != null && frames.length > 0) {
            // store dimensions of single frames
            width = frames[0].getWidth();
            // Every frame is taken to share the first frame's size, and run() asks to repaint this
            // rectangle.
            height = frames[0].getHeight();
        }
    }

    /**
     * Draw current video frame.
     *
     * @param g
     *            Graphics context
     */
    public void drawFrame(Graphics g) {
        // check if any frames are available
        if (width == 0 || height == 0) {
            // width and height stay 0 when frames is null or empty, so nothing is drawn.
            return;
        }
        // x and y are never assigned and stay 0. With the five frames loaded by
        // ConfirmationCanvas, frameIndex stops at 4, because run() cancels the timer when the
        // index reaches frames.length - 1.
        g.drawImage(frames[frameIndex], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /* (non-Javadoc)
     * @see java.util.TimerTask#run()
     */
    public void run() {
        // perform animation
        if (canvas.isShown()) {
            // canvas is shown, request update of dirty rectangle
            canvas.repaint(x, y, width, height);
        }

        // fetch next frame
        frameIndex++;
        // check if last frame is reached
        if (frameIndex >= frames.length - 1) {
            // Last frame reached, stop timer
            ConfirmationCanvas.getTimer(outer).cancel();
            // add ok command
            canvas.addCommand(Commands.confirmCommand);
        }
    }
}
