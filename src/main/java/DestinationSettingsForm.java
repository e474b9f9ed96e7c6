import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Presents user with a list of potential destinations, and makes the currently set one the selected one in the list.
 */
public class DestinationSettingsForm extends AbstractSettingsForm implements ItemListener, ActionListener {

    // Logger for this class
    private Logger logger;

    // Reference to the controller that manages navigation
    private SettingsController navigator;

    // Flag as to whether the slots need to be rebuilt
    private boolean slotsInvalid;

    // Pointer back to currently active choice group
    private ChoiceGroup currentChoiceGroup;

    // Confirmation form
    private AlertScreen destinationForm;

    /**
     * These three arrays are static, so the selection, ordering and form positions outlive one
     * instance and are shared by every instance until clearCache.
     */
    private static String[] selectedDestinations;
    private static String[] orderedDestinations;
    private String[][] destinationTable;
    /**
     * Form index of each slot's widget; -1 means the widget has not been placed yet, so it is
     * appended rather than replaced.
     */
    private static int[] slotIndexes = {-1, -1, -1};

    /**
     * Create the form, configure it and populate it, ready to be displayed
     */
    public DestinationSettingsForm(SettingsController navigator, String title, Hashtable params) {
        super(title);
        this.navigator = navigator;
        addCommand(Commands.confirmCommand); // save; MENU and BACK come with the base form
        logger = Logger.getLogger("SettingsPreferredDestinationsForm");
        logger.setLevel(LogLevel.levelInfo);
        logger.info("SettingsPreferredDestinationsForm(" + navigator + "," + title + "," + params + ")");
        initScreen();
        if (params != null) {
            String destName = (String) params.get("destinationName"); // may be null
            String destId = (String) params.get("destinationId"); // may be null
            // The slot index here is used directly on selectedDestinations and slotChoices, so it
            // must be 0 to 2 and within the selected array.
            int slot = getInt(params, "slot");
            boolean valid = getBoolean(params, "valid");
            logger.info("SettingsPreferredDestinationsForm() destName=" + destName + ", destId=" + destId + ", slot=" + slot + ", valid=" + valid);
            // An invalid destination from the login screen is kept in its slot so that rebuilding
            // the screen still shows it.
            if (!valid) {
                try {
                    selectedDestinations[slot] = destName; // preserve it after screen refresh
                    logger.info("SettingsPreferredDestinationsForm() focus on slot[" + slot + "] should show 'nothing'");
                    focusSelectedItemInList(destName, slotChoices[slot]);
                } catch (Exception e) {
                    logger.error("SettingsPreferredDestinationsForm() problem saving changes " + e.toString());
                }
            }
            // Runs whether or not the result was valid, so other slots are rebuilt and a login
            // prompt may follow again.
            validateSlot(slot, destName, destId);
        }
    }

    public void hideNotify() {
        super.hideNotify();
        try {
            wasHidden = true;
        } catch (Exception e) {
            logger.error("SettingsPreferredDestinationsForm() problem saving changes " + e.toString());
        }
    }

    public void showNotify() {
        super.showNotify();
        logger.info("showNotify() _was_hidden? " + wasHidden);
        // The form is cleared and rebuilt only after it has been hidden, since the login screen
        // may have changed the slots.
        if (wasHidden) {
            clearItems();
            initScreen();
        }
    }

    /**
     * Item commands are only logged on this form.
     */
    public void onCommand(Command command, Widget lm) {
        logger.info("commandAction() Command=" + command + ", Item=" + lm);
    }

