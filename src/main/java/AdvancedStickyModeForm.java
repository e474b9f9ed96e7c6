/*
 * Settings form that lets the user pick one of three sticky mode options in a choice group and
 * stores the choice in the model's settings. The constructor builds the screen once. initOptions
 * pre-selects the option whose index equals the stored stickyMode minus 200 and records it in
 * selectedIndex. Selection changes go through visitItem to commitChoice, which updates dataChanged
 * through isDataChanged. Confirming from the form calls saveChanges, which maps index 0, 1 or 2
 * back to 200, 201 or 202 and persists the settings. The handled commands then return control to
 * the parent controller through startController.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * AdvancedStickyModeForm.java
 * Contains code to display different options for stickymode options.
 **/
public class AdvancedStickyModeForm extends AbstractSettingsForm implements  ItemListener {
    private Logger log = null;
    private SettingsController parent;
    
    private ChoiceGroup choiceGroup;
    /**
     * Baseline for change detection: set from the stored setting in initOptions and moved to the
     * current selection by isDataChanged.
     */
    private int selectedIndex;
    private AlertScreen screen;
    
    /**
     * Option labels in index order; label i corresponds to the stickyMode value 200 + i in
     * initOptions and saveChanges.
     */
    private final static String[] optionLabels = new String[] {
        Strings.get(203), Strings.get(172), Strings.get(41)
    };
    
    public AdvancedStickyModeForm(SettingsController controller, String label) {
        super(label);
        this.log = Logger.getLogger("SettingsStickyModeForm");
        
        Logger.setLevel(LogLevel.levelInfo);
        Logger.info("SettingsStickyModeForm(" + controller + "," + label +")");
        parent = controller;
        addCommand(Commands.confirmCommand); // save; MENU and BACK come with the base form
        
        // Must run after parent is assigned, because initOptions reads the stored setting through
        // parent.
        initScreen();
        
    }
    
    /**
     * Dispatches on command identity; commands other than the five checked here are ignored.
     */
    public void commandAction(Command cmd, Displayable dis) {
        if (cmd == Commands.screenCommand) {
            Logger.info("commandAction() YES");
            screen.removeCommand(Commands.screenCommand);
            screen.removeCommand(Commands.secondaryBackCommand);
            addCommand(Commands.confirmCommand);
            addCommand(Commands.secondaryBackCommand);
            try {
                // If saving throws, the rest of this block is skipped, so the alert is not given
                // its select command, dataChanged stays set and the controller is not restarted.
                saveChanges();
                screen.commandAction(AlertScreen.selectCommand, null);
                dataChanged = false;
                parent.startController();
            } catch (Exception ex) {
                Logger.error("unable to save changes " + ex.toString());
            }
            
        } else if (cmd == Commands.secondaryBackCommand) {
            Logger.info("commandAction() NO");
            screen.removeCommand(Commands.screenCommand);
            screen.removeCommand(Commands.secondaryBackCommand);
            
            addCommand(Commands.confirmCommand);
            addCommand(Commands.cancelCommand);
            
            screen.commandAction(AlertScreen.selectCommand, null);
            parent.startController();
            
        } else if (cmd == Commands.confirmCommand ) {
            Logger.info("commandAction() OK");
            
            // The confirm command can come from the alert screen or from this form; only the
            // form's own confirm saves.
            if (dis == screen) {
                screen.removeCommand(Commands.confirmCommand);
                addCommand(Commands.confirmCommand);
                addCommand(Commands.cancelCommand);
                
                screen.commandAction(AlertScreen.selectCommand, null);
                parent.startController();
            } else {
                removeCommand(Commands.confirmCommand);
                removeCommand(Commands.cancelCommand);
                try {
                    saveChanges();
                    dataChanged = false;
                } catch (Exception ex) {
                    Logger.error("unable to save changes " + ex.toString());
                }
                // The controller restarts whether or not the save succeeded; a failed save only
                // skips clearing dataChanged.
                parent.startController();
            }
        } else if (cmd == Commands.cancelCommand) {
            Logger.info("commandAction() CANCEL");
            parent.startController();
            
        } else if (cmd == Commands.exitCommand) {
            Logger.info("commandAction() BACK data changed? " + dataChanged);
            // Exit does not save; dataChanged is only logged before control returns to the
            // controller.
            parent.startController();
        }
        
        
    }
    
    /**
     * This method() is called every time a within-list item changes its state.
     **/
    public void visitItem(Widget w) {
        Logger.info("itemStateChanged(" +w + ")");
        // With popupActive cleared, a later refreshChoiceGroup call scrolls to offset 0.
        popupActive = false;
         // The widget is cast to ChoiceGroup, so only choice groups may be reported to this
         // listener.
         commitChoice((ChoiceGroup)w);
        
    }
    
    /**
     * This method handles the changes on a choice field.
     *
     * @param cg the item that triggered the event.
     */
    public void commitChoice(ChoiceGroup cg) {
        Logger.info("handleChoiceChange(" +  cg + ")");
        
        // isDataChanged also updates selectedIndex, so this call has a side effect and is not a
        // pure query.
        dataChanged = isDataChanged();
        
    }
    
