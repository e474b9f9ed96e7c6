import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Diese Klasse zeigt eine kurze Bestaetigung, das alles
 * geklappt hat.
 */
public class ConfirmationCanvas
        extends Canvas
        implements Runnable, CommandListener {

    // -------------------------------------------------
    //  Constants
    // -------------------------------------------------

    /** Number of images used for animation. */
    private static final int IMG_COUNT = 5;
    /** Start of the path of an image, before its number. */
    private static final String IMG_PATH_PREFIX = "/Frame"; //$NON-NLS-1$
    /** End of the path of an image, after its number. */
    private static final String IMG_PATH_SUFFIX = ".PNG"; //$NON-NLS-1$

    // -------------------------------------------------
    //  Attributes
    // -------------------------------------------------

    /** Controller State Machine */
    private PostcardController controller;

    /** Task to draw a video like animation. */
    private AnimationTask animationTask;
    /** Array with images. */
    private Image frames[];

    /** Animation timer. */
    private Timer timer = new Timer();

    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public ConfirmationCanvas(PostcardController ec) {
        // set title
        setTitle("Confirmation");

        // set command listener
        this.setCommandListener(this);

        // store reference to controller
        controller = ec;

        // initialize image array
        frames = new Image[IMG_COUNT];
        // load images
        for (int i = 1; i <= IMG_COUNT; i++) {
            // A frame that fails to load leaves its slot null; the loop still tries the remaining
            // frames.
            try {
                // Paths join the two constants around a 1-based index, so i = 3 gives
                // "/Frame3.PNG" and fills slot 2.
                frames[i - 1] = Image.createImage(
                        IMG_PATH_PREFIX + i + IMG_PATH_SUFFIX);
            } catch (IOException e) {
                // A load failure is only printed; construction continues and the animation task is
                // still created.
                System.out.println("Animation image could not be loaded");
            }
        }

        // create a new TimerTask in order to perform animation
        animationTask = new AnimationTask(this, frames);
    }

    // ------------------------------------------------------------------------
    // Implementation of commands
    // ------------------------------------------------------------------------

    /*
     * (non-Javadoc)
     *
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
     *      javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command command, Displayable d) {
        // The animation task adds the confirm command once it reaches its last frame; any other
        // command is ignored here.
        if (command == Commands.confirmCommand) {
            controller.setState(0);
        }
    }

    // ------------------------------------------------------------------------
    // Implementation of interface Runnable
    // ------------------------------------------------------------------------

    /*
     * (non-Javadoc)
     *
     * @see Runnable#run()
     */
    public void run() {
        // show screen
        controller.showScreen(this);
        // start animation
        timer.schedule(animationTask, 0, 300);
    }

    // ------------------------------------------------------------------------
    // Implementation of the paint method
    // ------------------------------------------------------------------------

    /**
     * Paintable to show the confirmation to the user.
     */
    public void paint(Graphics g) {
        // clear background
        g.setColor(255, 255, 255);
        // Every paint redraws the background, then the frame, then the text, so the frame and the
        // text always sit on a fresh white fill.
        g.fillRect(0, 0, getWidth(), getHeight());

        // draw current animation frame
        animationTask.drawFrame(g);

        // draw confirmation text
        g.setColor(0x00, 0x00, 0x00);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // set string
        g.drawString("Thank you for using Postcards.", 0 ,110 , Graphics.TOP+Graphics.LEFT);
        g.drawString("Sending postcard was successful.", 0 ,130 , Graphics.TOP+Graphics.LEFT);
    }

    /**
     * Task to draw a video like animation.
     */
    private class AnimationTask extends TimerTask {

        /** Reference to canvas object */
        private Canvas canvas;
        /** Image array. */
        private Image frames[];

        /** Index of current image. */
        private int frameIndex;

        /** Drawing parameters. */
        private int x, y, width, height;

        /**
         * Constructor, caches all required information.
         * @param canvas canvas object
         * @param frames image array
         */
        public AnimationTask(Canvas canvas, Image[] frames) {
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
                timer.cancel();
                // add ok command
                canvas.addCommand(Commands.confirmCommand);
            }
        }
    }
}