    /**
     * Handle the command selections on the list - this should be invoked when a choose happens.
     * 
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
     *      javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command c, Displayable d) {
        logger.info("commandAction() Displayable=" + d + ", title=" + (d == null ? "NULL" : d.getTitle()));
        if (c == Commands.screenCommand) {
            logger.info("commandAction() YES");
            try {
                // Save the changes if the user agrees
                saveChanges();

                // Tidy up open sub-screen, if one was opened
                if (destinationForm != null) {
                    destinationForm.commandAction(AlertScreen.CLOSE, null);
                }

                // Close this screen
                navigator.startController();
            } catch (Exception e) {
                logger.error("commandAction() could not save new Preferred Destination Setting " + e.toString());
            }
        } else if (c == Commands.secondaryBackCommand) {
            logger.info("commandAction() NO");

            // Tidy up open sub-screen, if one was opened
            if (destinationForm != null) {
                destinationForm.commandAction(AlertScreen.CLOSE, null);
            }

            // Close this screen
            navigator.startController();
        } else if (c == Commands.confirmCommand) {
            logger.info("commandAction() OK");
            if (d == destinationForm) {
                destinationForm.removeCommand(Commands.confirmCommand);

                // Tidy up open sub-screen
                destinationForm.commandAction(AlertScreen.CLOSE, null);

                // Close this screen
                navigator.startController();
            } else {
                // write out changes
                try {
                    saveChanges();
                    dataChanged = false;

                    // Close this screen, and pop back to parent screen; a failed save keeps it open.
                    navigator.startController();
                } catch (Exception e) {
                    logger.error("commandAction() could not save new Preferred Destination Setting " + e.toString());
                }

                logger.info("_currentChoiceGroup=" + currentChoiceGroup);
            }
        } else if (c == Commands.exitCommand || c == Commands.cancelCommand) {
            logger.info("commandAction() BACK | CANCEL _dataChanged? " + dataChanged);
            // Dropping the cache makes the next form rebuild from the model, discarding unsaved
            // choices.
            returnToParent();
            navigator.startController();
        }
    }

    public static void clearCache() {
        orderedDestinations = null;
        selectedDestinations = null;
        // A new widget array means every slot widget is created again on next build.
        slotChoices = new Widget[3];
    }

    private void returnToParent() {
        clearCache();
        navigator.setParams((Hashtable)null);
    }

    /**
     * React to a change in status of an element in one of the choice groups
     */
    public void visitItem(Widget lm) {
        logger.info("itemStateChanged(" + lm + ")");
        if (!(lm instanceof ChoiceGroup)) {
            return;
        }
        currentChoiceGroup = (ChoiceGroup) lm;
        popupActive = false;
        commitChoice(currentChoiceGroup);
    }

    private static Widget[] slotChoices = new Widget[3];

    /**
     * Find the index of this choice group in _slots, given its identity
     */
    private int indexOfChoiceGroup(ChoiceGroup cg) {
        if (cg == null) {
            return -1;
        }
        for (int i = 0; i < slotChoices.length; i++) {
            // A group that matches no slot is counted as slot 0.
            if (cg.equals(slotChoices[i])) {
                return i;
            }
        }
        return 0; // slot 0 is degenerate value
    }

    /**
     * Create the screen, add the relevant controls to it, assign it a listener, ready for display
     */
    public void initScreen() {
        logger.info("initScreen()");

        // Horizontal separators around the heading
        append(separatorImage);
        TextItem headingLabel = new TextItem(null, Strings.getString(247), 0);
        append(headingLabel, Layout.heading);
        append(separatorImage);
        initMetaData();
        setItemListener(this);
    }

    /**
     * An alternative commit operation for explicit commit events involving a direct supplied choice group.
     */
    public void commitChoice(ChoiceGroup changedChoiceGroup) {
        // need to find the index of the _selectedDestinations to be replaced, and which
        // items in the choice group have already been selected for the 2 other choice groups
        logger.info("handleChoiceChange(" + changedChoiceGroup + ")");
        String cgString = changedChoiceGroup.getItemString(changedChoiceGroup.getSelectedIndex());
        logger.info("handleChoiceChange() selected cgString=" + cgString);

        String selectedDestId = getDestinationIdForName(cgString);
        logger.info("handleChoiceChange() selected destId=" + selectedDestId);
        int slot = indexOfChoiceGroup(changedChoiceGroup);
        validateSlot(slot, cgString, selectedDestId);
    }

