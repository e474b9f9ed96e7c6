/*
 * Stand-in for the phone's JSR-135 video control (javax.microedition.media.control),
 * which neither the emulator nor any package provides. The emulator plays no video.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

/**
 * Stand-in for the control of a player's video: where and how large the video
 * is shown, and snapshots of it.
 */
public interface VideoControl extends GUIControl {

    /** Display mode: the video is drawn directly onto a Canvas. */
    int USE_DIRECT_VIDEO = 1;

    /**
     * Sets how the video is shown.
     *
     * @param mode USE_GUI_PRIMITIVE or USE_DIRECT_VIDEO
     * @param arg for USE_DIRECT_VIDEO the Canvas to draw on; for
     *        USE_GUI_PRIMITIVE null or the name of the item's class
     * @return for USE_GUI_PRIMITIVE the item to show; for USE_DIRECT_VIDEO null
     */
    Object initDisplayMode(int mode, Object arg);

    /**
     * Sets where the video is shown, relative to the Canvas.
     *
     * @param x the left edge
     * @param y the top edge
     */
    void setDisplayLocation(int x, int y);

    /**
     * Sets the size at which the video is shown.
     *
     * @param width the width
     * @param height the height
     * @throws MediaException if the video cannot be resized
     */
    void setDisplaySize(int width, int height) throws MediaException;

    /**
     * Shows or hides the video.
     *
     * @param visible true to show it
     */
    void setVisible(boolean visible);

    /**
     * Gets the width of the source video.
     *
     * @return the width
     */
    int getSourceWidth();

    /**
     * Gets the height of the source video.
     *
     * @return the height
     */
    int getSourceHeight();

    /**
     * Takes a snapshot of the video shown.
     *
     * @param imageType the image type wanted, or null for the default
     * @return the encoded image
     * @throws MediaException if no snapshot can be taken
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
