/*
 * Handles a content-handler Invocation for a media URL and routes the media to a destination. The
 * constructor reads the destination list and detects whether the URL is a photo or a video.
 * startController then checks the remember mode for that type: it either shows a DestinationForm
 * or goes straight to an upload with the stored or country default destination. setState is a
 * small state machine. The finishing states save changed settings, report the invocation and
 * destination to the midlet, and then clear the references. commandAction reacts to the form by
 * starting an upload, opening settings or toggling the remember option. These paths share
 * destination, settingsChanged and one lazily created ApiRequest.
 */
import java.util.Hashtable;

import javax.microedition.content.Invocation;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class InvocationController implements ScreenHost, CommandListener, ActionHandler {
    private Logger log = null;
    private PixotaMIDlet midlet;
    private ModelFacade model;
    private Invocation invocation;
    
    private DestinationForm jsr211Screen;
    private int commandIndex;
    /**
     * Maps list indexes, as Integer keys, to destination strings. It is passed to the
     * DestinationForm built in INIT_STATE and read in commandAction.
     */
    private Hashtable targets = new Hashtable(10);
    /**
     * Destination names and ids read from the model once, at construction, and handed to each
     * DestinationForm.
     */
    private String[][] entries;
    
    /**
     * Set when a default destination or remember mode is changed; finishInvocation saves settings
     * only when it is true.
     */
    private boolean settingsChanged = false;
    /**
     * Chosen or defaulted destination; on success it becomes the new default for the media type
     * and is passed to the midlet when the invocation finishes.
     */
    private String destination;
    
    
    /**
     * Stays -1 until setState is first called.
     */
    private int state = -1;
    // media type of the invoked URL: 0 = photo, 1 = video
    private int mediaType = -1;
    
    /**
     * Created on first use and reused by every path that starts an upload.
     */
    private ApiRequest uploadController;
    
    
    public InvocationController(PixotaMIDlet midlet, ModelFacade model, Invocation invocation) {
        this.midlet = midlet;
        this.model = model;
        this.invocation = invocation;
        this.log = Logger.getLogger("JSR211ScreenController");
        Logger.setLevel(LogLevel.levelInfo);
        
        entries = this.model.getDestinationNamesAndIds();
        mediaType = MediaEntity.detectMediaType(invocation.getURL());
                
        
    }
    
    public PixotaMIDlet getMidlet() {
        return midlet;
    }
    
    public ModelFacade getModel() {
        return model;
    }
    
    /**
     * doesRemember starts true, so a media type other than 0 or 1 always skips the form. Example:
     * a photo whose remember mode is 601 shows the form through INIT_STATE, while 600 goes to
     * NO_DESTINATION_SCREEN.
     */
    public void startController() {
        boolean doesRemember = true;
        if (mediaType == 0 ) {
            doesRemember = (model.getSettings().getPhotoRememberMode() == 600);
        } else if (mediaType == 1 ) {
             doesRemember = (model.getSettings().getVideoRememberMode() == 600);
        }     
            
        if ( doesRemember ) {
                setState(NO_DESTINATION_SCREEN);
        } else setState(INIT_STATE);
    }
    
    
    public void pauseController() {
    }
    
    
    /**
     * After this, model, midlet and invocation are null and getUrl returns null, so each finishing
     * state calls it last.
     */
    public void releaseController() {
        midlet = null;
        model = null;
        invocation = null;
    }
    
    /**
     * State codes handled by setState; any other value is stored but triggers no action.
     */
    private static final int INIT_STATE = 0;
    private static final int NO_DESTINATION_SCREEN = 4;
    private static final int SHOW_SETTINGS_SCREEN = 5;
    private static final int FINISHED_SUCCESFULLY = 1;
    private static final int FAIL_TO_FINISH = 2;
    private static final int FAIL_UNSUPPORTED_ARGUMENT = 3;
    
    
    /**
     * The new state is recorded before acting on it. SHOW_SETTINGS_SCREEN can re-enter with
     * INIT_STATE, which leaves the stored state at INIT_STATE.
     */
    public void setState(int state) {
        this.state = state;
        switch(state) {
            case INIT_STATE:
                Logger.info("setCurrentState() INIT_STATE");
                // Each INIT_STATE call builds a new form and replaces any earlier one.
                jsr211Screen = new DestinationForm(Strings.get(48), this, targets, model, entries, invocation.getURL());
                midlet.setDisplayable(jsr211Screen);
                
              
                break;
            case FINISHED_SUCCESFULLY:
                Logger.info("setCurrentState() FINISHED SUCESS");
                
                String defaultDest = model.getSettings().getPhotoDefaultDestination();
                if ( mediaType == 1) {
                    defaultDest = model.getSettings().getVideoDefaultDestination();
                }
                
                // Example: the stored photo default is "A" and the user picked "B", so "B" becomes
                // the photo default; when the stored default already equals the destination,
                // nothing changes.
                if (defaultDest == null || (defaultDest != null && !defaultDest.equals(destination))) {
                   if (destination != null) {
                        
                       if (mediaType == 0 ) {
                           model.getSettings().setPhotoDefaultDestination(destination);
                       } else if (mediaType == 1 ) {
                           model.getSettings().setVideoDefaultDestination(destination);
                       }     
                        // settingsChanged is set whenever a destination exists, even for a media
                        // type that is neither photo nor video.
                        settingsChanged = true;
                    }
                }
               
                // Must come before releaseController, which clears the model and midlet this call needs.
                finishInvocation();
                releaseController();
                
                break;
            case FAIL_TO_FINISH:
                Logger.info("setCurrentState() FINISHED FAIL");
                // Failure states finish the invocation with whatever destination is currently set,
                // which may be null.
                finishInvocation();
                releaseController();
                
                break;
            case FAIL_UNSUPPORTED_ARGUMENT:
                Logger.info("setCurrentState() FINISHED FAIL");
                finishInvocation();
                releaseController();
                
                break;
            case NO_DESTINATION_SCREEN:
                Logger.info("setCurrentState() NO_DESTINATION_SCREEN");
               
            
                String dest = model.getSettings().getPhotoDefaultDestination();
                if ( mediaType == 1) {
                    dest = model.getSettings().getVideoDefaultDestination();
                }
                // A missing or empty stored default falls back to the model's country destination.
                if ( dest == null || dest.equals("")) {
                    dest = model.getCountryDestination().getDestination();
                }
                
        
                // Recorded so that finishing can store it as the default and report it to the
                // midlet.
                destination = dest;
                // "PC" starts the upload controller in POSTCARD_UPLOAD_STATE and any other destination in
                // JSR211_SUBMISSION_STATE; one upload controller is reused across calls.
                if (dest.equals("PC")) {
                    if(uploadController == null) {
                        uploadController = new ApiRequest(midlet, model);
                    }
                    uploadController.setDestination(dest);
                    uploadController.setStateListener(this);
                    uploadController.setState(ApiRequest.POSTCARD_UPLOAD_STATE);
                } else {
                    if(uploadController == null) {
                        uploadController = new ApiRequest(midlet, model);
                    }
                    uploadController.setDestination(dest);
                    uploadController.setStateListener(this);
                    uploadController.setState(ApiRequest.JSR211_SUBMISSION_STATE);
                }
                break;
            case SHOW_SETTINGS_SCREEN:
                // Reuses the form if it was already built; otherwise builds it through INIT_STATE.
                if (jsr211Screen == null) {
                   setState(INIT_STATE);
                } else {
                    midlet.setDisplayable(jsr211Screen);
                }
                break;
        }
    }
    /**
     * A save failure is only logged, so the midlet is still told the invocation finished.
     */
    private void finishInvocation() {
        if (settingsChanged) {
            try {
                model.saveSettings();
            } catch (Exception e) {
                Logger.info("finishInvocation - Error storing settings " + e.getMessage());
            }
        }
        
        midlet.finishInvocation(invocation, destination);
    }
    
    public int getState() {
        return state;
    }
    
    public String getLabel() {
        return getDefaultName();
    }
    
    public static String getDefaultName() {
        return Strings.get(48);
    }
    
    public Image getIcon() {
        return null;
    }
    
    public void commandAction(Command cmd, Displayable screen) {
        // The OK command and the list's select command are handled the same way.
        if( (cmd == Commands.okCommand || cmd == ChoiceList.selectCommand)) {
            commandIndex = jsr211Screen.getSelectedIndex();
            Logger.info("Command Action in JSR211 with index:" + commandIndex);
            
            // Selections whose index has no entry in targets are ignored.
            if (targets.containsKey(new Integer(commandIndex))) {
                destination = (String)targets.get(new Integer(commandIndex));
                Logger.info("Command Action :" + destination);
                if ( destination.equals("PC")) {
                    if (uploadController == null) {
                        uploadController = new ApiRequest(midlet, model);
                    }
                    uploadController.setDestination(destination);
                    uploadController.setStateListener(this);
                    uploadController.setState(ApiRequest.POSTCARD_UPLOAD_STATE);
                } else if (destination.equals("SETTINGS")) {
                    // This controller listens to the settings controller, so its startController
                    // returns here.
                    SettingsController settings = new SettingsController(midlet, model);
                    settings.setStateListener(this);
                    settings.setState(SettingsController.INIT_STATE);
                } else if (destination.equals("OPTOUT")) {
                    Logger.info("Command Action 1");
                    jsr211Screen.toggleOptOut();
                    //repaint the screen
                    Logger.info("Command Action 2");
                    jsr211Screen.repaint();
                    Logger.info("Command Action 3");

                    Logger.info("We used the finger on the remember my selection");
                    
                    // The remember mode follows the checkbox: 600 when checked, 601 when not.
                    // startController skips the form when the mode for the media type is 600.
                    if (jsr211Screen.isOptOutChecked()) {
                        if (mediaType == 0 ) {
                            model.getSettings().setPhotoRememberMode(600);
                        } else  if (mediaType == 1 ) {
                            model.getSettings().setVideoRememberMode(600);
                        }
                    } else {
                       if ( mediaType == 0 ) {
                            model.getSettings().setPhotoRememberMode(601);
                        } else if (mediaType == 1) {
                            model.getSettings().setVideoRememberMode(601);
                        }   
                    }
                    
                     // The toggle is saved only when the invocation finishes, through
                     // finishInvocation.
                     settingsChanged = true;
                    
                } else {
                    if (uploadController == null) {
                        uploadController = new ApiRequest(midlet, model);
                    }
                    uploadController.setDestination(destination);
                    uploadController.setStateListener(this);
                    uploadController.setState(ApiRequest.JSR211_SUBMISSION_STATE);
                }
                
        
            }
           
        } else if (cmd == Commands.exitCommand) {
            // Exit restores the remember mode for the media type from the form's stored value,
            // then finishes through FAIL_UNSUPPORTED_ARGUMENT.
            if (mediaType == 0 ) {
                model.getSettings().setPhotoRememberMode(jsr211Screen.photoOptOutValue);
            } else if (mediaType == 1 ) {
               model.getSettings().setVideoRememberMode(jsr211Screen.videoOptOutValue);
            }        
                
            setState(FAIL_UNSUPPORTED_ARGUMENT); 
        }
    }
    
    /**
     * Only logs the event; it changes no state.
     */
    public void handle(Object obj, int eventState, Object arguments) {
        Logger.info("onEvent() obj=" + obj);
        Logger.info("onEvent() eventState=" + eventState);
    }
    
    public String getUrl() {
        if (invocation != null) {
            return invocation.getURL();
        } else return null;
        
    }
    
}