    /**
     * Perform the validation of the slot and name / id of the element, so that the correct response can be made to
     * handling that slot.
     * 
     * @param slot
     *            the slot contains the index in the list of available choices, in the list of slots in this view
     * @param destName
     *            the name of the entered or chosen destination
     * @param destId
     *            the destId associated with that destination
     */
    private void validateSlot(int slot, String destName, String destId) {
        // need to validate that new info for that slot does not
        // clash with slots already configured
        logger.info("validateSlot() existing _selectedDestinations[" + slot + "]=" + selectedDestinations[slot]);
        // Only a real change marks the data dirty; choosing the same name again changes nothing.
        if (!destName.equals(selectedDestinations[slot])) {
            selectedDestinations[slot] = destName;
            dataChanged = true;
            slotsInvalid = true;
            logger.info("validateSlot() data changed, now _selectedDestinations[" + slot + "]=" + selectedDestinations[slot]);
        }
        // Every slot except the one changed and the fixed slot is rebuilt, so each list leaves out
        // the names now taken by other slots.
        final int fixedSlot = navigator.getModel().getFixedIndex();
        for (int i = 0; i < slotChoices.length; i++) {
            if (i != slot && i != fixedSlot) {
                slotsInvalid = true; // invalidate everything other than the fixed slot
                initSlot(i, fixedSlot);
            }
        }

        // Choosing a destination that needs a missing username or password sends the user to its
        // management screen, carrying the slot so the choice can be restored on return.
        if (needsLoginDetails(destId)) {
            // set up which destination needs authentication support, and then
            // jump to the screen to manage that destination
            Hashtable params = new Hashtable();
            params.put("destinationName", destName);
            params.put("destinationId", destId);
            params.put("slot", new Integer(slot));
            params.put("priorState", new Integer(SettingsController.PREFERRED_DESTINATIONS_STATE));
            navigator.setParams(params);
            navigator.setState(SettingsController.DESTINATION_LOGIN_STATE);
            logger.info("validateSlot() jump to destination management");
        }
    }

    /**
     * Nothing to refresh on this form.
     */
    public void refreshChoiceGroup(ChoiceGroup cg) {
    }

    /**
     * Populate the metadata for this form, including the destinations that are available, generating this list from the
     * summary information available, and the current destination, which is taken from the model
     */
    public void initMetaData() {
        int fixedSlot = navigator.getModel().getFixedIndex();
        logger.info("initMetaData() fixedSlot=" + fixedSlot + ", _selectedDestinations=" + selectedDestinations);

        // The table and order are cached, so once loaded they are not read from the model again
        // while cached.
        if (destinationTable == null) {
            destinationTable = navigator.getModel().getDestinationNamesAndIds();
        }
        if (orderedDestinations == null) {
            orderedDestinations = navigator.getModel().getDestinationVersionIds();
        }
        logger.info("initMetaData() there are " + orderedDestinations.length + " destinations");
        for (int i = 0; orderedDestinations != null && i < orderedDestinations.length; i++) {
            logger.info("initMetaData() _orderedDestinations[" + i + "]=" + orderedDestinations[i]);
        }
        if (selectedDestinations == null) {
            initSelectedDestinations();
        }

        logger.info("initMetaData() there are " + slotChoices.length + " slots, slot #" + fixedSlot + " is fixed by network");
        // Every slot is built here, including the fixed one, which becomes a plain text item
        // instead of a list.
        for (int slot = 0; slot < slotChoices.length; slot++) {
            initSlot(slot, fixedSlot);
        }
    }

