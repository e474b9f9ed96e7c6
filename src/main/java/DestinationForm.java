/*
 * Builds the screen for choosing where a photo or video is uploaded: destination entries filtered
 * by the media type of mediaUrl, then a settings entry and an opt-out checkbox, with separator
 * images between the groups. Each appended item's index is stored in the caller's commandIds table
 * against a destination id, "SETTINGS" or "OPTOUT". Soft key commands and item selections both go
 * to the InvocationController with this form as source, and an item selection is sent as the OK
 * command. The checkbox starts from the stored photo or video remember mode.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * This is the dialog the user will use to choose a destination for uploading
 * a photo or video.
 */
public class DestinationForm extends FormScreen implements ActionListener, CommandListener, ActionHandler {

    private Logger logger;
    private String[][] destinations;

    private boolean loaded = false;
    private ModelFacade model;
    private int pendingId = -1;
    /**
     * Shared by all instances and reloaded by each constructor; if loading fails, the previous
     * value or null stays.
     */
    public static Image separatorImage;

    public boolean enabled = true;
    private Hashtable commandIds;
    private ChoiceItem optOutButton;
    private InvocationController listener;
    private String mediaUrl = "";

    /**
     * These hold 601 until buildForm copies the photo and video remember modes from settings.
     */
    public int photoOptOutValue = 601;
    public int videoOptOutValue = 601;

    public DestinationForm(String title, InvocationController listener, Hashtable commandIds, ModelFacade model,
            final String[][] destinations, String mediaUrl) {
        super(title);
        try {
            // The IOException is ignored, so the separators are appended with whatever the static
            // field already holds.
            separatorImage = Image.createImage("/separator.png");
        } catch (IOException e) {
        }
        logger = Logger.getLogger("DestinationForm");
        logger.setLevel(LogLevel.levelInfo);
        this.listener = listener;
        this.commandIds = commandIds;
        // The passed table itself is emptied and then refilled by buildForm. Entries from an
        // earlier form are dropped, and any holder of the same table sees the new item-index
        // mapping.
        this.commandIds.clear();
        this.model = model;
        this.destinations = destinations;
        this.mediaUrl = mediaUrl;

        // Must come after the assignments above, because building reads model, destinations and
        // mediaUrl.
        buildForm();
    }

    private void buildForm() {

        logger.info("DestinationForm");
        {
            append(separatorImage, Layout.SEPARATOR);

            // Destination entries are appended before the settings and opt-out items, so their
            // indexes come first.
            assignMediaSlots();
            append(separatorImage, Layout.SEPARATOR);

            final TextItem settingsItem = new TextItem(null, Strings.get(139), 2, Layout.LIST_ITEM) {
            };
            settingsItem.setListener(this);
            final int settingsId = append(settingsItem);
            commandIds.put(new Integer(settingsId), "SETTINGS");
            append(separatorImage, Layout.SEPARATOR);

            optOutButton = new ChoiceItem(" " + Strings.get(222), null, 2) {
            };
            optOutButton.setListener(this);
            logger.info(" >>> _optOutButton =" + model.getSettings().getPhotoRememberMode());

            photoOptOutValue = model.getSettings().getPhotoRememberMode();
            videoOptOutValue = model.getSettings().getVideoRememberMode();

            // media type 0 is a photo, 1 a video; 600 marks the opt-out as set
            if (MediaEntity.detectMediaType(mediaUrl) == 0) {
                if (model.getSettings().getPhotoRememberMode() == 600) {
                    logger.info("_optOutButton true");
                    optOutButton.setSelected(true);
                } else {
                    logger.info("_optOutButton false");
                    optOutButton.setSelected(false);
                }
            } else if (MediaEntity.detectMediaType(mediaUrl) == 1) {
                if (model.getSettings().getVideoRememberMode() == 600) {
                    logger.info("_optOutButton true");
                    optOutButton.setSelected(true);
                } else {
                    logger.info("_optOutButton false");
                    optOutButton.setSelected(false);
                }
            }

            logger.info("get_destinations()");

            // A media type other than 0 or 1 leaves the checkbox in its initial state. The
            // returned index is what identifies the checkbox in commandIds.
            final int optOutId = append(optOutButton, Layout.CHECKBOX);
            commandIds.put(new Integer(optOutId), "OPTOUT");
        }

        addCommand(Commands.okCommand);
        addCommand(Commands.exitCommand);

        setCommandListener(this);
    }

