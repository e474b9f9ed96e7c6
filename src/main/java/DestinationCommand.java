import javax.microedition.lcdui.Command;

/**
 * A gallery command tied to the media types it can take ("P" photos, "V" videos, "P,V" both).
 * The gallery menu filters its entries through it: an entry is shown only while enabled and
 * while its media types contain the type of the selected media.
 */
public class DestinationCommand extends Command implements TextFilter {

    /**
     * The media types this command takes, e.g. "P", "V" or "P,V".
     */
    private String mediaTypes;

    /**
     * False for a command that stays out of the menu.
     */
    private boolean enabled;

    /**
     * Creates a command shown in the menu.
     *
     * @param label the command label
     * @param commandType the MIDP command type
     * @param priority the MIDP command priority
     * @param mediaTypes the media types the command takes
     */
    public DestinationCommand(String label, int commandType, int priority, String mediaTypes) {
        // Shown in the menu; the five-argument form can keep a command out.
        this(label, commandType, priority, mediaTypes, true);
    }

    /**
     * Creates a command, shown in the menu or not.
     *
     * @param label the command label
     * @param commandType the MIDP command type
     * @param priority the MIDP command priority
     * @param mediaTypes the media types the command takes
     * @param enabled false to keep the command out of the menu
     */
    public DestinationCommand(String label, int commandType, int priority, String mediaTypes,
            boolean enabled) {
        super(label, commandType, priority);
        this.mediaTypes = mediaTypes;
        // enabled and mediaTypes are fixed at construction; nothing here changes them.
        this.enabled = enabled;
    }

    /**
     * Returns the media types the command takes.
     */
    public String getFilterText() {
        // Returned as given, e.g. "P,V"; matching against the selected media is done by the menu,
        // not by this class.
        return mediaTypes;
    }

    /**
     * Returns false when the command stays out of the menu.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