    private void initSelectedDestinations() {
        // At most three destinations are preselected; with fewer than three the slots past them
        // hold the "none" choice, as the model pads its slots with "__".
        final int maxChoices = orderedDestinations.length < 3 ? orderedDestinations.length : 3;
        logger.info("initSelectedDestinations() maxChoices=" + maxChoices);
        // choices need to be ordered in same sequence as widgets are populated
        selectedDestinations = new String[slotChoices.length];
        for (int i = 0; i < selectedDestinations.length; i++) {
            selectedDestinations[i] = getDestinationNameForId(i < maxChoices ? orderedDestinations[i] : "__");
            logger.info("initSelectedDestinations() _selectedDestinations[" + i + "]=" + selectedDestinations[i]);
        }
    }

    public int getFallbackIndex() {
        return 0;
    }

    /**
     * Rebuild the widget of one slot if required, and place it on the form
     */
    private void initSlot(int slot, int fixedSlot) {
        logger.info("initSlot(" + slot + "," + fixedSlot + ") _slots[" + slot + "]==" + slotChoices[slot]);
        // A widget is rebuilt only when missing or when slots were marked invalid; the flag is
        // cleared after the first list slot is rebuilt.
        if (slotChoices[slot] == null || slotsInvalid) {
            if (slot == fixedSlot) {
                slotChoices[slot] = new TextItem(null, getDestinationNameForId(orderedDestinations[fixedSlot]), 0, Layout.fixedItem);
                logger.warn("initSlot() fixed slot #" + slot + " is " + slotChoices[slot]);
            } else {
                ChoiceGroup cg = new ChoiceGroup(null, 4, Layout.choiceGroup);
                // The first entry is the "none" choice, which maps to the "__" id.
                cg.append(new ChoiceItem(Strings.getString(2), null, 4, Layout.choiceItem));

                int firstValidSlot = (fixedSlot != 0 ? 0 : 1);

                for (int i = 0; i < destinationTable.length; i++) {
                    boolean intersection = false;
                    // A destination is offered only if no other slot already holds it, so the same
                    // destination cannot appear in two slots; this slot's own choice stays listed.
                    for (int j = 0; j < selectedDestinations.length; j++) {
                        if (slot != j) {
                            if (selectedDestinations[j].equals(destinationTable[i][1])) {
                                intersection = true;
                                break;
                            }
                        }
                    }
                    if (!intersection) {
                        cg.appendWithStyle(new ChoiceItem(destinationTable[i][1], null, 4), Layout.choiceItem);
                    }
                }
                slotChoices[slot] = cg;
                slotChoices[slot].setListener(this);

                // reset
                slotsInvalid = false;

                // Set the focus of the list
                logger.info("initSlot() _selectedDestinations[" + slot + "]=" + selectedDestinations[slot]);
                logger.info("initSlot() focus on slot[" + slot + "]");
                focusSelectedItemInList(selectedDestinations[slot], slotChoices[slot]);
            }
        }
        // Reusing the stored index replaces the widget in place, keeping slot order on the form
        // across rebuilds.
        if (slotIndexes[slot] >= 0 && slotIndexes[slot] < size()) {
            set(slotIndexes[slot], slotChoices[slot]); // set it at the same index as before
        } else {
            slotIndexes[slot] = append(slotChoices[slot], Layout.choiceGroup);
        }
        logger.info("initSlot() after SLOT_INDEX[" + slot + "]=" + slotIndexes[slot]);
    }

    /**
     * Finds the element in the list, identifies that string and sets it as the currently selected element.
     */
    private void focusSelectedItemInList(String selectedItem, Widget lm) {
        logger.info("focusSelectedItemInList(" + selectedItem + "," + lm + ")");
        logger.info("focusSelectedItemInList() current item = " + getCurrentItem());
        if (!(lm instanceof ChoiceGroup))
            return;
        logger.info("focusSelectedItemInList() after focus, current item = " + getCurrentItem());
        ChoiceGroup cg = (ChoiceGroup) lm;
        logger.info("focusSelectedItemInList() focusedItem=" + cg.getFocusedItem());
        logger.info("focusSelectedItemInList() index of selected choice group=" + indexOfChoiceGroup(cg));
        for (int j = 0; j < cg.size(); j++) {
            logger.info("focusSelectedItemInList() cg.getString(" + j + ")=" + cg.getItemString(j) + " == selectedItem=" + selectedItem + "? " + cg.getItemString(j).equals(selectedItem));
            // Selects the first entry whose text matches; with no match the selection is left as
            // it was.
            if (cg.getItemString(j).equals(selectedItem)) {
                cg.setSelected(j, true);
                break;
            }
        }
    }

