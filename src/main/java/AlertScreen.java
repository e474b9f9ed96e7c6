import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * An alert drawn as a form: a message and an optional image, with the alert type's sound when it
 * comes on display. Its dismiss command takes the display back to the screen that was current when
 * the alert was made.
 */
public class AlertScreen extends FormScreen implements CommandListener {

    /** Closes the alert. */
    public static Command DISMISS = new Command(Strings.get(22), Command.OK, 1);
    /** Same as DISMISS. */
    public static Command CLOSE = DISMISS;
    /** Same as DISMISS. */
    public static Command CONFIRM = DISMISS;
    /** Same as DISMISS. */
    public static Command dismissCommand = DISMISS;
    /** Same as DISMISS. */
    public static Command selectCommand = DISMISS;

    private AlertType type;
    private Displayable previous;

    /**
     * @param title title of the alert
     * @param text message
     * @param image image shown above the message, or null
     * @param type alert type, whose sound plays when the alert is shown; may be null
     * @param style screen style
     */
    public AlertScreen(String title, String text, Image image, AlertType type, ChangeListener style) {
        super(title, style);
        this.type = type;
        // Without a display nothing is recorded, so dismiss cannot go back.
        if (Layout.display != null) {
            // The screen to return to is captured when the alert is built, not when it is shown.
            this.previous = Layout.display.getCurrent();
        }
        if (image != null) {
            append(image, Layout.SEPARATOR);
        }
        append(new TextItem(null, text, Layout.ALERT_TEXT));
        addCommand(DISMISS);
        setCommandListener(this);
    }

    public void showNotify() {
        super.showNotify();
        // A null type shows the alert without sound.
        if (this.type != null && Layout.display != null) {
            this.type.playSound(Layout.display);
        }
    }

    /**
     * DISMISS goes back to the screen that was current when the alert was made.
     */
    public void commandAction(Command command, Displayable displayable) {
        // With no recorded screen, or when that screen is this alert, dismiss does nothing and the
        // alert stays up.
        if (command == DISMISS && this.previous != null && this.previous != this) {
            Layout.show(Layout.display, this.previous);
        }
    }
}
