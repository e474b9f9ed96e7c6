/*
 * Drives the settings screens as a small state machine. startController shows the settings menu.
 * Choosing an entry with OK or select maps the menu's selected index to a state, and setState
 * shows the matching form through the MIDlet before recording the new state. The exit command
 * resets the remembered menu position, then either moves the invocation state listener to state 0
 * when the MIDlet runs in the background or starts the main controller. The menu form is built
 * once and reused.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class SettingsController implements ScreenHost, CommandListener {
	private PixotaMIDlet midlet;
	private ModelFacade model;
	
    private Logger log;

    private FormScreen menu;
    /**
     * Last menu position chosen; showSettingsList restores it, and exit resets it to 0.
     */
    private int selectedIndex = 0;
    
    
    public PixotaMIDlet getMidlet() {
    	return this.midlet;
    }
    
    public ModelFacade getModel() {
    	return this.model;
    }

    
	///////////////////////////// Controller states ////////////////////////////
    static final int INIT_STATE = 0;
    /**
     * State codes passed to setState; each one selects one view method below.
     */
    static final int PREFERRED_DESTINATIONS_STATE = 2; 
    static final int DESTINATIONS_PREFERENCES_STATE = 3; 
    static final int DESTINATION_LOGIN_STATE = 4;
    static final int HOME_NETWORK_MODE_STATE = 5;
    static final int ADVANCED_STICKY_MODE_STATE = 6;
    static final int ADVANCED_DETAILS_STATE = 7;
    static final int ADVANCED_DETAILS_STATE_EDIT = 8;
    
    private int state = INIT_STATE; 
	

    
	public SettingsController(PixotaMIDlet midlet, ModelFacade model) {
		this.midlet = midlet;
		this.model = model;
        
        this.log = Logger.getLogger("SettingsController");
        log.setLevel(LogLevel.levelInfo);
        log.info("SettingsController()");
    }
	
	
	///////////////////////// ScreenHost interface ////////////////////////////////
	public void startController() {
		setState(INIT_STATE);
	}

	public void pauseController() {
	}

    public static String getDefaultTitle() {
    	return Strings.get(139);
    }

    public void releaseController() {
	}

    public String getLabel() {
    	return SettingsController.getDefaultTitle();
    }
    
    public Image getIcon() {
        return null;
    }

    
    
    ///////////////////////// CommandListener interface ////////////////////////////////
	public void commandAction(Command command, Displayable disp) {
        log.info("commandAction(" + command.getLabel() + ",is back: " + (command == Commands.exitCommand) + ")");

        // The selected index is compared with SettingsList's item indexes; an index that matches
        // none leaves the state unchanged.
        if (command == Commands.okCommand || command == ChoiceList.selectCommand) {
            selectedIndex = menu.getSelectedIndex();

            if (selectedIndex == SettingsList.preferredDestinationsItemIndex) {
            	setState(PREFERRED_DESTINATIONS_STATE);
            }
            else if (selectedIndex == SettingsList.destinationsPreferencesItemIndex) {
            	setState(DESTINATIONS_PREFERENCES_STATE);
            }
            else if (selectedIndex == SettingsList.destinationLoginItemIndex) {
            	setState(DESTINATION_LOGIN_STATE);
            }
            else if (selectedIndex == SettingsList.roamingItemIndex) {
            	setState(HOME_NETWORK_MODE_STATE);
            }
            else if (selectedIndex == SettingsList.stickyModeItemIndex) {
            	setState(ADVANCED_STICKY_MODE_STATE);
            }
            else if (selectedIndex == SettingsList.advancedDetailsItemIndex) {
            	setState(ADVANCED_DETAILS_STATE);
            } else if (selectedIndex == SettingsList.advancedDetailsEditItemIndex){
            	setState(ADVANCED_DETAILS_STATE_EDIT);
            }
        }
        else if (command == Commands.exitCommand)
        {
            selectedIndex = 0;

            // In the background, control passes to the invocation listener's state 0; otherwise
            // the main controller is started.
            if (PixotaMIDlet.inBackground) {
                getStateListener().setState(0);
            }
            else {
            	midlet.initMainController();
            }
        }
    }
	
	
    
	private InvocationController stateListener;

    public void setStateListener(InvocationController listener) {
        this.stateListener = listener;
    }

    public InvocationController getStateListener() {
        return stateListener;
    }
    
	
	
    public void setState(int state) {
        switch (state) {
            case INIT_STATE:
            	log.info("INIT_STATE");
                showSettingsList();
                break;
            
            case PREFERRED_DESTINATIONS_STATE:
                // Params are dropped only when this state is entered from the menu; from any other
                // state the params set through setParams are kept.
                if (this.state == INIT_STATE) {
                    setParams(null);
                }
            	log.info("PREFERRED_DESTINATIONS_STATE"); 
                showPreferredDestinations();
                break;
                
            case DESTINATIONS_PREFERENCES_STATE:
            	log.info("DESTINATIONS_PREFERENCES_STATE");
                showDestinationsPreferences();
                break;
                
            case DESTINATION_LOGIN_STATE:
            	log.info("DESTINATION_LOGIN_STATE");
                showDestinationLogin();
                break;
                
            case HOME_NETWORK_MODE_STATE:
            	log.info("HOME_NETWORK_MODE_STATE");
                showHomeNetworkMode();
                break;
                
            case ADVANCED_STICKY_MODE_STATE:
            	log.info("ADVANCED_STICKY_MODE_STATE");
                showAdvancedStickyMode();
                break;
                
            case ADVANCED_DETAILS_STATE:
            	log.info("ADVANCED_DETAILS_STATE");
                showAdvancedDetails();
                break;
            
            case ADVANCED_DETAILS_STATE_EDIT:
            	log.info("ADVANCED_DETAILS_STATE");
                showAdvancedDetailsEdit();
                break;
        }
        // The state is recorded after the view is shown, so the check on the preferred
        // destinations state above still sees the previous state; an unknown code shows nothing
        // but is still stored.
        this.state = state;
    }
	
    public int getState() {
        return state;
    }
    
    
    ///////////////////////// Params ////////////////////////////////
    private Hashtable params;

    /**
     * Stored params are handed to the destination forms the next time one of them is shown.
     */
    public void setParams(Hashtable params) {
        this.params = params;
    }
    
    
    //////////////////////////////// Views ///////////////////////////////////////////
    private void showSettingsList() {
        // The menu is created on first use and registered with this controller as its command
        // listener.
        if (menu == null) {
            menu = new SettingsList(Strings.get(139), this);
            menu.setCommandListener(this);
        }

        if (selectedIndex >= 0) {
            menu.setSelectedIndex(selectedIndex);
        }

        midlet.setDisplayable(menu);
    }

    private void showPreferredDestinations() {
        DestinationSettingsForm form = new DestinationSettingsForm(this, Strings.get(260), params);
        midlet.setDisplayable(form);
    }

    private void showDestinationsPreferences() {
        DestinationsPreferencesForm form = new DestinationsPreferencesForm(this, Strings.get(256), params);
        midlet.setDisplayable(form);
    }
    
    private void showDestinationLogin() {
        DestinationManagementForm form = new DestinationManagementForm(this, Strings.get(256), params);
        midlet.setDisplayable(form);
    }

    private void showHomeNetworkMode() {
        NetworkModeForm form = new NetworkModeForm(this, Strings.get(264));
        midlet.setDisplayable(form);
    }

    private void showAdvancedStickyMode() {
        AdvancedStickyModeForm form = new AdvancedStickyModeForm(this, Strings.get(95));
        midlet.setDisplayable(form);
    }

    /**
     * This is the only form that gets initScreen before it is displayed.
     */
    private void showAdvancedDetails() {
        AdvancedDetailsForm form = new AdvancedDetailsForm(this, Strings.get(95));
        form.initScreen();
        midlet.setDisplayable(form);
    }
    
    private void showAdvancedDetailsEdit() {
        SettingsJsr211Screen form = new SettingsJsr211Screen(this, Strings.get(95));
        midlet.setDisplayable(form);
    }
}