    /**
     * Save the chosen order of destinations to the model.
     */
    public void saveChanges() throws Exception {
        // serialise the ordered list of destinationIds as the preferred order
        String[] destinationIds = orderDestinationIds();
        for (int i = 0; i < destinationIds.length; i++) {
            logger.info("saveChanges() destinationIds[" + i + "]=" + destinationIds[i]);
        }
        navigator.getModel().setDestinationIds(destinationIds);
        dataChanged = false;
    }

    private boolean needsLoginDetails(String destId) {
        logger.info("needsLoginDetails(" + destId + ")");
        UploadSettings dest = navigator.getModel().getDestination(destId);
        if (dest == null) {
            return false;
        } else {
            int authType = dest.getAuthType();
            logger.info("authType=" + authType + ", authType==Destination.AUTH_TYPE_WAP_REGISTRATION ? " + (authType == 20));
            String username = dest.getUserName();
            logger.info("username=" + username + ", (username==null || username.trim().equals(\"\")) ? " + (username == null || username.trim().equals("")));
            String password = dest.getEncryptedPassword();
            // the password value itself is masked in the log
            logger.info("password=" + (password == null ? null : "****") + ", (password==null || password.trim().equals(\"\")) ? " + (password == null || password.trim().equals("")));
            // Login details are needed only for authentication type 2 with a blank or missing
            // username or password; unknown ids never need them.
            return (authType == 2 && (username == null || username.trim().equals("") || password == null || password.trim().equals("")));
        }
    }

    /**
     * Order all of the destinations in the destination table as follows: the selected destinations first, then the
     * remaining destination ids of the table in original order
     */
    private String[] orderDestinationIds() {
        logger.info("orderDestinationIds()");
        // Selected destinations come first in slot order, then every other table entry in table
        // order, each id only once.
        Vector destinationIds = new Vector(destinationTable.length * 2);
        for (int i = 0; i < selectedDestinations.length; i++) {
            String destinationId = getDestinationIdForName(selectedDestinations[i]);
            // Names with no table entry are skipped; the "none" choice gives "__", which is kept.
            if (destinationId != null) {
                destinationIds.addElement(destinationId);
            }
        }
        for (int i = 0; i < destinationTable.length; i++) {
            if (!destinationIds.contains(destinationTable[i][0])) {
                destinationIds.addElement(destinationTable[i][0]);
            }
        }
        logger.info("orderDestinationIds() destinationIds: " + destinationIds);
        String[] destinationIdsList = new String[destinationIds.size()];
        destinationIds.copyInto(destinationIdsList);
        destinationIds = null; // fast GC?
        return destinationIdsList;
    }

    /**
     * Returns the associated destination id, given the specified destination name
     * 
     * @param name
     *            the name of the destination
     */
    private String getDestinationIdForName(String name) {
        logger.info("getDestinationIdForName(" + name + ")");
        // The "none" label and the "__" id translate into each other in both directions.
        if (Strings.getString(2).equals(name)) {
            return "__";
        }
        for (int i = 0; i < destinationTable.length; i++) {
            if (destinationTable[i][1].equals(name)) {
                return destinationTable[i][0];
            }
        }
        return null;
    }

    /**
     * Returns the associated destination name, given the specified destination id
     * 
     * @param id
     *            the id of the destination
     */
    private String getDestinationNameForId(String id) {
        logger.info("getDestinationNameForId(" + id + ")");
        if ("__".equals(id)) {
            return Strings.getString(2);
        } else {
            return ModelFacade.getInstance().getDestinationName(id);
        }
    }

}
