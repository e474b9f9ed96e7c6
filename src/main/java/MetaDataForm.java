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

    private int choiceIndex = -1;

    private FormScreen helpScreen;
    private FormScreen menuScreen;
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
        String destinContentId = ModelFacade.getInstance().getCurrentDestination().getDestination();
        int listSz = vCurr.size();

        for (int j = 0; j < listSz; j++) {

            // A fresh value set is built per entity, so a title set for one entity never carries
            // over to the next.
            metaValueSet = buildValueSet();

            MediaEntity me = (MediaEntity) mediaItems.elementAt(j);
            try {

            // An entity in status 2 is moved back to status 1 before its metadata is replaced; the
            // same step runs in saveChanges.
            if (host.getModel().getEntityStatus(me.getLocator()) == 2) {
              host.getModel().setEntityStatus(me.getLocator(), 1);
            }

            // Throws if the built value set has a null title; the catch below then logs it and
            // skips this entity only.
            if (metaValueSet.getTitle().equals("")) {
              // no title in the value set yet - use the entity's name
              metaValueSet.setTitle(me.getLongDisplayName());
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
                "http://portal.example/r/photoalbum/?p=Help&t=Main")) {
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

      alertForm.commandAction(AlertScreen.DISMISS, null);

      screenHost.setState(0);

      //Reset VALUES
      reset();


    } else if (command == Commands.exitCommand) { //cancel
      alertForm.commandAction(AlertScreen.DISMISS, null);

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
                saveChanges();
                saveAndExit();

    } else if (command == Commands.helpCommand) { // load help screen
      screenHost.getMidlet().showDisplayable(getHelpScreen());

    } else if (command == Commands.okCommand) { //select
      if (alertForm != null) {
        alertForm.commandAction(AlertScreen.DISMISS, null);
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
                txtTitle.setString(strTitleDefault);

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

            me.setCaption(((InputField) getItem(getItemIndex("title"))).getString());
            ModelFacade.getInstance().putEntity(me);
        }
    }

    /**
     * metaType 200 builds an empty set with the stored visibility IDs, 201 takes the stored
     * settings plus those IDs, 202 takes the stored flags. 201 and 202 may return null, which
     * makes the add* methods add nothing.
     */
    protected UploadValueSet buildValueSet() {

     UploadValueSet toReturn = null;
     int metaType = screenHost.getModel().getSettings().stickyMode;
     String destinId = screenHost.getModel().getCurrentDestination().getDestination();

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

    protected String getTitleText() {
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

  public void saveChanges() {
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

      String destinId = ModelFacade.getInstance().getCurrentDestination().getDestination();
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
                valueSet.setTitle(itf.getString().trim().equals("") ? getDefaultTitle(me) : itf.getString());
            }
        } else {
            //other entity
            Logger.error("createUploadMediaValueSet() me=" + me);
            Logger.error("createUploadMediaValueSet() me.getTitle()=" + me.getCaption());
            valueSet.setTitle(getDefaultTitle(me));

            Logger.error("createUploadMediaValueSet()" +
                              "after me.getTitle()=" + me.getCaption());
        }

        readFields(valueSet);

        return valueSet;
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
        detailsView.setCaption((me.getFileSize() / 1024) + " " +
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

  private FormScreen getHelpScreen() {
      if (helpScreen == null) {
        String helpText = Strings.get(175);
        if (groups != null) {
            helpText = Strings.get(100);
        }

        // Built once and cached, so the text picked from groups at first use stays for later
        // calls.
        helpScreen = new AlertForm(null, Layout.HELP_SCREEN);


        TextItem txt = new TextItem(null,
                                          helpText,
                                          0,
                                          null);

        helpScreen.addItem(txt, Layout.HELP_TEXT);

        helpScreen.addCommand(Commands.confirmCommand);
        helpScreen.setCommandListener(this);
      }

        return helpScreen;
  }

  private FormScreen getMenuScreen() {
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
}