     /**
      * When popupActive is set and the list would run past the viewport, content is scrolled up by
      * the overflow; otherwise it scrolls to 0. Example: offsetY 100, rowHeight 20, 3 items give
      * 100 + 28 * 3 = 184; with a viewport of 150 the offset is (150 - 100) - 84 = -34.
      */
     public void refreshChoiceGroup(ChoiceGroup cg) {
        if (cg == choiceGroup) {
            int s = 1;
            if (popupActive == true)
            {
                s= -1 ;
            }
            
            int offset = 0;
            if (s < 0) {
                if (cg.offsetY + (cg.rowHeight + 8) * cg.getItemCount() > actionBar.getViewportHeight()) {
                    offset = (actionBar.getViewportHeight() - cg.offsetY) - (cg.rowHeight + 8) * cg.getItemCount();
                }
            }
            CommandUtil.scrollContentTo(this, offset);
        }
    }
    
    /**
     * Verifies if data has changed since the last saveChanges() operation.
     *
     * @return true if data has changed
     */
    public boolean isDataChanged() {
        Logger.info("isDataChanged() _selectedIndex=" + selectedIndex);
        Logger.info("isDataChanged() _cgOptions.getSelectedIndex()=" + choiceGroup.getSelectedIndex());
        
        // Once a change is recorded it keeps being reported until a save clears dataChanged.
        if (this.dataChanged) {
            return true;
        }
        
        // Example: selectedIndex 0 and the user picks item 2, so the method returns true and
        // selectedIndex becomes 2. A second call with no further change returns false unless
        // dataChanged was set in between.
        if (selectedIndex != choiceGroup.getSelectedIndex()) {
            selectedIndex = choiceGroup.getSelectedIndex();
            Logger.info("isDataChanged() YES, now _selectedIndex=" + selectedIndex);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Returns the option index of the stored sticky mode setting.
     */
    public int getFallbackIndex() {
        int stickyModeSetting =parent.getModel().getSettings().stickyMode;
        // Example: a stored value of 202 gives index 2; values outside 200 to 202 give indexes
        // outside the three options.
        return stickyModeSetting - 200;
    }
    
    /**
     * Initializes the screen.
     */
    public void initScreen() {
        Logger.info("initScreen()");
        addItem(separatorImage);
        addItem(new TextItem(null, Strings.get(148), 0), Layout.LABEL_STYLE);
        addItem(new TextItem(null, Strings.get(37), 0), Layout.BODY_STYLE);
        addItem(separatorImage);
        addItem(new TextItem(null, Strings.get(278), 0), Layout.LABEL_STYLE);
        this.initOptions();
        setItemListener(this);
    }
    
    private void initOptions() {
        int stickyMode = parent.getModel().getSettings().stickyMode;
        
        // The group is built only once; later calls leave the existing group and its selection
        // unchanged.
        if (choiceGroup == null) {
            choiceGroup = new ChoiceGroup(null, 4, Layout.CHOICE_GROUP_STYLE) {
            };
            
            // de-select all choices
            boolean[] selectedFlags = new boolean[] {
                false, false, false
            };
            
            // add choices
            for (int i = 0; i < optionLabels.length; ++i) {
                ChoiceItem item = new ChoiceItem(optionLabels[i], null, 4, Layout.CHOICE_ITEM_STYLE);
                choiceGroup.insertItem(i, item);
                
                // Example: stickyMode 201 selects item 1. A value outside 200 to 202 selects
                // nothing and leaves selectedIndex at its previous value.
                if (i == stickyMode -200) {
                    selectedFlags[i] = true;
                    choiceGroup.setSelected(i, true);
                    selectedIndex = i;
                }
            }
            
            // The flags array marks the same single item already selected in the loop, or none at
            // all.
            choiceGroup.setSelectedFlags(selectedFlags);
            choiceGroup.setChoiceListener(this);
            Logger.info("initOptions() _selectedIndex=" + choiceGroup.getSelectedIndex());
            addItem(choiceGroup);
            
        }
    }
    
    /**
     * Stores the field's actual value.
     */
    public void saveChanges() throws Exception {
        try {
            // A selected index outside 0 to 2, such as -1 when nothing is selected, matches no
            // case and leaves the stored setting as it was.
            switch (choiceGroup.getSelectedIndex()) {
                case 0:
                     parent.getModel().setStickyMode(200);
                    break;
                case 1:
                     parent.getModel().setStickyMode(201);
                    break;
                case 2:
                     parent.getModel().setStickyMode(202);
                    break;
            }
        } catch (Exception ex) {
            // Failures while setting the value are logged and swallowed, so saveSettings still
            // runs.
            Logger.error("Could not set StickMode setting");
        }
        
        
        // saveSettings is outside the try, so its exceptions reach the caller, whose catch blocks
        // then skip clearing dataChanged.
        parent.getModel().saveSettings();
        Logger.error("saveChanges() _parent.getModel().getSettings()._stickyMode=" + parent.getModel().getSettings().stickyMode);
        
    }
    
    
}
