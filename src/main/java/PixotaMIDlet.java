/*
 * Runs the application's life cycle as a MIDlet and as a content handler. The constructor copies
 * application properties into static settings, and startApp performs a one-time startup guarded by
 * firstTime. Invocations from the content handler registry wait behind that startup and are then
 * handed to an InvocationController. A single commandAction dispatches every screen's commands by
 * comparing the command and the displayable with the alert and form fields held here, while
 * onModelEvent turns model events into alerts and handle reacts to the startup runner ending and
 * to background alerts being shown. Screens change through showDisplayable and setDisplayable,
 * which record lastDisplayable and previousDisplayable so alerts can return to the screen they
 * covered, and the shared inBackground flag decides whether an alert brings the application
 * forward or sends it back to the background.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.content.ContentHandlerException;
import javax.microedition.content.ContentHandlerServer;
import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.content.RequestListener;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * PixotaMIDlet is the big boss in the application and handles all the different
 * states in the application (both foreground and background states). This class
 * is necessary in order to comply with the Java MIDLet life cycle.
 */


public class PixotaMIDlet extends MIDlet 
implements CommandListener, CallbackListener,
				ActionHandler, RequestListener {

    /**
     * logger.
     */
    private Logger logger = Logger.getLogger("PixotaMIDlet");
    
    /**
     * Update URL.
     */
    public static String updateUrl;
    /**
     * Update checking URL.
     */
    public static String updateCheckUrl;
    /**
     * Album sync URL.
     */
    public static String albumSyncUrl;
    
    /**
     * Help URL.
     */
    public static String helpUrl;

    /**
     * Photo Album URL.
     */
    public static String photoAlbumUrl;

    /**
     * Path used on Photo Album URL.
     */
    public static String imagePhonePath;

    /**
     * Path used on Photo Album URLs for most of MediaCasters.
     */
    public static String imageMcStandardPath;

    /**
     * Path used on Photo Album URLs for Media Casters who do not support
     * standard URL pattern.
     */
    public static String imageMcCustomPath;

    /**
     * Source header parameter.
     */
    public static String source;
    
    /**
     * UI priority.
     */
    public static boolean uiPriority = false;

    /**
     * The maximum JPEG width.
     */
    public static int maximumJpegWidth;
    
    /**
     * The maximum JPEG height.
     */
    public static int maximumJpegHeight;

    /**
     * The default image vertical offset in the photo album.
     */
    public static int imageOffsetY;

    /**
     * The width of the thumbnail.
     */
    public static int thumbWidth;

    /**
     * The height of the thumbnail.
     */
    public static int thumbHeight;

    /**
     * Number of items placed on picture list per page.
     */
    public static int listItems;

    
    /**
     * True if application supports thumbnail creation.
     */
    public static boolean supportsThumbnail = false;

    /**
     * Port to be used in Local Regs
     */
    public static String localRegPort = ":5000";

    /**
     * Billing registration number for Local
     * Registrations when MSISDN is missing.
     */
    public static String billingRegNumber = "";

    /**
     * Phone manufacturer.
     */
    public static String phoneManufacturer = "";

    /**
     * Default Manufacturer.
     */
    public static String defaultManufacturer = "Sony-Ericsson";

    /**
     * Generic default value.
     */
    public static String defaultValue = "";

    /**
     * Comma separated paths to find media items.
     * Folders are delimited with /
     */
    public static String mediaFolders;

    /**
     * Thumbnail creation mode: 10 default, 11 JPEG decoder,
     * 12 EXIF thumbnail, 13 Samsung, 14 Motorola.
     */
    public static int thumbnailCreationMode = 10;

    /**
     * legal text.
     */
    private final String copyrightText = "\u00A9 2004-2007 Sample Labs Inc. " 
	+ getAppProperty("MIDlet-Name")
	+ " powered by PixOTA (TM), Version " 
	+ getAppProperty("MIDlet-Version") + ".";

    /**
     * permission title.
     */
    private String permissionTitle;
    /**
     * notice title.
     */
    private String noticeTitle;
    
    /**
     * subscription title.
     */
    private String subscriptionTitle;
    
    /**
     * motorola message.
     */
    private String motoMessage;

    /**
     * menu labels data.
     */
    public static String[] menuLabels;
    
    /**
     * last status.
     */
    private int lastStatus = -1;
    
    /**
     * current screen id.
     */
    private int currentScreenId;

    /**
     * ScreenController.
     */
    private ScreenHost mainController;
    
    /**
     * display.
     */
    private Display display;

    /**
     * Retry form.
     */
    private FormScreen retryForm;

    /**
     * form main menu.
     */
    private ChoiceList mainMenu;
    
    /**
     * form menu.
     */
    private FormScreen menuForm;
    
    /**
     * background exit.
     */
    private FormScreen backgroundExitForm;
    
    /**
     * current alert.
     */
    private AlertScreen currentAlert;
    
    /**
     * alert.
     */
    private AlertForm alertForm;
    
    /**
     * _fAlertOverrideOnRoaming.
     */
    private AlertForm roamingAlert;
    
    /**
     * _fAlertUploadsQueuedOnRoaming.
     */
    private AlertForm roamingQueuedAlert;
    
    /**
     * _fProvisionAlert.
     */
    private AlertForm provisionAlert;
    
    /**
     * _fServiceDeniedAlert.
     */
    private AlertForm serviceDeniedAlert;
    
    /**
     * _fNoNetwork.
     */
    private AlertForm noNetworkAlert;
    
    /**
     * _fConnectionResumed.
     */
    private AlertForm connectionResumeAlert;
    
    /**
     * generic alert.
     */
    private AlertForm genericAlert;
    
    /**
     * alert shown for a pending invocation.
     */
    private AlertForm invocationAlert;
    
    /**
     * _pendingInvocation.
     */
    private Invocation pendingInvocation;
    
    /**
     * _alertReturnDisplayable.
     */
    private Displayable alertReturnDisplayable;
    
    /**
     * continue command.
     */
    private Command continueCommand;
    
    /**
     * return command.
     */
    private Command returnCommand;
    
    /**
     * background command.
     */
    private Command backgroundCommand;
    
    /**
     * exit without background command.
     */
    private Command noBackgroundExitCommand;
    
    /**
     * stop command.
     */
    private Command stopCommand;
    
    /**
     * the ModelFacade.
     */
    private ModelFacade modelFacade;
    
    /**
     * current controller.
     */
    private ScreenHost currentController;
    
    /**
     * is first time.
     */
    private boolean firstTime = true;
    
    /**
     * pending action.
     */
    private int pendingAction;

    /**
     * previous displayable.
     */
    private Displayable previousDisplayable;
    /**
     * last displayable.
     */
    private Displayable lastDisplayable;
    
    /**
     * content server.
     */
    private ContentHandlerServer contentServer;

    /**
     * is app on background.
     */
    public static boolean inBackground = false;
    /**
     * background timer.
     */
    private Timer backgroundTimer;

    /**
     * true once the startup controller has ended.
     */
    private volatile boolean controllerEnded;

    /**
     * true once startup has stopped at the permission check; the startup controller then never
     * ends.
     */
    private volatile boolean startupStopped;

    /**
     * Constructor.
     */
    public PixotaMIDlet() {
        Logger.setLevel(LogLevel.levelInfo);
        logger.info("START DEBUG ---------------------------------------");

        // Commands.getInstance is called before any property is read or screen is built, and its
        // return value is not kept.
        Commands.getInstance();      
        
        // Getting application properties passed in  the .JAD file
        updateUrl = getAppProperty("update_url");
        updateCheckUrl = getAppProperty("update_url_check");
        albumSyncUrl = getAppProperty("album_sync_url");
        helpUrl = getAppProperty("help_url");
        photoAlbumUrl = getAppProperty("photoalbum_url");
        imagePhonePath = getAppProperty("image_phone_path");
        imageMcStandardPath = getAppProperty("image_mc_standard_path");
        imageMcCustomPath = getAppProperty("image_mc_custom_path");
        source = getAppProperty("source");
        // UI_priority and supports_thumbnail switch their flags on only for the exact text "true";
        // any other value leaves the false default in place.
        String towS = getAppProperty("UI_priority");
        if(towS.equals("true")) {
        	uiPriority = true;
        }
        // The numeric properties go through Integer.parseInt, so each must be a plain decimal
        // integer; a value such as "240px" throws NumberFormatException out of the constructor.
        maximumJpegWidth = 
        		Integer.parseInt(getAppProperty("maximum_jpeg_width"));
        maximumJpegHeight = 
        		Integer.parseInt(getAppProperty("maximum_jpeg_height"));
        imageOffsetY = Integer.parseInt(getAppProperty("image_offsetY"));
        thumbWidth = Integer.parseInt(getAppProperty("thumb_width"));
        thumbHeight = Integer.parseInt(getAppProperty("thumb_height"));
        listItems = Integer.parseInt(getAppProperty("list_items"));
        
        String supportsThumb = getAppProperty("supports_thumbnail");
        if(supportsThumb.equals("true")) {
        	supportsThumbnail = true;
        }

        // A port given without a leading colon gets one, so "5000" becomes ":5000" while ":5000"
        // stays as it is.
        localRegPort = getAppProperty("local_reg_port");
        if (!(localRegPort.substring(0,1)).equals(":")) {
            localRegPort = ":" + localRegPort;
        }

        // The four recognised texts of thumbnail_creation give modes 11 to 14 in the order they
        // are tested here; any other text keeps the default 10.
        String creationMode = getAppProperty("thumbnail_creation");
        if (creationMode.equals("jpeg_decoder")) {
            logger.info("I'm using the jpegDecoder");
            thumbnailCreationMode = 11;
        } else if (creationMode.equals("exif_thumb")) {
            logger.info("I'm using the exif_thumb");
            thumbnailCreationMode = 12;
        } else if (creationMode.equals("samsung")) {
            thumbnailCreationMode = 13;
        } else if (creationMode.equals("moto")) {
            thumbnailCreationMode = 14;
        }

        
        // billing_reg_number and phone_manufacturer become empty strings when the property is
        // absent, while media_folders is stored exactly as read.
        billingRegNumber = getAppProperty("billing_reg_number");
        if (billingRegNumber==null) billingRegNumber="";

        phoneManufacturer = getAppProperty("phone_manufacturer");
        if (phoneManufacturer==null) phoneManufacturer="";

        mediaFolders = getAppProperty("media_folders");


        // Check how the application was launched
        try {
            // Registry.getServer finds the content handler registered for this class name and
            // throws ContentHandlerException when there is none; once a server is found,
            // setListener makes invocationRequestNotify run when a request is pending.
            contentServer = Registry.getServer(getClass().getName());
            logger.info("PixotaMIDlet() " +
                    "Registry.getServer time: "+System.currentTimeMillis());
            if(contentServer != null) {
            	contentServer.setListener(this);
            }
            logger.info("PixotaMIDlet() server=" + 
            		contentServer + ", _isFirstTime? "+firstTime);
        } catch (ContentHandlerException e) {
            // A failed lookup is only logged; contentServer then stays null and construction
            // continues.
            logger.error("problem with ContentHandlerServer: " + e.toString());
        }
        
      logger.info("before calling initWaitingFormComponent");
      // A waiting form is built at construction so one exists before startup; exitApplication
      // later rebuilds it with its own text.
      prepareWaitingForm(Strings.get(108));
        logger.info("END constructor-------------------------");
    }

    /**
     * call back when application starts.
     * @throws MIDletStateChangeException MIDletStateChangeException
     */
    public void startApp() throws MIDletStateChangeException {
    	// Layout's static display and midlet are assigned on every startApp, including a resume
    	// after pauseApp, before any screen goes through Layout.
    	Layout.display = Display.getDisplay(this);
	Layout.midlet = this;
		
        logger.info("startApp() start application: " + 
        			System.currentTimeMillis());

	    // initializeOnFirstStart does its work only once; exceptions from it are logged and
	    // printed, so startApp does not turn them into a MIDletStateChangeException.
	    try{
            initializeOnFirstStart();
        } catch (Exception e) {
            logger.error("startApp(), Exception on startup: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Initialize of PixotaMIDlet for first time.
     * @return true if successful.
     */
    private synchronized boolean initializeOnFirstStart() {
        logger.info("firstTimeInit CAlled");
        // This method and processInvocation are both synchronized, and firstTime is cleared at the
        // top, so if startApp and invocationRequestNotify both try to start the application the
        // block runs once and any later call returns true at once.
        if(firstTime) {
            firstTime = false;
            logger.info("_isFirstTime is TRUE");

            // The display is fetched before the splash screen because showSplashScreen passes it
            // to Layout.show.
            if(display == null) {
                logger.info("Assegno il display");
                display = Display.getDisplay(this);
                logger.info("Assegnato il display");
            }
            //SHOW THE SPLASH SCREEN
            showSplashScreen();
            
            // Start the Pixota Model facade
            logger.info("Before getInstance di modelFacade");
            // The shared facade is fetched once and this MIDlet is added as its listener before
            // any startup step runs.
            if(modelFacade == null) {
                modelFacade = ModelFacade.getInstance();
                modelFacade.addListener(this);
            }
            logger.info("After getInstance di modelFacade");        
            // Initialize components that are using localized strings.
            initCommandsAndLabels();
            logger.info("After initLabels di modelFacade");

            // Commands and labels were created just above, before any screen that uses them.
            // pendingAction is set to -1, the value initMainController treats as no pending
            // action.
            pendingAction = -1;
            // The main controller is created before the permission check, so initMainController
            // can still use it after startup stops at the alert.
            if(mainController == null) {
                mainController = new ViewController(this, modelFacade);
            }

            // All five permissions must report 1 (allowed) from checkPermission. Any other result
            // shows the permission alert and sets startupStopped, which makes a waiting
            // invocationRequestNotify give up, and false is returned without running startup.
            if(checkPermission("javax.microedition.io.Connector.file.read") != 1 ||
            		checkPermission("javax.microedition.io.Connector.file.write") != 1 ||
                    checkPermission("javax.microedition.io.Connector.http") != 1 ||
                    checkPermission("javax.microedition.pim.ContactList.read") != 1 ||
                    checkPermission("javax.microedition.pim.ContactList.write") != 1) {
                //Show alert permission 
                showPermissionDeniedAlert();
                startupStopped = true;
                return false;
            }

            logger.info("before executeStartup");
            //start the execution now.
            boolean resume = executeStartup();
            logger.info("After executeStartup");
            // When executeStartup hands control to a ControllerRunner, false is returned and the
            // main controller is started later by handle once the runner signals its end.
            if(resume) {
        		return false;
            }
        }
        // true is returned for a first start that started no startup controller and for every call
        // made after firstTime was cleared.
        return true;
    }

    /**
     * Processes an invocation received from the content handler server.
     * @param invocation invocation
     */
    private synchronized void processInvocation(Invocation invocation) {
        logger.info("processInvocation() start invocation=" + invocation.toString());
        // Only ACTIVE invocations are processed; an invocation with any other status is left
        // untouched.
        if(invocation.getStatus() == Invocation.ACTIVE) {
            try {
                String mediaLocator = invocation.getURL(); 
		
                // For a video where isUploadNeeded(mediaLocator, 1) holds, the invocation is kept
                // in pendingInvocation and the storage alert is shown; that alert's confirm
                // command later finishes the invocation in commandAction.
                if (modelFacade.isVideoFile(mediaLocator) && modelFacade.isUploadNeeded(mediaLocator, 1)) {
                    pendingInvocation = invocation;
                    invocationAlert = createStorageFullAlert(this);
                    showDisplayable(invocationAlert);
                } else {
                    logger.info("processInvocation() mediaLocator=" + mediaLocator);
                    String fileNameToCreate = mediaLocator.substring(mediaLocator.lastIndexOf('/') + 1, mediaLocator.length() - 4);
                    String tmpLocation = ModelFacade.tempFolder + fileNameToCreate + ".tmp";
                    logger.info("processInvocation() tempLocation=" + tmpLocation);
                    // The media is copied to the temporary path and marked with its source path
                    // before the InvocationController starts; that controller becomes
                    // currentController, so pauseApp and finishInvocation act on it.
                    modelFacade.copyFile(mediaLocator, tmpLocation);
                    modelFacade.markEntityWithPath(tmpLocation, mediaLocator);
                    currentController = new InvocationController(this, modelFacade, invocation);
                    currentController.startController();
                }
            } catch(Exception e) {
                // Any exception, including one from the copy, shows an error alert through
                // createErrorAlert, which also replaces genericAlert.
                logger.error("processInvocation() Exception: " + e);
                showAlert(Strings.get(35));
            }
        }
    }

    /**
     * Finishes an invocation depending on the state of the invocation controller.
     * @param invocation the invocation.
     * @param destination destination.
     */
    public void finishInvocation(Invocation invocation, String destination) {

        // A null invocation returns before contentServer is touched.
        if(invocation == null) {
            logger.info("finishInvocation() invocation is null ");
            return;
        }

        // Only an InvocationController's state is consulted; with any other current controller the
        // invocation goes straight to being finished below.
        if(currentController instanceof InvocationController) {
            int controllerState = currentController.getState();
            // Only state 3 returns early. States 1 and 2 show their alert or the main controller
            // and then still fall through, so the invocation is finished and the three-second move
            // to the background is started.
            if(controllerState == 1) {
                showAlert(Strings.get(36) + " " +
                    modelFacade.getDestinationName(destination) + ". " + Strings.get(151));
            } else if(2 == controllerState) {
                initMainController();
            } else if(controllerState == 3) {
                String mediaLocator = invocation.getURL();
                logger.info("finishInvocation() mediaLocator=" + mediaLocator);
                // The name must be derived exactly as in processInvocation, or the temporary
                // entity written there will not be the one deleted here.
                String fileNameToCreate = mediaLocator.substring(mediaLocator.lastIndexOf('/') + 1, mediaLocator.length() - 4);
                String tmpLocation = ModelFacade.tempFolder + fileNameToCreate + ".tmp";
                logger.info("finishInvocation() tempLocation=" + tmpLocation);
	            
                // After the temporary copy is deleted, a busy sync manager means uploads are
                // pending. In that case the main controller starts and the application goes to the
                // background after handing the invocation back; otherwise it hands the invocation
                // back and exits.
                modelFacade.deleteTemporaryEntity(tmpLocation);
                // Check pending uploads
                if (modelFacade.getSyncManager().isBusy()) {
                    // There are some pending uploads
                    initMainController();
                    contentServer.finish(invocation, Invocation.OK);
                    setAppToBackground();
                } else {
                    contentServer.finish(invocation, Invocation.OK);
                    exitApplication();
                }
                return;
            }
        }
        // Give control back to the invoker
        contentServer.finish(invocation, Invocation.OK);
	logger.info("finishInvocation() startTimerTask");
	// startTimerTask sends the application to the background three seconds later and re-attaches
	// the generic alert's show listener.
	startTimerTask();
	logger.info("finishInvocation() startTimerTask - dopo");
    }

    /**
     * Creates the alert shown when the storage is full.
     * @param listener listener
     * @return the alert.
     */
    public AlertForm createStorageFullAlert(CommandListener listener) {
        // The %0% placeholder becomes getDestinationVersion divided by 1024*1024 with integer
        // division, so 5242880 gives "5" and 1572864 gives "1".
        String text = Strings.get(119);
        text = replaceAll(text, "%0%", "" + (modelFacade.getDestinationVersion() / (1024 * 1024)));
        // The alert reports to the caller's listener; processInvocation passes this MIDlet, whose
        // commandAction handles confirmCommand on invocationAlert.
        AlertForm alert = new AlertForm(null, Layout.STYLE_DIALOG);
        alert.setCommandListener(listener);
        alert.addItem(new TextItem(null, text, 0, null), Layout.STYLE_BODY_TEXT);
        alert.addCommand(Commands.confirmCommand);
        return alert;
    }

    /**
     * creates an alert box with the YES and NO commands.
     * @param listener CommandListener
     * @return AlertForm
     */
    public AlertForm createConfirmationAlert(CommandListener listener) {
        // Offers screenCommand and secondaryBackCommand, the pair also used by the exit prompt and
        // the roaming alert, and leaves their handling to the given listener.
        String text = Strings.get(181);
        AlertForm alert = new AlertForm(null, Layout.STYLE_DIALOG);
        alert.setCommandListener(listener);
        alert.addItem(new TextItem(null, text, 0, null), Layout.STYLE_BODY_TEXT);
        alert.addCommand(Commands.screenCommand);
        alert.addCommand(Commands.secondaryBackCommand);
        return alert;
    }

    /**
     * Shows an error alert with the given message.
     * @param message message
     */
    private void showAlert(String message) {
        // The alert is made by createErrorAlert, so it becomes genericAlert and its dismiss
        // command is handled in the genericAlert branch of commandAction.
        showDisplayable(createErrorAlert(message));
    }

    /**
     * Starts the startup controllers.
     * @return true if the controllers were started
     */
    private boolean executeStartup() {
        // The array literal holds one StartupStep, so a ControllerRunner is created and true is
        // returned on every call; handle treats event 1 from a ControllerRunner as the end of
        // startup.
        NodeProvider[] controllers = {new StartupStep(this, modelFacade)};
        if(controllers.length > 0) {
            new ControllerRunner(this, controllers);
            return true;
        }
        return false;
    }

    /**
     * pauseApp.
     */
    public void pauseApp() {
        logger.info("pauseApp() called *****");

        // Only the current controller is paused, and nothing is paused when none is set; startApp
        // on resume does not restart a controller because firstTime is already false.
        if(currentController == null ) { return; }
        currentController.pauseController();
    }

    /**
     * destroyApp.
     * @param unconditional unconditional
     */
    public void destroyApp(boolean unconditional) {
        //Callback when the application is really destroyed
        logger.info("destroyApp() DESTROYED.");
        // notifyDestroyed is called whatever the value of unconditional, and exitApplication
        // reaches this point only after stopping sync.
        notifyDestroyed();
    }

    /**
     * commandAction.
     * @param c c
     * @param d d
     */
    public void commandAction(Command c, Displayable d) {
           
        // The settings, info, help and exit-player commands are tested before the displayable, so
        // they act on whichever screen carries them. Every other command is matched by the screen
        // it came from.
        if(c == Commands.settingsCommand) {
            showDisplayable(getMediaMenu(11));
        } else if(c == Commands.infoCommand) {
            showDisplayable(getMediaMenu(12));
        } else if(c == Commands.helpCommand) {
			showDisplayable(getMediaMenu(14));
        } else if(c == Commands.exitPlayerCommand) {
        	logger.info("chiamo EXIT da CmdCollection.EXIT_PROMPT");
            exitApp();
        } else if(d == mainMenu)    {

            // Both OK and the list's select command pass the selected index to onPendingAction,
            // which acts only on -1.
            if(c == Commands.okCommand || c == ChoiceList.selectCommand) {
                onPendingAction(mainMenu.getSelectedChoiceIndex());
            } 
        }   else if(d == backgroundExitForm) {
            // On backgroundExitForm only QUIT is handled, and it destroys the MIDlet directly,
            // without exitApplication's sync shutdown.
            if(c == Commands.QUIT) {
                notifyDestroyed();
            }
        }  else if(d == retryForm) {
            // Stored flags are cleared for any command on retryForm before continue or exit is
            // chosen.
            modelFacade.setStoredFlags("", false, false);
            if(c == continueCommand) {
                initMainController();
            } else if(c == Commands.EXIT) {
            	logger.info("chiamo EXIT da _cmdRetry");
            	exitApplication();
            }
        } else if(d == menuForm)    {
            // exitCommand returns to the main controller only from the forms opened by settings,
            // info and help, which getMediaMenu records as screen ids 11, 12 and 14.
            if(c == Commands.exitCommand) {
                if(currentScreenId == 11 || 
                    currentScreenId == 12 ||
                	currentScreenId == 14) {
                    initMainController();
                }

            } else if(c == Commands.secondaryBackCommand) {
                // On the exit prompt built by getMediaMenu(13), back returns to the main
                // controller and screenCommand exits through exitApplication.
                initMainController();
            } else if(c == Commands.screenCommand) {
            	logger.info("chiamo EXIT da _fMenu");
                exitApplication();
	    } else if(c == backgroundCommand) {
                // The waiting runs on a new thread so commandAction returns at once. On each pass
                // the thread reads the current controller through the static accessor, compares
                // the display's current screen with that controller's view, and sleeps 20 ms when
                // they differ.
                logger.info("commandAction() set app to background.");
                // Wait until the current controller's view is shown
                // before setting the application to background.
                Thread backgroundThread  = new Thread() {
                    public void run() {

                        initMainController();
                        while(getDisplay(PixotaMIDlet.this).getCurrent() != 
                                ((GalleryController) getCurrentController(PixotaMIDlet.this)).getCurrentView()) {
                    	    try {
                    		Thread.sleep(20);
                    	    } catch (Exception ex) {
                    	    	PixotaMIDlet.this.logger.error(
                    		    "Waiting for media gallery to change; Exception: " + ex);
                    	    }
                    	}                    	

                        setAppToBackground();
                    }
                 };

                 backgroundThread.start();

            } else if(c == noBackgroundExitCommand) {
                // Exiting without going to the background first stores pending uploads and clears
                // the media status, and only then calls exitApplication, which stops sync.
                modelFacade.setPendingUploads();
                modelFacade.clearMediaStatus(false);
                logger.info("chiamo EXIT da _cmdNoOnBackgroundExit");
                exitApplication();
            }
        } else if(d == currentAlert) {
            if(c == Commands.EXIT) {
            	logger.info("chiamo EXIT da _currentAlert");
                exitApplication();
            } else if(c == returnCommand) {
                // returnCommand restores the screen saved in alertReturnDisplayable when the alert
                // was raised, then resumes sync.
                showDisplayable(alertReturnDisplayable);
                modelFacade.resumeSync();
            } else if (c == continueCommand) {
            	// Continue shows the splash screen on a new thread and waits in 200 ms steps until
            	// the display's current screen is backgroundExitForm, then starts the main
            	// controller. The wait(200) call serves as a timed sleep on the thread's own
            	// monitor.
            	Thread splashThread  = new Thread() {
                    public void run() {
                        showSplash(PixotaMIDlet.this);
                        while(getDisplay(PixotaMIDlet.this).getCurrent() !=
                        getBackgroundExitForm(PixotaMIDlet.this)) {
                            synchronized (this) {
                                try {
                                    this.wait(200);
                                }catch (InterruptedException ex) {
                                    //do nothing
                                }
                            }
                        }
                        getMidlet().initMainController();
                    }
                 };
                 splashThread.start();
            }
        } else if(d == alertForm) {
            if(c == Commands.EXIT) {
                // The alert title picks the exit path. The permission alert and the alert titled
                // Strings.get(17) destroy the MIDlet directly, the second after clearing stored
                // flags, and any other alertForm exits through exitApplication.
                if(alertForm.getTitle().equals(permissionTitle)) {
                    notifyDestroyed();
                } else if(alertForm.getTitle().equals(Strings.get(17))) {
                    modelFacade.setStoredFlags("", false, false);
                    notifyDestroyed();
                } else {
                	logger.info("chiamata EXIT da _fAlert");
                    exitApplication();
                }
            } else if(c == returnCommand) {
                showDisplayable(alertReturnDisplayable);
                modelFacade.resumeSync();
            } else if(c == Commands.confirmCommand) {
                // Confirm clears the stored flags and runs startup again. initMainController here
                // runs only if executeStartup reports that no controller started; otherwise handle
                // starts it when the runner ends.
                modelFacade.setStoredFlags("", false, false);

                boolean resume = executeStartup();
                if(resume) {
                    return;
                }

                initMainController();
            } else if(c == stopCommand) {
                // Stop stores pending uploads, clears the media status and resumes sync before
                // releasing the current controller.
                modelFacade.setPendingUploads();
                modelFacade.clearMediaStatus(false);
                modelFacade.resumeSync();
                if(currentController!=null) {
                    currentController.releaseController();
                }
                // The controller is dropped before re-initialising, so initMainController falls
                // back to mainController.
                currentController = null;
                initMainController();
            } else if(c == Commands.exitCommand) {
                // exitCommand, which the notice alert carries, returns to the remembered previous
                // screen, or to the main controller when none is remembered.
                Displayable previous = getPreviousDisplayable();
                if(previous != null) {
                    showDisplayable(previous);
                } else {
                    initMainController();
                }
            }
        } else if(d == roamingAlert) {
            logger.info("Sono in _fAlertOverrideOnRoaming");
            // screenCommand clears sync and resumes the current connection, and
            // secondaryBackCommand resets sync; either way the screen then returns as decided
            // below.
            if(c == Commands.screenCommand) {
                modelFacade.clearSync();
                modelFacade.resumeCurrentConnection();
            } else if(c == Commands.secondaryBackCommand) {
                modelFacade.resetSync();
            }
            // The return order is the same for the roaming, service-denied and network alerts
            // below: go to the background when inBackground is set, else start the main controller
            // when no previous screen is remembered, else show the previous screen.
            if(inBackground) {
                setAppToBackground();
            } else if(getPreviousDisplayable() == null) {
                    initMainController();
            } else {
                showDisplayable(getPreviousDisplayable());
            }
        } else if(d == roamingQueuedAlert) {
            logger.info("Sono in _fAlertUploadsQueuedOnRoaming");
            if(c == Commands.confirmCommand) {
                if(inBackground) {
                	setAppToBackground();
                } else if(getPreviousDisplayable() == null) {
                    initMainController();
                } else {
                    showDisplayable(getPreviousDisplayable());
                }
            } 
        } else if(d == provisionAlert) {
            // Any command on the provision alert resumes the connection and sets the current
            // controller's state to 0.
            logger.info("commandAction() _fProvisionAlert, c = " + c);
            modelFacade.resumeCurrentConnection();
            currentController.setState(0);
        } else if(d == getServiceDeniedAlert()) {
            // The branch test above calls getServiceDeniedAlert, which creates the alert if needed
            // and, in the background, re-attaches its show listener for every command that reaches
            // that test.
            logger.info("Sono in get_fServiceDeniedAlert");
            if(c == Commands.dismissCommand) {
                if(inBackground) {

                	setAppToBackground();

                } else if(getPreviousDisplayable() == null) {
                    initMainController();
                } else {
                    showDisplayable(getPreviousDisplayable());
                }
            }
        } else if(d == noNetworkAlert || d == connectionResumeAlert) {
            logger.info("Sono in _fConnectionResumed");
            if(c == Commands.confirmCommand) {
                // A no-network alert raised over the generic error alert during an invocation
                // returns to that error alert and schedules the move to the background three
                // seconds later, instead of taking the usual return order.
                if(d == noNetworkAlert && lastDisplayable != null && 
                    lastDisplayable == genericAlert && 
                    currentController instanceof InvocationController) {
                    showDisplayable(lastDisplayable);
                    scheduleBackgroundTask();
                    return;
                }
                if(inBackground) {
                    setAppToBackground();
                } else if(getPreviousDisplayable() == null) {
                    initMainController();
                } else {
                    showDisplayable(getPreviousDisplayable());
                }
            }
        } else if(d == genericAlert) {
            // Dismissing in the background hides the application and re-attaches this MIDlet as
            // the alert's show listener, because handle detaches it each time the alert is shown.
            if(c == Commands.dismissCommand) {
                if(inBackground) {
                    logger.info("commandAction() CMD_CLOSE, SET TO BACKGROUND");
                    setAppToBackground();
                    genericAlert.setListener(this);
                } else {
                    initMainController();
                }
            }
        } else if(d == invocationAlert) {
            // Confirming the storage alert hands pendingInvocation back with status OK. With
            // uploads pending, the main controller starts and the application goes to the
            // background; otherwise the application exits.
            if(c == Commands.confirmCommand) {
                // Check pending uploads
                if (modelFacade.getSyncManager().isBusy()) {
                    // There are some pending uploads
                    initMainController();
                    contentServer.finish(pendingInvocation, Invocation.OK);
                    setAppToBackground();
                } else {
                    // Give control back to the _invoker and exit
                    contentServer.finish(pendingInvocation, Invocation.OK);
                    exitApplication();
                }
            }
        }
    }

    /**
     * getModelFacade.
     * @return _modelFacade
     */
    public ModelFacade getModelFacade() {
        return modelFacade;
    }

    /**
     * update method specific for PixotaMIDlet.
     * @param t t
     * @param eventName eventName
     * @param extraData es
     */
    public void onModelEvent(BaseModel t, String eventName, Object extraData) {
        // Events are matched by name, and an unknown name does nothing. provider_registered stores
        // the confirmed number passed as extraData, keeps the current first-run flag, and shows a
        // confirmation screen.
        if(eventName.equals("provider_registered")) {
            String msisdn = (String)extraData;
            logger.info("update() confirmedMSISDN=" + msisdn);
            modelFacade.setStoredFlags(msisdn,
                modelFacade.isFirstRun(), true);
            showDisplayable(new AlertScreen("Confirmation", 
                "You are now registered by your " +
                "service provider and can access all services.", 
                    null, AlertType.CONFIRMATION, Layout.STYLE_ALERT_BOX));
        } else if(eventName.equals("alert")) {
            // The alert event's extraData is the message to show; this event and the others that
            // cast extraData need it to be a String.
            String message = (String)extraData;
            showDisplayable(new AlertScreen(
		           Strings.get(17),
                message, null, AlertType.ERROR, Layout.STYLE_ALERT_BOX));
        }  else if(eventName.equals("connection_failure")) {
            logger.info("update() ModelFacade.ID_CONNECTION_FAILURE");

            // The connection failure alert saves the screen it covers in alertReturnDisplayable so
            // returnCommand can go back to it; the subscription failure alert below offers only
            // exit.
            alertForm = new AlertForm(Strings.get(17), Layout.STYLE_ERROR);
            alertForm.setMessage(Strings.get(25));
            alertForm.addCommand(returnCommand);
            alertForm.addCommand(Commands.EXIT);
            alertForm.setCommandListener(this);

            alertReturnDisplayable = display.getCurrent();
            showDisplayable(alertForm);
        } else if(eventName.equals("subscription_failure")) {
            logger.info("update() ModelFacade.ID_SUBSCRIPTION_FAILURE");

            alertForm = new AlertForm(subscriptionTitle, Layout.STYLE_ERROR);
            alertForm.setMessage(Strings.get(216));
            alertForm.addCommand(Commands.EXIT);
            alertForm.setCommandListener(this);

            alertReturnDisplayable = display.getCurrent();
            showDisplayable(alertForm);
        } else if(eventName.equals("denied_data_alert")) {
            // Both denial events use permissionTitle, so EXIT on them destroys the MIDlet directly
            // through the title check in commandAction.
            alertForm = new AlertForm(permissionTitle, Layout.STYLE_ERROR);
            alertForm.setMessage((String)extraData);
            alertForm.addCommand(Commands.EXIT);
            alertForm.setCommandListener(this);

            showDisplayable(alertForm);
        } else if(eventName.equals("denied_mm_alert")) {
            alertForm = new AlertForm(permissionTitle, Layout.STYLE_ERROR);
            alertForm.setMessage((String)extraData);
            alertForm.addCommand(Commands.EXIT);
            alertForm.setCommandListener(this);

            showDisplayable(alertForm);
        } else if(eventName.equals("denied_sms")) {
            alertForm = new AlertForm(Strings.get(17), Layout.STYLE_ERROR);
            alertForm.setMessage("Application was not able to send a SMS. " + 
                "Please exit and change your settings to allow sending a SMS " +
                "or try again later if connection signal is low.");
            alertForm.addCommand(Commands.EXIT);
            alertForm.setCommandListener(this);

            showDisplayable(alertForm);
        } else if(eventName.equals("roaming")) {
            logger.info("update() EVENT_ROAMING, _model.isRoamingForbidden()=" + modelFacade.isRoamingForbidden());
            
            // In the background, a pending three-second timer is cancelled so its
            // setAppToBackground does not run after the roaming alert is shown.
            if(inBackground && backgroundTimer != null) {
            	backgroundTimer.cancel();
            }
            // A forbidden roaming state gets a new confirm-only alert; otherwise the cached alert
            // offering screenCommand and back is used. setDisplayable remembers the covered screen
            // for the return in commandAction.
            if(modelFacade.isRoamingForbidden()) {
                setDisplayable(createRoamingBlockedAlert());
            } else {
                setDisplayable(getRoamingAlert());
            }
        } else if(eventName.equals("registration")) {
            logger.info("update() ");
            // extraData is compared as text, so registration codes 2 and 5 arrive as "2" and "5";
            // code 2 shows a provision alert with QUIT.
            if(((String)extraData).equals(String.valueOf(2))) {
                provisionAlert = createAlertWithCommand(this, Strings.get(78), Commands.QUIT);
                showDisplayable(provisionAlert);
            } else if(((String)extraData).equals(String.valueOf(5))) {
                logger.info("update() REGISTRATION_COMPLETE");
                // On completion a gallery controller submits again unless the destination's auth
                // type times ten equals ten, as for auth type 1; in every other case the current
                // connection is resumed.
                if(currentController instanceof GalleryController && modelFacade.getCurrentDestination().getAuthType() * 10 != 10) {
                    ((GalleryController)currentController).submit();
                } else {
                    modelFacade.resumeCurrentConnection();
                }
            }
        } else if(eventName.equals("billing")) {
            // Only the billing code "70" is handled, and it shows the service-denied alert.
            if(((String)extraData).equals(String.valueOf(70))) {
            	setDisplayable(getServiceDeniedAlert());
            }
        } else if(eventName.equals("connection_no_network")) {
            logger.info("update() EVENT_NO_NETWORK");
            setDisplayable(createNoNetworkAlert());
        } else if(eventName.equals("connection_resume")) {
            logger.info("update() EVENT_CONNECTION_RESUME");
            setDisplayable(createConnectionResumeAlert());
        } else if(eventName.equals("exit")) {
            // Check if there is no dialog or alert on the screen	
            Displayable curDis = display.getCurrent();
            // The exit event ends the application only when no screen is current or shown, or when
            // the current screen is an AlertForm, so a form in use is not closed by it.
            if(curDis == null || !curDis.isShown() || curDis instanceof AlertForm) {
                logger.info("update() EVENT_EXIT_APPLICATION e chiamo exitApp");
                exitApplication();
            }
        }
    }

    /**
     * onEvent event .
     * @param target target
     * @param event event
     * @param args args
     */
    public void handle(Object target, int event, Object args) {
        if(target instanceof ControllerRunner) {

            // Event 1 from the runner marks the end of startup. The main controller starts only in
            // the foreground, and controllerEnded releases the wait loop in
            // invocationRequestNotify.
            if(event == 1) {
                logger.info("onEvent() END_CONTROLLER");
                if(!inBackground) {
                    initMainController();
                }
                // Set it true once the _controller is ended
                controllerEnded = true;
            }
        } else if(target instanceof AlertForm) {
            // Event 1 from an AlertForm clears inBackground and detaches this listener, so the
            // event is handled once per attachment, then shows the alert on its own thread.
            if(event == 1) {
                logger.info("onEvent() EVENT_SHOW_NOTIFY");
                inBackground = false;
                ((AlertForm)target).setListener(null);
                startShowNotifyThread((AlertForm)target);
            }
        }
    }

    /**
     * startShowNotifyThread.
     * @param alert alert
     */
    private void startShowNotifyThread(final AlertForm alert) {
    	Thread showNotifyThread = new Thread() {
            public void run() {

                // The alert item is shown only if the alert is not already on screen, and from a
                // new thread rather than the caller's.
                if(!alert.isShown()) {
                    alert.getAlertItem().show();
                }
            }
         };
         showNotifyThread.start();
    }

    /**
     * initMainController.
     */
    public void initMainController() {
        logger.info("initMainController() CALLED");
	// inBackground is cleared first. onPendingAction is called only with a value other than -1,
	// and it calls back into initMainController only for -1, so the two cannot recurse; without a
	// main controller the cached main menu is shown.
	inBackground = false;
        if(pendingAction != -1) {
            onPendingAction(pendingAction);
        } else if(mainController != null) {
            mainController.startController();
        } else {
            // No controller was available
        	showDisplayable(createMainMenu());
        }
    }

    /**
     * Sets and starts the current controller.
     * @param c c 
     */
    public void setController(ScreenHost c) {
        logger.info("Setting the controller to " + c.getLabel());
        // resetScreens releases the old controller and drops the cached forms before the new
        // controller becomes current and starts, so a released controller does not stay current.
        resetScreens();
        currentController = c;
        currentController.startController();
    }

    /**
     * onPendingAction.
     * @param action action
     */
    public void onPendingAction(int action) {
        // Only -1 is acted on, by starting the main controller; commandAction passes the main
        // menu's selected index here.
        if(action == -1) {
            initMainController();
        }
    }

    /**
     * exitApp.
     */
    public void exitApp() {
    	
    	logger.info("Chiamo EXIT() il metodo!!");
    	// In the background the exit command only hides the application. In the foreground the
    	// exit prompt (screen 13) asks first, and its text depends on whether the sync manager is
    	// busy.
    	if(inBackground) {
    		setAppToBackground();
    	} else {
    		showDisplayable(getMediaMenu(13));
    	}
    }

    /**
     * exitApplication.
     */
    public void exitApplication() {

        // The work runs on a new thread because showWaitingForm blocks until the display shows the
        // waiting form; in the background the waiting form is skipped altogether.
        Thread exitThread  = new Thread() {
            public void run() {
                logger.info("exitApplication called...");
                if(!inBackground) {
                    prepareWaitingForm(Strings.get(109));
                    logger.info("exitApplication called...before showWaitingForm");
                    showWaitingForm();
                }
                // Exceptions from stopping or cancelling sync are printed, so destroyApp still
                // runs afterwards.
                try {
                    if(modelFacade != null) {
                        logger.info("exitApplication called...model diverso da null");
                        modelFacade.stopSync();
                	modelFacade.cancelSync();
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
                logger.info("exitApplication called...before destroyApp");
                destroyApp(false);
            }
        };
        exitThread.start();
    }

    /**
     *  setAppToBackground.
     */
    public void setAppToBackground() {
        logger.info("setAppToBackground CALLED with NULL");   
        // A null screen is passed to Layout.show. inBackground is not changed here; only
        // invocationRequestNotify sets it to true.
        Layout.show(display, null);
        logger.info("setAppToBackground END CALLED with NULL");
        
    }

    /**
     * getMidlet.
     * @return this midlet
     */
    public PixotaMIDlet getMidlet() {
        // Lets the anonymous threads and timer tasks in this class reach the enclosing MIDlet.
        return this;
    }

    /**
     * Shows the alert for the missing camera permission.
     */
    public void showCameraPermissionAlert() {
        // The title is Strings.get(226), the same string as permissionTitle, so EXIT on this alert
        // destroys the MIDlet directly through the permission-title check.
        alertForm = new AlertForm(Strings.get(226), Layout.STYLE_ERROR);
        alertForm.setMessage("Permission required to access" +
                " camera. Please exit and change your " + 
                "settings to allow accessing the camera.");
        alertForm.addCommand(Commands.EXIT);
        alertForm.setCommandListener(this);
        
        showDisplayable(alertForm);
    }

    /**
     * Shows the waiting form and waits until it is displayed.
     */
    public void showWaitingForm() {
        showDisplayable(waitingForm); 
        // Blocks the caller, polling every 50 ms, until the display reports the waiting form as
        // current.
        while(display.getCurrent() != waitingForm) {
            try {
                Thread.sleep(50);
            } catch(Exception e) {
                //Do nothing
            }
		}
    }
    
    /**
     * Form shown while the application is busy.
     */
    private FormScreen waitingForm;
    
    
    /**
     * Creates the waiting form.
     * @param text text for the waiting screen.
     */
    public void prepareWaitingForm(String text) {
        // A new form replaces waitingForm on every call, so showWaitingForm displays the text
        // passed most recently.
        waitingForm = new FormScreen(null, Layout.STYLE_INFO);
        TextItem info = new TextItem(null, text, 0, 
        								Layout.STYLE_PLAIN);
        Gauge progress = new Gauge(null, false, -1, 
        							2, 
        							Layout.STYLE_GAUGE );
        waitingForm.addItem(info);
        waitingForm.addItem(progress);        
    }
    
    /**
     * Shows an alert displayable and remembers the previous one.
     * @param d displayable. 
     */
    public void setDisplayable(Displayable d) {
        Displayable previous = display.getCurrent();
        showDisplayable(d);
        // A covered AlertForm is not saved as previousDisplayable, so after a chain of alerts the
        // return goes to the last non-alert screen: gallery, then a no-network alert, then a
        // connection-resumed alert returns to the gallery.
        if(previous instanceof AlertForm) {
            logger.info("showAlertDisplayable()"
                + " ALERTFORM DISPLAYED, DO NOT SAVE AS PREVIOUS.");
        } else {
            previousDisplayable = previous;
        }
        // Each AlertForm shown this way is also shown through its alert item on a separate thread.
        if(d instanceof AlertForm) {
            startShowNotifyThread((AlertForm)d);
        }
    }

    /**
     * getPreviousDisplayable.
     * @return _previousDisplayable.
     */
    public Displayable getPreviousDisplayable() {
        logger.info("getPreviousDisplayable() _previousDisplayable=" + previousDisplayable);
        // This is null until setDisplayable has covered a non-alert screen; callers fall back to
        // the main controller in that case.
        return previousDisplayable;
    }

    /**
     * initCommandsAndLabels.
     */
    private void initCommandsAndLabels() {
        // Commands are built from localized strings at first start, so before
        // initializeOnFirstStart they are null and the commandAction branches that compare with
        // them cannot match.
        continueCommand = new Command(Strings.get(269), Command.OK, 1);
        returnCommand = new Command(Strings.get(111), Command.OK, 1);
        backgroundCommand = new Command(Strings.get(168), Command.OK, 1);
        noBackgroundExitCommand = new Command(Strings.get(152), Command.CANCEL, 1);
        stopCommand = new Command(Strings.get(137), Command.OK, 1);

        permissionTitle = Strings.get(226);
        noticeTitle = Strings.get(197);
        subscriptionTitle = Strings.get(218);
        motoMessage = Strings.get(279);
        // menuLabels is static and holds four localized entries.
        menuLabels = new String[] {Strings.get(52), 
        						Strings.get(73),
        						Strings.get(32),
        						Strings.get(253)
        						};
    }

    /**
     * Reset all the component screens and the _currentController.
     */
    private void resetScreens() {

        // Only these forms and the current controller are cleared; the cached roaming and
        // service-denied alerts, genericAlert and the waiting form are kept.
        retryForm = null;
        mainMenu = null;
        menuForm = null;
        backgroundExitForm = null;
        alertForm = null;
        if(currentController != null) {
            currentController.releaseController();
            currentController = null;
        }
    }

    /**
     * create main view and menu.
     * @return form main menu
     */
    private ChoiceList createMainMenu() {

        // The menu is built once and reused until resetScreens clears it. The list's default
        // select command is swapped for okCommand, and commandAction accepts either.
        if(mainMenu == null)    {
            mainMenu = new ChoiceList(Strings.get(273), 3, Layout.STYLE_MENU);
            mainMenu.removeCommand(ChoiceList.selectCommand);
            mainMenu.addCommand(Commands.okCommand);
            mainMenu.setSelectCommand(Commands.okCommand);
            mainMenu.addCommand(Commands.settingsCommand);
            mainMenu.addCommand(Commands.infoCommand);
            mainMenu.addCommand(Commands.helpCommand);
            mainMenu.addCommand(Commands.exitPlayerCommand);
            mainMenu.setCommandListener(this);
        }

        return mainMenu;
    }

    /**
     * MediaMenu.
     * @param type screen type
     * @return fMenu
     */
    public FormScreen getMediaMenu(int type) {
        // currentScreenId is recorded for every type, so commandAction knows which menu form
        // exitCommand came from. A new form is built on each call, and an unrecognised type
        // returns the previous menuForm.
        currentScreenId = type;    
        if(type == 11) {
            menuForm = new FormScreen("", Layout.STYLE_DIALOG);
            menuForm.setTitle(Strings.get(69));
            menuForm.addCommand(Commands.exitCommand);
            menuForm.addItem(new TextItem("", copyrightText));
            menuForm.setCommandListener(this);
        } else if(type == 12) {
            menuForm = new FormScreen("", Layout.STYLE_ERROR);
            menuForm.setTitle(Strings.get(13));
            menuForm.addCommand(Commands.exitCommand);
            menuForm.addItem(new TextItem("", Strings.get(178)));
            menuForm.setCommandListener(this);
        } else if(type == 14) {
            menuForm = new FormScreen("", Layout.STYLE_ERROR);
            menuForm.setTitle(Strings.get(81));
            menuForm.addCommand(Commands.exitCommand);
            menuForm.addItem(new TextItem("", motoMessage));
            menuForm.setCommandListener(this);
        } else if(type == 13) {
        	menuForm = new FormScreen("", Layout.STYLE_DIALOG);
            menuForm.addCommand(Commands.screenCommand);
            menuForm.addCommand(Commands.secondaryBackCommand);
            
            // The prompt text depends on the sync manager's busy state at the moment the form is
            // built.
            if(modelFacade.getSyncManager().isBusy()) {
                menuForm.addItem(new TextItem("", 
                    Strings.get(47)), Layout.STYLE_BODY_TEXT);
            } else {
            	menuForm.addItem(new TextItem("",  
                    Strings.get(58)), Layout.STYLE_BODY_TEXT);
                
            }
            menuForm.setCommandListener(this);
        }

        return menuForm;
    }

    /**
     * _fAlertTransmitOnRoaming.
     * @return fAlertUploadsQueuedOnRoaming
     */
    private AlertForm createRoamingBlockedAlert()    {
        
        // The alert is built anew each time and stored so commandAction can match it; the show
        // listener is attached only in the background, which lets handle bring the alert forward.
        roamingQueuedAlert = new AlertForm(null, Layout.STYLE_DIALOG);
        roamingQueuedAlert.setCommandListener(this);
        if(inBackground) {
            roamingQueuedAlert.setListener(this);
        }
        roamingQueuedAlert.addItem(new TextItem(null, Strings.get(71), 
            			0, null), Layout.STYLE_BODY_TEXT);
        roamingQueuedAlert.addCommand(Commands.confirmCommand);
        
        return roamingQueuedAlert;
    }

    /**
     * _fAlertOverrideOnRoaming.
     * @return roamingAlert
     */
    public AlertForm getRoamingAlert() {
        // The alert is created once and cached, but its command listener is reset on every call,
        // and in the background its show listener is re-attached because handle removes it after
        // each show.
        if(roamingAlert == null) {
            roamingAlert = new AlertForm(null, Layout.STYLE_DIALOG);
            roamingAlert.addItem(new TextItem(null, Strings.get(60),
                0, null), Layout.STYLE_BODY_TEXT);
            roamingAlert.addCommand(Commands.screenCommand);
            roamingAlert.addCommand(Commands.secondaryBackCommand);
        }
        roamingAlert.setCommandListener(this);
        if(inBackground) {
            roamingAlert.setListener(this);
        }
        return roamingAlert;
    }

    /**
     * Shows the splash screen.
     */
    private void showSplashScreen() {
        logger.info("showSplashScreen starts");
        FormScreen splashScreen = new FormScreen(" ", Layout.STYLE_SPLASH);
        
        logger.info("showSplashScreen before assign display " + 
			splashScreen.toString());
	// The splash screen goes to Layout.show directly, so lastDisplayable is not updated for it.
	Layout.show(display, splashScreen);
    }

    /**
     * Creates the no network alert.
     * @return form
     */
    private AlertForm createNoNetworkAlert() {
        // Each call replaces the field that commandAction compares against, so only the newest
        // no-network alert is recognised there.
        noNetworkAlert = new AlertForm(null, Layout.STYLE_INFO);
        noNetworkAlert.setCommandListener(this);
        
        if(inBackground) {
            noNetworkAlert.setListener(this);
        }
        noNetworkAlert.addItem(new TextItem(null, Strings.get(7), 
				0, null), Layout.STYLE_PLAIN);
        noNetworkAlert.addCommand(Commands.confirmCommand);
        
        return noNetworkAlert;
    }

    /**
     * Creates the connection resumed alert.
     * @return AlertForm
     */
    private AlertForm createConnectionResumeAlert() {
        // As with the no-network alert, each call replaces the field that commandAction matches,
        // so only the newest resume alert is recognised.
        connectionResumeAlert = new AlertForm(null, Layout.STYLE_INFO);
        connectionResumeAlert.setCommandListener(this);
        if(inBackground) {
            connectionResumeAlert.setListener(this);
        }
        connectionResumeAlert.addItem(new TextItem(null, Strings.get(252), 
				0, null), Layout.STYLE_PLAIN);
        connectionResumeAlert.addCommand(Commands.confirmCommand);
        
        return connectionResumeAlert;
    }

    /**
     * showPermissionDeniedAlert.
     */
    private void showPermissionDeniedAlert() {

        alertForm = new AlertForm(permissionTitle, Layout.STYLE_WARNING_DIALOG);

        String message = Strings.get(160);
        String midletName = getAppProperty("MIDlet-Name");
        // The MIDlet name from the application properties is formatted with Strings.format(3, ...)
        // and appended to the localized message.
        message = message + Strings.format(3, 
							midletName);
        alertForm.addItem(new TextItem(null, message, 0),
                				Layout.STYLE_WARNING);
        alertForm.addCommand(Commands.EXIT);
        alertForm.setCommandListener(this);

        // The alert is shown through setDisplayable, so the screen it covers becomes
        // previousDisplayable and the alert item is shown on its own thread.
        setDisplayable(alertForm);
    }

   /**
     * Shows the notice alert.
     */
    public void showNoticeAlert() {
      //Create the form
      alertForm = new AlertForm(noticeTitle, Layout.STYLE_INFO);

      alertForm.setStyledMessage(Strings.get(106), 
				Layout.STYLE_BUTTON);
      
      // exitCommand on alertForm returns to the previous screen or the main controller, so this
      // notice does not exit the application.
      alertForm.addCommand(Commands.exitCommand);
      alertForm.setCommandListener(this);

      showDisplayable(alertForm);

    }

    /**
     * showDisplayable.
     * @param screen screen to show
     */
    public void showDisplayable(Displayable screen) {
        // lastDisplayable keeps the screen that was current just before each switch; the
        // no-network branch of commandAction relies on it to find a covered generic alert.
        lastDisplayable = display.getCurrent();
        Layout.show(display, screen);
    }

    /**
     * Called when an invocation request is pending.
     * @param h h
     */
    public void invocationRequestNotify(ContentHandlerServer h) {
        logger.info("invocationRequestNotify() CALLED, h=" + h);
        // inBackground is set before startup runs or is waited for, so handle does not start the
        // main controller when startup ends, and alerts raised in the meantime come forward
        // through their show listener.
        inBackground = true;
        // firstTime is still true only when startApp has not yet run, so initialization runs here
        // first; the call then repeats to wait for the startup and process the invocation.
        if(firstTime) {
            logger.info("invocationRequestNotify() SHOULD NOT HAPPEN!!!!");
            initializeOnFirstStart();
            invocationRequestNotify(h);
        } else {
            logger.info("invocationRequestNotify() BEFORE PROCESSING THE INVOCATION");
            // Wait until the startup controller has ended. A startup stopped at the permission
            // check never ends, and the invocation is left unprocessed.
            while(!controllerEnded) {
                if(startupStopped) {
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch(InterruptedException ex) {
                    // do nothing
                }
            }
            logger.info("invocationRequestNotify() NOW PROCESS THE INVICATION");
            // getRequest(false) fetches the pending invocation without blocking, and
            // processInvocation then runs on this notifier's thread after startup has ended.
            processInvocation(h.getRequest(false));
        }
    }

    /**
     * Basic Alert Type.
     * @param listener listener
     * @param message message
     * @param command command
     * @return the alert
     */
    public AlertForm createAlertWithCommand(CommandListener listener, String message, Command command) {
        // Builds a fresh alert with a single command; onModelEvent uses it for the provision alert
        // with QUIT.
        AlertForm alert = new AlertForm(null, Layout.STYLE_INFO);
        alert.setCommandListener(listener);
        alert.addCommand(command);
        alert.addItem(new TextItem(null, message, 0, null), Layout.STYLE_PLAIN);
        return alert;
    }

	/**
	 * The Service Denied Alert Type.
	 * @return alert
	 */
	public AlertForm getServiceDeniedAlert() {
		// The alert is created once, and its show listener is attached on every call made while
		// inBackground is set.
		if (serviceDeniedAlert == null) {
			serviceDeniedAlert = new AlertForm(null, Layout.STYLE_DIALOG);
			serviceDeniedAlert.setCommandListener(this);

			serviceDeniedAlert.addItem(new TextItem(
											null, Strings.get(20),
											0, 
											null), 
										Layout.STYLE_WARNING);

			serviceDeniedAlert.addCommand(Commands.dismissCommand);
		}
		if (inBackground) {
			serviceDeniedAlert.setListener(this);
		}
		return serviceDeniedAlert;
	}

    /**
     * createErrorAlert.
     * @param s s
     * @return Alert
     */
    public AlertForm createErrorAlert(String s) {
       // Each call replaces genericAlert, which commandAction and both timer tasks refer to, so
       // they all act on the newest error alert.
       genericAlert = new AlertForm(Strings.get(48), Layout.STYLE_CONFIRM);         
       genericAlert.setCommandListener(this);
       genericAlert.addItem(new TextItem(null, s, 0, null), Layout.STYLE_NOTE);
       genericAlert.addCommand(Commands.dismissCommand);
       return genericAlert;
    }

    /**
     * Goes in background after three seconds.
     */
    public void scheduleBackgroundTask() {
        // The new timer replaces any earlier one in backgroundTimer, so a roaming event can cancel
        // it before the 3000 ms delay runs out.
        final Timer timer = new Timer();
        TimerTask t = new TimerTask() {
            public void run() {
                // The timer serves this one task: cancelling it ends its thread after the task.
                timer.cancel();
                setAppToBackground();
                // After hiding, the generic alert gets this MIDlet as its show listener again, so
                // its next show clears inBackground through handle.
                getGenericAlert(PixotaMIDlet.this).setListener(getMidlet());
            }
        };
        backgroundTimer = timer;
        backgroundTimer.schedule(t, 3000); 
    }

    /**
     * Goes in background after three seconds.
     */
    public void startTimerTask() {
        // Runs the same three-second task as scheduleBackgroundTask; finishInvocation uses this
        // one.
        final Timer timer = new Timer();
    	TimerTask t = new TimerTask() {
            public void run() {
                // The timer serves this one task: cancelling it ends its thread after the task.
                timer.cancel();
                setAppToBackground();
                getGenericAlert(PixotaMIDlet.this).setListener(getMidlet());
            }
        };
        backgroundTimer = timer;
        backgroundTimer.schedule(t, 3000);
    }
    
    /**
     * static replace method to grant MIDP 1.
     * @param source source
     * @param from from
     * @param to to
     * @return string
     */
    public static final String replaceAll(String source, String from, String to) {
        int index = 0;
        // Each pass searches from the start of the string already rewritten, so every occurrence
        // is replaced: replaceAll("a%0%b%0%", "%0%", "5") gives "a5b5".
        while((index = source.indexOf(from)) != -1) {
            source = source.substring(0, index) + to + source.substring(index + from.length());
        }
        return source;
    }
    
    /**
     * getDisplay.
     * @param midlet midlet
     * @return display.
     */
    public static Display getDisplay(PixotaMIDlet midlet) {
    	// This accessor and the static ones below give the anonymous threads and timer tasks above
    	// the display, current controller, splash screen, exit form and generic alert.
    	return midlet.display;
    }
    
    /**
     * getCurrentController.
     * @param midlet midlet
     * @return current controller.
     */
    public static ScreenHost getCurrentController(PixotaMIDlet midlet) {
    	return midlet.currentController;
    }
    
    /**
     * getLogger.
     * @param midlet midlet
     * @return logger.
     */
    public static Logger getLogger(PixotaMIDlet midlet) {
    	return midlet.logger;
    }
    
    /**
     * showSplash.
     * @param midlet midlet
     */
    public static void showSplash(PixotaMIDlet midlet) {
    	midlet.showSplashScreen();
    }
    
    /**
     * getBackgroundExitForm.
     * @param midlet midlet
     * @return backgroundExitForm
     */
    public static FormScreen getBackgroundExitForm(PixotaMIDlet midlet) {
    	return midlet.backgroundExitForm;
    }
    
    /**
     * accessor method.
     * @param midlet midlet.
     * @return model facade
     */
    public static ModelFacade getModelFacadeOf(PixotaMIDlet midlet) {
    	return midlet.modelFacade;
    }
    
    /**
     * getter.
     * @param midlet midlet.
     * @return alert
     */
    public static AlertForm getGenericAlert(PixotaMIDlet midlet) {
    	return midlet.genericAlert;
    }

}
