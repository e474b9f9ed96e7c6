import java.util.Hashtable;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Settings form for the advanced details, and the base of the metadata form: it keeps the
 * screen host, the form index of each detail field by key, and tells which part of the form has
 * the focus.
 */
public class AdvancedDetailsForm extends AbstractSettingsForm {

    /**
     * The controller that shows this form.
     */
    public ScreenHost screenHost;

    /**
     * Confirmation alert of the form, dismissed through its commands; null while none is shown.
     */
    public AlertType2 alertForm;

    /**
     * Form index of each detail field, keyed by the field's id.
     */
    public Hashtable itemIndexes = new Hashtable();

    /**
     * Creates the form for the given host.
     *
     * @param host the controller that shows the form
     * @param title the form title
     */
    public AdvancedDetailsForm(ScreenHost host, String title) {
        super(title);
        this.screenHost = host;
    }

    /**
     * Returns the form index stored for the given field key, or -1 when there is none.
     */
    public int getItemIndex(String key) {
        Integer index = (Integer) itemIndexes.get(key);
        return (index == null) ? -1 : index.intValue();
    }

    /**
     * Returns the form, whose isMultiSelect tells how the focused choice group selects.
     */
    public AdvancedDetailsForm getSelectionState() {
        return this;
    }

    /**
     * Returns true when the focused choice group takes several choices.
     */
    public boolean isMultiSelect() {
        ChoiceGroup choiceGroup = getFocusedChoiceGroup();
        return (choiceGroup != null) && (choiceGroup.choiceType == Choice.MULTIPLE);
    }

    /**
     * Returns true when the item is a group whose focus is on one of its entries after the
     * first one, which is the group's label.
     */
    public boolean isInScrollArea(Widget item) {
        if (!(item instanceof ActionBar) || (item instanceof ChoiceGroup)) {
            return false;
        }
        ActionBar group = (ActionBar) item;
        return (group.getFocusIndex() > 0) && (group.getFocusIndex() < group.getEntryCount());
    }

    /**
     * Returns true when no entry of the group has the focus, so the group is taken as a whole.
     */
    public boolean isPastEnd(ActionBar group) {
        return (group.getFocusIndex() < 0) || (group.getFocusIndex() >= group.getEntryCount());
    }

    /**
     * Back returns to the host's previous screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == Commands.exitCommand) {
            screenHost.closeScreen();
        }
    }

    /**
     * The form has no choice group of its own, so the first entry stands in.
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
