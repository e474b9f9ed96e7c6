import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Settings form of the destination preferences, opened from its entry of the settings list: a
 * popup of the destinations, as the destination login form lists them. OK makes the chosen
 * destination the current one and opens its advanced details; Back returns to the list.
 */
public class DestinationsPreferencesForm extends AbstractSettingsForm {

    /**
     * The controller that shows this form.
     */
    private SettingsController controller;

    private ChoiceGroup destinationChoices;

    /**
     * The id of each popup entry, in popup order.
     */
    private Vector destinationIds = new Vector();

    /**
     * Creates the form.
     *
     * @param controller the settings controller
     * @param title the form title
     * @param params the controller's parameters; this form reads none
     */
    public DestinationsPreferencesForm(SettingsController controller, String title, Hashtable params) {
        super(title);
        this.controller = controller;
        addCommand(Commands.confirmCommand); // OK; MENU and BACK come with the base form
        addItem(separatorImage);
        addItem(new TextItem(null, Strings.get(233), 0), Layout.HEADING);

        // Rows whose id is "PC" are not offered, as in the destination login form; the current
        // destination starts out selected.
        String[][] destinations = controller.getModel().getDestinationNamesAndIds();
        UploadSettings current = controller.getModel().getCurrentDestination();
        destinationChoices = new ChoiceGroup(null, Choice.POPUP, Layout.POPUP_GROUP);
        for (int i = 0; i < destinations.length; i++) {
            // Each row is {id, name}: the id is compared and stored, the name is what the popup
            // shows.
            if (destinations[i][0].equals("PC"))
                continue;
            // Inserting at destinationIds.size() before the id is added keeps popup entry i
            // matching destinationIds element i, since skipped rows add to neither.
            destinationChoices.insertItem(destinationIds.size(), new ChoiceItem(destinations[i][1], null,
                    Choice.POPUP, Layout.POPUP_ITEM));
            // With no current destination, or none matching, no entry is preselected.
            if (current != null && destinations[i][0].equals(current.getDestination())) {
                // Runs before addElement, while size() is still the index of the entry just
                // inserted.
                destinationChoices.setSelected(destinationIds.size(), true);
            }
            destinationIds.addElement(destinations[i][0]);
        }
        addItem(destinationChoices);
    }

    /**
     * OK selects the chosen destination and shows its advanced details; Back returns to the
     * settings list.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == Commands.confirmCommand) {
            int index = destinationChoices.getSelectedIndex();
            // A popup with no selection reports -1, which is read as the first entry, the same
            // fallback getFallbackIndex gives.
            controller.getModel().selectDestinationById((String) destinationIds.elementAt(index < 0 ? 0 : index));
            controller.setState(SettingsController.ADVANCED_DETAILS_STATE);
        } else if (command == Commands.exitCommand) {
            controller.startController();
        }
    }

    /**
     * An open popup closed without a selection falls back to the first entry.
     */
    public int getFallbackIndex() {
        return 0;
    }

    /**
     * The choice is read when OK is given.
     */
    public void commitChoice(ChoiceGroup choiceGroup) {
    }

    /**
     * Nothing to refresh on this form.
     */
    public void refreshChoiceGroup(ChoiceGroup choiceGroup) {
    }
}
