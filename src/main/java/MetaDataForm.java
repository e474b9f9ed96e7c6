import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * Metadata input screen
 */
public class MetaDataForm extends AdvancedDetailsForm implements ActionHandler, ItemListener {
//------------------------------------------------------------------------
    public static Logger log;
//------------------------------------------------------------------------
    /**
     * list of MediaEntities
     */
    private Vector mediaItems;

    /**
     * index of the media entity currently displayed
     */
    private int currentIndex = 0;

    /**
     * thread for retrieval of media details (binary data)
     */
    private MediaLoaderThread detailsUpdater;

    /**
     * displays media details
     */
    private MediaPreviewItem detailsView;

    private ActionBar[] groups;

    private int choiceIndex = -1;

    private Vector choiceLabels = new Vector(10);

    //copy of the meta value set
    private UploadValueSet metaValueSet;

    //copy of meta template
    private UploadMetadata metaTemplate;

    private DestinationForm2 helpScreen;
    private DestinationForm2 menuScreen;
//------------------------------------------------------------------------
    public MetaDataForm(String destinContentId, ScreenHost host, Vector vCurr) {
        super(host, destinContentId);

        log = Logger.getLogger("MetaDataForm");
        log.setLevel(LogLevel.levelInfo);

        // The vector is kept by reference, not copied; every index into it (currentIndex,
        // showMediaDetails) assumes it is non-empty.
        mediaItems = vCurr;

        // A failed image load leaves separator unset and is ignored, so buildLayout appends
        // whatever separator then holds.
        try {
          separatorImage = new ImageTextItem(null, Image.createImage("/separator.png"), 2048, null, Layout.SEPARATOR);
        } catch (Exception appEx) {
          //Nothing to do
        }

        // buildLayout must run before updateCommands so that getFocusedItem has items to return.
        buildLayout();

        updateCommands(getFocusedItem());

    }


    /**
     * This version of the class is the directly-selected-destination (DSD) one.
     * @param host screen host
     * @param vCurr selected media entities
     */
    public MetaDataForm(ScreenHost host, Vector vCurr) {
        //since this is a DSD form, it has no parent
        super(host, null);

        mediaItems = vCurr;

        log = Logger.getLogger("MetaDataForm [DSD]");
        log.setLevel(LogLevel.levelInfo);

        // This constructor never shows a form: it stamps a value set on every entity and starts
        // the upload straight away.
        String destinContentId = ModelFacade.getInstance().getCurrentDestination2().getDestination();
        int listSz = vCurr.size();

        for (int j = 0; j < listSz; j++) {

            // A fresh value set is built per entity, so a title set for one entity never carries
            // over to the next.
            metaValueSet = buildValueSet();

            MediaEntity me = (MediaEntity) mediaItems.elementAt(j);
            try {

            // An entity in status 2 is moved back to status 1 before its metadata is replaced; the
            // same step runs in saveChanges2.
            if (host.getModel().getEntityStatus(me.getLocator()) == 2) {
              host.getModel().setEntityStatus(me.getLocator(), 1);
            }

            // Throws if the built value set has a null title; the catch below then logs it and
            // skips this entity only.
            if (metaValueSet.getTitle().equals("")) {
              // no title in the value set yet - use the entity's name
              metaValueSet.setTitle2(me.getLongDisplayName());
            }

            host.getModel().setDestinationFlags(metaValueSet, destinContentId);
            me.getCurrentEntry().setType(metaValueSet);
            ModelFacade.getInstance().putEntity(me);

            } catch (Exception e) {
              log.error("MetaDataForm() error " + e.toString());
            }
        } //for each media entity

        // Runs once after the loop, even when some entities failed inside it.
        saveAndExit();
    }


    private void buildLayout() {
        //clear the form
        removeAllItems();

        // Item order matters: separator, preview, separator, then the metadata fields appended by
        // loadMetaData.
        append(separatorImage);

        showMediaDetails(currentIndex);
        append(detailsView);
        append(separatorImage);
        loadMetaData();
            //listen to the form's items after all items have been added
        setItemListener(this);
    }

    /**
     * Called when the state of a choice group has changed
     */
    public void commitChoice(ChoiceGroup choiceGroup) {
        popupActive = false;
        dataChanged = true;
    }



