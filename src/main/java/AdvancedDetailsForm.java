import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Settings form for the advanced details of the current destination, and the base of the metadata
 * form: it builds the fields of the destination's metadata template (title, description,
 * visibility, tag groups) from a value set, keeps the form index of each field by key, handles the
 * fields' commands and tells which part of the form has the focus.
 */
public class AdvancedDetailsForm extends AbstractSettingsForm implements ItemListener {

    /**
     * The controller that shows this form.
     */
    public ScreenHost screenHost;

    /**
     * Confirmation alert of the form, dismissed through its commands; null while none is shown.
     */
    public AlertScreen alertForm;

    /**
     * Form index of each detail field, keyed by the field's id.
     */
    public Hashtable itemIndexes = new Hashtable();

    /**
     * One ActionBar per template meta group, in template order.
     */
    protected ActionBar[] groups;

    /**
     * Option IDs of the visibility choices, in insertion order.
     */
    private Vector choiceLabels = new Vector(10);

    //copy of the meta value set
    protected UploadValueSet metaValueSet;

    //copy of meta template
    protected UploadMetadata metaTemplate;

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
     * Builds the settings layout: the fields of the current destination's template, filled from
     * its stored details, and Save.
     */
    public void initScreen() {
        addCommand(Commands.confirmCommand); // save; MENU and BACK come with the base form
        append(separatorImage);
        loadMetaData();
        // The listener is set after the fields are built.
        setItemListener(this);
    }

    /**
     * The value set the fields start from: the details stored for the current destination.
     */
    protected UploadValueSet buildValueSet() {
        return screenHost.getModel().getDestinationSettings(
                screenHost.getModel().getCurrentDestination().getDestination());
    }

    /**
     * The text the title field starts with: the value set's title.
     */
    protected String getTitleText() {
        return metaValueSet.getTitle();
    }

    /**
     * Returns the form index stored for the given field key, or -1 when there is none.
     */
    public int getItemIndex(String key) {
        Integer index = (Integer) itemIndexes.get(key);
        // Missing keys give -1, which every caller checks before getItem.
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
        // No focused choice group counts as single select.
        return (choiceGroup != null) && (choiceGroup.choiceType == Choice.MULTIPLE);
    }

    /**
     * Returns true when the item is a group whose focus is on one of its entries after the
     * first one, which is the group's label.
     */
    public boolean isInScrollArea(Widget item) {
        // A ChoiceGroup is rejected before the ActionBar cast, even though it passes the
        // instanceof ActionBar check.
        if (!(item instanceof ActionBar) || (item instanceof ChoiceGroup)) {
            return false;
        }
        ActionBar group = (ActionBar) item;
        // Index 0 is the total label. With two fields and "+" (4 entries), focus indexes 1 to 3
        // count as the scroll area, "+" included.
        return (group.getFocusIndex() > 0) && (group.getFocusIndex() < group.getEntryCount());
    }

    /**
     * Returns true when no entry of the group has the focus, so the group is taken as a whole.
     */
    public boolean isPastEnd(ActionBar group) {
        // A negative focus index or one at or past the entry count means no entry has the focus.
        return (group.getFocusIndex() < 0) || (group.getFocusIndex() >= group.getEntryCount());
    }

