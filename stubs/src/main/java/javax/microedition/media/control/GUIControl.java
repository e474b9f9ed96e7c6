/*
 * Stand-in for the phone's JSR-135 video control (javax.microedition.media.control),
 * which neither the emulator nor any package provides. The emulator plays no video.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for a control that shows something on the screen.
 */
public interface GUIControl extends Control {

    /** Display mode: the control gives a user interface item to show. */
    int USE_GUI_PRIMITIVE = 0;

    /**
     * Sets how the control is shown.
     *
     * @param mode the display mode, such as USE_GUI_PRIMITIVE
     * @param arg an argument of the mode, or null
     * @return the object of the mode, such as the item to show, or null
     */
    Object initDisplayMode(int mode, Object arg);
}