  /**
   * Drops the media list and loader, so any later call that indexes mediaItems would fail until
   * the form is rebuilt.
   */
  private void reset() {
    mediaItems = null;
    currentIndex = 0;

    detailsUpdater = null;
    detailsView = null;
    popupActive = false;
  }

//------------------------------------------------------------------------
  public void updateCommands(Widget item) {
    // With no focused item, the first item stands in; an empty form keeps its current commands.
    if (item == null) {
      //current state
      if (getItemCount() < 1) {
        return;
      }
      item = getItem(0);
    }

    // Items that take their own commands (preview, images, some action bar entries) get only OK
    // and CANCEL.
    if (hasCommands(item)) {
      clearCommands();
      removeCommand(Commands.DOWN);
      removeCommand(Commands.confirmCommand);
      removeCommand(Commands.okCommand );
      removeCommand(Commands.helpCommand);
      removeCommand(Commands.menuCommand);
      addCommand(Commands.confirmCommand);
      addCommand(Commands.cancelCommand );

    } else {
      if (isChoiceGroupFocused(item)) { //the cursor is over a checkbox
        removeCommand(Commands.confirmCommand);

        // Single-select checkboxes offer UP and SELECT only, so picking a new option replaces the
        // old one explicitly.
        if (!getSelectionState().isMultiSelect()) {
          //not a multi selection, so the previous selection
          //might need to be replaced: offer SELECT
          clearCommands();
          removeCommand(Commands.confirmCommand);
          removeCommand(Commands.DOWN);
          removeCommand(Commands.cancelCommand);
          removeCommand(Commands.helpCommand );
          removeCommand(Commands.menuCommand);
          addCommand(Commands.UP );
          addCommand(Commands.okCommand);

        } else {
          clearCommands();
          removeCommand(Commands.okCommand );
          removeCommand(Commands.UP );
          addCommand(Commands.confirmCommand );
          addCommand(Commands.DOWN);
          addCommand(Commands.cancelCommand);
          addCommand(Commands.helpCommand );
          addCommand(Commands.menuCommand );
        }
      } else if (isInScrollArea(item)) { //cursor is over scrollable region of a checkbox item
        removeCommand(Commands.confirmCommand);
        removeCommand(Commands.DOWN);

        addCommand(Commands.confirmCommand);
        addCommand(Commands.cancelCommand);
        addCommand(Commands.helpCommand);
        addCommand(Commands.menuCommand);

      } else { //cursor is over the description portion
        removeCommand(Commands.okCommand);
        removeCommand(Commands.DOWN);
        removeCommand(Commands.confirmCommand);

        addCommand(Commands.confirmCommand);
        addCommand(Commands.cancelCommand);
        addCommand(Commands.helpCommand);
        addCommand(Commands.menuCommand);
      }
    }
  }

//------------------------------------------------------------------------
  public void visitItem(Widget item) {
    Logger.info("itemStateChanged(" + item + ")" + " item instanceof ChoiceGroup? " + (item instanceof ChoiceGroup));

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
        // Order matters: the title is saved into the current entity before saveChanges2 builds
        // value sets from it, and saveChanges2 clears itemIndexes before the upload thread starts.
        saveTitle();
        saveChanges2();
        saveAndExit();

    } else if (command == Commands.CONFIRM) {
      super.isMoveAllowed(-5, 8);

    } else if (command == Commands.UP) {
      super.isMoveAllowed(-6, 8);

    } else if (command == Commands.DOWN) {
      super.isMoveAllowed(-6, 8);

    } else if (command == Commands.CLEAR_TEXT) {
      clearTextField();

    } else if (command == Commands.ADD_ENTRY) {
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


  /**
   * Parent Form commandAction
   * @param command Command
   * @param displayable Displayable
   */
  public void commandAction(Command command, Displayable displayable) {

    Logger.info("commandAction() " + command.getLabel() + "," + displayable + ")");

    //catch any uncaught exceptions
    try {

    // Help and menu screens send their commands here too, so their source is checked before the
    // command alone.
    if (displayable == helpScreen) {
      if (command == Commands.confirmCommand) {
        updateCommands(getFocusedItem());
        screenHost.getMidlet().showDisplayable(this);
      } else { //EXIT - open help page on browser, then close

       try {
        // Quits only when the platform reports that the request needs the midlet to exit first.
        if (screenHost.getMidlet().platformRequest(
                "http://portal.example/r/photoalbum/?p=Help&amp;t=Main")) {
          log.info("CommandAction EXIT nustExit is TRUE in metadata");
          screenHost.getMidlet().exitApplication();

        }
      }
      catch (ConnectionNotFoundException e) {
        log.error("CommandAction _fHelp " + e.toString());
      }
      catch (SecurityException e) {
        log.error("CommandAction _fHelp " + e.toString());
      }
     }
    } else if (displayable == menuScreen) {
      if (command == Commands.exitCommand) {
        updateCommands(getFocusedItem());
        screenHost.getMidlet().showDisplayable(this);
      } else if (command == Commands.EXIT) {
        log.info("chiamo EXIT da _lfMenu metadata");
        screenHost.getMidlet().exitApplication();
      }
    } else if (command == Commands.cancelCommand) {
                  // After reset the media list is null, so this form must not be shown again
                  // without being rebuilt.
                  reset();

                  screenHost.setState(0);

    } else if (command == Commands.EXIT) {
      // The upload runs off the UI thread so the command handler returns at once.
      new Thread() {
        public void run() {
          ModelFacade.getInstance().uploadPhotoalbumEntities();
        }
      }.start();

      alertForm.commandAction(AlertType2.DISMISS, null);

      screenHost.setState(0);

      //Reset VALUES
      reset();


    } else if (command == Commands.exitCommand) { //cancel
      alertForm.commandAction(AlertType2.DISMISS, null);

    } else if (command == Commands.UP) { // up for choicegroups
      super.isMoveAllowed(-6, 8);
      if (getFocusedItem() instanceof ChoiceGroup) {
        updateCommands((ChoiceGroup) getFocusedItem());
      }
    } else if (command == Commands.DOWN) { // down
      super.isMoveAllowed(-6, 8);
      if (getFocusedItem() instanceof ChoiceGroup) {
        updateCommands((ChoiceGroup) getFocusedItem());
      }
    } else if ((command == Commands.confirmCommand) || (command == Commands.confirmCommand)) {
                saveTitle();
                saveChanges2();
                saveAndExit();

    } else if (command == Commands.helpCommand) { // load help screen
      screenHost.getMidlet().showDisplayable(getHelpScreen());

    } else if (command == Commands.okCommand) { //select
      if (alertForm != null) {
        alertForm.commandAction(AlertType2.DISMISS, null);
      }

      if (getFocusedItem() instanceof ChoiceGroup) {
        ChoiceGroup cg = (ChoiceGroup) getFocusedItem();

        super.isMoveAllowed(-7, 8);
        updateCommands(cg);
      }

    } else if (command == Commands.menuCommand) { //menu
        screenHost.getMidlet().showDisplayable(getMenuScreen());

    }

    } catch (Exception e) {
      log.error("Displayable commandAction exception " + e.toString());
      e.printStackTrace();
    }
  }

//------------------------------------------------------------------------
  private void clearTextField() {
    int index = getFocusedIndex();
    Widget item = getFocusedItem();

    if (item instanceof InputField) {
      InputField itf = (InputField) item;

      // The field is set again at its index so the form repaints with the cleared text.
      itf.setText3(null);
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
    public void handle(Object source, int code, Object data) {
        // Preview navigation: the title of the entity being left is saved before currentIndex
        // moves.
        if (source == detailsView) {
            if (detailsUpdater != null) {
                detailsUpdater.cancel();
            }
            //save data from last entity
            saveTitle();

            //change current index
            moveCurrentIndex(code);

            //set title data for new entity
            if (getItemIndex("title") > 0) {
                MediaEntity me = (MediaEntity) mediaItems.elementAt(currentIndex);
                String strTitleDefault = getTitleText();
                InputField txtTitle = (InputField) getItem(getItemIndex("title"));
                txtTitle.setText3(strTitleDefault);

                //refresh screen
                int pos = getItemIndex("title");
                if ((pos >= 0) && (pos < getItemCount())) {
                    setItem(pos, txtTitle);
                }

                // The shown default becomes the caption at once, so later defaults return this
                // caption.
                me.setCaption(strTitleDefault);
                ModelFacade.getInstance().putEntity(me);
            }

            showMediaDetails(currentIndex);

        } else if (source == detailsUpdater) {
            // Loader results: on 200 data is an Object[] whose element 1 is the thumbnail; on 400
            // the text the loader hands in element 0 replaces the caption.
            if (code == 200) {
                Object[] res = (Object[]) data;
                Image img = (Image) res[1];
                detailsView.setPreviewImage(img);
            } else {
                if (code == 400) {
                  String msg = (String) ((Object[]) data)[0];
                    detailsView.setCaption(msg);

                }
            }
        }
    }

    /**
     * Save the title field in the current media entity.
     */
    private void saveTitle() {
        if (getItemIndex("title") > 0) {
            MediaEntity me = (MediaEntity) mediaItems.elementAt(currentIndex);

            me.setCaption(((InputField) getItem(getItemIndex("title"))).getText());
            ModelFacade.getInstance().putEntity(me);
        }
    }

    /**
     * metaType 200 builds an empty set with the stored visibility IDs, 201 takes the stored
     * settings plus those IDs, 202 takes the stored flags. 201 and 202 may return null, which
     * makes the add* methods add nothing.
     */
    private UploadValueSet buildValueSet() {

     UploadValueSet toReturn = null;
     int metaType = screenHost.getModel().getSettings2().mediumThumbSize;
     String destinId = screenHost.getModel().getCurrentDestination2().getDestination();

     UploadValueSet destinSet = new UploadValueSet();

     switch (metaType) {
       case 200:
         destinSet.setVisibilityIds(loadValueSetStrings(destinId));
       toReturn =  destinSet;

       break;

       case 201:
         destinSet = screenHost.getModel().getDestinationSettings(destinId);
       destinSet.setVisibilityIds(loadValueSetStrings(destinId));
       toReturn =  destinSet;

       break;

       case 202:

       toReturn =  screenHost.getModel().getDestinationFlags(destinId);
       break;

       default:
       toReturn =  destinSet;
       break;
     }
     return toReturn;
    }

    /**
     * Load from the model the visibility IDs stored for the given
     * destination service.
     *
     * @param destinServiceId String
     * @return String[] the visibility IDs, or an empty array if none are stored
     */
    private String[] loadValueSetStrings(String destinServiceId) {
      UploadValueSet uvs = screenHost.getModel().getDestinationSettings(destinServiceId);

      if (uvs == null) {
        // An empty array, not null, so callers can always loop over the result.
        return new String[] {};
      } else {
        return uvs.getVisibilityIds();
      }
    }

//------------------------------------------------------------------------
  public void loadMetaData() {

        // The value set and template must be loaded before the add* methods, which all return
        // early when either is null.
        metaValueSet = buildValueSet();
        metaTemplate = screenHost.getModel().getCurrentDestination2().
                getMetadata();

    addTitleField();
    addDescriptionField();
    addVisibilityChoice();
    addMetaGroups();
  }

//------------------------------------------------------------------------
    private void addTitleField() {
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

        String title = getTitleText();

        txtTitle.setText3(title);
        int iadd = append(txtTitle);
        // The stored index comes from append, so these lookups stay valid only while items aren't
        // inserted or removed before them.
        itemIndexes.put(metaTemplate.getTitleId(), new Integer(iadd));
    }

    private String getTitleText() {
        MediaEntity me = (MediaEntity) mediaItems.elementAt(currentIndex);
        return getDefaultTitle(me);
    }

    /**
     * Precedence, lowest to highest: entity display name, template title, entity caption, value
     * set title. Blank or whitespace-only values are passed over.
     */
    private String getDefaultTitle(MediaEntity me) {
        String title = me.getLongDisplayName();
        String metaTemplateTitle = metaTemplate.getTitleValue();

        if (metaTemplateTitle != null && !metaTemplateTitle.trim().equals("")) {
            //from metaTemplate
            title = metaTemplateTitle;
        }
        String entityTitle = me.getCaption();
        if (entityTitle != null && !entityTitle.trim().equals("")) {
            //an entered title
            title = entityTitle;
        }
        if (metaValueSet != null) {
            String destTitle = metaValueSet.getTitle();
            if (destTitle != null && !destTitle.trim().equals("")) {
                title = destTitle;
            }
        }
        return title;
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

        txtDescription.setText3(metaValueSet.getDescription());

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
            visibilityChoice.setSelectedFlags(visibilityStates);

            int iadd = append((Widget) visibilityChoice);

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

              TextItem lblAction = new GroupActionLabel(actions[i].getActionLabel());

                lblAction.setListener(this);

                String[] groupValues = findGroupValues(actions[i].getId());

                //create a group  ActionBar (list of editable fields)
                groups[i] = createGroup(lblTotal, lblAction, groupValues);
                int iadd = append((Widget) groups[i]);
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

  public void saveChanges2() {
      int listSz = mediaItems.size();

    // cycle through the list of selected media and store the currently
    // displayed data in the value set of each media entity.

    for (int j = 0; j < listSz; j++) {

      MediaEntity me = (MediaEntity) mediaItems.elementAt(j);

      try {

      if (screenHost.getModel().getEntityStatus(me.getLocator()) == 2) {
        screenHost.getModel().setEntityStatus(me.getLocator(), 1);
      }
      //create a UploadValueSet and store it in the MediaEntity
      UploadValueSet uploadValueSet = createUploadValueSet(me);

      String destinId = ModelFacade.getInstance().getCurrentDestination2().getDestination();
      screenHost.getModel().setDestinationFlags(uploadValueSet, destinId);
      me.getCurrentEntry().setType(uploadValueSet);
      ModelFacade.getInstance().putEntity(me);

      } catch (Exception e) {
        log.error("saveChanges() error " + e.toString());
      }

    } //for each media entity

    // The indexes are cleared only after every entity has been processed, since
    // createUploadValueSet reads them for each.
    itemIndexes.clear();

  }


  private void saveAndExit() {
    Thread t = new Thread() {
      public void run() {
        // Back to the gallery first and the upload a second later, as startJsr211Upload does: an
        // alert raised by the server's first answer then comes over the "upload started" alert.
        ((ApiRequest) screenHost).setInitialized(true);
        screenHost.setState(0);
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        ModelFacade.getInstance().uploadPhotoalbumEntities();
      }
    };
    t.start();
  }

//------------------------------------------------------------------------
    /**
     * Updates the entity's existing value set with the values in this screen.
     *
     * @param me  MediaEntity the media entity on which processing occurs
     * @return UploadValueSet the updated value set
     */
    private UploadValueSet createUploadValueSet(MediaEntity me) {
        // The entity's existing value set is changed in place and returned, not a new copy.
        UploadValueSet valueSet = (UploadValueSet) me.getCurrentEntry().getType();

        // Only the shown entity takes the title typed in the field; the others get their default
        // title.
        if (me.equals(mediaItems.elementAt(currentIndex))) {
            //current entity
            if (getItemIndex("title") != -1) {
                InputField itf = (InputField) getItem(getItemIndex("title"));

                // A blank field falls back to the default title, so an entity never saves an empty
                // title.
                valueSet.setTitle2(itf.getText().trim().equals("") ? getDefaultTitle(me) : itf.getText());
            }
        } else {
            //other entity
            Logger.error("createUploadMediaValueSet() me=" + me);
            Logger.error("createUploadMediaValueSet() me.getTitle()=" + me.getCaption());
            valueSet.setTitle2(getDefaultTitle(me));

            Logger.error("createUploadMediaValueSet()" +
                              "after me.getTitle()=" + me.getCaption());
        }

        //description
        if (getItemIndex("description") != -1) {
            InputField itf = (InputField) getItem(getItemIndex("description"));

            valueSet.setDescription(itf.getText());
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
        Enumeration keys = itemIndexes.keys();

        Vector vTagValSet = new Vector(itemIndexes.size());

        String key = "";
        Widget groupItem;
        TagValueSet tagValueSet;
        int itemIndex;

        while (keys.hasMoreElements()) {

            key = (String) keys.nextElement();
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

        TagValueSet[] arrTagValSet = new TagValueSet[vTagValSet.size()];

        if (vTagValSet.size() > 0) {
            vTagValSet.copyInto(arrTagValSet);
        }
        valueSet.setTagValueSets(arrTagValSet);

        return valueSet;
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

//------------------------------------------------------------------------
    private void showMediaDetails(int current) {
        MediaEntity me = (MediaEntity) mediaItems.elementAt(current);

        //--- DETAILS
        if (detailsView == null) {
            detailsView = new MediaPreviewItem();
            // The preview uses left and right only; up and down go on to the form's fields.
            detailsView.passThrough = true;
            detailsView.addListener(this);
            detailsView.setTotal(mediaItems.size());
        }
        detailsView.setPosition(current + 1);
        // Quality is divided by 1024 with integer division, e.g. 5000 shows as 4.
        detailsView.setCaption((me.getQuality() / 1024) + " " +
                                    Strings.get(208) + ",\n"
                                    + me.getDateString());

        //thumbnail
        if (detailsUpdater == null) {
            LoaderConfig conf = new LoaderConfig(detailsView
                                                       .getThumbWidth(),
                    detailsView.getThumbHeight());

            detailsUpdater = new MediaLoaderThread(conf);
            detailsUpdater.setListener(this);
            new Thread(detailsUpdater).start();
        }

        //update data to loader
        Logger.info("MetaDataForm startUpdateMediaDetailsView method");
        detailsUpdater.enqueue(new String[] {me.getLocator()});
    }

//------------------------------------------------------------------------
    public void moveCurrentIndex(int code) {

        int listSz = mediaItems.size();

        // Code 0 steps forward and code 1 back, each wrapping at the ends. E.g. with 3 items,
        // index 2 forward gives 0 and index 0 back gives 2; other codes leave the index as it is.
        if (code == 0) {
            if (currentIndex < (listSz - 1)) {
                currentIndex += 1;
            } else {
                currentIndex = 0;
            }
        } else if (code == 1) {
            if (currentIndex > 0) {
                currentIndex -= 1;
            } else {
                currentIndex = (listSz - 1);
            }
        }
    }

  private boolean removeLastEntry() {

    ActionBar ab = (ActionBar) getFocusedItem();

    //past the last element: this is the group only and we're done
    if (isPastEnd(ab)) {
      return true;
    } else if (isInScrollArea(ab)) {
      // getFocusIndex is assumed to be at least 1, because the entry before it is read.
      int cnt = ab.getFocusIndex();

      Widget w = ab.getEntry(cnt - 1);

      if (w instanceof InputField) {
        ab.removeEntry(w);
        return true;
      }
    }

    return false;
  }

  /**
   * An ActionBar with no focused entry is judged by its first entry, which is the total label.
   */
  private boolean hasCommands(Object item) {
    if (item == null) return false;

    if (item instanceof MediaPreviewItem) {
      return true;

    } else if (item instanceof ImageTextItem) {
      return true;

    } else if (item instanceof ActionBar) {

      if (((ActionBar) item).getFocusIndex() < 0) {
        return hasCommands( ( (ActionBar) item).getEntry(0));

      } else {
        return hasCommands( ( (ActionBar) item).getFocusedEntry());
      }
    } else if (item instanceof BaseCustomItem) {
      return hasCommands((BaseCustomItem) item);
    }
    return false;
  }

  private String getChoiceLabel(int index) {
    return (String) choiceLabels.elementAt(index);
  }

  private DestinationForm2 getHelpScreen() {
      if (helpScreen == null) {
        String dscr = Strings.get(175);
        if (groups != null) {
            dscr = Strings.get(100);
        }

        // Built once and cached, so the text picked from groups at first use stays for later
        // calls.
        helpScreen = new AlertForm(null, Layout.HELP_SCREEN);


        TextItem txt = new TextItem(null,
                                          dscr,
                                          0,
                                          null);

        helpScreen.addItem(txt, Layout.HELP_TEXT);

        helpScreen.addCommand(Commands.confirmCommand);
        helpScreen.setCommandListener(this);
      }

        return helpScreen;
  }

  private DestinationForm2 getMenuScreen() {
        String loginMsg = Strings.get(58);
        if (screenHost.getModel().getSyncManager().isBusy() == true) {
            loginMsg = Strings.get(47);
        }

        // Rebuilt on every call so the text follows the current login state.
        menuScreen = new AlertForm(null, Layout.MENU_SCREEN);


        TextItem txt = new TextItem(null,
                                          loginMsg,
                                          0,
                                          null);

        menuScreen.addItem(txt, Layout.MENU_TEXT);

        menuScreen.addCommand(Commands.EXIT);
        menuScreen.addCommand(Commands.exitCommand);
        menuScreen.setCommandListener(this);

        return menuScreen;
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
    private class GroupActionLabel extends TextItem {
        GroupActionLabel(String text) {
            super(null, text, 2, Layout.ACTION_LABEL);
        }
    }
}