    /**
     * Save stores the fields as the current destination's details; Save and Back return to the
     * host's previous screen.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == Commands.confirmCommand) {
            // Starts from an empty value set, so only the fields on the form are filled.
            UploadValueSet details = new UploadValueSet();
            // The lookup uses the fixed key "title", while addTitleField stores the index under
            // the template's title ID. The field is read only when that ID is "title".
            if (getItemIndex("title") != -1) {
                details.setTitle(((InputField) getItem(getItemIndex("title"))).getString());
            }
            readFields(details);
            // A failed save is only logged. The form still returns to the host, and the edits are
            // lost.
            try {
                screenHost.getModel().setDestinationSettings(details,
                        screenHost.getModel().getCurrentDestination().getDestination());
            } catch (Exception e) {
                Logger.error("unable to save changes " + e.toString());
            }
            screenHost.startController();
        } else if (command == Commands.exitCommand) {
            screenHost.startController();
        }
    }

    /**
     * Copies the description, the visibility and the tag groups shown into the value set.
     */
    public void readFields(UploadValueSet valueSet) {
        //description
        if (getItemIndex("description") != -1) {
            InputField itf = (InputField) getItem(getItemIndex("description"));

            valueSet.setDescription(itf.getString());
        }

        //visibilities
        if (getItemIndex("visibilities") != -1) {
            ChoiceGroup chgrp = (ChoiceGroup) getItem(getItemIndex("visibilities"));
            int choiceIdx = chgrp.getSelectedIndex();

            // Only the one selected index is stored; with nothing selected getSelectedIndex gives
            // -1 and elementAt throws.
            String[] choices = {getChoiceLabel(choiceIdx)};

            valueSet.setVisibilityIds(choices);
        }
        // Hashtable keys come out in no fixed order, so the tag value sets are saved in no fixed
        // order either.
        Enumeration keys = itemIndexes.keys();

        Vector vTagValSet = new Vector(itemIndexes.size());

        String key = "";
        Widget groupItem;
        TagValueSet tagValueSet;
        int itemIndex;

        while (keys.hasMoreElements()) {

            key = (String) keys.nextElement();
            // The fixed keys are read above and skipped here. Every other key is taken as a meta
            // group.
            if ("title".equals(key)) {

            } else if ("description".equals(key)) {

            } else if ("visibilities".equals(key)) {

            } else {
                //meta groups
                tagValueSet = new TagValueSet();
                tagValueSet.setId(key);

                itemIndex = getItemIndex(key);
                groupItem = getItem(itemIndex);
                // A group whose item isn't an ActionBar saves an empty value list.
                tagValueSet.setValues(getGroupStrings(groupItem));
                vTagValSet.addElement(tagValueSet);
            }
        }

        // With no groups this is an empty array, never null.
        TagValueSet[] arrTagValSet = new TagValueSet[vTagValSet.size()];

        if (vTagValSet.size() > 0) {
            vTagValSet.copyInto(arrTagValSet);
        }
        valueSet.setTagValueSets(arrTagValSet);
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

//------------------------------------------------------------------------
  public void visitItem(Widget item) {
    Logger.info("itemStateChanged(" + item + ")" + " item instanceof ChoiceGroup? " + (item instanceof ChoiceGroup));

    // commitChoice does nothing in this class. Only a subclass that overrides it reacts to choice
    // changes.
    if (item instanceof ChoiceGroup) {
        commitChoice((ChoiceGroup) item);
    }
  }
//------------------------------------------------------------------------
  public void onCommand(javax.microedition.lcdui.Command command,
                            Widget item ) {
    Logger.info("Item commandAction(" + command.getLabel() + "," + item + ")");

    // The UP check on the action label must come before the generic UP branch, which moves with a
    // different key code.
    if ((item instanceof GroupActionLabel) &&
        (command == Commands.UP)) {
      super.isMoveAllowed(-5, 8);

    } else if (command == Commands.confirmCommand) {
        // A field's Save goes through the form's own Save handling.
        commandAction(command, this);

    } else if (command == Commands.CONFIRM) {
      super.isMoveAllowed(-5, 8);

    } else if (command == Commands.UP) {
      super.isMoveAllowed(-6, 8);

    } else if (command == Commands.DOWN) {
      super.isMoveAllowed(-6, 8);

    } else if (command == Commands.CLEAR_TEXT) {
      clearTextField();

    } else if (command == Commands.ADD_ENTRY) {
      // The cast relies on ADD_ENTRY being added only to the groups built in createGroup.
      ActionBar ab = (ActionBar) getFocusedItem();

      // The new entry goes just before the last entry, which createGroup sets to the "+" action
      // label.
      addTextField(ab, ab.getEntryCount() - 1, null);
      super.isMoveAllowed(-5, 8);

    } else if (command == Commands.REMOVE_ENTRY) {
      if (removeLastEntry()) {
        super.isMoveAllowed(-5, 8);
      }

    } else if (command == Commands.CLEAR_ENTRY) {
      resetSelectedGroup();

    } else if (command == Commands.CLEAR_ALL) {
      resetGroupItems();
    }
  }


//------------------------------------------------------------------------
  private void clearTextField() {
    int index = getFocusedIndex();
    Widget item = getFocusedItem();

    if (item instanceof InputField) {
      InputField itf = (InputField) item;

      // The field is set again at its index so the form repaints with the cleared text.
      itf.setString(null);
      setItem(index, itf);
    }
  }

//------------------------------------------------------------------------
  private void resetSelectedGroup() {
    // groups is null until addMetaGroups has built at least one group.
    if (groups == null) {
      return;
    }
    //if the currently focused element is an ActionBar, remove its focused input field
    Widget w = getFocusedItem();
    // Only a focused input field is removed. The total label and "+" stay.
    if (w instanceof ActionBar) {
      ActionBar ab = (ActionBar) w;

      w = ab.getFocusedEntry();
      if (w instanceof InputField) {
        InputField itf = (InputField) w;
        ab.removeEntry(itf);
      }
    }
  }


//------------------------------------------------------------------------
  private void resetGroupItems() {
    if (groups == null) {
      return;
    }
    //if the currently focused element is an ActionBar, remove the input fields in this ActionBar
    Widget w = getFocusedItem();
    if (w instanceof ActionBar) {

      //find the ActionBar associated with this item
      for (int j = 0; j < groups.length; j++) {
        ActionBar ab = groups[j];

        // Matched by identity with the focused widget, not by equals.
        if (ab == (ActionBar) w) {
          //found it - step backwards
          int z = ab.getEntryCount();

          // Goes from last to first so removing an entry doesn't shift the indexes still to visit.
          for (int i = (z - 1); i >= 0; i--) {
            w = ab.getEntry(i);
            // Only input fields are removed, so the group keeps its total label and "+".
            if (w instanceof InputField) {
              InputField itf = (InputField) w;
              ab.removeEntry(itf);
            }
          }
        }
      }

    }
  }

//------------------------------------------------------------------------
  public void loadMetaData() {

        // The value set and template must be loaded before the add* methods, which all return
        // early when either is null.
        metaValueSet = buildValueSet();
        metaTemplate = screenHost.getModel().getCurrentDestination().
                getMetadata();

    // This call order fixes the form layout: title, description, visibility, then the groups.
    addTitleField();
    addDescriptionField();
    addVisibilityChoice();
    addMetaGroups();
  }

//------------------------------------------------------------------------
    private void addTitleField() {
        // A null or empty title label leaves the title field out, and with it any saved title.
        if (metaTemplate == null || (metaValueSet == null)
                || (metaTemplate.getTitleLabel() == null) || (metaTemplate.getTitleLabel().equals(""))) {
            return;
        }

        //title *
        TextItem titleLabel = new TextItem(null,
                                            metaTemplate.getTitleLabel(),
                                            0,
                                            Layout.LABEL);

        append(titleLabel);

        //Editable field
        InputField txtTitle = new InputField("",
                                           metaTemplate.getTitleValue(),
                                           50,
                                           0,
                                           Layout.INPUT );

        txtTitle.addCommand(Commands.CONFIRM);
        txtTitle.addCommand(Commands.CLEAR_TEXT);
        txtTitle.setListener(this);

        // Subclasses can override getTitleText to change the starting title.
        String title = getTitleText();

        // The stored title replaces the template's title value passed to the constructor.
        txtTitle.setString(title);
        int iadd = append(txtTitle);
        // The stored index comes from append, so these lookups stay valid only while items aren't
        // inserted or removed before them.
        itemIndexes.put(metaTemplate.getTitleId(), new Integer(iadd));
    }

//------------------------------------------------------------------------
    private void addDescriptionField() {
        //-- Description
        if (metaTemplate == null || (metaValueSet == null)
                || (metaTemplate.getDescriptionLabel() == null) || (metaTemplate.getDescriptionLabel().equals(""))) {
            return;
        }

        TextItem descrLabel = new TextItem(null,
                                            metaTemplate.getDescriptionLabel(),
                                            0,
                                            Layout.LABEL);
        append(descrLabel);

        InputField txtDescription = new InputField("",
                                                 metaTemplate.getDescriptionValue(),
                                                 200,
                                                 0,
                                                 Layout.INPUT );

        txtDescription.addCommand(Commands.CONFIRM);
        txtDescription.addCommand(Commands.CLEAR_TEXT);
        txtDescription.setListener(this);

        // The stored description replaces the template's description value.
        txtDescription.setString(metaValueSet.getDescription());

        int iadd = append(txtDescription);
        itemIndexes.put(metaTemplate.getDescriptionId(), new Integer(iadd));
    }

//------------------------------------------------------------------------
    private void addVisibilityChoice() {
        if (metaTemplate == null || (metaValueSet == null)) {
            return;
        }
        IdLabelRecord[] options = metaTemplate.getVisibilityOptions();
        //add visibility options
        if (options != null && options.length != 0 &&
            metaTemplate.getVisibilityLabel() != null) {

            TextItem visHeaderLabel = new TextItem(null,
                                                    metaTemplate.getVisibilityLabel(),
                                                    0,
                                                    Layout.LABEL);
            append(visHeaderLabel);

            String[] visibilityIds = metaValueSet.getVisibilityIds();
            // A flag is set only where the option ID is already in the value set; all others start
            // unselected.
            boolean visibilityStates[] = new boolean[options.length];
            ChoiceGroup visibilityChoice =
                    new ChoiceGroup(null,
                                    4,
                                    Layout.CHOICE_GROUP);

            for (int j = 0; j < options.length; ++j) {
                visibilityChoice.insertItem(j, new ChoiceItem(options[j].getLabel(),
                                                                        null,
                                                                        4,
                                                                        Layout.CHOICE_ITEM));

                String id = options[j].getEntryId();

                if (containsString(id, visibilityIds)) {
                    visibilityStates[j] = true;
                }
                // choiceLabels runs parallel to the choice items, so a selected index maps back to
                // its option ID.
                choiceLabels.addElement(id);
            }
            visibilityChoice.setChoiceListener(this);
            // Runs after the loop, so the flag array has one flag per inserted option.
            visibilityChoice.setSelectedFlags(visibilityStates);

            int iadd = append(visibilityChoice);

            // "visibilities" is a fixed key; createUploadValueSet keeps it out of the meta groups.
            itemIndexes.put("visibilities", new Integer(iadd));
            append(separatorImage);
        }
    }

//------------------------------------------------------------------------
    private void addMetaGroups()  {
        if ((metaTemplate == null) || (metaValueSet == null)) {
            return;
        }
        ActionItem[] actions = metaTemplate.getMetaGroups();
        // With no groups in the template, groups stays null, and the clear commands then return
        // early.
        if (actions == null) {
            return;
        }
        if (actions.length != 0) {
            groups = new ActionBar[actions.length];

            for (int i = 0; i < actions.length; i++) {
                //total Label
                TextItem lblTotal = new TextItem(null,
                                                  actions[i].getLabel(),
                                                  0,
                                                  Layout.LABEL);

              // Its own class lets onCommand tell UP on this label apart from UP anywhere else.
              TextItem lblAction = new GroupActionLabel(actions[i].getActionLabel());

                lblAction.setListener(this);

                String[] groupValues = findGroupValues(actions[i].getId());

                //create a group  ActionBar (list of editable fields)
                groups[i] = createGroup(lblTotal, lblAction, groupValues);
                int iadd = append(groups[i]);
                // Group IDs share the key space with "title", "description" and "visibilities"; a
                // group using one of those names would not be saved as a group.
                itemIndexes.put(actions[i].getId(), new Integer(iadd));

                append(separatorImage);
            }
        }
    }

//------------------------------------------------------------------------
    private String[] findGroupValues(String id) {
        TagValueSet[] tagValues = metaValueSet.getTagValueSets();

        // Throws if the value set has no tag value sets; a missing ID yields null, which
        // createGroup treats as empty.
        for (int i = 0; i < tagValues.length; ++i) {
            if (tagValues[i].getId().equals(id)) {
                return tagValues[i].getValues();
            }
        }
        return null;
    }

//------------------------------------------------------------------------
    private ActionBar createGroup(TextItem lblTotal,
                                    TextItem lblAction,
                                    String[] values) {

        // A null list gives a group with just the total label and "+".
        if (values == null) {
            values = new String[] {};
        }
        ActionBar ac = new ActionBar(false, Layout.GROUP);

        //the label which contains the total number of entries (i.e. the tag count)
        ac.addItem(lblTotal);

        //follow this with the EDITABLE SECTION, e.g. TextFields for each tag,
        // starting at position 1, after the label
        for (int index = 0; index < values.length; index++) {
            // Entries start at 1 because slot 0 holds the total label.
            addTextField(ac, index + 1, values[index]);
        }

        //finally append the "+" action label to the end of the list
        ac.addItem(lblAction);
        ac.addCommand(Commands.ADD_ENTRY);
        ac.addCommand(Commands.REMOVE_ENTRY);
        ac.addCommand(Commands.CLEAR_ENTRY);
        ac.addCommand(Commands.CLEAR_ALL);
        ac.setItemListener(this);

        return ac;
    }

//------------------------------------------------------------------------
    private String[] getGroupStrings(Widget itm) {
        if (itm == null || !(itm instanceof ActionBar)) {
            return new String[] {};
        }
        //has to process InputElements inside of an ActionBar
        ActionBar ab = (ActionBar)itm;


        Vector v = new Vector();
        String str;
        Widget item;
        int listSz = ab.getEntryCount();

        // Only InputFields are read, which skips the total label and "+".
        for (int i = 0; i < listSz; i++) {

            item = ab.getEntry(i);
            if (item instanceof InputField) {
                InputField itf = (InputField) item;

                str = itf.getText();
                // Blank entries are dropped, so an untouched new entry never becomes a tag.
                if (str == null || str.trim().equals("")) {
                    continue;
                }
                v.addElement(str);
            }
        }

        String[] values = new String[v.size()];

        v.copyInto(values);
        return values;
    }

  private boolean removeLastEntry() {

    // The cast relies on REMOVE_ENTRY being added only to group ActionBars.
    ActionBar ab = (ActionBar) getFocusedItem();

    //past the last element: this is the group only and we're done
    if (isPastEnd(ab)) {
      // Returns true with nothing removed, so the caller still makes its move when the whole group
      // has the focus.
      return true;
    } else if (isInScrollArea(ab)) {
      // getFocusIndex is assumed to be at least 1, because the entry before it is read.
      int cnt = ab.getFocusIndex();

      // Removes the entry just before the focus, not the focused one. With the label at 0, fields
      // at 1 and 2 and "+" at 3, focus on "+" removes the field at 2.
      Widget w = ab.getEntry(cnt - 1);

      if (w instanceof InputField) {
        ab.removeEntry(w);
        return true;
      }
    }

    return false;
  }

  private String getChoiceLabel(int index) {
    return (String) choiceLabels.elementAt(index);
  }

    private boolean containsString(String str, String[] arr) {
        if (str == null || arr == null) { return false; }

        for (int i = 0; i < arr.length; ++i) {
            if (str.equals(arr[i])) { return true; }
        }
        return false;
    }

    /**
     * Action label shown at the end of a meta group.
     */
    class GroupActionLabel extends TextItem {
        GroupActionLabel(String text) {
            super(null, text, 2, Layout.ACTION_LABEL);
        }
    }
}
