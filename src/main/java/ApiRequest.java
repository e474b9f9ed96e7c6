import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Controls the photoalbum application.
 */
public class ApiRequest
        implements
        ScreenCommandHandler, CallbackListener, CommandListener, ActionHandler, GalleryController {
    private Logger log = Logger.getLogger("PhotoalbumController");
    /**
     * Set in MEDIA_DETAILS when marked photos and videos meet a destination that takes only one
     * type. DESTINATION_PASSWORD_STATE reads it to unmark that type.
     */
    public boolean photoUploadBlocked = false;
    public boolean videoUploadBlocked = false;

    private String defaultAlbumName;

    /** Reference to the data model */
    private ModelFacade model;
    /** Reference to root of the application */
    private PixotaMIDlet midlet;
    /** Cache of the Display object. */
    private Display display;

    static final int INIT_STATE = 0;
    static final int PREVIEW_PICTURE = 12;
    static final int SELECT_ALBUM = 13;
    static final int UPLOAD = 14;
    static final int CANCEL_PENDING_UPLOADS = 16;
    static final int MEDIA_DETAILS = 17;
    static final int CHECK_AUTHENTICATION = 18;
    static final int POSTCARD_UPLOAD_STATE = 19;
    static final int JSR211_SUBMISSION_STATE = 20;
    static final int INITIATE_MVC_FOR_JSR211_STATE = 21;
    static final int GOTO_JSR211_SCREEN = 22;
    /** Media details after removing the media types that cannot be uploaded. */
    static final int DESTINATION_PASSWORD_STATE = 23;
    static final int JSR211_AUTHENTICATION_STATE = 27;

    /** Current application state. */
    private int state;

    public static String getDefaultTitle() {
        return Strings.get(67);
    }

    /** Main form */
    private MediaGallery mediaGallery;

    private FormScreen errorForm;

    private FormScreen waitingForm;

    private ChoiceList albumList;
    /** Albums shown in the album list, indexed like the list items. */
    private PhotoItem[] albums;

    private FormScreen infoForm;
    /** Image upload screen */
    private OverlayForm uploadScreen;
    /** Image preview */
    private MediaPreviewCustomItem previewView;

    private FormScreen authForm;

    /** Alert shown when authentication fails */
    private AlertForm roamingAlert;
    /** Confirmation form for the EXIT command */
    private FormScreen exitForm;
    /** Photoalbum details form */
    private OverlayForm detailsScreen;
    /** Confirmation form for cancelling pending uploads */
    private AlertForm confirmAlert;
    private DestinationManagementForm destinationManagement;
    /** Delete command prompt */
    private AlertForm cancelAlert;
    /** Error alert */
    private AlertForm errorAlert;
    /** Info alert */
    private AlertForm infoAlert;
    /** Describes the selected destination before uploading. */
    private AlertForm destinationAlert;
    /** Full screen alert that automatically dismisses after a short period. */
    private AlertForm dismissAlert;
    /** Informs the user about changed destinations. */
    private AlertForm notificationAlert;
    /** Shown when photos and videos are marked together but not both can be uploaded */
    private AlertForm uploadAlert;
    /** single uploads warning */
    private AlertForm singleUploadAlert;
    /** multiple uploads confirmation */
    private AlertForm multiUploadAlert;

    private boolean commandsEnabled = true;

    /** General commands */
    private final Command startCommand = new Command(Strings.get(276), Command.SCREEN, 0);
    private final Command cancelCommand = new Command(Strings.get(31), Command.SCREEN, 0);
    private final Command exitCommand = new Command(Strings.get(211), Command.SCREEN, 1);

    /** Media gallery commands */

    public static Command playCommand;

    /** Detail screen commands */

    public static Command markCommand;
    public static Command unmarkCommand;

    /** upload screen commands */
    public static Command selectCommand;

    /**
     * Contents of the gallery nodes of the hidden group and of the main folder, which the
     * gallery's type filter treats apart.
     */
    public static Object hiddenGroup;
    public static Object mainGroup;

    /** Media gallery commands */
    public Command nextCommand;

    public static Command sendCommand;
    private Command overwriteCommand;
    private Command skipCommand;
    private Command resetCommand;
    /** Single submenu replaces individual commands */
    private Command mediaMenuCommand;
    private Command zoomCommand;
    private Command rotateCommand;
    private Command shareCommand;
    private Command editCommand;
    private Command tagCommand;
    private Command deleteCommand;

    private Command pcCommand;

    private Command backCommand;

    /** Maps commands to destination IDs. */
    private Hashtable commandDestinations;
    /** Destination ids paired with their names. */
    private String[][] galleryDestinations;

    /** Stores the upload mode in the event of a re-initialisation. */
    private int savedUploadMode = 400;

    /**
     * The preview's current item. It is set from the gallery when the upload screen is built and
     * moved by moveSelection.
     */
    private String selectedLocator;

    /** Loads preview images in the background. */
    private MediaLoaderThread previewWorker;

    private Command selectedMarkCommand;

    private int previewSize = 400;

    private Vector markedMedia;
    /** Images. */
    private Image tickImage;
    private Image sendingImage;
    private Image sentImage;

    private int retryCount = 0;
    /**
     * The gallery selection saved on release, used to refocus the rebuilt gallery.
     */
    private String lastLocator;

    /**
     * Set after a JSR 211 upload starts. It makes the next INIT_STATE skip the progress form and
     * show the dismiss alert.
     */
    private boolean initialized = false;

    private InputField userNameField;

    private InputField passwordField;
    /** Holds pending destination for upload. */
    private AlertForm destinationUploadAlert = null;

    /** Reference to postcard MIDP controller, if one is active. */
    private PostcardController postcardController;

    /**
     * Set by the override on the roaming alert and cleared by every authentication event.
     */
    private boolean roamingOverride;

    private String currentDestination;

    /**
     * The invocation listener told of JSR 211 progress. It is null outside that flow.
     */
    private InvocationController stateListener;

    /**
     * Default constructor.
     *
     * @param parent
     *            the MIDlet owning this controller.
     * @param model
     *            the data model.
     */
    public ApiRequest(PixotaMIDlet parent, ModelFacade model) {
        defaultAlbumName = Strings.get(143);
        this.model = model;
        this.midlet = parent;
        this.display = Display.getDisplay(parent);
        Logger.setLevel(LogLevel.levelInfo);
    }

    /**
     * Ensure classes relating to MIDlet are set up.
     */

    public void startController() {

        log.info("initController() this=" + this);
        // register for model changes
        model.addListener(this);
        // image(s).gif/png
        try {
            // Each image is optional. A load failure leaves it null, and getStatusImage then
            // returns null for that status.
            tickImage = Image.createImage("/tick.png");
        } catch (IOException IOe) {
        }
        try {
            sendingImage = Image.createImage("/sendingAlbum.png");
        } catch (IOException IOe) {
        }
        try {
            sentImage = Image.createImage("/sentAlbum.png");
        } catch (IOException IOe) {
        }
        // initialise commands
        commandDestinations = new Hashtable(10);
        // Commands are created here rather than in the constructor. The static ones are shared by
        // all instances and replaced on each call.
        markCommand = new Command(Strings.get(9), Command.SCREEN, 2);
        unmarkCommand = new Command(Strings.get(155), Command.SCREEN, 3);
        selectCommand = new Command(Strings.get(62), Command.CANCEL, 1);
        pcCommand = new Command(Strings.get(267), Command.SCREEN, 1);
        nextCommand = new Command(Strings.get(206), Command.SCREEN, 3);
        overwriteCommand = new Command(Strings.get(165), Command.SCREEN, 1);
        skipCommand = new Command(Strings.get(77), Command.SCREEN, 2);
        resetCommand = new Command(Strings.get(44), Command.SCREEN, 2);
        mediaMenuCommand = new Command(Strings.get(258), Command.SCREEN, 4);
        zoomCommand = new Command(Strings.get(261), Command.SCREEN, 0);
        rotateCommand = new Command(Strings.get(158), Command.SCREEN, 1);
        shareCommand = new Command(Strings.get(239), Command.SCREEN, 2);
        editCommand = new Command(Strings.get(144), Command.SCREEN, 3);
        tagCommand = new Command(Strings.get(45), Command.SCREEN, 3);
        deleteCommand = new Command(Strings.get(92), Command.SCREEN, 9);
        playCommand = new DestinationCommand("Play", 1, 2, "V");
        backCommand = new Command("Back", Command.SCREEN, 1);

        // Destination names are read before INIT_STATE builds the gallery commands that use them.
        galleryDestinations = model.getDestinationNamesAndIds();

        // move straight to start
        setState(INIT_STATE);
    }

    /**
     * Called when the application has been paused.
     */

    public void pauseController() {

    }

    /**
     * Called when this controller is let go. Releases the gallery,
     * forms and images.
     */

    public void releaseController() {

        // Marks are cleared before resources are released.
        model.unmarkAll();
        // clear resources
        releaseMediaGallery();
        // clear forms
        previewView = null;
        detailsScreen = null;
        destinationManagement = null;
        // clear screen images
        tickImage = null;
        sendingImage = null;
        sentImage = null;
    }

    /**
     * Switches the controller to the given state.
     *
     * @param nextState
     *            the state to enter.
     */

    public void setState(int nextState) {
        // state is assigned before the switch, and most cases start a thread that reads the state
        // again when it runs. A setState made in between changes what those threads see, including
        // a nested one such as JSR211_SUBMISSION_STATE moving on to JSR211_AUTHENTICATION_STATE.
        state = nextState;
        switch (state) {
            case INIT_STATE:
                log.info("INIT_STATE");
                releasePostcardController();

                // The work runs on its own thread so that setState returns at once. First the
                // progress form is shown on a first start and the media locators are refreshed.
                // The gallery is dropped if the locator count changed, and then either a new
                // gallery is built or the existing one is re-initialised.
                new Thread() {

                    private final ScreenCommandHandler handler;


                    {

                        // The handler is captured once, when the thread object is created. It is
                        // the controller that the new gallery reports to.
                        handler = ApiRequest.this;
                    }


                    public void run() {
                        try {
                            // initialized is true only after a JSR 211 upload has been started. In
                            // that case no progress form is shown, and the else branch below shows
                            // the dismiss alert instead.
                            if (!ApiRequest.isInitialized(ApiRequest.this)) {
                                // show progress form
                                ApiRequest.getLogFor(ApiRequest.this).info(
                                        "INIT_STATE - before initWaitingFormComponents - Memory - "
                                                + Runtime.getRuntime().freeMemory());

                                ApiRequest.getMidletFor(ApiRequest.this).prepareWaitingForm(Strings.get(174));
                                ApiRequest.getMidletFor(ApiRequest.this).showWaitingForm();

                                ApiRequest.getLogFor(ApiRequest.this).info(
                                        "INIT_STATE - after initWaitingFormComponents - Memory - "
                                                + Runtime.getRuntime().freeMemory());

                            }
                            // init source selection
                            int locatorCount = ApiRequest.getModelFor(ApiRequest.this).refreshMediaLocators();
                            ApiRequest.getLogFor(ApiRequest.this).info(
                                    "INIT_STATE - before _mediaGallery - Memory - "
                                            + Runtime.getRuntime().freeMemory());
                            // A changed locator count means media were added or removed, so the
                            // gallery is released here and rebuilt below. releaseMediaGallery
                            // keeps its selected locator in lastLocator.
                            if (ApiRequest.getMediaGalleryFor(ApiRequest.this) != null
                                    && locatorCount != ApiRequest.getMediaGalleryFor(ApiRequest.this).itemCount()) {
                                // media changed, release the gallery
                                ApiRequest.refreshMediaGalleryFor(ApiRequest.this);
                            }

                            if (ApiRequest.getMediaGalleryFor(ApiRequest.this) == null) {
                                ApiRequest.getLogFor(ApiRequest.this).info("initialising _mediaGallery");
                                ApiRequest.getLogFor(ApiRequest.this).info(
                                        "MediaGallery  - _currentSelectedMediaLocator = "
                                                + ApiRequest.getCurrentLocatorFor(ApiRequest.this));
                                // The gallery gets its upload mode from getSizeLimit, which is 400
                                // when there is no media. Commands are assigned before the gallery
                                // thread starts.
                                ApiRequest.setMediaGallery(ApiRequest.this, HandlerFactory.createMediaGallery(handler,
                                        ApiRequest.getUploadLimit(ApiRequest.this)));
                                // focus on the last selected item
                                ApiRequest.getMediaGalleryFor(ApiRequest.this).setPendingSelection(
                                        ApiRequest.getCurrentLocatorFor(ApiRequest.this));
                                ApiRequest.assignGalleryCommandsFor(ApiRequest.this);
                                (new Thread(ApiRequest.getMediaGalleryFor(ApiRequest.this))).start();

                                ApiRequest.getLogFor(ApiRequest.this).info(
                                        "INIT_STATE - after _mediaGallery - Memory - "
                                                + Runtime.getRuntime().freeMemory());

                            }
                            else {
                                ApiRequest.getMediaGalleryFor(ApiRequest.this).init();
                                // show dismiss alert, remove it when a set amount of time passed
                                if (ApiRequest.isInitialized(ApiRequest.this)) {
                                    ApiRequest.this.setInitialized(false);
                                    ApiRequest.getMidletFor(ApiRequest.this).showDisplayable(
                                            ApiRequest.createDismissAlertFor(ApiRequest.this, Strings.get(87)));
                                    ApiRequest.this.scheduleCloseDismissAlert();
                                }
                            }

                            ApiRequest.getLogFor(ApiRequest.this).info(
                                    "INIT_STATE - before _mediaGallery - Memory - "
                                            + Runtime.getRuntime().freeMemory());

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            ApiRequest.getLogFor(ApiRequest.this).error(
                                    "Run" + e.getMessage());
                        }
                    }
                }.start();

                break;
            case PREVIEW_PICTURE:
                log.info("PREVIEW_PICTURE");

                new Thread() {

                    public void run() {
                        // The upload screen is built first because building it creates previewView
                        // and seeds selectedLocator from the gallery, and the preview request
                        // needs both.
                        ApiRequest.getMidletFor(ApiRequest.this).showDisplayable(
                                ApiRequest.getUploadScreenFor(ApiRequest.this));
                        ApiRequest.updatePreviewFor(ApiRequest.this);
                    }
                }.start();

                break;
            case SELECT_ALBUM:
                log.info("SELECT_ALBUM");

                new Thread() {

                    public void run() {
                        // check whether album sync done. If not, sync.
                        if (ApiRequest.getModelFor(ApiRequest.this).isAlbumSyncDone()) {
                            // display album list
                            ApiRequest.getMidletFor(ApiRequest.this).setDisplayable(
                                    ApiRequest.getAlbumListFor(ApiRequest.this));
                        }
                        else {
                            try {
                                // showWaitingForm blocks this thread until the form is current,
                                // so the sync starts only once the form is on screen.
                                ApiRequest.showWaitingFormFor(ApiRequest.this);
                                ApiRequest.getModelFor(ApiRequest.this).startAlbumSync();

                            }
                            catch (IOException ioe) {
                                ApiRequest.getLogFor(ApiRequest.this).error(
                                        "setCurrentState() IOException: " + ioe);
                            }
                        }

                    }
                }.start();

                break;
            case UPLOAD:
                log.info("UPLOAD");
                new Thread() {

                    public void run() {
                        ApiRequest.startDestinationUploadFor(ApiRequest.this);
                    }
                }.start();
                break;
            case CANCEL_PENDING_UPLOADS:
                log.info("CANCEL_PENDING_UPLOADS");
                Thread t = new Thread() {

                    public void run() {
                        ApiRequest.removeCommandsFor(ApiRequest.this);
                        ApiRequest.getMidletFor(ApiRequest.this).showDisplayable(
                                ApiRequest.createConfirmAlertFor(ApiRequest.this));
                        ApiRequest.getModelFor(ApiRequest.this).cancelSync();
                    }
                };
                // Runs at maximum priority. The gallery commands are removed before
                // the confirm alert is shown, and cancelSync is called after the alert is shown.
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
                break;
            case MEDIA_DETAILS:
            case DESTINATION_PASSWORD_STATE:
                log.info("MEDIA_DETAILS");

                new Thread() {

                    public void run() {
                      ApiRequest.setMarkedMedia(ApiRequest.this, ApiRequest.getModelFor(ApiRequest.this).getUploadableEntities());
                        // if there is no marked entities we can get the selected and
                        // mark it
                        if (ApiRequest.getMarkedMedia(ApiRequest.this).size() == 0) {
                            String locator = ApiRequest.getMediaGalleryFor(ApiRequest.this).getSelectedName();
                            ApiRequest.getModelFor(ApiRequest.this).markEntity(locator);
                            ApiRequest.getMarkedMedia(ApiRequest.this).addElement(
                                    ApiRequest.getModelFor(ApiRequest.this).getOrCreateEntity(locator));
                        }
                        // check whether photos and videos are both marked while
                        // the destination accepts only one of them
                        else if (ApiRequest.getStateFor(ApiRequest.this) == MEDIA_DETAILS) {
                            boolean isImage = false;
                            boolean isVideo = false;
                            MediaEntity me = null;
                            for (int i = 0; i < ApiRequest.getMarkedMedia(ApiRequest.this).size(); i++) {
                                me = (MediaEntity) ApiRequest.getMarkedMedia(ApiRequest.this).elementAt(i);
                                if (me.getMediaType() == 0) {
                                    isImage = true;
                                }
                                else if (me.getMediaType() == 1) {
                                    isVideo = true;
                                }
                            }
                            // Both flags are reset on every pass and the checks return after
                            // setting one, so at most one flag is true when the user answers the
                            // alert.
                            ApiRequest.this.videoUploadBlocked = false;
                            ApiRequest.this.photoUploadBlocked = false;
                            UploadSettings sd = ApiRequest.getModelFor(ApiRequest.this).getCurrentDestination();
                            if (isImage && sd.getMediaSupported().indexOf("P") == -1
                                    && isVideo && sd.getMediaSupported().indexOf("V") != -1) {
                                // block uploading
                                ApiRequest.this.photoUploadBlocked = true;
                                ApiRequest.getMidletFor(ApiRequest.this).showDisplayable(
                                        ApiRequest.createUploadAlertFor(ApiRequest.this, Strings.get(5)));
                                // Stops here, so the media details form is shown only after the
                                // user answers the upload alert.
                                return;
                            }
                            else if (isVideo && sd.getMediaSupported().indexOf("V") == -1
                                    && isImage && sd.getMediaSupported().indexOf("P") != -1) {
                                ApiRequest.this.videoUploadBlocked = true;
                                ApiRequest.getMidletFor(ApiRequest.this).showDisplayable(
                                        ApiRequest.createUploadAlertFor(ApiRequest.this, Strings.get(76)));
                                return;
                            }
                        }
                        else if (ApiRequest.getStateFor(ApiRequest.this) == DESTINATION_PASSWORD_STATE) {
                            //check blocking
                            int mediaType = -1;
                            if (ApiRequest.this.photoUploadBlocked) {
                                mediaType = 0;
                            }
                            else if (ApiRequest.this.videoUploadBlocked) {
                                mediaType = 1;
                            }
                            if (mediaType != -1) {
                                MediaEntity me = null;
                                // remove blocked media
                                for (int i = 0; i < ApiRequest.getMarkedMedia(ApiRequest.this).size(); i++) {
                                    me = (MediaEntity) ApiRequest.getMarkedMedia(ApiRequest.this).elementAt(i);
                                    if (me.getMediaType() == mediaType) {
                                        ApiRequest.this.unmarkForUpload(me.getLocator());
                                    }
                                }
                            }
                        }
                        // The uploadable entities are fetched again, so media unmarked above are
                        // left out of the details form.
                        if (ApiRequest.getModelFor(ApiRequest.this).getCurrentDestination().isShowDetails()) {
                            ApiRequest.getMidletFor(ApiRequest.this).setDisplayable(
                                    ApiRequest.createMediaDetailsFor(ApiRequest.this,
                                            ApiRequest.getModelFor(ApiRequest.this).getUploadableEntities()));
                        }
                        else {
                            ApiRequest.showMediaDetailsFor(ApiRequest.this,
                                    ApiRequest.getModelFor(ApiRequest.this).getUploadableEntities());
                        }
                    }
                }.start();

                break;
            // There is no break, so CHECK_AUTHENTICATION falls through and both states show the
            // same form. The state value later decides whether a cancel or a retry returns to the
            // gallery or to the JSR 211 screen.
            case CHECK_AUTHENTICATION:
                log.info("CHECK_AUTHENTICATION");
            case JSR211_AUTHENTICATION_STATE:
                log.info("CHECK_AUTHENTICATION for JSR211");
                midlet.showDisplayable(getDestinationAuthentication());
                break;
            case POSTCARD_UPLOAD_STATE:
                new Thread() {

                    public void run() {
                        // "PC" is selected before anything reads it, because the destination alert
                        // is built from the current destination.
                        ApiRequest.getModelFor(ApiRequest.this).selectDestinationById("PC");
                        if (!ApiRequest.getModelFor(ApiRequest.this).getDestination("PC").isDescriptionShown()) {
                            ApiRequest.getModelFor(ApiRequest.this).markDestinationShown();
                            // The alert is stored as destinationUploadAlert.
                            // createDestinationAlert also keeps it in destinationAlert, which is
                            // the field CommandTask matches the confirm against.
                            ApiRequest.setDestinationAlert(ApiRequest.this,
                                    ApiRequest.createDestinationAlertFor(ApiRequest.this));
                            ApiRequest.getMidletFor(ApiRequest.this).setDisplayable(
                                    ApiRequest.getDestinationAlert(ApiRequest.this));
                        }
                        else {
                            // Otherwise the postcard starts from the first marked item or, when
                            // nothing is marked, from the invocation listener's URL.
                            ApiRequest.startPostcardFirst(ApiRequest.this, ApiRequest.this);
                        }
                    }
                }.start();
                break;
            case JSR211_SUBMISSION_STATE:
                UploadSettings  dest = model.getDestination(currentDestination);
                log.info("dest.isLoginValidated() = " + dest.isLoginValidated());
                // Auth type times 10 equal to 20 is the username and password type and 30 the web
                // registration type, as in getDestinationAuthentication. Credentials are asked for
                // when such a destination has a null or empty password or is not login validated.
                // Example: auth type 2 with password "" goes to JSR211_AUTHENTICATION_STATE.
                if ((dest.getAuthType()*10 == 20
                        || dest.getAuthType()*10 == 30)
                    && (dest.getEncryptedPassword() == null|| dest.getEncryptedPassword().equals("")
                            || !dest.isLoginValidated())) {
                    this.setState(JSR211_AUTHENTICATION_STATE);
                }   else  {
                    // From here on this controller gets no model events, so upload progress does
                    // not redraw the gallery or reset the state. startDestinationAuthentication
                    // registers it again.
                    this.model.removeListener(this);
                    Thread submission = new Thread()  {
                        public void run() {
                            String currentDestination = getDestination();
                            if(currentDestination != null) {

                                boolean sucess = startJsr211Upload(currentDestination);
                                // check for the state listener
                                if(getStateListener() != null) { // notify listener
                                   if(sucess) {
                                       getStateListener().setState(1);
                                   }
                                   else  {
                                       getStateListener().setState(2);
                                   }
                                }
                            }
                        }
                     };
                     submission.start();

                }

                break;
            // The invocation listener is told 1 on a separate thread. Without a listener nothing
            // happens.
            case INITIATE_MVC_FOR_JSR211_STATE: {
                Thread notifier = new Thread() {

                    public void run() {
                        InvocationController listener = getStateListener();
                        if (listener != null) {
                            listener.setState(1);
                        }
                    }
                };
                notifier.start();
                break;
            }
            // The invocation listener is told 5, the same value goBackToJsr211Screen sends.
            case GOTO_JSR211_SCREEN: {

                Thread notifier = new Thread() {

                    public void run() {
                        InvocationController listener = getStateListener();
                        if (listener != null) {
                            listener.setState(5);
                        }
                    }
                };
                notifier.start();

                break;
            }
            default:
                break;
        }
    }

    /**
     * Set destination selected from the jsr 211 invocation mechanism.
     * @param destination  destination value
     */
    public void setDestination(String destination) {
        this.currentDestination = destination;
        // The destination is selected in the model at once, so the current destination matches
        // before submission.
        this.model.selectDestinationById(currentDestination);
    }

    /**
     * Get the current destination selected from the jsr 211 invocation
     * mechanism.
     * @return currently selected destination
     */
    public String getDestination() {
        return currentDestination;
    }

    /**
     * Set the Invocation controller instance that listens to the
     * current controllers state.
     * @param stateListener the controller instance that listens to the
     * current controllers state.
     */
    public void setStateListener(InvocationController stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Get the Invocation controller instance that listens to the
     * current controllers state.
     * @return InvocationController the invocation controller
     */
    public InvocationController getStateListener() {
        return this.stateListener;
    }

    /**
     * jumps back to the jsr 211 upload screen.
     */
    public void goBackToJsr211Screen() {
        log.info("goBackToJSR211Screen()");
        this.model.removeListener(this);
        if(stateListener != null) {
            stateListener.setState(5);
        }
        else  {
            // Without an invocation listener, having no media re-inits the main controller and
            // sends the app to the background. Otherwise the application exits.
            if(!model.getSyncManager().isBusy()) {
                midlet.initMainController();
                midlet.setAppToBackground();
            }
            else {
                midlet.exitApplication();
            }
        }

    }

    /**
     * Returns the upload mode passed to a new gallery, 400 when there is no
     * media.
     */
    private int getSizeLimit() {
        int imageSize;
        if (hasDestinations()) {
            imageSize = model.getSettings().uploadMode;
        }
        else {
            imageSize = 400;
        }
        return imageSize;
    }

    /**
     * Return the state of the controller.
     *
     * @return state value specified in this interface.
     */
    public int getState() {
        return state;
    }

    public String getLabel() {
        return getDefaultTitle();
    }

    /**
     * @return icon identifying the loader module (application).
     */

    public Image getIcon() {
        return null;
    }

    /**
     * Wraps a command in another thread.
     */
    public void commandAction(Command command, Displayable current) {
        // While a CommandTask is running, commandsEnabled is false, so a command that arrives
        // meanwhile is dropped, not queued. Each command is handled on its own CommandTask thread
        // rather than on the thread that called commandAction.
        if (!commandsEnabled) {
            return;
        }
        CommandTask task = new CommandTask(this, current,
                command, this);
        task.start();
    }

    /**
     * Handle the user action on the current screen.
     *
     * @param current
     *            the form or list from which the action originated.
     * @param cmd
     *            the command that was selected.
     */
    private void handleCommand(Displayable current, Command cmd) {

        // Several branches here only build a form or an alert. CommandTask shows it, since
        // CommandTask runs after this method.
        if (current == errorForm && cmd == Commands.cancelCommand) {
            midlet.prepareWaitingForm(Strings.get(229));
        }
        else if (current == mediaGallery && cmd == Commands.exitPlayerCommand) {
            // EXIT command: show options
            exitForm = midlet.getMediaMenu(13);
            exitForm.setCommandListener(this);
        }
        else if (current == exitForm) {
            // options form
            if (cmd == Commands.screenCommand) {
                // Any command on the options form ends with exitForm set to null, so a stale form
                // no longer matches this branch.
                log.info("chiamo EXIT da _ftempExit in photoAlb 2");
                midlet.exitApplication();
            }
            else if (cmd == Commands.secondaryBackCommand) {
                setState(INIT_STATE);
            }
            // IMPORTANT!
            exitForm = null;
        }
        else if (current == mediaGallery && cmd == Commands.helpCommand) {
            getRetryForm();
        }
        else if (current == infoForm && cmd == Commands.confirmCommand) {

           setState(INIT_STATE);
        }
        else if (current == mediaGallery && cmd == deleteCommand) {

            // removes an image if not uploading it.
            try {
                // won't remove image that is currently uploading.
                if (anyUploadingMarked()) {
                    createNoSelectionAlert();
                }
                else {
                    createCancelAlert();
                }
            }
            catch (Exception e) {
                log.info("_cmdDelete exception " + e.toString());
                e.printStackTrace();
            }
        }
        else if (current == cancelAlert) {
            // removal confirmation prompt
            if (cmd == Commands.screenCommand) {
                deleteSelectedMedia();

            }
            else {
                setState(INIT_STATE);
            }
        }
        else if (current == errorAlert) {
            // dismiss alert
            setState(INIT_STATE);
        }
        else if (current == infoAlert) {
            // dismiss alert
            setState(INIT_STATE);
        }
        else if (current == mediaGallery && cmd == resetCommand) {
            // Reset and skip save the mode before rebuilding. If saving throws, the gallery is not
            // rebuilt.
            model.getSettings().uploadMode = 400;
            try {
                model.saveSettings();
                reinitMediaGallery();
            }
            catch (Exception e) {
            }
        }
        else if (current == mediaGallery && cmd == skipCommand) {
            model.getSettings().uploadMode = 401;
            try {
                model.saveSettings();
                reinitMediaGallery();
            }
            catch (Exception e) {
            }
        }
        else if (current == mediaGallery && cmd == overwriteCommand) {
            // save mode so we can restore it
            savedUploadMode = model.getSettings().uploadMode;
            // The previous mode is kept in savedUploadMode so restoreUploadMode can put it back.
            // This mode is not saved.
            model.getSettings().uploadMode = 402;

            // restart
            reinitMediaGallery();
        }
        else if (current == authForm) {

            // username/password prompt
            if (cmd == Commands.confirmCommand) {
            // submit for authentication
               startDestinationAuthentication();
            }
            else if (cmd == Commands.cancelCommand) {
                // Cancel hands the roaming alert's listener back to the midlet. The JSR 211 flow
                // returns to the invocation screen instead of the gallery.
                midlet.getRoamingAlert().setCommandListener(midlet);
                if(state != JSR211_AUTHENTICATION_STATE ) {
                    setState(INIT_STATE);
                }
                else  {
                    goBackToJsr211Screen();
                }
                // IMPORTANT!
                authForm = null;
            }
        }
        else if (current == midlet.getRoamingAlert()) {
            log.info("run() PixotaMIDlet.get_fAlertOverrideOnRoaming() DELEGATED to PhotoalbumController");

            if (cmd == Commands.screenCommand) { // override
                // The override is set before authenticating again, and the next authentication
                // event clears it.
                roamingOverride = true;
                startDestinationAuthentication();
            }
            else if (cmd == Commands.secondaryBackCommand) { // cancel
                if(state != JSR211_AUTHENTICATION_STATE) {
                    setState(INIT_STATE);
                }
                else {
                    goBackToJsr211Screen();
                }
            }
        }
        else if (current == notificationAlert) {

            if (cmd == Commands.secondaryBackCommand) {
                // Back rebuilds the gallery so the destination commands match the changed
                // destinations.
                reinitMediaGallery();

            }
            else if (cmd == Commands.screenCommand) {

                // go to settings
                DestinationSettingsForm settingsForm = new DestinationSettingsForm(new SettingsController(
                        getMidlet(), getModel()), Strings.get(260), null);
                midlet.setDisplayable(settingsForm);
            }
        }
        else if (current == albumList) {
            // OK keeps the checked album names as the model's chosen albums, which preselect the
            // list next time; every command of the list returns to the gallery.
            if (cmd == Commands.confirmCommand) {
                Vector chosen = new Vector();
                // Item 0 is the default album; the other items are the albums in albums[].
                for (int i = 0; i < albums.length && (i == 0 || albums[i] != null); i++) {
                    if (albumList.getItem(i).selected) {
                        chosen.addElement(albumList.getItemLabel(i));
                    }
                }
                String[] albumNames = new String[chosen.size()];
                chosen.copyInto(albumNames);
                model.setLanguageIds(albumNames);
            }
            setState(INIT_STATE);
        }
    }

    /**
     * Destination is to be used from this point on.
     * Upload screen displays information regarding the destination.
     * @param destinationId
     */
    private void transitionToDestinationUpload(String destinationId) {

        // The destination is selected first, because the pending check, the alert and the later
        // states all read the current destination.
        model.selectDestinationById(destinationId);
        log.info("transitionToDestinationUpload() _model.getCurrentDestination()="
                + model.getCurrentDestination());
        UploadSettings sd = model.getDestination(destinationId);
        // A true result means an alert is already showing. The transition stops here and resumes
        // from CommandTask.
        if (checkPendingUploads(1)) {
            return;
        }
        // When isDescriptionShown is false, the destination alert comes first: the gallery commands
        // are removed and the destination is marked as shown. Confirming the alert
        // re-enters this method through CommandTask.
        if (!sd.isDescriptionShown()) {
            removeMediaGalleryCommands();
            model.markDestinationShown();

            destinationUploadAlert = createDestinationAlert();
            midlet.setDisplayable(destinationUploadAlert);
        }
        else if ((sd.getAuthType()*10 == 20
               || sd.getAuthType()*10 == 30)
              && (sd.getEncryptedPassword() == null|| sd.getEncryptedPassword().equals("")
                        || !sd.isLoginValidated())) {
                this.setState(CHECK_AUTHENTICATION);
        }
        else {
            setState(MEDIA_DETAILS);
        }
    }

    private void reinitGallery() {
        try {
            model.saveSettings();
            reinitMediaGallery();
        }
        catch (Exception e) {
        }

    }

    /**
     * Removes and redraws gallery. Is invoked when changing upload mode.
     */
    public void reinitMediaGallery() {
        log.info("reinitMediaGallery() REINIT GALLERY!");
        // old media gallery needs to be released first.
        galleryDestinations = model.getDestinationNamesAndIds();
        releaseMediaGallery();
        // restart media gallery
        setState(INIT_STATE);

    }

    /**
     * Releases the active postcard controller, if any.
     */
    private void releasePostcardController() {
        if (postcardController != null) {
            // releaseController runs before the reference is dropped.
            postcardController.releaseController();
            postcardController = null;
            System.gc();
        }
    }

    /**
     * Releases the media gallery, remembering its selected locator.
     */
    private void releaseMediaGallery() {
        if (mediaGallery != null) {
            // The selected locator is kept in lastLocator so the rebuilt gallery can reselect it.
            // The worker is stopped before the media are cleared.
            lastLocator = mediaGallery.getSelectedName();
            log.info("reinitMediaGallery() CURRENT LOCATOR=" + lastLocator);
            mediaGallery.stopWorker();
            mediaGallery.removeAllItems();
        }
        // The field is cleared even when it is already null. System.gc is only a hint.
        mediaGallery = null;
        System.gc();
    }

    /**
     * Reacts to events fired by the model.
     *
     * @param source
     *            the model that fired the event.
     * @param type
     *            the event type.
     * @param arg
     *            the event argument.
     */

    public void onModelEvent(BaseModel source, String type, Object arg) {
        if (source instanceof ModelFacade) {
            // Any model event during the preview refreshes the preview image and the mark
            // commands, whatever the event type.
            if (getState() == PREVIEW_PICTURE) {
                updatePreviewMediaView();
            }

            // source status
            if (type.equals("image_status")) {
                if (mediaGallery == null) {
                    // there is no view.
                    return;
                }
                MediaEntity me = (MediaEntity) arg;
                int status = me.getStatus();
                mediaGallery.setMedia(me.getLocator(), me);
                mediaGallery.refreshView();

                // all uploads complete
                if (status == 23 && model.getEntitiesByStatus(new int[] { 22 }).length == 0) {
                    // check network mode to see if we've hit an error.
                    int mode = model.getSortMode();
                    if (mode == 500
                            || mode == 501
                            || mode == 502) {
                        handleDestinationError(mode);
                    }
                    // Only the gallery or the details screen is replaced. Any other screen the
                    // user is on is left alone.
                    Displayable fCur = Display.getDisplay(midlet).getCurrent();
                    if (fCur == mediaGallery || fCur == detailsScreen) {
                        // go back to media gallery (refresh states)
                        setState(INIT_STATE);

                    }
                }
            }
            else if (type.equals("mark_status")) {
                log.info("update() EVENT_MEDIA_MARK");
                if (mediaGallery == null) {
                    // there is no view.
                    return;
                }
                MediaEntity me = (MediaEntity) arg;
                mediaGallery.setMedia(me.getLocator(), me);
                mediaGallery.refreshView();
            }
            else if (type.equals("photoalbum_progress")) {

                // photoalbum upload progress %
                MediaEntity me = (MediaEntity) arg;
                log.info("update() ID_PHOTOALBUM_PROGRESS, percentage="
                        + me.getLastEntryProgress());
                if (mediaGallery != null) {
                    mediaGallery.setMedia(me.getLocator(), me);
                }

            }
            else if (type.equals("album_sync")) {
                setState(SELECT_ALBUM);

            }
            else if (type.equals("authentication")) {
                log.info("update() EVENT_AUTHENTICATION");
                // This flag is cleared on every authentication result, so a roaming override
                // applies to a single attempt.
                roamingOverride = false;
                if (((String) arg).equals("61")) {
                    log.info("update() AUTHENTICATION_FAIL");
                    midlet.showDisplayable(getAuthFailAlert());
                }
                else if (((String) arg).equals("60")) {
                    log.info("update() AUTHENTICATION_SUCCESS");
                    midlet.getRoamingAlert().setCommandListener(midlet);
                    // In the JSR 211 flow a success goes straight to submission, and the return
                    // skips the gallery paths.
                    if(state == JSR211_AUTHENTICATION_STATE) {
                        setState(JSR211_SUBMISSION_STATE);
                        return;
                    }
                    else  if (model.getSyncManager().isWaitingForResume()) {
                        log.error("SET INIT_STATE");
                        model.getSyncManager().resumeCurrentConnection();
                        setState(INIT_STATE);
                    }
                    else {
                        log.error("SET MEDIA_DETAILS");
                        setState(MEDIA_DETAILS);
                    }
                }
                else if(((String) arg).equals("62")) {
                    log.info("update() AUTHENTICATION_ILLEGAL_ROAMING");
                    AlertForm lha = midlet.getRoamingAlert();
                    // The roaming alert belongs to the midlet. Its listener is pointed here so
                    // that override and cancel reach handleCommand, and it is handed back to the
                    // midlet on cancel or on success.
                    lha.setCommandListener(this);
                    midlet.showDisplayable(lha);
                }
                else if(((String) arg).equals("63")) {
                    log.info("update() AUTHENTICATION_DENIED");
                    midlet.getServiceDeniedAlert().setCommandListener(this);
                    midlet.showDisplayable(midlet.getServiceDeniedAlert());
                }
            }
            else if (type.equals("destination_update")) {
                // destination set has changed
                log.info("update() EVENT_DESTINATION_UPDATE, arg=" + arg);
                // Only the argument "50" is acted on. A config change together with new
                // destinations shows one combined alert. The config flag is cleared whenever a
                // change alert is shown, but it is left as is for the alert about new destinations
                // only.
                if (((String) arg).equals(String
                        .valueOf(50))) {
                    if (model.isConfigChanged()
                            && model.getNewDestinationIds().length > 0) {
                        // display alert now
                        notificationAlert = DestinationAlerts
                                .createInfoAlert(model);
                        notificationAlert.setCommandListener(this);
                        log.info("update() _fDestinationUpdateAddRemoveNotification"
                                        + notificationAlert);
                        model.setConfigChanged(false);
                        midlet.showDisplayable(notificationAlert);
                    }
                    else if (model.getNewDestinationIds().length > 0) {
                        // inform user of new destination
                        notificationAlert = DestinationAlerts
                                .createDestinationsAlert(model);
                        notificationAlert.setCommandListener(this);
                        log.info("update() _fDestinationUpdateNotification"
                                        + notificationAlert);
                        midlet.showDisplayable(notificationAlert);
                    }
                    else if (model.isConfigChanged()) {
                        // inform of change
                        notificationAlert = DestinationAlerts
                                .createConfirmAlert(model);
                        notificationAlert.setCommandListener(this);
                        log.info("update() _fDestinationUpdateNotification"
                                + notificationAlert);
                        model.setConfigChanged(false);
                        midlet.showDisplayable(notificationAlert);
                    }
                }
            }
        }

    }

    /**
     * Handles events from the preview item and from the preview loader.
     */

    public void handle(Object source, int action, Object data) {
        if (source == previewView) {
            previewWorker.cancel();
            // Actions 0 and 1 step forward and back with wrap-around. Action 2 toggles the mark,
            // using whichever of mark or unmark updateMarkCommands last put on screen.
            if (action == 0
                    || action == 1) {
                moveSelection(action);
                updatePreviewMediaView();
            }
            else if (action == 2) {
                // toggle selection
                if (selectedMarkCommand == markCommand) {
                    markForUpload(selectedLocator);
                }
                else if (selectedMarkCommand == unmarkCommand) {
                    unmarkForUpload(selectedLocator);
                }
            }
        }
        else if (source == previewWorker) {
            if (action == 200) {
                boolean errorOccurred = false;

                try {
                    if (previewView == null) {
                        // no view, skip.
                        return;
                    }

                    // OK we have a new image, update the display !
                    Object[] datas = (Object[]) data;
                    Image img = (Image) datas[1]; // second object is the image.
                    if (img == null) {
                        throw new Exception(
                                "[PhotoalbumController] onEvent() -> No image passed.");
                    }
                    setPreviewImage(img);

                }
                catch (OutOfMemoryError e) {
                    log.error("setPreviewMedia() Error: " + e);
                    errorOccurred = true;
                }
                catch (Exception e) {
                    log.error("setPreviewMedia() Exception: " + e);
                    errorOccurred = true;
                }
                finally {
                    // The error image is set only while previewView still exists. A view released
                    // in the meantime is skipped.
                    if (errorOccurred && previewView != null) {
                        log.info("onEvent() set error image.");
                        setPreviewImage(mediaGallery.getErrorImage());
                    }
                }
            }
            else if (action == 400) {
                setPreviewImage(mediaGallery.getErrorImage());
            }
        }
    }

    /**
     * Helper method to set the preview image and its status.
     *
     * @param image
     *            the image to be set.
     */

    private void setPreviewImage(Image image) {
        if (previewView != null) {
            previewView.setImages(image, getCurrentStatusImage(),
                    getMediaPosition(selectedLocator));
        }
    }

    /**
     * Returns a reference to the current model.
     */
    public ModelFacade getModel() {
        return model;
    }

    /**
     * Make the MIDlet available for interfaces.
     *
     * @return reference to root of the application.
     */
    public PixotaMIDlet getMidlet() {
        return midlet;
    }

    public Image getStatusImage(int status) {
        Image image = null;

        // Status icon for display
        if (status == 22) {
            image = sendingImage;
        }
        else if (status == 23) {
            image = sentImage;
        }

        return image;
    }

    /**
     * Helper method for obtaining status image.
     */
    private Image getCurrentStatusImage() {
        return getStatusImage(model.getMediaStatus(selectedLocator));
    }

    public int getCount() {
        return 2;
    }

    public int getSelectedIndex() {
        return 0;
    }

    /**
     * Marks an image for uploading.
     *
     * @param id
     *            the unique identifier for the source.
     */
    public void markForUpload(String id) {
        if (id != null) {
            model.markEntity(id);
        }
    }

    /**
     * Unmarks an image for uploading.
     *
     * @param id
     *            the unique identifier for the source.
     */
    public void unmarkForUpload(String id) {
        if (id != null) {
            model.unmarkEntity(id);
        }
    }

    private void startDestinationUpload() {
        model.selectCountry(model.getSmscCountry());
        // In the sync manager's init state a sync is started instead of an upload. The
        // authentication success event later clears that state.
        if (model.getSyncManager().isWaitingForResume()) {
            model.resumeSync();
        }
        else {
            log.info("startDestinationUpload() _model.getNumOfMarkedMedia()="
                    + model.countMarked());
            // upload the selected item when nothing is marked
            if (model.countMarked() == 0) {
                model.markEntity(mediaGallery.getSelectedName());
            }
            model.uploadPhotoalbumEntities();
        }
    }

    private void startPostcardUpload(ApiRequest controller) {
        try {
            // a postcard takes a single item only
            if (model.getUploadableEntities().size() > 1) {
                midlet.setDisplayable(createWarningAlert());
            }
            else {
                model.selectDestinationById("PC");

                UploadSettings sd = model.getDestination("PC");

                if (!sd.isDescriptionShown()) {
                    removeMediaGalleryCommands();
                    model.markDestinationShown();

                    destinationUploadAlert = createDestinationAlert();
                    // A null alert skips straight to the postcard.
                    if (destinationUploadAlert != null) {
                        midlet.setDisplayable(destinationUploadAlert);
                    }
                    else {
                        transitionToPostcardUpload(controller);
                    }
                }
                else {
                    transitionToPostcardUpload(controller);

                }
            }
        }
        catch (Exception e) {
            // Any exception is only logged, and the current screen stays as it is.
            log.info("startPostcardUpload(), e:" + e);
        }
    }
    /**
     * Starts the Jsr 211 destination upload.
     */

    public boolean startJsr211Upload(String destination) {
        log.info("BEGIN startJSR211Upload()");

        model.selectDestinationById(destination);
        UploadSettings dest = model.getCurrentDestination();
        String newDestination = dest.getDestination();
        Vector mediaItems = model.getUploadableEntities();

        int selectedSize = mediaItems.size();
        for (int i = 0; i < selectedSize; i++) {
            // A value set is built for each item from the current settings type. An empty title is
            // filled from the item's caption before the destination flags are applied.
            final UploadValueSet umvs = buildUploadSettings();
            final MediaEntity me = (MediaEntity) mediaItems.elementAt(i);
            try {
                int meStatus = model.getEntityStatus(me.getLocator());
                // Entity status 2 is set back to 1 before the item is stored.
                if (meStatus == 2) {
                    model.setEntityStatus(me.getLocator(),
                            1);
                }
                // check title needs to be set
                if (umvs.getTitle().equals("")) {
                    umvs.setTitle(me.getCaption());
                }

                log.info("startJSR211Upload() umvs.getTitle() " + umvs.getTitle());

                // ensure attributes are taken from destination
                model.setDestinationFlags(umvs, newDestination);

                UploadEntity ue = me.getCurrentEntry();
                ue.setType(umvs);
                log.info("MetaDataForm() ue=" + ue + ", umvs=" + umvs);

                // store changes
                model.putEntity(me);
            }
            catch (Exception e) {
                // A failing item is logged and skipped, and the remaining items are still
                // prepared.
                log.error("startJSR211Upload() error " + e);
            }
        }

        // The upload starts after a one-second delay on its own thread. initialized is then set,
        // so the next INIT_STATE shows the dismiss alert rather than the progress form. The method
        // returns true before the upload starts.
        Thread started = new Thread() {

            public void run() {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                // Start the Upload...
                ApiRequest.getModelFor(ApiRequest.this).uploadPhotoalbumEntities();
                ApiRequest.this.setInitialized(true);

            }
        };
        started.start();
        log.info("END startJSR211Upload()");
        return true;
    }

    private UploadValueSet buildUploadSettings() {
        UploadValueSet umvs = null;
        int settingsType = model.getSettings().stickyMode;
        String destination = model.getCurrentDestination().getDestination();
        umvs = new UploadValueSet();
        // Type 200 gives a new value set with the destination's visibility ids. Type 201 gives the
        // stored destination settings with those ids, and type 202 the stored destination flags.
        // Any other type gives an empty UploadValueSet.
        switch (settingsType) {
            case 200:
                umvs.setVisibilityIds(getUploadAttributes(destination));
                break;

            case 201:
                umvs = model.getDestinationSettings(destination);
                umvs.setVisibilityIds(getUploadAttributes(destination));
                break;

            case 202:
                umvs = model.getDestinationFlags(destination);
                break;

            default:
                break;
        }
        return umvs;
    }

    private String[] getUploadAttributes(String destination) {
        String[] attributes;
        UploadValueSet umvs = model.getDestinationSettings(destination);

        // No stored settings gives an empty array.
        if (umvs == null) {
            //else use blank list
            attributes = new String[0];
        }
        else {
            attributes = umvs.getVisibilityIds();
        }
        return attributes;
    }

    /**
     * Displays a waiting form with a progress indicator and waits until it is
     * shown.
     */

    private void showWaitingForm() {
        waitingForm = new FormScreen(Strings.get(50), Layout.WAITING_FORM);

        Gauge indicator = new Gauge(Strings.get(135), false, -1,
                2, Layout.GAUGE);
        waitingForm.addItem(indicator);

        waitingForm.addCommand(startCommand);
        waitingForm.setCommandListener(this);

        Layout.show(display, waitingForm);

        // This polls every 20 ms until the display shows the form, so the calling thread waits,
        // and keeps waiting for as long as another screen is current. An interrupt is logged and
        // the loop goes on.
        while (display.getCurrent() != waitingForm) {
            try {
                Thread.sleep(20);
            }
            catch (Exception e) {
                log.error("showWaitingForm() Exception: " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the preview image for the selected locator, starting the loader
     * when needed.
     */

    private void updatePreviewMediaView() {
        // update command
        updateMarkCommands();

        // The loader is created on first use, sized to the preview area, so previewView must exist
        // by then. The loader reports back through handle.
        if (previewWorker == null) {
            LoaderConfig config = new LoaderConfig(previewView.getContentWidth(),
                    previewView.getContentHeight());
            previewWorker = new MediaLoaderThread(config);
            previewWorker.setListener(this);
            (new Thread(previewWorker)).start();
        }
        // request new image.
        String[] locators = { selectedLocator };
        log.info("PhotoAlbumController startUpdatePreviewMediaView method");
        // Only the current locator is requested.
        previewWorker.enqueue(locators);
    }

    /**
     * Change the image selection to match the action, wrapping at both ends.
     *
     * @param action
     *            the action recognised.
     */

    private void moveSelection(int action) {
        Vector mediaLocators = model.getMediaLocators();
        // A locator that is not in the list gives -1: action 0 then moves to index 0 and action 1
        // wraps to the last item. Example with 5 locators: offset 4 with action 0 gives 0, and
        // offset 0 with action 1 gives 4. At least one locator is needed.
        int offset = mediaLocators.indexOf(selectedLocator);

        int upperLimit = mediaLocators.size();
        if (action == 0) {
            if (offset < upperLimit - 1) {
                offset++;
            }
            else {
                offset = 0;
            }
        }
        else if (action == 1) {
            if (offset > 0) {
                offset--;
            }
            else {
                // wrap to end
                offset = upperLimit - 1;
            }
        }

        selectedLocator = (String) mediaLocators.elementAt(offset);
    }

    /**
     * Returns the position of the locator: 1 first, 3 last, 2 in between,
     * 0 when there is no media.
     */
    private int getMediaPosition(String locator) {
        int qualifier = 0;

        Vector mediaLocators = model.getMediaLocators();
        int count = mediaLocators.size();
        int offset = mediaLocators.indexOf(locator);

        // Example with 4 locators: offsets 0, 1, 2 and 3 give 1, 2, 2 and 3. A single locator
        // counts as first, and a locator not in the list gives 2.
        if (count >= 1) {
            if (offset == 0) {
                qualifier = 1;
            }
            else if (offset == count - 1) {
                qualifier = 3;
            }
            else {
                qualifier = 2;
            }
        }
        return qualifier;
    }

    /**
     * Creates the album selection list.
     */
    private ChoiceList createAlbumList() {
        albumList = new ChoiceList(Strings.get(207), 2,
                Layout.CHOICE_LIST);

        // initialise commands
        albumList.addCommand(Commands.confirmCommand);
        albumList.addCommand(exitCommand);
        albumList.addCommand(Commands.exitCommand);
        // set the form's commands listener to this controller
        albumList.setCommandListener(this);

        Hashtable map = model.getAlbumMap();

        // IMPORTANT! set selected states for photoalbum options
        String[] configAlbums = model.getLanguageIds();

        // add default album
        albumList.append(defaultAlbumName, (Image) null);
        log.info("get_lAlbums() added default album=" + defaultAlbumName);

        for (int i = 0; i < configAlbums.length; i++) {
            if (configAlbums[i].equals(defaultAlbumName)) {
                albumList.setItemSelected(0, true);
                break;
            }
        }

        // one slot more than the number of albums
        albums = new PhotoItem[map.size() + 1];
        // add available albums
        String currentAlbum;
        // Hashtable enumeration order is not defined, so the album order after item 0 can differ
        // between builds.
        for (Enumeration e = map.keys(); e.hasMoreElements();) {
            currentAlbum = (String) e.nextElement();
            PhotoItem pi = (PhotoItem) map.get(currentAlbum);
            String name = pi.getName();
            // the album list shouldn't include default album.
            if (!name.equals(defaultAlbumName)) {
                int index = albumList.append(name, (Image) null);

                log.info("get_lAlbums() added album from =" + name);
                albums[index] = pi;
                // Every config entry is compared, so several albums can be preselected.
                for (int i =0; i < configAlbums.length; i++)  {
                    if (configAlbums[i].equals(name)) {
                        albumList.setItemSelected(index, true);
                    }
                }

            }
        }
        return albumList;
    }

    /**
     * Creates the upload screen holding the preview of the selected media.
     *
     * @return reference to the viewer screen.
     */

    private OverlayForm getUploadScreen() {
        // The screen is built once and stays until CommandTask clears it on exit. selectedLocator
        // is seeded from the gallery only at that point.
        if (uploadScreen == null) {
            uploadScreen = new OverlayForm(null, Layout.UPLOAD_SCREEN);

            previewView = new MediaPreviewCustomItem();
            uploadScreen.appendItem(previewView);
            selectedLocator = mediaGallery.getSelectedName();

            previewView.addListener(this);

            uploadScreen.addCommand(Commands.exitCommand);
            updateMarkCommands();
            uploadScreen.setCommandListener(this);
        }
        return uploadScreen;
    }

    /**
     * Alert displayed while pending uploads are cancelled.
     */
    private AlertForm createConfirmAlert() {
        confirmAlert = new AlertForm(null, Layout.ALERT);
        confirmAlert.setCommandListener(this);

        confirmAlert.addItem(new TextItem(null, Strings.get(40), 0, null),
                Layout.ALERT_TEXT);

        confirmAlert.addCommand(Commands.screenCommand);
        confirmAlert.addCommand(Commands.secondaryBackCommand);

        return confirmAlert;
    }

    private AlertForm createDismissAlert(String message) {
        // Each call builds a new alert and replaces the field that CommandTask compares against.
        dismissAlert = new AlertForm(null, Layout.ALERT);
        dismissAlert.setCommandListener(this);

        dismissAlert.addItem(new TextItem(null, message, 0, null),
                Layout.ALERT_TEXT);

        dismissAlert.addCommand(Commands.dismissCommand);

        return dismissAlert;
    }

    private AlertForm createUploadAlert(String message) {
        uploadAlert = new AlertForm(null, Layout.ALERT);
        uploadAlert.setCommandListener(this);

        uploadAlert.addItem(new TextItem(null, message, 0, null),
                Layout.ALERT_TEXT);

        uploadAlert.addCommand(Commands.confirmCommand);
        uploadAlert.addCommand(Commands.cancelCommand);

        return uploadAlert;
    }

    /**
     * Checks whether any marked media of the given type still needs to be
     * uploaded, and shows a warning if so.
     *
     * @return true if a warning has been shown.
     */
    public boolean checkPendingUploads(int mediaType) {
        MediaEntity errorMedia = null;
        // if there is no selections, use the selected item.
        Vector markedMedia = model.getUploadableEntities();
        // An empty selection falls back to the gallery's current item without marking it in the
        // model.
        if (markedMedia.size() == 0 && mediaGallery != null) {
            String mark = mediaGallery.getSelectedName();
            markedMedia.addElement(model.getOrCreateEntity(mark));
        }
        for (int i = 0; i < markedMedia.size(); i++) {
            errorMedia = (MediaEntity) markedMedia.elementAt(i);

            // Only items of mediaType count. The method returns true at the first one that still
            // needs upload.
            if (errorMedia.getMediaType() == mediaType) {
                if (model.isUploadNeeded(errorMedia.getLocator(), errorMedia
                        .getMediaType())) {
                    // A single item is unmarked and the storage-full alert is shown. With several
                    // items, the confirmation alert lets CommandTask deselect the video items and
                    // go on.
                    if (markedMedia.size() == 1) {
                        model.unmarkAll();
                        singleUploadAlert = midlet.createStorageFullAlert(this);
                        midlet.showDisplayable(singleUploadAlert);
                    }
                    else {
                        multiUploadAlert = midlet.createConfirmationAlert(this);
                        midlet.showDisplayable(multiUploadAlert);
                    }
                    return true;
                }
            }

        }
        return false;

    }

    /**
     * Create the MetaDataForm, which is used to capture the user's title and
     * description settings.
     *
     * @return the form, or null on failure.
     * @param mediaEntities
     */
    private MetaDataForm getMediaDetailsForm(Vector mediaEntities) {

        MetaDataForm form = null;
        try {
            String uploadTo = Strings.get(121);
            log.info("get_fMediaDetails() uploadTo: " + uploadTo);

            log.info("get_fMediaDetails() destination name: "
                    + model.getCurrentDestination().getName());
            log.info("get_fMediaDetails() mediaEntities: " + mediaEntities);
            log.info("get_fMediaDetails() destination: "
                    + model.getCurrentDestination());

            form = new MetaDataForm(uploadTo + " " + model.getCurrentDestination().getName(), this, mediaEntities);
        }
        catch (Exception e) {
            log.error("get_fMediaDetails() exception: " + e.toString());
        }
        return form;
    }

    private void showMediaDetails(Vector mediaEntities) {
        new MetaDataForm(this, mediaEntities);
    }

    /**
     * Username/password prompt (triggered when user selects a destination for
     * which login is required.
     */
    private FormScreen getDestinationAuthentication() {
        // The form is cached until a cancel or a submit sets authForm to null, so its fields keep
        // their text between shows.
        if (authForm == null) {
            UploadSettings dest = model.getCurrentDestination();
            authForm = new FormScreen(Strings.get(102));

            // Auth type 3 shows only the registration text and creates no input fields. Auth type 2
            // adds the username and password fields.
            if (dest.getAuthType()*10 == 30) {
                log.info("get_fDestinationAuthentication() AUTH_TYPE_WEB_REGISTRATION");
                log.info("get_fDestinationAuthentication() text=" + Strings.get(183));
                TextItem text = new TextItem(null, Strings.get(183), 0, Layout.AUTH_TEXT);
                authForm.addItem(text);
            }
            else if (dest.getAuthType()*10 == 20) {
                log.info("get_fDestinationAuthentication() AUTH_TYPE_WAP_REGISTRATION");
                TextItem text = new TextItem(null, Strings.get(147), 0, Layout.AUTH_TEXT);
                authForm.addItem(text);
                // user name label
                TextItem label = new TextItem(null, Strings.get(110), 0, Layout.AUTH_TEXT);
                authForm.addItem(label);
                // user name input field
                userNameField = new InputField("", dest.getUserName(), 50, 0, Layout.FIELD);
                authForm.addItem(userNameField);

                // add PASSWORD label
                TextItem passwordLabel = new TextItem(null, Strings.get(223), 0, Layout.AUTH_TEXT);
                authForm.addItem(passwordLabel);
                // add password input field
                passwordField = new InputField("", decryptPassword(dest.getEncryptedPassword()), 50, 65536,
                        Layout.FIELD);
                authForm.addItem(passwordField);
            }
            // initialise commands
            authForm.addCommand(Commands.confirmCommand);
            authForm.addCommand(Commands.cancelCommand);
            // set the form's commands listener to this controller
            authForm.setCommandListener(this);
        }
        return authForm;
    }

    private AlertForm getAuthFailAlert() {
        // The alert is built once and reused.
        if (roamingAlert == null) {
            roamingAlert = new AlertForm(null, Layout.ALERT);
            roamingAlert.setCommandListener(this);

            roamingAlert.addItem(new TextItem(null, Strings.get(83), 0, null), Layout.ALERT_TEXT);

            roamingAlert.addCommand(Commands.screenCommand);
            roamingAlert.addCommand(Commands.secondaryBackCommand);
            return roamingAlert;
        }
        return roamingAlert;
    }

    /**
     * Confirmation alert displayed before deleting media.
     */
    private AlertForm createCancelAlert() {
        cancelAlert = new AlertForm(null, Layout.ALERT);
        cancelAlert.setCommandListener(this);
        cancelAlert.addItem(new TextItem(null, Strings.get(166), 0, null), Layout.ALERT_TEXT);

        cancelAlert.addCommand(Commands.screenCommand);
        cancelAlert.addCommand(Commands.secondaryBackCommand);

        return cancelAlert;
    }

    /**
     * Error alert displayed when media being uploaded is about to be deleted.
     */
    private AlertForm createNoSelectionAlert() {
        errorAlert = new AlertForm(null, Layout.ALERT);
        errorAlert.setCommandListener(this);
        errorAlert.addItem(new TextItem(null, Strings.get(161), 0, null), Layout.ALERT_TEXT);

        errorAlert.addCommand(Commands.confirmCommand);

        return errorAlert;
    }

    /**
     * Warning alert displayed when user attempts to send more than one item via
     * postcard option.
     */
    private AlertForm createWarningAlert() {
        infoAlert = new AlertForm(null, Layout.ALERT);
        infoAlert.setCommandListener(this);
        infoAlert.addItem(new TextItem(null, Strings.get(188), 0, null), Layout.ALERT_TEXT);

        infoAlert.addCommand(Commands.confirmCommand);

        return infoAlert;
    }

    /**
     * Dynamically exchange the mark and unmark commands.
     */
    private void updateMarkCommands() {
        if (uploadScreen == null) {
            // not ready.
            return;
        }
        // add Mark/Unmark command
        if (model.isMarked(selectedLocator)) {
            uploadScreen.removeCommand(markCommand);
            uploadScreen.addCommand(unmarkCommand);
            selectedMarkCommand = unmarkCommand;
        }
        else {
            uploadScreen.removeCommand(unmarkCommand);
            uploadScreen.addCommand(markCommand);
            selectedMarkCommand = markCommand;
        }
    }

    /**
     * Returns the current media gallery.
     */
    public MediaGallery getMediaGalleryInstance() {
        return mediaGallery;
    }

    /**
     * Returns the media gallery screen.
     */
    public Displayable getCurrentView() {
        return mediaGallery;
    }

    /**
     * Goes on after the user's activation: repeats a login check that the activation broke off,
     * else uploads the marked media, or the selected one when none is marked.
     */
    public void submit() {
        if (state == CHECK_AUTHENTICATION || state == JSR211_AUTHENTICATION_STATE) {
            startDestinationAuthentication();
        }
        else {
            setState(UPLOAD);
        }
    }

    /**
     * Causes the gallery to be restarted with the upload mode stored prior to
     * doing an overwrite.
     */
    public void restoreUploadMode() {
        model.getSettings().uploadMode = savedUploadMode;
        reinitGallery();
    }

    /**
     * Returns the name corresponding to an ID for display on the screen.
     *
     * @param id
     *            the unique identifier for the destination.
     * @return name to display.
     */
    private String findDestinationLabel(String id) {
        StringBuffer buffer = new StringBuffer(Strings.get(121)).append(" ");
        // Example: id "X" with the pair {"X", "Name"} gives Strings.get(121), a space, then
        // "Name". The result is null when the id is unknown, and callers then add no command.
        for (int i = 0; i < galleryDestinations.length; i++) {
            if (galleryDestinations[i][0].equals(id)) {
                // found destination: append constant and name
                return buffer.append(galleryDestinations[i][1]).toString();
            }
        }
        // default is to return null, which leaves formatting to caller
        return null;
    }

    /**
     * Adds the destination commands and the other gallery commands. The first
     * three destinations get their own commands, the rest go into a submenu.
     */
    private void assignMediaGalleryCommands() {
        ModelFacade model = this.model;

        String[] ids = model.getDestinationVersionIds();
        // At most three ids get top-level commands. A "__" id among the first three is skipped but
        // still uses one of the three slots. Example: ids A, __, B, C, D give top-level A and B
        // and put C and D in the send submenu.
        int limit = (ids.length >= 3) ? 3 : ids.length;

        String buttonName, targetName, mode;

        if (hasDestinations()) {

            // create one DestinationCommand for each available destination
            for (int i = 0; i < limit; i++) {
                buttonName = ids[i];
                if (buttonName.equals("__")) {
                    continue;
                }
                // A destination without stored settings defaults to mode "P".
                mode = "P";
                UploadSettings dest = model
                        .getDestination(buttonName);
                if (dest != null) {
                    mode = dest.getMediaSupported();
                }
                // There is only one pcCommand field, so each "PC" id replaces it and CommandTask
                // compares against the latest one. PC is not put in commandDestinations.
                if (buttonName.equals("PC")) {
                    pcCommand = new DestinationCommand(Strings.get(267),
                            1, 1, mode);
                    mediaGallery.addCommand(pcCommand, Layout.COMMAND);
                }
                else {
                    targetName = findDestinationLabel(buttonName);
                    if (targetName != null) {
                        DestinationCommand cmd = new DestinationCommand(targetName,
                                1, 1, mode);
                        mediaGallery.addCommand(cmd, Layout.COMMAND);
                        // store a reference in the map so we can retrieve the
                        // destination.
                        commandDestinations.put(cmd, buttonName);
                    }
                }
            }
        }

        // remaining destinations go into the send submenu
        if (hasDestinations() && ids.length > 3) {
            // This is cleared so a rebuild creates a new send submenu. The submenu is created on
            // the first usable id from index 3 on.
            sendCommand = null;

            for (int i = 3; i < ids.length; i++) {
                buttonName = ids[i];
                log.info("assignMediaGalleryCommands() destinationId="
                        + buttonName);
                if (buttonName.equals("__")) {
                    continue;
                }
                mode = "P";
                UploadSettings dest = model
                        .getDestination(buttonName);
                if (dest != null) {
                    mode = dest.getMediaSupported();
                }
                if (sendCommand == null) {
                    sendCommand = new DestinationCommand(Strings
                            .get(24), 1, 2, "P,V");
                    mediaGallery.addCommand(sendCommand, Layout.COMMAND);
                }

                if (buttonName.equals("PC")) {
                    pcCommand = new DestinationCommand(Strings
                            .get(267), 1, 1, mode);
                    mediaGallery.addCommand(pcCommand, sendCommand,
                            Layout.COMMAND);
                }
                else {
                    targetName = findDestinationLabel(buttonName);
                    if (targetName != null) {
                        // Each submenu destination gets two commands mapped to the same id. One is
                        // added to the gallery directly, and the other goes in the submenu with
                        // priority i - 2, so index 3 gets 1 and index 4 gets 2.
                        DestinationCommand cmd = new DestinationCommand(targetName,
                                1, 1, mode, false);
                        mediaGallery.addCommand(cmd);
                        // store a reference in the map so we can retrieve the
                        // destination.
                        commandDestinations.put(cmd, buttonName);
                        // submenu version
                        DestinationCommand subCommand = new DestinationCommand(targetName,
                                1, i - 2, mode);
                        mediaGallery.addCommand(subCommand, sendCommand,
                                Layout.COMMAND);
                        commandDestinations.put(subCommand, buttonName);
                    }
                }
            }
        }

        // load additional commands
        if (hasDestinations()) {
            // The mode commands follow uploadMode. 400, set by reset, passes overwrite and skip
            // to CommandUtil.addSubCommand with nextCommand. 401, set by skip, passes overwrite
            // and reset. 402, set by overwrite, gets neither and no media menu.
            if (this.model.getSettings().uploadMode == 401) {
                mediaGallery.addCommand(nextCommand);
                CommandUtil.addSubCommand(overwriteCommand, nextCommand, mediaGallery);
                CommandUtil.addSubCommand(resetCommand, nextCommand, mediaGallery);
            }
            else if (this.model.getSettings().uploadMode == 400) {
                mediaGallery.addCommand(nextCommand);
                CommandUtil.addSubCommand(overwriteCommand, nextCommand, mediaGallery);
                CommandUtil.addSubCommand(skipCommand, nextCommand, mediaGallery);
            }

            if (this.model.getSettings().uploadMode != 402) {
                mediaGallery.addCommand(mediaMenuCommand);
                CommandUtil.addSubCommand(zoomCommand, mediaMenuCommand, mediaGallery);
                CommandUtil.addSubCommand(rotateCommand, mediaMenuCommand, mediaGallery);
                CommandUtil.addSubCommand(shareCommand, mediaMenuCommand, mediaGallery);
                CommandUtil.addSubCommand(editCommand, mediaMenuCommand, mediaGallery);
                CommandUtil.addSubCommand(tagCommand, mediaMenuCommand, mediaGallery);
            }

            // playCommand is added only for a full-screen gallery, and CommandTask checks the same
            // thing before playing.
            if (mediaGallery instanceof FullScreenMediaGallery) {
                mediaGallery.addCommand(playCommand);
            }
        }
        mediaGallery.addCommand(Commands.exitCommand);

        // Delete is offered only when there is media.
        if (hasDestinations()) {
            mediaGallery.addCommand(deleteCommand);
        }
        mediaGallery.addCommand(Commands.helpCommand);
        mediaGallery.addCommand(Commands.exitPlayerCommand);
        mediaGallery.refreshView();
    }

    private boolean hasDestinations() {
        // True when the model has at least one media locator.
        return model.getMediaLocators().size() > 0;
    }

    /**
     * Removes the gallery commands; its items and their selection stay.
     */
    private void removeMediaGalleryCommands() {
        log.info("removeMediaGalleryCommands() called");

        if (mediaGallery != null) {
            mediaGallery.removeCommands();
            mediaGallery.removeCommand(Commands.exitCommand);
        }
        log.info("removeMediaGalleryCommands() done");

    }

    public void handleDestinationError(int mode) {
        try {
            // Stores the mode and rebuilds the gallery, ignoring failures. Modes 500 to 504 come
            // from the media menu commands in CommandTask.
            model.setSortMode(mode);
            reinitGallery();
        }
        catch (Exception e) {
        }
    }

    /**
     * Checks whether the selected item or any marked item is being uploaded.
     */
    private boolean anyUploadingMarked() {
        log.info("anyUploadingMarked()");
        MediaEntity selected = model.getOrCreateEntity(mediaGallery.getSelectedName());
        // Status 22 is the one getStatusImage shows with the sending image. The selected item is
        // checked first, even if it is not marked.
        if (selected != null && selected.getStatus() == 22) {
            return true;
        }
        else {
            Vector marked = model.getUploadableEntities();
            int size = marked.size();
            for (int i = 0; i < size; i++) {
                MediaEntity current = (MediaEntity) marked.elementAt(i);
                log.info("anyUploadingMarked() " + current.getCaption()
                        + " uploading? "
                        + (current.getStatus() == 22));
                if (current.getStatus() == 22) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the index of the first marked item to decide where to focus on the
     * list box after doing the deletion.
     */
    private void deleteSelectedMedia() {
        if (mediaGallery == null) {
            // can't do anything, there is not view.
            return;
        }
        int firstIndex = mediaGallery.getSelectedIndex();
        log.info("deleteSelectedMedia() firstIndex = " + firstIndex);

        Vector markedMedia = model.getUploadableEntities();
        int markedCount = markedMedia.size();
        MediaEntity current;

        String locator = null;
        boolean deletionComplete = false;
        // delete all selected entities
        for (Enumeration e = markedMedia.elements(); e.hasMoreElements();) {
            current = (MediaEntity) e.nextElement();
            locator = current.getLocator();
            deletionComplete = model.removeEntity(locator);
            log.info("deleteSelectedMedia() deleted " + current.getCaption()
                    + "? " + deletionComplete);
        }
        // locator stays null only when nothing was marked. The selected item is then removed and
        // counted as one.
        if (locator == null) {
            // if there is no marked item, just remove the selected
            String selectedMedia = mediaGallery.getSelectedName();
            deletionComplete = model.removeEntity(selectedMedia);
            markedCount = 1;
        }

        // move the focus back by the number of deleted items
        if (deletionComplete) {
            // Focus moves back by the number of items deleted, but not below 0. Example: index 5
            // with 2 deleted gives 3, index 1 with 3 deleted gives 0, and index 0 stays 0.
            if (firstIndex > 0) {
                mediaGallery.setFocusedIndex(((firstIndex - markedCount) > 0) ? firstIndex
                        - markedCount
                        : 0);
            }
            else {
                mediaGallery.setFocusedIndex(firstIndex);
            }
        }
        // ensure display correct
        String selected = model.getMediaLocator(mediaGallery.getSelectedIndex());
        mediaGallery.setPendingSelection(selected);
        // force re-init
        reinitMediaGallery();
    }

    private FormScreen getRetryForm() {
        // The form is built once, so the text chosen from uploadMode stays until infoForm is
        // cleared.
        if (infoForm == null) {
            // display static settings information
            String title = Strings.get(48);
            String text = Strings.get(89);
            if (model.getSettings().uploadMode == 402) {
                text = Strings.get(56);

            }

            infoForm = new AlertForm(title, Layout.BUTTON);

            TextItem info = new TextItem(null, text, 0, null);
            infoForm.addItem(info, Layout.FORM_TEXT);

            // initialise commands
            infoForm.addCommand(Commands.confirmCommand);

            // set the form's commands listener to this controller
            infoForm.setCommandListener(this);
        }
        return infoForm;
    }

    /**
     * Confirmation sent once a destination has been selected.
     */
    private AlertForm createDestinationAlert() {
        UploadSettings destination = model.getCurrentDestination();
        // The title and text come from the current destination, so the destination must be
        // selected before this is called. The alert is kept in destinationAlert, the field
        // CommandTask matches.
        destinationAlert = new AlertForm(destination.getName(), Layout.DEST_ALERT);
        destinationAlert.setCommandListener(this);
        destinationAlert.addItem(new TextItem(null, destination.getDescription(), 0, null), Layout.DEST_TEXT);

        destinationAlert.addCommand(Commands.confirmCommand);

        return destinationAlert;
    }

    /**
     * Releases the gallery and hands the selected media over to a new
     * postcard controller.
     */
    private void transitionToPostcardUpload(ApiRequest controller) {
        log.info("transitionToPostcardUpload, _mediaGallery = " + mediaGallery);

        String selectedMediaLocator = "";
        // With a gallery, its selection is used. Otherwise the first uploadable entity is used,
        // and Vector.firstElement throws NoSuchElementException when there is none.
        if (mediaGallery != null) {
            log.info("transitionToPostcardUpload, going to getSelectedMediaLocator");
            selectedMediaLocator = mediaGallery.getSelectedName();
        }
        else {
            log.info("transitionToPostcardUpload, going to get markedMedia: ");
            Vector markedMedia = model.getUploadableEntities();
            log.info("transitionToPostcardUpload, markedMedia = " + markedMedia);
            if (markedMedia.firstElement() == null)
                return;
            if (!(markedMedia.firstElement() instanceof MediaEntity)) {
                return;
            }
            log.info("transitionToPostcardUpload, going to get selectedMediaLocator");
            selectedMediaLocator = ((MediaEntity) markedMedia.firstElement())
                    .getLocator();
            log.info("transitionToPostcardUpload, selectedMediaLocator = "
                    + selectedMediaLocator);
        }

        // The destination alert and the gallery are released before the postcard controller is
        // created, and any earlier postcard controller is destroyed first.
        if (destinationUploadAlert != null) {
            destinationUploadAlert.clearContent();
            destinationUploadAlert.removeCommands();
            destinationUploadAlert.release();
            destinationUploadAlert = null;
        }

        if (mediaGallery != null) {
            mediaGallery.removeAllItems();
            mediaGallery.release();
            releaseMediaGallery();
        }
        log.info("transitionToPostcardUpload, going to call new PostcardController");
        releasePostcardController();
        postcardController = new PostcardController(midlet, model,
                selectedMediaLocator, controller);

        postcardController.setState(0);
        log.info("transitionToPostcardUpload, end");
    }

    /**
     * Starts a postcard for the first marked media, or for the media passed by
     * the invocation controller when nothing is marked.
     */
    private void startPostcardFromSelection(ApiRequest controller) {
        Vector markedMedia = model.getUploadableEntities();
        String mark = null;
        // When nothing is marked, the invocation listener's URL is used. With no listener or no
        // URL the call does nothing.
        if (markedMedia.size() == 0) {
            if (stateListener == null)
                return;
            mark = stateListener.getUrl();
            if (mark == null)
                return;
            markedMedia.addElement(model.getOrCreateEntity(mark));
        }
        if (markedMedia.firstElement() == null
                || !(markedMedia.firstElement() instanceof MediaEntity))
            return;

        String selectedMediaLocator = ((MediaEntity) markedMedia.firstElement())
                .getLocator();
        releasePostcardController();
        postcardController = new PostcardController(midlet, model,
                selectedMediaLocator, controller);

        postcardController.setState(0);
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    public void scheduleCloseDismissAlert() {

        final Timer t = new Timer();
        TimerTask task = new TimerTask()    {

            public void run()   {
                // The timer serves this one task: cancelling it ends its thread after the task.
                t.cancel();
                closeMessageAlert();
            }
        };
        // schedule to be executed after 3 seconds
        t.schedule(task, 3000);
    }

    public void closeMessageAlert() {
        log.info("closeDismissAlertM() called");
        // This acts only if the dismiss alert is still current, and marks are cleared before the
        // gallery is rebuilt. closeDismissAlert handles the user's own dismiss and returns to the
        // previous screen without unmarking.
        if (Display.getDisplay(midlet).getCurrent() == dismissAlert) {
            // re-initialise
            model.unmarkAll();
            setState(INIT_STATE);
        }
    }

    public void closeDismissAlert() {
        log.info("closeDismissAlert() called");
        if (Display.getDisplay(midlet).getCurrent() == dismissAlert) {
            midlet.setDisplayable(midlet.getPreviousDisplayable());
        }
    }

    public void startDestinationAuthentication()    {
        // Only the auth type 2 form has the username and password fields; auth type 3 sends fixed
        // values below.
        final boolean withFields = model.getCurrentDestination().getAuthType()*10 == 20;
        final String userName = withFields ? userNameField.getString() : null;
        final String password = withFields ? passwordField.getString() : null;
        // can't authenticate without content in the edit fields
        if (withFields && (userName == null || userName.trim().equals("") || password == null || password.trim().equals(""))) {

            // show error message
            TextItem label = new TextItem(null, Strings.get(51), 0, Layout.ERROR_TEXT);
            authForm.insertItem(0, label);
        }
        else {
            // authForm is dropped so the next prompt is rebuilt. The listener removed for JSR 211
            // submission is added back, and the roaming alert's listener is pointed here so a
            // roaming result reaches handleCommand.
            authForm = null;
            model.addListener(this);
            midlet.getRoamingAlert().setCommandListener(this);

            // submit the change
            Thread t = new Thread() {

                public void run() {
                    // display waiting form
                    ApiRequest.getMidletFor(ApiRequest.this).prepareWaitingForm(Strings.get(57));
                    ApiRequest.getMidletFor(ApiRequest.this).showWaitingForm();
                    UploadSettings dest = ApiRequest.getModelFor(ApiRequest.this).getCurrentDestination();

                    // check destination type to see what registration information is necessary
                    if (dest.getAuthType()*10 == 20) // username + password
                    {
                        ApiRequest.getLogFor(ApiRequest.this)
                                .info("startDestinationAuthentication() AUTH_TYPE_WAP_REGISTRATION");
                        ApiRequest.getModelFor(ApiRequest.this).authenticate(ApiRequest.isRoamingOverrideFor(ApiRequest.this),
                                dest.getDestination(),  userName,
                                encryptPassword(password));
                    }
                    else if (dest.getAuthType()*10 == 30) {
                        ApiRequest.getLogFor(ApiRequest.this)
                                .info("startDestinationAuthentication() AUTH_TYPE_WEB_REGISTRATION");
                        ApiRequest.getModelFor(ApiRequest.this).authenticate(ApiRequest.isRoamingOverrideFor(ApiRequest.this),
                                dest.getDestination(), "authtype3", "authtype3");
                    }

                }
            };
            t.start();
        }
    }

    public static String encryptPassword(String value) {
        StringCipher cipher = new StringCipher();
        String encryptedPassword = null;
        try {
            encryptedPassword = cipher.encrypt(value);
        }
        catch (Exception eDigest) {
            eDigest.printStackTrace();
        }
        Logger log = Logger.getLogger("PhotoalbumController");
        log.info("encrypt() done");
        // Returns "" instead of null on failure. Only completion is logged, never the value.
        return (encryptedPassword == null) ? "" : encryptedPassword;
    }

    public static String decryptPassword(String value) {
        StringCipher cipher = new StringCipher();
        String decryptedPassword = null;
        try {
            decryptedPassword = cipher.decrypt(value);
        }
        catch (Exception eDigest) {
            eDigest.printStackTrace();
        }
        Logger log = Logger.getLogger("PhotoalbumController");
        log.info("decrypt() done");
        // Unlike encryptPassword, this returns null when decryption fails.
        return decryptedPassword;
    }

    /**
     * Static accessors used by CommandTask and the worker threads. Setters return the value
     * assigned.
     */
    public static boolean isInitialized(ApiRequest owner) {
        return owner.initialized;
    }

    public static Logger getLogFor(ApiRequest owner) {
        return owner.log;
    }

    public static PixotaMIDlet getMidletFor(ApiRequest owner) {
        return owner.midlet;
    }

    public static ModelFacade getModelFor(ApiRequest owner) {
        return owner.model;
    }

    public static MediaGallery getMediaGalleryFor(ApiRequest owner) {
        return owner.mediaGallery;
    }

    public static void refreshMediaGalleryFor(ApiRequest owner) {
        owner.releaseMediaGallery();
    }

    public static String getCurrentLocatorFor(ApiRequest owner) {
        return owner.lastLocator;
    }

    public static MediaGallery setMediaGallery(ApiRequest owner, MediaGallery gallery) {
        return owner.mediaGallery = gallery;
    }

    public static int getUploadLimit(ApiRequest owner) {
        return owner.getSizeLimit();
    }

    public static ChoiceList getAlbumListFor(ApiRequest owner) {
        return owner.createAlbumList();
    }

    public static AlertForm createConfirmAlertFor(ApiRequest owner) {
        return owner.createConfirmAlert();
    }

    public static OverlayForm getUploadScreenFor(ApiRequest owner) {
        return owner.getUploadScreen();
    }

    public static MediaPreviewCustomItem setPreviewView(ApiRequest owner, MediaPreviewCustomItem previewView) {
        return owner.previewView = previewView;
    }

    public static OverlayForm setUploadScreen(ApiRequest owner, OverlayForm uploadScreen) {
        return owner.uploadScreen = uploadScreen;
    }

    public static MediaLoaderThread getPreviewWorker(ApiRequest owner) {
        return owner.previewWorker;
    }

    public static MediaLoaderThread setPreviewWorker(ApiRequest owner, MediaLoaderThread previewWorker) {
        return owner.previewWorker = previewWorker;
    }

    public static Hashtable getCommandDestinations(ApiRequest owner) {
        return owner.commandDestinations;
    }

    public static Command getPcCommand(ApiRequest owner) {
        return owner.pcCommand;
    }

    public static void startPostcardFirst(ApiRequest owner, ApiRequest controller) {
        owner.startPostcardFromSelection(controller);
    }

    public static Command getZoomCommand(ApiRequest owner) {
        return owner.zoomCommand;
    }

    public static Command getRotateCommand(ApiRequest owner) {
        return owner.rotateCommand;
    }

    public static Command getShareCommand(ApiRequest owner) {
        return owner.shareCommand;
    }

    public static Command getEditCommand(ApiRequest owner) {
        return owner.editCommand;
    }

    public static Command getTagCommand(ApiRequest owner) {
        return owner.tagCommand;
    }

    public static Command getDeleteCommand(ApiRequest owner) {
        return owner.deleteCommand;
    }

    public static boolean anyUploadingMarkedFor(ApiRequest owner) {
        return owner.anyUploadingMarked();
    }

    public static AlertForm getErrorAlertFor(ApiRequest owner) {
        return owner.errorAlert;
    }

    public static AlertForm getCancelAlertFor(ApiRequest owner) {
        return owner.cancelAlert;
    }

    public static FormScreen getInfoFormFor(ApiRequest owner) {
        return owner.infoForm;
    }

    public static FormScreen getExitFormFor(ApiRequest owner) {
        return owner.exitForm;
    }

    public static AlertForm getDestinationAlertFor(ApiRequest owner) {
        return owner.destinationAlert;
    }

    public static void transitionToPostcardFor(ApiRequest owner, ApiRequest controller) {
        owner.transitionToPostcardUpload(controller);
    }

    public static AlertForm getDismissAlertFor(ApiRequest owner) {
        return owner.dismissAlert;
    }

    public static AlertForm getAuthFailAlertFor(ApiRequest owner) {
        return owner.roamingAlert;
    }

    public static boolean isRoamingOverrideFor(ApiRequest owner) {
        return owner.roamingOverride;
    }

    public static AlertForm getDestinationAlert(ApiRequest owner) {
        return owner.destinationUploadAlert;
    }

    public static AlertForm setDestinationAlert(ApiRequest owner, AlertForm alert) {
        return owner.destinationUploadAlert = alert;
    }

    public static AlertForm getSingleUploadAlert(ApiRequest owner) {
        return owner.singleUploadAlert;
    }

    public static AlertForm getMultiUploadAlert(ApiRequest owner) {
        return owner.multiUploadAlert;
    }

    public static void transitionToDestination(ApiRequest owner, String destinationId) {
        owner.transitionToDestinationUpload(destinationId);
    }

    public static AlertForm getUploadAlert(ApiRequest owner) {
        return owner.uploadAlert;
    }

    public static AlertForm getConfirmAlert(ApiRequest owner) {
        return owner.confirmAlert;
    }

    public static OverlayForm getCurrentUploadScreen(ApiRequest owner) {
        return owner.uploadScreen;
    }

    public static String getSelectedLocator(ApiRequest owner) {
        return owner.selectedLocator;
    }

    public static void setMarkedMedia(ApiRequest owner, Vector markedMedia) {
        owner.markedMedia = markedMedia;
    }

    public static Vector getMarkedMedia(ApiRequest owner) {
        return owner.markedMedia;
    }

    public static int getStateFor(ApiRequest owner) {
        return owner.state;
    }

    public static AlertForm createUploadAlertFor(ApiRequest owner, String message) {
        return owner.createUploadAlert(message);
    }

    public static MetaDataForm createMediaDetailsFor(ApiRequest owner, Vector mediaEntities) {
        return owner.getMediaDetailsForm(mediaEntities);
    }

    public static void showMediaDetailsFor(ApiRequest owner, Vector mediaEntities) {
        owner.showMediaDetails(mediaEntities);
    }

    public static AlertForm createDismissAlertFor(ApiRequest controller, String message) {
        return controller.createDismissAlert(message);
    }

    public static AlertForm createDestinationAlertFor(ApiRequest controller) {
        return controller.createDestinationAlert();
    }

    public static void setCommandsEnabled(ApiRequest controller, boolean enabled) {
        controller.commandsEnabled = enabled;
    }

    public static void handleCommandFor(ApiRequest controller, Displayable displayable, Command command) {
        controller.handleCommand(displayable, command);
    }

    public static void startDestinationUploadFor(ApiRequest controller) {
        controller.startDestinationUpload();
    }

    public static void startPostcardUploadFor(ApiRequest controller, ApiRequest apiRequest) {
        controller.startPostcardUpload(apiRequest);
    }

    public static void showWaitingFormFor(ApiRequest controller) {
        controller.showWaitingForm();
    }

    public static void removeCommandsFor(ApiRequest controller) {
        controller.removeMediaGalleryCommands();
    }

    public static void updatePreviewFor(ApiRequest controller) {
        controller.updatePreviewMediaView();
    }

    public static void assignGalleryCommandsFor(ApiRequest controller) {
        controller.assignMediaGalleryCommands();
    }


}
