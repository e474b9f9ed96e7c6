import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Settings form of the destination preferences, opened from its entry of the settings list: it
 * shows the entry's heading, and Back returns to the list.
 */
public class DestinationsPreferencesForm extends AbstractSettingsForm {

    /**
     * The controller that shows this form.
     */
    private SettingsController controller;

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
        addItem(separatorImage);
        addItem(new TextItem(null, Strings.get(233), 0), Layout.HEADING);
    }

    /**
     * Back returns to the settings list.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == Commands.exitCommand) {
            controller.closeScreen();
        }
    }

    /**
     * The form has no choice group, so the first entry stands in.
     */
    public int getFallbackIndex() {
        return 0;
    }

    /**
     * Nothing to commit on this form.
     */
    public void commitChoice(ChoiceGroup choiceGroup) {
    }

    /**
     * Nothing to refresh on this form.
     */
    public void refreshChoiceGroup(ChoiceGroup choiceGroup) {
    }
}
