/*
 * Runs the postcard flow as a state machine: setState builds or reuses a screen for each state and
 * shows it through the midlet, and commandAction routes each command by comparing the displayable
 * with the controller's own screens, then picks the next state. A typical path starts at the start
 * screen or the sender form. Picture loading runs on a MediaLoaderThread, whose handle callback
 * opens the theme screen. The user then picks an address source, a contact or the address form,
 * optionally saves the contact, confirms on the send form, and EXECUTE_SEND restarts the upload on
 * a worker thread. The steps share address, fromPhonebook, the theme canvas and the sender form's
 * inputs, which the confirm form reads directly. releaseController ends the flow by dropping
 * screens and clearing fields.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * PostcardController controls the "send postcard" flow
 */
public class PostcardController implements ScreenCommandHandler,
                                           CallbackListener,
                                           CommandListener,
                                           ActionHandler,
                                           ItemListener {

    // The current state.
    private int currentState;

    // Logger.
    private Logger logger;

    /**
     * Maps an Integer selection index of choiceList to a theme label; commandAction reads it on
     * select and passes the result, possibly null, to setTheme.
     */
    private Hashtable choiceLabels;

    // The ModelFacade instance.
    private ModelFacade service;

    private PixotaMIDlet midlet;

    private Display display;

    /**
     * Returned by getAppName.
     */
    private String title = "Postcards";

    /**
     * State codes accepted by setState; values not listed in its switch fall through to default
     * and are only stored in currentState.
     */
    private final static int INIT_STATE          = 0;
    private final static int CONFIRM_EXIT        = 21;
    private final static int SHOW_PICTURE        = 23;
    /** Shows the theme screen to pick a theme (the picture canvas's Themes command). */
    private final static int SELECT_THEME        = 24;
    /** Shows the theme screen again (OK on the picture canvas, BACK from the address source). */
    private final static int SHOW_THEME          = 25;
    /** Leaves the flow like CONFIRM_EXIT; asked for by the picture canvas and the confirm list. */
    private final static int EXIT_FLOW           = 50;
    /**
     * Entering this state resets fromPhonebook before the source list is shown.
     */
    private final static int SELECT_ADDRESS_SOURCE = 26;
    /**
     * Entering this state sets fromPhonebook, which later makes INPUT_ADDRESS look the contact up
     * by name.
     */
    private final static int SELECT_ADDRESS_CONTACT      = 27;
    private final static int INPUT_ADDRESS       = 28;
    /**
     * Asks whether to save a typed-in address as a contact; reached only when fromPhonebook is
     * false at address confirm.
     */
    private final static int CONFIRM_ADD         = 29;
    private final static int CONFIRM_SEND        = 30;
    private final static int EXECUTE_SEND        = 31;
    /**
     * Starts a ConfirmationCanvas on its own thread instead of showing a form.
     */
    private final static int CONFIRMATION        = 32;

    // The chosen current mode.
    private int mode;

    // Whether the address comes from a phonebook entry.
    private boolean fromPhonebook = false;

    /**
     * Built with this controller as its handler; nothing else in this class calls it.
     */
    private PhotoPicker photoPicker;

    /**
     * Receives image bytes from savePicture and theme IDs from setTheme, and can cancel a running
     * load from the status form's Skip command.
     */
    private PictureCanvas postcardData;

    // all displays of the UI
    private ChoiceList confirmList;
    /**
     * The theme choice list; selecting an entry applies the label from choiceLabels and returns to
     * the picture.
     */
    private ChoiceList choiceList ;
    /**
     * Holds caption, message and sender inputs at item indices 1, 3 and 5, read both on confirm
     * and by buildConfirmSendForm.
     */
    private FormScreen senderForm;
    /**
     * Built once; entry 0 is the phonebook and entry 1 a new address, matching the index test in
     * commandAction.
     */
    private ChoiceList addressSourceList;
    /**
     * Rebuilt on each SELECT_ADDRESS_CONTACT; its focused TextItem gives the selected contact
     * name.
     */
    private FormScreen contactList;
    /**
     * Built or refilled by getAddressInput; inputs sit at odd indices 3 to 11 after the choiceItem
     * at index 1.
     */
    private FormScreen addressForm;
    /**
     * Built once and reused; offers saving the typed address as a contact.
     */
    private FormScreen confirmAddForm;
    private FormScreen doneForm;
    /**
     * Rebuilt on each CONFIRM_SEND; EXECUTE_SEND strips its commands.
     */
    private FormScreen confirmSendForm;

    /**
     * The recipient being edited; filled from a contact lookup or from the address form, then
     * replaced with an empty ContactInfo once an upload is restarted.
     */
    private ContactInfo address;

    /**
     * Caption, message and sender text copied out of the sender form on confirm; they also seed
     * that form's inputs when it is built.
     */
    private String caption = "";
    private String message = "";
    private String fromName = "";

    /**
     * Path of the picture being sent; used as the model's entity key and as the loader's only
     * input.
     */
    private String picturePath;

    /**
     * Created by the constructor through getStatusForm; its Skip command cancels picture loading.
     */
    private FormScreen statusForm;

    /**
     * Its cancel command resets the model's sync on a high-priority thread and then returns to the
     * confirm form.
     */
    private FormScreen uploadStatusForm;

    /**
     * The text item placed on statusForm when that form is first built.
     */
    private CaptionField loadingText;
    /**
     * Added by getStatusForm(true) and removed by getStatusForm(false) on any later call.
     */
    private final Command skipCommand = new Command("Skip Preview", Command.SCREEN, 0);

    // Navigates back to the rest of the app.
    private ApiRequest navigator;

    /**
     * choiceItem- not a ChoiceGroup item but a simple TextItem
     */
    private TextItem choiceItem;
    /**
     * Alert form
     */
    private FormScreen alertForm;

    /**
     * Separator image
     *
     */
    public static Image separatorImage;

    /**
     * Theme canvas created lazily, by handle with the loaded preview or by buildConfirmSendForm
     * with previewImage; kept across screens so the chosen theme survives.
     */
    private ThemeFrameCanvas themePicker;
    /**
     * Replaced by a new ThemeScreen on every loader result in handle.
     */
    private ThemeScreen themeForm;
    /**
     * Theme index saved from themePicker when entering INPUT_ADDRESS and used whenever a new
     * ThemeFrameCanvas is created.
     */
    private int themeIndex = 0;
    /**
     * Passed to ThemeFrameCanvas when buildConfirmSendForm has to create one.
     */
    private Image previewImage;

    /**
     * Created on the first picture-showing state and reused; releaseController stops it.
     */
    private MediaLoaderThread pictureLoader;

    // Start screen for pictures of 10 kb or less
    private FormScreen startForm;

    /**
     * Constructor.
     */
    public PostcardController(PixotaMIDlet midlet, ModelFacade service, String pictureFilePath, ApiRequest navigator) {

        // All collaborators are set up here; startController must be called afterwards to show the
        // first screen.
        this.midlet = midlet;
        this.service = service;
        this.display = Display.getDisplay(midlet);

        // Paired with removeListener in releaseController.
        this.service.addListener(this);

        this.choiceLabels = new Hashtable(10);

        this.logger = Logger.getLogger("PostcardController");
        logger.setLevel(LogLevel.levelInfo);

        this.postcardData = new PictureCanvas(this);

        this.photoPicker = new PhotoPicker(this);

        // On this first call statusForm is still null, so the form is built and the withSkip flag
        // has no effect.
        statusForm = getStatusForm(false);

        this.picturePath = pictureFilePath;
        // The model's current entity is set to this picture before it is marked failed, both
        // before any screen exists.
        this.service.setCurrentEntity(picturePath);
        this.service.markEntityFailed(picturePath);

        // define a navigator to go back to the app
        this.navigator = navigator;

        // Load and cache the separator image
        try {
            // Static and shared across instances; releaseController clears it, so a later confirm form gets
            // a null separator unless a new controller reloads it.
            separatorImage = Image.createImage("/separator.png");
        }
        catch(IOException e) {
            //separatorImage will stay null then
        }
    }


    /**
     * Handles command actions from displayables which are defined in this
     * controller - the commandAction() of the controller is used as the
     * CommandListener for all Displayables.
     *
     * @param c The Command recived.
     * @param d The Displayable that got the command.
     */
    public void commandAction(Command c, Displayable d) {

        // Every command passes through here; the if-else chain below matches by identity on the
        // displayable, so a replaced form only answers through the field that currently holds it.
        logger.info("commandAction(" + c + ", " + d + ")");

        // ///////////////
        // fConfirmList
        if (d == confirmList) {
            // The selected index picks the exit path: 0 goes to CONFIRM_EXIT and 1 to the value
            // 50, which is EXIT_FLOW; both cases end in goBack.
            if (c == ChoiceList.selectCommand) {
                ChoiceList list = confirmList;
                int index = list.getSelectedChoiceIndex();

                if (index == 0) {
                    setState(CONFIRM_EXIT);
                }
                else if (index == 1) {
                    setState(50);
                }
            }
            else if (c == Commands.exitCommand) {
                // Exit from the confirm list sets entity status 1 and hands control to the main
                // controller directly, without goBack.
                service.setEntityStatus(picturePath, 1);
                midlet.initMainController();
            }
        }
        // ///////////////
        // fChoiceList
        else if (d == choiceList) {
            // On select the chosen label is applied as the theme before the picture is shown
            // again.
            if (c == ChoiceList.selectCommand) {

                // Get the label of the selected entry
                Integer choiceInt = new Integer(choiceList.getSelectedChoiceIndex());
                // choiceLabels is keyed by Integer; a missing key yields null, which is passed on
                // to setTheme.
                String label = (String) choiceLabels.get(choiceInt);
                setTheme(label);

                setState(SHOW_PICTURE);

            }
            else if (c == Commands.exitCommand) {
                // Leaving the list returns to the picture without changing the theme.
                setState(SHOW_PICTURE);

            }
        }
        // ///////////////
        // fSenderForm
        else if (d == senderForm) {

            // Items 1, 3 and 5 are the InputFields because buildSenderForm alternates label and
            // input, starting with a label at index 0.
            if (c == Commands.confirmCommand) {

                this.caption = ((InputField) senderForm.getItem(1)).getText();
                this.message = ((InputField) senderForm.getItem(3)).getText();
                this.fromName = ((InputField) senderForm.getItem(5)).getText();

                logger.info("commandAction() caption=" + caption);
                logger.info("commandAction() message=" + message);
                logger.info("commandAction() from=" + fromName);

                // The three texts are stored in the model against this picture path before the
                // picture is loaded.
                service.setPostcardRecipient(picturePath, caption, message,
                        fromName);

                setState(SHOW_PICTURE);
            }

            // A separate if, not else-if; the two commands never match together, so only one
            // branch runs.
            if (c == Commands.exitCommand) {
                logger.info("Calling goBack()");
                // goBack also releases the controller, so nothing from this flow should be used
                // after it.
                goBack();
            }

        }
        // ///////////////
        // fAddressSource
        else if (d == addressSourceList) {
            // Index 0 is the phonebook entry appended first in buildAddressSourceList; any other
            // index opens the empty-address path.
            if (c == ChoiceList.selectCommand) {
                if (addressSourceList.getSelectedChoiceIndex() == 0) {
                    setState(SELECT_ADDRESS_CONTACT);
                }
                else {
                    setState(INPUT_ADDRESS);
                }
            }
            else if (c == Commands.exitCommand) {
                // Back from the address source re-enters the picture state, which reloads through
                // the loader and brings the theme screen back.
                setState(SHOW_THEME);
            }
        }
        // ///////////////
        // fContactList
        else if (d == contactList) {
            // The focused contact name is looked up now, and again by name inside getAddressInput
            // when fromPhonebook is set.
            if (c == Commands.confirmCommand) {
                String name = getSelectedContact();
                address = service.getContactInfo(name);

                // Show the address input form.
                setState(INPUT_ADDRESS);
            }
            else if (c == Commands.exitCommand) {
                // Fall back on the address input form.
                fromPhonebook = false;
                // fromPhonebook is cleared first so INPUT_ADDRESS builds the form without a
                // contact lookup.
                setState(INPUT_ADDRESS);
            }
        }
        // ///////////////
        // fAddressInput
        else if (d == addressForm) {
            // choiceItem is the list entry at index 1 of the address form; when it has focus,
            // confirm means picking from contacts instead of submitting.
            if (c == Commands.confirmCommand && choiceItem.focused) {
                // Check if the user selected a phone contact
                setState(SELECT_ADDRESS_CONTACT);
            }
            else if (c == Commands.confirmCommand) {
                // Inputs sit at odd indices 3, 5, 7, 9 and 11 for name, street, postal code, city
                // and country, each after its label.
                String name = ((InputField) addressForm.getItem(3)).getText();
                String street = ((InputField) addressForm.getItem(5)).getText();
                String postalCode = ((InputField) addressForm.getItem(7)).getText();
                String city = ((InputField) addressForm.getItem(9)).getText();
                // Checked in the order name, postal code, street, city; the first empty one shows
                // an alert and returns with address unchanged, and country is never checked.
                if (name == null || name.equals("")) {
                    showAlert("Error", Strings.get(43),
                              addressForm, AlertType.CONFIRMATION);
                    return;
                }
                else if (postalCode == null || postalCode.equals("")) {
                    showAlert("Error", Strings.get(90),
                            addressForm, AlertType.CONFIRMATION);
                    return;
                }
                else if (street == null || street.equals("")) {
                    showAlert("Error", Strings.get(255),
                            addressForm, AlertType.CONFIRMATION);
                    return;
                }
                else if (city == null || city.equals("")) {
                    showAlert("Error", Strings.get(96),
                            addressForm, AlertType.CONFIRMATION);
                    return;
                }

                // A new ContactInfo replaces any phonebook one, so the entered texts are what gets
                // sent.
                address = new ContactInfo();
                logger.info("commandAction() name=" + name);
                address.setName(name);
                address.setExtraLine("");
                logger.info("commandAction() street=" + street);
                address.setStreet(street);
                logger.info("commandAction() postal=" + postalCode);
                address.setPostalCode(postalCode);
                logger.info("commandAction() city=" + city);
                address.setCity(city);
                logger.info("commandAction() country=" + ((InputField) addressForm.getItem(11)).getText());
                address.setCountry(((InputField) addressForm.getItem(11)).getText());

                // The model gets the recipient before the next screen is chosen.
                service.setPostcardContact(address);

                // fromPhonebook stays true only when the form came from a contact and visitItem
                // saw no change to the name field; a typed address first asks whether to save it.
                if (fromPhonebook) {
                    setState(CONFIRM_SEND);
                }
                else {
                    setState(CONFIRM_ADD);
                }
            }
            else if (c == Commands.exitCommand) {
                setState(SHOW_PICTURE);
            }
        }
        // ///////////////
        // fConfirmAdd
        else if (d == confirmAddForm) {
            // Saving the contact runs on a worker thread behind a waiting form; afterwards
            // fromPhonebook is set so a later confirm skips this prompt.
            if (c == Commands.screenCommand) {

                new Thread() {
                    public void run() {
                        midlet.prepareWaitingForm(Strings.get(108));
                        midlet.showWaitingForm();

                        service.setContactInfo(address, false);

                        fromPhonebook = true;
                        setState(CONFIRM_SEND);
                    }
                }.start();
            }
            else if (c == Commands.secondaryBackCommand) {
                // Declining skips saving and goes straight to the send confirmation.
                setState(CONFIRM_SEND);
            }
        }
        // ///////////////
        // _fDone
        else if (d == doneForm) {
            // SEND starts the upload state; cancel goes back to address input.
            if (c == Commands.SEND) {
                setState(EXECUTE_SEND);
            }
            else if (c == Commands.cancelCommand) {
                setState(INPUT_ADDRESS);
            }
        }
        else if (d == uploadStatusForm) {
            // The close runs on a maximum-priority thread that first shows a waiting form, then
            // resets the sync and returns to the confirm form.
            if (c == Commands.cancelCommand) {
                Thread closeThread = new Thread(new Runnable() {
                    public void run () {
                        FormScreen waitingForm = new FormScreen("Upload Status");
                        waitingForm.addItem(
                            new CaptionField("Please wait: Closing connection.", false,
                            -1, 2));
                        midlet.setDisplayable(waitingForm);
                        service.resetSync();
                        setState(CONFIRM_SEND);
                    }
                });
                closeThread.setPriority(Thread.MAX_PRIORITY);
                closeThread.start();
            }
        }
        // /////
        // _statusForm
        else if (d == statusForm) {
            // Cancelling runs on a new thread so commandAction returns without waiting for
            // cancelLoading.
            if (c == skipCommand) {
                Runnable cancelTask = new Runnable() {
                    public void run() {
                        postcardData.cancelLoading();
                    }
                };
                new Thread(cancelTask).start();
            }
        } else if (d == confirmSendForm) {
            // SEND starts the upload; exit returns to address input, whose form keeps its edits
            // because the state left is CONFIRM_SEND.
            if (c == Commands.SEND) {
                setState(EXECUTE_SEND);
            }
            else if (c == Commands.exitCommand) {
                setState(INPUT_ADDRESS);
            }
        }

        else if (d == alertForm) {
        	// alertForm is either a validation alert from showAlert, with only confirm, or the
        	// sending notice from EXECUTE_SEND, with screen and secondary back.
        	logger.info("commandAction, d == _alertForm");
            if (c == Commands.confirmCommand) {
                // Confirm returns to the address form with its commands added again.
                addressForm.addCommand(Commands.confirmCommand);
                addressForm.addCommand(Commands.exitCommand);
                midlet.setDisplayable(addressForm);
            }
            else if (c == Commands.screenCommand) {
                // screenCommand restarts the flow at its first screen.
                setState(INIT_STATE);
            }
            else if (c == Commands.secondaryBackCommand) {
                // Unlike goBack, the background case here asks for INITIATE_MVC_FOR_JSR211_STATE
                // instead of GOTO_JSR211_SCREEN.
                if(PixotaMIDlet.inBackground) {
                	navigator.setState(ApiRequest.INITIATE_MVC_FOR_JSR211_STATE);
                }
                else {
                	navigator.setState(ApiRequest.INIT_STATE);
                }
                // releaseController releases this controller's forms and clears its fields, including
                // navigator, so no navigation through this controller works after it.
                releaseController();
            }
        }
        else if (d == startForm) {
        	// The small-picture start screen only offers confirm, which leaves the flow.
        	if (c == Commands.confirmCommand) {
        		goBack();
        	}
        }
        // ///////////////
        // theme screen: OK goes on to the address, BACK returns to the sender form
        else if (d == themeForm) {
            // OK moves to choosing an address source; exit restarts at INIT_STATE.
            if (c == Commands.confirmCommand) {
                setState(SELECT_ADDRESS_SOURCE);
            }
            else if (c == Commands.exitCommand) {
                setState(INIT_STATE);
            }
        }

    }

    /**
     * Return to the starting canvas/picture
     */
    private void goBack() {

    	// The navigator target depends on whether the midlet is marked as running in the
    	// background.
    	if(PixotaMIDlet.inBackground) {
        	navigator.setState(ApiRequest.GOTO_JSR211_SCREEN);
        }
        else {
        	navigator.setState(ApiRequest.INIT_STATE);
        }

        // Must come after navigator.setState, since releaseController sets navigator to null.
        releaseController();
    }

    /**
     * Callback from the model.
     *
     * @param source The event source.
     * @param eventType The event type.
     * @param eventData The event data or <code>null</code>.
     */
    public void onModelEvent(BaseModel source, String eventType, Object eventData) {
    }

    // ================================================
    // ModelFacade methods
    // ================================================

    public ModelFacade getModel() {
        // Gives collaborators such as the canvases access to the shared model.
        return service;
    }

    public PixotaMIDlet getMidlet(){
        return this.midlet;
    }

    /**
     * Entry point that shows the first screen through INIT_STATE.
     */
    public void startController() {
        setState(INIT_STATE);
    }

    public void pauseController() {
        // no-op.
    }


    /**
     * Drops forms, the theme canvas, the loader and
     * entered texts so they can be reclaimed, and sets the shared static separatorImage to null as
     * well. It also takes this controller off the model's listeners.
     */
    public void releaseController(){

    	//release memory by removing this form that is no
    	//longer needed
    	if(senderForm != null) {
    		// Items are removed before the reference is dropped; a later buildSenderForm then
    		// creates a fresh form seeded from caption, message and fromName.
    		senderForm.removeAllItems();
        	senderForm = null;
        }
		if(confirmSendForm != null) {
    		// The confirm form is emptied and untitled, so a later CONFIRM_SEND builds a new one.
    		confirmSendForm.setTitle("");
			confirmSendForm.removeAllItems();
			confirmSendForm = null;
		}
        if(themePicker != null)
        {
            // The theme canvas is told to update once more before its reference is dropped.
            themePicker.onUpdate();
        	themePicker = null;
        }
        if(themeForm != null) {
            themeForm.removeAllItems();
        	themeForm = null;
        }
        previewImage = null;

        //need to also release the external thread resource
        if(pictureLoader != null) {
        	// Stops the loader thread started in the picture state; the next such state would
        	// create a new one.
        	pictureLoader.stop();
        	pictureLoader = null;
        }
        // After this the controller no longer receives model callbacks.
        service.removeListener(this);
        address = null;
        picturePath = null;
        navigator = null;
        // Static field, so this affects every controller instance until a constructor loads the
        // image again.
        separatorImage = null;
        caption = null;
        message = null;
        fromName = null;
    }

    // ================================================
    // Service methods
    // ================================================

    /**
     * Sets the current state.
     *
     * @param newState
     */
    public void setState(int newState) {

        // Each case shows its screen first and only then records the new state in currentState, so code
        // reading getState() during the switch still sees the previous state.
        switch (newState) {
        // Each case shows its screen before currentState is updated at the end, so code reading
        // getState() inside a case still sees the previous state.
        case INIT_STATE:
            logger.info("INIT_STATE");
            int pictureSize = 0;
            try {
            	// If the size lookup throws, pictureSize stays 0, which leads to the start screen.
            	pictureSize = service.getFileSize(picturePath);
            } catch(Exception ex) {
            	//no op
            }
            logger.info("file size: " + pictureSize);

            //Pictures of 10 kb or less get a start screen
            if((pictureSize/1024) <= 10) {
            	// Integer division decides the screen: 10,240 bytes gives 10 and shows the start
            	// form, 11,263 bytes also gives 10, and 11,264 bytes gives 11 and shows the sender
            	// form.
            	startForm = new FormScreen(null, Layout.CENTERED_DIALOG);
	            TextItem textItem = new TextItem(null, Strings.get(4), 0);
	            startForm.addItem(textItem, Layout.CENTERED_TEXT);
	            startForm.addCommand(Commands.confirmCommand);
	            startForm.setCommandListener(this);
	            midlet.setDisplayable(startForm);
            } else {
            	// Larger pictures go straight to the sender form, reused if it already exists.
            	midlet.setDisplayable(buildSenderForm());
            }

            break;
        case CONFIRM_EXIT:
        case EXIT_FLOW:
            logger.info("CONFIRM_EXIT");
            // Both exit states leave through goBack, which also releases this controller.
            goBack();

            break;
        case SELECT_THEME:
        case SHOW_THEME:
        case SHOW_PICTURE:
            logger.info("SHOW_PICTURE");
            // The loader takes an array of names; here it holds only this picture.
            String[] pictureNames = {picturePath};

            // The loader thread is created only once; its result reaches handle, which shows the
            // theme screen.
            if (pictureLoader == null) {
                LoaderConfig config = new LoaderConfig(getPictureWidth(), getPictureHeight());
                pictureLoader = new MediaLoaderThread(config);
                pictureLoader.setListener(this);

                Thread loadThread = new Thread(pictureLoader);
                loadThread.start();
            }

            // Enqueued on every entry, so each return to these states loads the picture again and
            // handle rebuilds the theme screen.
            pictureLoader.enqueue(pictureNames);

            break;
        case SELECT_ADDRESS_SOURCE:
            logger.info("SELECT_ADDRESS_SOURCE");
            // Choosing the source from scratch clears any earlier phonebook choice.
            fromPhonebook = false;

            midlet.setDisplayable(buildAddressSourceList());

            break;
        case SELECT_ADDRESS_CONTACT:
            logger.info("SELECT_ADDRESS_CONTACT");
            fromPhonebook = true;

            // The waiting form is shown on a separate thread, which then builds the contact list;
            // the list replaces it.
            new Thread() {
                public void run() {
                    // The waiting form is shown first and replaced by the contact list once
                    // buildContactList returns.
                    midlet.prepareWaitingForm(Strings.get(215));
                    midlet.showWaitingForm();
                    midlet.setDisplayable(buildContactList());
                }
            }.start();

            break;

        case INPUT_ADDRESS:
            logger.info("INPUT_ADDRESS");
            // Keeps the chosen theme index so a new ThemeFrameCanvas built later starts on it.
            if(themePicker != null)
                themeIndex = themePicker.getThemeIndex();

            // Captured before currentState is overwritten at the end of setState, so getAddressInput
            // receives the state being left, not INPUT_ADDRESS.
            final int previousState = currentState;
            logger.info("setCurrentState() _isPhonebookEntry=" + fromPhonebook);

            // The phonebook path builds the form on a worker thread, since getAddressInput looks
            // the contact up in the model.
            if (fromPhonebook) {
                new Thread() {

                    public void run() {

                        // address may be null here after a contact lookup returned null; an empty
                        // ContactInfo gives getName a target.
                        if (address == null) {
                            address = new ContactInfo();
                        }

                        // The current name becomes the lookup key inside getAddressInput.
                        midlet.setDisplayable(getAddressInput(previousState,
                                address.getName()));

                    }
                }.start();
            }
            else {
                // A null name means no lookup and no forced focus on the name field.
                midlet.setDisplayable(getAddressInput(previousState, null));
            }
            break;
        case CONFIRM_ADD:
            logger.info("CONFIRM_ADD");

            // The add-contact prompt is built once and reused.
            midlet.setDisplayable(buildConfirmAddForm());

            break;
        case CONFIRM_SEND:
            logger.info("CONFIRM_SEND");
            // Rebuilt each time, so it shows the current sender texts, theme and address.
            midlet.setDisplayable(buildConfirmSendForm());

            break;
        case EXECUTE_SEND:
            logger.info("EXECUTE_SEND");
            // The confirm form loses SEND and exit so it cannot trigger another upload.
            confirmSendForm.removeCommand(Commands.SEND);
            confirmSendForm.removeCommand(Commands.exitCommand);

            // A new alertForm replaces any earlier alert; its two commands lead to INIT_STATE or
            // out of the flow in commandAction.
            alertForm = new FormScreen(null, Layout.CENTERED_DIALOG);
            TextItem sendingMsg = new TextItem(null, Strings.get(274), 0, null);
            alertForm.addItem(sendingMsg, Layout.CENTERED_TEXT);
            alertForm.addCommand(Commands.screenCommand);
            alertForm.addCommand(Commands.secondaryBackCommand);
            alertForm.setCommandListener(this);
            midlet.setDisplayable(alertForm);
            final PostcardController controller = this;

            //Display should be set from a different thread and it should
            //wait to be in Display.getCurrent() to send the postcard
            Thread sendThread = new Thread() {
                public void run() {
                    Display disp = Display.getDisplay(midlet);
                    // Polls every 50 ms until the sending notice is the current screen. wait needs
                    // the monitor of the object it is called on, so the loop synchronizes on the
                    // anonymous thread itself.
                    while (disp.getCurrent() != alertForm)
                    {
                        synchronized(this)
                        {
                            try
                            {
                                this.wait(50);
                            }
                            catch(InterruptedException ex)
                            {
                                //no-op
                            }
                        }
                    }
                    //stay a moment on the screen so user can read the message
                    try {
                        // The notice stays visible for one second before the upload starts.
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }

                    // The upload is restarted only after the notice has been shown.
                    service.restartUpload();

                    //Clear the entered address: a new one, since the queued postcard keeps the
                    //sent one until its upload has read it
                    address = new ContactInfo();
                    if(address != null) {
                        // Every field is set to an empty string, so address holds no value from
                        // the sent postcard.
                        address.setName("");
                        address.setExtraLine("");
                        address.setStreet("");
                        address.setPostalCode("");
                        address.setCity("");
                        address.setCountry("");
                    }
                }
            };
            sendThread.start();

            break;
        case CONFIRMATION:
            // entered address confirmation
            logger.info("CONFIRMATION");
            // The confirmation canvas runs as its own thread and takes this controller as its
            // handler.
            Thread confirmationThread = new Thread(new ConfirmationCanvas(this));
            confirmationThread.start();

            break;
        default:
            break;
        }

        // Recorded last, so the INPUT_ADDRESS case could still capture the previous state before
        // it is overwritten.
        currentState = newState;
    }

    /**
     * Returns the current state as a <code>int</code>.
     *
     * @return The current state as a <code>int</code>.
     */
    public int getState() {
        // Returns the last value passed to setState, including codes that match no case.
        return currentState;
    }


    public String getLabel() {
        // The label and the default title both come from the same string entry.
        return getDefaultTitle();
    }

    public static String getDefaultTitle()
    {
    	return Strings.get(267);
    }

    public Image getIcon() {
        // No icon is provided for this controller.
        return null;
    }

    public void showScreen(Displayable screen) {
        midlet.setDisplayable(screen);
    }

    public int getCount() {
        // This controller always reports a single entry.
        return 1;
    }

    public String getAppName() {
        // Returns the title field, set once when the controller is created.
        return title;
    }

    public void showAlert(String title, String message, Displayable current, AlertType type) {
        // Each call creates a new alertForm holding only the message and a confirm command;
        // confirm on it returns to the address form in commandAction.
        alertForm = new FormScreen(null, Layout.CENTERED_DIALOG);
        alertForm.addCommand(Commands.confirmCommand);
        alertForm.setCommandListener(this);
            TextItem alertItem = new TextItem(null, message, 0, null);
        alertForm.addItem(alertItem, Layout.CENTERED_TEXT);
        midlet.setDisplayable(alertForm);
    }

    /**
     * save the post card picture to the model
     */
    public void savePicture (byte[] imgData) {
        // The same bytes go to the model and to the picture canvas.
        service.setPostcardImage(imgData);
        postcardData.setImageData(imgData);
    }

    /**
     * apply selected postcard theme ID to the model
     */
    public void setTheme (String theme) {

        logger.info("setTheme(), themeID=" + theme);
        // The canvas loads the theme and the model records its ID; a null label from choiceLabels
        // is passed through unchanged.
        postcardData.loadTheme(theme);
        service.setPostcardTheme(theme);
    }

    public int getSelectedIndex() {
        // Returns mode, which no code here assigns, so it keeps its default of 0.
        return mode;
    }

    private FormScreen buildSenderForm() {

        // Built once and reused, so entered texts survive going back to it; releaseController drops it.
        if (senderForm == null) {

            // Items 0 to 5 alternate label and input: caption up to 20 characters, message up to
            // 160, sender up to 30; other code reads the inputs by these indices.
            senderForm = new FormScreen(Strings.get(267));

            senderForm.addItem(new TextItem(null,
            		Strings.get(171)), Layout.LABEL);
            senderForm.addItem(new InputField("", caption, 20, 0), Layout.TEXT_FIELD);

            senderForm.addItem(new TextItem(null, Strings.get(205)), Layout.LABEL);
            senderForm.addItem(new InputField("", message, 160, 0), Layout.TEXT_AREA);

            senderForm.addItem(new TextItem(null, Strings.get(170)), Layout.LABEL);
            senderForm.addItem(new InputField("", fromName, 30, 0), Layout.TEXT_FIELD);

            senderForm.addCommand(Commands.confirmCommand);
            senderForm.addCommand(Commands.exitCommand);
            senderForm.setCommandListener(this);
        }

        return senderForm;
    }

    private ChoiceList buildAddressSourceList()
    {
        // Built once and reused for every SELECT_ADDRESS_SOURCE.
        if (addressSourceList == null) {
            logger.info("get_fAddressSource(), create.");

            addressSourceList = new ChoiceList("Address Source", ChoiceGroup.IMPLICIT);
            Image phonebookImage = null;
            Image createNewImage = null;
            // If the first image fails to load, the second is not tried, and both entries are
            // appended with a null image.
            try {
            	phonebookImage = Image.createImage("/phonebook_unfocused.png");
            	createNewImage = Image.createImage("/createnew_unfocused.png");
			} catch (IOException e) {
				logger.error("Image could not be read!");
			}
            // Append order fixes the indices: 0 is the phonebook and 1 is a new address.
            addressSourceList.append("Phonebook", phonebookImage);
            addressSourceList.append("Create new", createNewImage);
            addressSourceList.setSelectCommand(ChoiceList.selectCommand);
            addressSourceList.addCommand(Commands.exitCommand);
            addressSourceList.setCommandListener(this);
        }

        return addressSourceList;

    }

    private FormScreen buildContactList() {

        // create contact list form
        contactList = new FormScreen(Strings.get(267), Layout.LIST);
        Vector contacts = service.getContactNames();

        // A null name vector returns null with contactList already set to the new, empty form.
        if (contacts == null) {
            return null;
        }

        int numContacts = contacts.size();

        for (int i = 0; i < numContacts; ++i) {

            String name = (String) contacts.elementAt(i);
            contactList.addItem(new TextItem(null, name, 2),
                                        Layout.LIST_ITEM);
        }

        contactList.addCommand(Commands.exitCommand);
        // Confirm is offered only when contacts exist; otherwise the form shows a message and only
        // exit.
        if (numContacts > 0) {
            contactList.addCommand(Commands.confirmCommand);
        }
        else {
            // If the contact list is empty: a simple message.
            contactList.addItem(new TextItem(null, Strings.get(179), 0),
                                        Layout.LABEL);
        }

        contactList.setCommandListener(this);

        return contactList;

    }

    private FormScreen getAddressInput(int state, String name) {
        logger.info("get_fAddressInput() called");
        // Ensures address is set before the form reads its getters.
        if (address == null) {
            address = new ContactInfo();
        }

        // With fromPhonebook set, address is replaced by the model's contact for name; a failed
        // lookup returns null and no form is built.
        if (fromPhonebook) {
            // Retrieve the ContactInfo object.
            address = service.getContactInfo(name);
            logger.info("get_fAddressInput() SHOULD NOT BE NULL, ci=" + address);
            if (address == null) {
                return null;
            }
        }

        // The form is left as it is when it exists and the address was typed in, keeping the
        // user's edits.
        if (addressForm == null || fromPhonebook) {

            // An existing form is kept when returning from CONFIRM_ADD or CONFIRM_SEND; for
            // example, leaving CONFIRM_SEND keeps the edits, while coming from
            // SELECT_ADDRESS_CONTACT clears the items and refills them from the contact.
            if (addressForm == null || (state != CONFIRM_ADD && state != CONFIRM_SEND)) {

                if (addressForm == null) {
                    addressForm = new LabeledNode(Strings.get(267));
                } else {
                    addressForm.removeAllItems();
                }

                // Item layout: 0 label, 1 choiceItem, then label/input pairs with inputs at 3
                // name, 5 street, 7 postal code, 9 city, 11 country; commandAction and visitItem
                // rely on these indices.
                addressForm.addItem(new TextItem(null, Strings.get(162)), Layout.LABEL);
                this.choiceItem = new TextItem(null, Strings.get(59), 2, Layout.LIST_ITEM);
                addressForm.addItem(choiceItem);
                addressForm.addItem(new TextItem(null, Strings.get(0)), Layout.LABEL);
                InputField nameInput = new InputField("", address.getName(), 50, 0, Layout.TEXT_FIELD);
                addressForm.addItem(nameInput);
                addressForm.addItem(new TextItem(null, Strings.get(66)), Layout.LABEL);
                addressForm.addItem(new InputField("", address.getStreet(), 80, 0), Layout.TEXT_FIELD);
                addressForm.addItem(new TextItem(null, Strings.get(99)), Layout.LABEL);
                addressForm.addItem(new InputField("", address.getPostalCode(), 50, 0), Layout.TEXT_FIELD);
                addressForm.addItem(new TextItem(null, Strings.get(142)), Layout.LABEL);
                addressForm.addItem(new InputField("", address.getCity(), 50, 0), Layout.TEXT_FIELD);
                addressForm.addItem(new TextItem("", Strings.get(21)), Layout.LABEL);
                addressForm.addItem(new InputField("", address.getCountry(), 50, 0), Layout.TEXT_FIELD);
                // With a contact name, focus starts on the name input at index 3 rather than on
                // choiceItem.
                if(name != null) {
                    addressForm.setFocusIndex(3);
                }
                addressForm.setCommandListener(this);
                addressForm.setItemListener(this);
            }

            // Commands are added again on each pass, including when the form is reused.
            addressForm.addCommand(Commands.confirmCommand);
            addressForm.addCommand(Commands.exitCommand);
        }

        logger.info("get_fAddressInput() end");
        return addressForm;
    }

    private FormScreen buildConfirmAddForm() {
        // Built once and reused, holding only the prompt and its two commands.
        if (confirmAddForm == null) {
            confirmAddForm = new FormScreen(null, Layout.CENTERED_DIALOG);

            TextItem addPrompt = new TextItem(null, Strings.get(243), 0, null);
            confirmAddForm.addItem(addPrompt, Layout.CENTERED_TEXT);

            confirmAddForm.addCommand(Commands.screenCommand);
            confirmAddForm.addCommand(Commands.secondaryBackCommand);
            confirmAddForm.setCommandListener(this);
        }

        return confirmAddForm;

    }

    /**
     * Returns the confirmation form containing all info concerning the postcard and
     * its recipient.
     *
     * @return the confirmation form widget
     */
    private FormScreen buildConfirmSendForm() {

        // Always a new form, replacing the one releaseController or EXECUTE_SEND left behind.
        confirmSendForm = new LabeledNode(Strings.get(267));

        confirmSendForm.addHeader(Strings.get(227), Layout.SECTION_TITLE);
        // The price from the model is put into a formatted string and followed by a period.
        String postcardPrice =  service.getPostcardPrice();
        logger.info("Postcard price : " +postcardPrice);
        StringBuffer costMsg = new StringBuffer();
        costMsg.append(Strings.format(1, postcardPrice))
                .append(".");

        confirmSendForm.addItem(new TextItem(null, costMsg.toString(), 0));

        // Uses the shared separator image, which may be null if loading failed or releaseController ran.
        confirmSendForm.addImage(separatorImage, Layout.SEPARATOR);

        // The theme canvas is shown here inactive, while handle shows it active on the theme
        // screen.
        confirmSendForm.addHeader(Strings.get(117), Layout.HINT);
        //Update the theme canvas
        if (themePicker == null) {
            // Created with previewImage and themeIndex only when no theme canvas exists yet.
            themePicker = new ThemeFrameCanvas(this, previewImage, themeIndex);
        }

        themePicker.setActive(false);
        confirmSendForm.addItem(themePicker);
        // The model's theme is overwritten with the canvas index as a decimal string, for example
        // index 2 becomes "2".
        service.setPostcardTheme(themePicker.getThemeIndex() + "");

        confirmSendForm.addHeader(Strings.get(55), Layout.SECTION_TITLE);

        String str;

        // Sender texts are read straight from the sender form's inputs at indices 1, 3 and 5, and
        // empty ones are left out.
        str = ((InputField) senderForm.getItem(1)).getText();

        if (str != null && !str.equals("")) {
            confirmSendForm.addText(str);
        }

        str = ((InputField) senderForm.getItem(3)).getText();

        if (str != null && !str.equals("")) {
            confirmSendForm.addText(str);
        }

        str = ((InputField) senderForm.getItem(5)).getText();

        if (str != null && !str.equals("")) {
            confirmSendForm.addText(str);
        }

        confirmSendForm.addImage(separatorImage, Layout.SEPARATOR);

        confirmSendForm.addHeader(Strings.get(162), Layout.SECTION_TITLE);
        // All five address fields are shown, even when empty.
        confirmSendForm.addText(address.getName());
        confirmSendForm.addText(address.getStreet());
        confirmSendForm.addText(address.getPostalCode());
        confirmSendForm.addText(address.getCity());
        confirmSendForm.addText(address.getCountry());

        // SEND and exit are handled in commandAction; EXECUTE_SEND removes both again.
        confirmSendForm.addCommand(Commands.SEND);
        confirmSendForm.addCommand(Commands.exitCommand);
        confirmSendForm.setCommandListener(this);

        return confirmSendForm;
    }

    private FormScreen getStatusForm(boolean withSkip) {
        // The first call builds the form and ignores withSkip; later calls add or remove the Skip
        // command.
        if (statusForm == null) {
            loadingText = new CaptionField( " Loading...", false, -1, 2);
            statusForm = new FormScreen("Status");
            statusForm.addItem(loadingText);
            statusForm.setCommandListener(this);
        } else if (withSkip) {
            statusForm.addCommand(skipCommand);
        } else {
            statusForm.removeCommand(skipCommand);
        }
        return statusForm;
    }


    public void handle(Object eventSource, int type, Object data) {
        // Only type-200 events from the picture loader are handled; data is an Object[] whose
        // element 1 is the preview Image.
        if (eventSource instanceof MediaLoaderThread && type == 200) {

            Object[] result = (Object[])data;
            // A new theme screen is built on every such event and replaces themeForm.
            ThemeScreen fChoiceCreateCard = new ThemeScreen(this);
            themeForm = fChoiceCreateCard;
            // An existing theme canvas is reused, keeping its chosen theme and its first preview;
            // only a new canvas takes this result's image.
            if (themePicker == null) {
            	themePicker = new ThemeFrameCanvas(this, (Image) result[1], themeIndex);
            }
            themePicker.setActive(true);
            fChoiceCreateCard.addItem(themePicker);
            logger.info("onEvent() _pv.getThemes().length=" + themePicker.getThemeIds().length);
            // The hint is added only when more than one theme is available.
            if(themePicker.getThemeIds().length>1){
                fChoiceCreateCard.addHeader(Strings.get(262), Layout.HINT);
            }
            fChoiceCreateCard.addCommand(Commands.confirmCommand);
            fChoiceCreateCard.addCommand(Commands.exitCommand);
            fChoiceCreateCard.setCommandListener(this);
            // Showing the theme screen makes its OK and exit commands live in commandAction.
            midlet.setDisplayable(fChoiceCreateCard);
        }

    }


    public int getPictureWidth(){
        // Fixed preview width used for the loader configuration.
        return 180;
    }

    public int getPictureHeight(){
        // Keeps a 4:3 ratio: 180 * 3 = 540, and 540 / 4 = 135.
        return getPictureWidth() * 3/4;
    }

    /**
     * Called when an item of the address form changes; editing the name
     * field sets the flag fromPhonebook to false
     */
    public void visitItem(Widget item) {
        // Index 3 is the name input; any change there clears fromPhonebook, so confirming the
        // address then goes to CONFIRM_ADD.
        if(item == addressForm.getItem(3))
        {
            fromPhonebook = false;
        }
    }

    private String getSelectedContact() {

        // A null form means no contact has been selected.
        if (contactList == null) {
            return null;
        }

        int numItems = contactList.getItemCount();

        // Returns the text of the first focused TextItem, which can also be the message shown when
        // the list is empty.
        for (int i = 0; i < numItems; ++i) {

            Widget nextItem = contactList.getItem(i);

            if (nextItem instanceof TextItem) {

                TextItem contactItem = (TextItem) nextItem;

                if (contactItem.focused) {
                    return contactItem.getText();
                }
            }
        }

        // Null when no item has focus; commandAction then looks up a null name.
        return null;

    }

}