    /**
     * Appends at most one item per accepted slot, in the model's slot order. A slot is accepted
     * when it is not "__" and either has no UploadSettings or its supported-media string contains
     * the media code. The later slots are scanned only when none of the first three is accepted.
     */
    private void assignMediaSlots() {
        String destinationId;

        String[] slotOrder = model.getDestinationVersionIds();
        logger.info("AssignMediaSlots - slotOrder = " + slotOrder);
        int slotCount = 0;
        TextItem destItem;
        Object destItemId = null;
        String mediaCode = "";

        // For any other type mediaCode stays empty, and since indexOf("") returns 0, every slot
        // with settings passes the support check.
        if (MediaEntity.detectMediaType(mediaUrl) == 0) {
            mediaCode = "P";
        } else if (MediaEntity.detectMediaType(mediaUrl) == 1) {
            {
                mediaCode = "V";
            }
        }
        {

            // the first three slots are tried first
            for (int i = 0; i < 3; i++) {
                // slotOrder must hold at least three non-null entries, or this indexing or the
                // equals call throws.
                destinationId = slotOrder[i];
                logger.info("assignMediaGalleryCommands() destinationId=" + destinationId);
                if (!destinationId.equals("__")) {

                    UploadSettings uploadSettings = model.getDestination(destinationId);
                    if (uploadSettings == null || uploadSettings.getMediaSupported().indexOf(mediaCode) != -1) {
                        // slotCount counts accepted slots even when no label is found, so an
                        // unlabeled match still blocks the fallback without adding an item.
                        slotCount++;
                        logger.info("HERE...");
                        String destinationLabel = getDestinationLabel(destinationId);

                        logger.info("assignMediaGalleryCommands() destinationLabel=" + destinationLabel);
                        if (destinationLabel != null) {
                            logger.info("destinationLabel !=");
                            destItem = new TextItem(null, destinationLabel, 2, Layout.LIST_ITEM) {
                            };
                            destItem.setListener(this);
                            destItemId = new Integer(append(destItem));
                            commandIds.put(destItemId, destinationId);
                        }

                    }
                }
            }
        }
        // Example: with slots "__", "__", "__", a, b, c, d and all four accepting the media, the
        // first loop counts nothing. This loop then takes a, b and c, and it stops before d
        // because slotCount has reached 3.
        if (slotCount == 0) {

            // none of them fit, so fall back to the remaining slots, at most three
            for (int i = 3; i < slotOrder.length && slotCount < 3; i++) {
                destinationId = slotOrder[i];
                logger.info("assignMediaGalleryCommands() destinationId=" + destinationId);
                if (!destinationId.equals("__")) {

                    UploadSettings uploadSettings = model.getDestination(destinationId);
                    if (uploadSettings == null || uploadSettings.getMediaSupported().indexOf(mediaCode) != -1) {
                        slotCount++;
                        logger.info("HERE...");
                        String destinationLabel = getDestinationLabel(destinationId);

                        logger.info("assignMediaGalleryCommands() destinationLabel=" + destinationLabel);
                        if (destinationLabel != null) {
                            logger.info("destinationLabel !=");
                            destItem = new TextItem(null, destinationLabel, 2, Layout.LIST_ITEM) {
                            };
                            destItem.setListener(this);
                            destItemId = new Integer(append(destItem));
                            commandIds.put(destItemId, destinationId);
                        }

                    }
                }
            }

        }
    }

    /**
     * Scans the rows of destinations, where column 0 is the id and column 1 the label. It returns
     * the first match prefixed by string 173 and a space. Null means no row matched, and the
     * caller then adds no item.
     */
    private String getDestinationLabel(final String destinationId) {
        StringBuffer labelBuffer = new StringBuffer(Strings.get(173)).append(" ");
        logger.info("getDestinationLabelForId(" + destinationId + ") map has " + destinations.length + " entries");
        for (int i = 0; i < destinations.length; i++) {
            if (destinations[i][0].equals(destinationId)) {
                return labelBuffer.append(destinations[i][1]).toString();
            }
        }
        return null;
    }

    /**
     * Nothing is decided here; the controller gets the command with this form as the displayable.
     */
    public void commandAction(Command c, Displayable d) {
        listener.commandAction(c, this);
    }

    /**
     * Only logs the event.
     */
    public void handle(Object obj, int eventState, Object userdata) {
        logger.info("onEvent() obj=" + obj);
        logger.info("onEvent() eventState=" + eventState);
    }

    /**
     * Flips the checkbox from its current selected field. photoOptOutValue and videoOptOutValue
     * are not changed here.
     */
    public void toggleOptOut() {
        optOutButton.setSelected(!optOutButton.selected);
    }

    public boolean isOptOutChecked() {
        return optOutButton.selected;
    }

    /**
     * Selecting any list item is reported as the OK command, so the controller treats it as if OK
     * were pressed. Other widget commands are only logged.
     */
    public void onCommand(final Command c, final Widget d) {
        logger.info("DestinationForm.commandAction(" + c + ", " + d + ")");
        if (c == Commands.ITEM_SELECTED) {
            listener.commandAction(Commands.okCommand, this);
        }
    }

}
