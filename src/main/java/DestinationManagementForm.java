/*
 * Settings form that lists upload destinations in a popup and, under it, shows what the chosen
 * destination needs for sign-in. initDestinations builds the popup from the model, skipping "PC"
 * entries, and initAuthScreen maps the current popup choice back to a destination by its title. It
 * then swaps the area below the popup for the matching widgets. Choosing another destination runs
 * visitItem and commitChoice, which rebuild that area. The command handler validates and saves the
 * credentials, then returns to priorState with a parameter table holding the chosen id, name, slot
 * and a valid flag.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

/**
 * Settings form for choosing an upload destination and entering the credentials it needs. The
 * destination popup comes first, then a login bar, an auto-login notice or a registration notice,
 * depending on the destination's getAuthType() value.
 */
public class DestinationManagementForm extends AbstractSettingsForm implements
		ItemListener {

	/**
	 * Logs at INFO level, set in the constructor, so every step below is traced.
	 */
	private Logger logger = Logger.getLogger("SettingsDestinationManagementForm");

	private SettingsController controller;
	private ChoiceGroup destinationChoices;
	private ActionBar loginItems;
	private TextItem registrationMessage;
	private TextItem autoLoginMessage;
	/**
	 * Position in the popup, not in the destinations array, because "PC" rows are left out of the
	 * popup.
	 */
	private int selectedIndex;

	/**
	 * Static, so these form positions are shared by every instance and kept from one opening of
	 * the form to the next; -1 means no position is known yet.
	 */
	private static int destinationIndex = -1;
	private static int loginItemIndex = -1;

	private String[][] destinations; // rows: id, name
	private UploadSettings destination;
	private String destinationId;

	/**
	 * State the controller is sent back to on every exit path; both this and slot stay 0 when no
	 * parameters are passed.
	 */
	private int priorState = 0;
	private int slot = 0;

	private AlertScreen alert;

	public DestinationManagementForm(SettingsController controller,
			String title, Hashtable parms) {
		super(title);

			logger.setLevel(LogLevel.INFO);
			logger.info("SettingsDestinationManagementForm(" + controller + ","+ title + "," + parms + ")");

		this.controller = controller;
		addCommand(Commands.confirmCommand); // OK; MENU and BACK come with the base form
		addCommand(Commands.cancelCommand);


		// With null parameters, destinationId stays null, so no popup entry is preselected and the
		// first entry is used.
		if (parms != null) {
			destinationId = (String) parms.get("destinationId");
			slot = getInt(parms, "slot");
			priorState = getInt(parms, "priorState");
				logger.info("SettingsDestinationManagementForm _destinationId=" + destinationId 
						+ ", slot=" + slot + ", _priorState=" + priorState);
		}

		initScreen();

	}

	public void initScreen() {
			logger.info("initScreen()");
		// Heading items are added before initDestinations so that the popup comes after them;
		// initAuthScreen needs the popup and the destinations array built first.
		addItem(separatorImage);

		TextItem caption = new TextItem(null, Strings.get(122), TextField.PLAIN);
		addItem(caption, Layout.HEADING);

		TextItem instruction = new TextItem(null, Strings.get(194),
				TextField.PLAIN);
		addItem(instruction, Layout.TEXT);

		addItem(separatorImage);

		initDestinations();

		initAuthScreen();

		setItemListener(this);

	}

	public int getFallbackIndex() {
		return 0;
	}

	/**
	 * Reads the popup's selection again and rebuilds the sign-in area; a negative index (nothing
	 * selected) falls back to the first entry.
	 */
	public void commitChoice(ChoiceGroup cg) {
			logger.info("handleChoiceChange(" + cg + ")");
		selectedIndex = destinationChoices.getSelectedIndex();
			logger.info("initMetaData() _selectedDestination="
					+ selectedIndex);
		if (selectedIndex < 0)
			selectedIndex = 0;

		initAuthScreen();

	}

	public void refreshChoiceGroup(ChoiceGroup cg) {
			logger.info("handlePopUp(" + cg + ")");
	}

	/**
	 * Copies the login bar's two inputs into the destination before validating them. A blank field
	 * throws an exception whose message holds "[ERROR]", which commandAction looks for. In that
	 * case the save is never reached, but the destination object has already been changed.
	 */
	public void saveChanges() throws Exception {
			logger.info("saveChanges()");
		// Only a login bar is checked, found as an ActionBar that is not a ChoiceGroup. For auth
		// types without one, nothing is validated and the configuration is saved as it is.
		for (int i = 0; i < size(); i++) {
			Widget w = getItem(i);

			if ((w instanceof ActionBar) && !(w instanceof ChoiceGroup)) {
				ActionBar login = (ActionBar) w;
				// Children 1 and 3 are the two input fields, because showLoginScreen appends
				// label, input, label, input in that order.
				String userName = ((InputField) login.getItem(1)).getText();
				String password = ((InputField) login.getItem(3)).getString();

				destination.setUserName(userName);
				destination.setEncryptedPassword(ApiRequest.encryptPassword(password));
				destination.setLoginValidated(false);

				Object account = null;

				if (userName == null || userName.trim().equals("")
						|| password == null || password.trim().equals(""))
					throw new Exception("[ERROR]Username and passsword are required");
			}
		}

		// The credentials belong to the destination configuration, which is stored apart from
		// the settings.
		controller.getModel().saveDestinationConfig();
	}

	public void onCommand(Command cmd, Widget item) {
			logger.info("Item commandAction(" + cmd + "," + item + ")");
	}

	public void commandAction(Command cmd, Displayable displayable) {
			logger.info("Displayable commandAction("
					+ cmd.getLabel() + "," + displayable.getTitle() + ")");

		if (displayable == alert) {
				logger.info("commandAction() from alert");

			alert.commandAction(AlertScreen.CONFIRM, null);
			if (cmd == Commands.screenCommand) { // yes, commit the changes
					logger.info("Displayable commandAction() alert YES");

				try {
					saveChanges();
					dataChanged = false;
					controller.setState(priorState);
				} catch (Exception e) {
						logger.error("could not store new Destination configuration "
								+ destination);
					// On a failed save from the alert, OK and CANCEL are added again so the user
					// can retry or leave.
					addCommand(Commands.confirmCommand);
					addCommand(Commands.cancelCommand);
				}
			} else if (cmd == Commands.secondaryBackCommand) { // don't save the changes
					logger.info("Displayable commandAction() alert NO");

				controller.setState(priorState);
			} else if (cmd == Commands.confirmCommand) {
					logger.info("Displayable commandAction() alert OK");

				controller.setState(priorState);
			}

		} else if (cmd == Commands.cancelCommand) { // CANCEL, do not save changes
				logger.info("commandAction() CANCEL");

			// CANCEL always reports the placeholder id "__" with valid false, whatever was
			// selected.
			Hashtable parm = new Hashtable();
			parm.put("destinationId", "__");
			parm.put("destinationName", Strings.get(2));
			parm.put("slot", new Integer(slot));
			parm.put("valid", new Boolean(false));
				logger.info("commandAction() CANCEL parms: " + parm);
			controller.setParams(parm);
			controller.setState(priorState);
		} else if (cmd == Commands.confirmCommand) { // OK, good, data is valid, add it
			// to the destination list
				logger.info("commandAction() OK");
			try {
				saveChanges();
				// Commands are removed only after saveChanges returns, so a failed save leaves
				// them in place.
				removeCommand(Commands.confirmCommand);
				removeCommand(Commands.exitCommand);
				removeCommand(Commands.cancelCommand);
				dataChanged = false;
				Hashtable parm = new Hashtable();
				parm.put("destinationId", destination.getDestination());
				parm.put("destinationName", destination.getName());
				parm.put("slot", new Integer(slot));
				parm.put("valid", new Boolean(true));
				controller.setParams(parm);
				controller.setState(priorState);
			} catch (Exception ex) {
					logger.error("could not store new Destination configuration "+ destination);
				String message = ex.toString();
					logger.error(message);
				// Only validation failures, marked "[ERROR]", show a message; it is inserted at
				// position 0, above the heading, and the form stays open.
				if (message.indexOf("[ERROR]") != -1) {
					insertItem(0, new TextItem(null, Strings.get(51),
							TextField.PLAIN, Layout.ERROR));
				}
			}
		} 
		else if (cmd == Commands.exitCommand) { // BACK
				logger.info("commandAction() BACK");

			// BACK hands its result to the controller like CANCEL, marked not valid.
			Hashtable parm = new Hashtable();
			// destinationId is reassigned by initSelectedDestination, so this is the id of the
			// popup's current choice, reported as not valid.
			parm.put("destinationId", destinationId);
			parm.put("destinationName", destination.getName());
			parm.put("slot", new Integer(slot));
			parm.put("valid", new Boolean(false));
			controller.setParams(parm);
			controller.setState(priorState);
		}

	}

	public void visitItem(Widget item) {
			logger.info("itemStateChanged(" + item + ")");
		// Only changes to the destination popup are acted on; other items just clear the popup
		// flag.
		popupActive = false;

		if (destinationChoices.equals(item)) {
				logger.info("itemStateChanged() selected destination is "
						+ destinationChoices.getItemString(destinationChoices
								.getSelectedIndex()));

			commitChoice(destinationChoices);
		}

	}

	// Private Method Section

	private void initDestinations() {
			logger.info("initDestinations() _cgDestinations="+ destinationChoices);

		destinations = controller.getModel()
				.getDestinationNamesAndIds();

		destinationChoices = new ChoiceGroup(null, Choice.POPUP, Layout.POPUP_GROUP);

		int index = 0;
		// Example: rows {PC, Phone}, {A, Alpha}, {B, Beta} with destinationId "B" give the popup
		// Alpha at 0 and Beta at 1, so selectedIndex becomes 1.
		for (int i = 0; i < destinations.length; i++) {
			if (destinations[i][0].equals("PC"))
				continue;
			ChoiceItem choiceItem = new ChoiceItem(destinations[i][1], null,
					Choice.POPUP, Layout.POPUP_ITEM);
			destinationChoices.insertItem(index, choiceItem);

			if (destinations[i][0].equals(destinationId)) {
				destinationChoices.setSelected(index, true);
				selectedIndex = index;
			}
			++index;
		}

			logger.info("initDestinations() DESTINATIONS="
					+ destinationIndex + ", this.size()=" + size());
		// Reuses the stored position from an earlier instance when it still fits this form;
		// otherwise the popup is appended and its index stored.
		if (destinationIndex >= 0 && destinationIndex < size())
			insertItem(destinationIndex, destinationChoices);
		else
			destinationIndex = addItem(destinationChoices);

	}

	private void initAuthScreen() {
		initSelectedDestination();
			logger.info("initAuthScreen() _destination.getAuthType()="
					+ destination.getAuthType());

		// Old widgets must be removed before the new ones are inserted at the same remembered
		// index.
		clearOldContent();
			logger.info("initAuthScreen() _destination=" + destination);

		// Multiplying by 10 maps auth type 1, 2 and 3 to the cases below. Any other value leaves the
		// area below the popup empty.
		switch (destination.getAuthType() * 10)
		{
		case 10:
			showAutoLoginMessage();
			break;

		case 20:
			showLoginScreen();
			break;

		case 30:
			showRegistrationMessage();
			break;

		default:
			break;
		}

	}

	private void clearOldContent() {
			logger.info("clearOldContent() _login=" + loginItems
					+ ", regMsg=" + registrationMessage + ",_autoMsg="
					+ autoLoginMessage);

		try {
			// A login bar is one item at loginItemIndex, while each notice is two items: a heading
			// at loginItemIndex - 1 and its text at loginItemIndex.
			if (loginItems != null) {
				if (loginItemIndex >= 0 && loginItemIndex < size())
					removeItem(loginItemIndex);
				loginItems = null;
			} else if (registrationMessage != null
					|| autoLoginMessage != null) {
				if (loginItemIndex >= 1 && loginItemIndex < size()) {
					// The text is removed before the heading, so the heading's index is not
					// shifted by the first removal.
					removeItem(loginItemIndex); // message
					removeItem(loginItemIndex - 1); // heading
				}
				registrationMessage = null;
				autoLoginMessage = null;
			}
		} catch (Exception e) {
				logger.error("clearOldContent() " + e.toString());
		}
	}

	private void showLoginScreen() {
			logger.info("showLoginScreen()");
		loginItems = new ActionBar(false);

		TextItem label = new TextItem(null, Strings.get(110),
				TextField.PLAIN, Layout.TEXT);
		loginItems.append(label);
		// The fields are prefilled from the destination, with the stored password decrypted for
		// display; saveChanges encrypts it again.
		InputField input = new InputField("", destination.getUserName(), 50,
				TextField.PLAIN, Layout.INPUT);
		loginItems.append(input);

		label = new TextItem(null, Strings.get(223),
				TextField.PLAIN, Layout.TEXT);
		loginItems.append(label);
		input = new InputField("", ApiRequest.decryptPassword(destination
				.getEncryptedPassword()), 50, TextField.PASSWORD, Layout.INPUT);
		loginItems.append(input);

		// On a rebuild, the bar goes back to the slot the previous sign-in widgets had.
		if (loginItemIndex >= 0 && loginItemIndex < size())
			insertItem(loginItemIndex, loginItems);
		else
			loginItemIndex = addItem(loginItems);

	}

	private void showAutoLoginMessage() {
			logger.info("showAutoLoginMessage()");
		TextItem heading = null;

		if (autoLoginMessage == null) {
			heading = new TextItem(null, Strings.get(115),
					TextField.PLAIN, Layout.HEADING);
			autoLoginMessage = new TextItem(null, Strings
					.get(3), TextField.PLAIN,
					Layout.TEXT);
		}

		// Inserting the heading at loginItemIndex - 1 and then the text at loginItemIndex puts the
		// heading back above the text.
		if (loginItemIndex >= 0 && loginItemIndex < size()) {
			insertItem(loginItemIndex - 1, heading);
			insertItem(loginItemIndex, autoLoginMessage);
		} else {
			addItem(heading);
			loginItemIndex = addItem(autoLoginMessage);
		}

	}

	private void showRegistrationMessage() {
			logger.info("showRegistrationMessage()");
		TextItem heading = null;

		if (registrationMessage == null) {
			heading = new TextItem(null, Strings.get(79),
					TextField.PLAIN, Layout.HEADING);
			registrationMessage = new TextItem(null, Strings
					.get(131), TextField.PLAIN,
					Layout.TEXT);
		}

		// Same placement as the auto-login notice: heading first, then the text, stored as
		// loginItemIndex.
		if (loginItemIndex >= 0 && loginItemIndex < size()) {
			insertItem(loginItemIndex - 1, heading);
			insertItem(loginItemIndex, registrationMessage);
		} else {
			addItem(heading);
			loginItemIndex = addItem(registrationMessage);
		}

	}

	private void initSelectedDestination() {
			logger.info("initSelectedDestination() _selectedDestinationIndex="
					+ selectedIndex);
		if (selectedIndex < 0)
			selectedIndex = 0;
		// The popup item's title is matched against the names in the destinations array, because
		// popup indices are offset by the skipped "PC" rows.
		ChoiceItem choiceItem = (ChoiceItem) destinationChoices
				.getItem(selectedIndex);
		String title = choiceItem.getTitle();

		// The first non-PC row with that name wins; if none matches, destination and destinationId
		// keep their earlier values.
		for (int i = 0; i < destinations.length; i++) {
			if (destinations[i][0].equals("PC"))
				continue;
			if (destinations[i][1].equals(title)) {
				destinationId = destinations[i][0];
				destination = controller.getModel().getDestination(
						destinationId);
					logger.info("initSelectedDestination() _destinationId="
							+ destinationId);
				break;
			}
		}

			logger.info("initSelectedDestination() _destination="
					+ destination);
	}

}
