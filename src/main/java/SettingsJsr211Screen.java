/*
 * Edits two stored remember modes, one for photos (the screen group) and one for videos, each
 * shown as a heading, a destination label and a popup choice group. initMetaData builds each group
 * from its stored mode: 600 gives a two-entry popup with entry 0 selected, any other value a
 * one-entry popup holding only entry 1 of choiceLabels. Item changes reach updateSelection, which
 * tracks the selected indexes, the label texts and dataChanged. saveChanges maps the selections
 * back to 600 or 601 and persists the settings; the command handlers call it where needed and then
 * return to the parent controller through startController.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

/**
 * SettingsJsr211Screen provides a form for configuring the JSR 211 settings for screens and videos.
 *
 */
public class SettingsJsr211Screen extends AbstractSettingsForm implements ItemListener {
    
    private  Logger logger = Logger.getLogger("SettingsJSR211ScreenForm");
    
    private SettingsController parent;
    
    private ChoiceGroup screenChoice;
    private ChoiceGroup videoChoice;
    
    private TextItem screenLabel;
    private TextItem videoLabel;
    
    /**
     * Last selected indexes, set by initMetaData and updateSelection; a group whose selection
     * differs from these counts as a change.
     */
    private int videoIndex;
    private int screenIndex;
    
    /**
     * Static, so shared by every instance and reset by each constructor; a one-entry group shows
     * only entry 1.
     */
    private static String[] choiceLabels;

    /**
     * Alert whose commands commandAction also handles; the confirm branch compares the displayable
     * with it to tell an alert confirm from a form save.
     */
    private AlertScreen form;


    public SettingsJsr211Screen(SettingsController parent, String title) {
        super(title);
        logger.setLevel(LogLevel.levelInfo);
        logger.info("SettingsJSR211ScreenForm(" + parent + "," + title + ")");
        
        this.parent = parent;
        addCommand(Commands.confirmCommand); // save; MENU and BACK come with the base form
        // Read here, before initScreen builds the choice groups from them.
        choiceLabels = new String[]{Strings.get(152), Strings.get(168)};
        
        initScreen();
    }

    
    public void commandAction(Command c, Displayable s) {
        
        if (c == Commands.screenCommand) {
            logger.info("commandAction() YES");

            // Yes on the alert restores this form's confirm and cancel commands, then saves; the
            // alert is dismissed and control returns only if saveChanges does not throw.
            form.removeCommand(Commands.screenCommand);
            form.removeCommand(Commands.secondaryBackCommand);
            addCommand(Commands.confirmCommand);
        	addCommand(Commands.cancelCommand);

            try{
                saveChanges();
                form.commandAction(AlertScreen.DISMISS, null);
                dataChanged = false;
                parent.startController();
            }catch(Exception e){
                logger.error("unable to save changes " + e.toString());
            }
            
        } else if (c == Commands.secondaryBackCommand) {
            logger.info("commandAction() NO");  
            // No on the alert does the same command restore but dismisses without saving.
            form.removeCommand(Commands.screenCommand);
            form.removeCommand(Commands.secondaryBackCommand);
            addCommand(Commands.confirmCommand);
        	addCommand(Commands.cancelCommand);
            form.commandAction(AlertScreen.DISMISS, null);
            parent.startController();
            
        } else if (c == Commands.confirmCommand) {
            logger.info("commandAction() SAVE");  

        	// A confirm issued from the alert dismisses it and returns without saving.
        	if(s == form)
        	{
                form.removeCommand(Commands.confirmCommand);
            	addCommand(Commands.confirmCommand);
            	addCommand(Commands.cancelCommand);
            	form.commandAction(AlertScreen.DISMISS, null);
            	parent.startController();
            	return;
        	}
        	
            try{
                saveChanges();
                dataChanged = false;
                // The screen closes only when saving succeeds; on failure it stays with its
                // commands.
                removeCommand(Commands.confirmCommand);
                removeCommand(Commands.cancelCommand);
                parent.startController();
            }catch(Exception e){
                logger.error("unable to save changes " + e.toString());
            }
            
        } else if (c == Commands.cancelCommand) {
            logger.info("commandAction() CANCEL");               
            // Cancel returns to the controller without calling saveChanges.
            removeCommand(Commands.confirmCommand);
            removeCommand(Commands.cancelCommand);        
            parent.startController();
            
         } else if (c == Commands.exitCommand) {
            // Back returns without saving, whatever dataChanged holds; the value is only logged.
            logger.info("commandAction() BACK _dataChanged? " + dataChanged);  
            parent.startController();
            
        }
    }
    
    public void visitItem(Widget item) {
    	logger.info("itemStateChanged(" + item + ")");  
		// Every change closes the popup state first; the cast requires the changed item to be a
		// ChoiceGroup.
		popupActive = false;
		commitChoice((ChoiceGroup)item);
    }

	public void commitChoice(ChoiceGroup item) 
	{
		logger.info("handleChoiceChange(" + item + ")");
		
		// Overwritten on each call rather than accumulated, so an event that moves no selection
		// clears an earlier true.
		dataChanged = updateSelection();
    }

	public void refreshChoiceGroup(ChoiceGroup item) 
	{
    	// Only the video group scrolls; an open popup gives a zero or negative scroll, a closed
    	// one a scroll of 0.
    	if(item == videoChoice)
    	{
    		int sign = popupActive?-1:1;
    		int height = item.getItemFont(0).getHeight() + 8;
    		int scroll = 0;
    		if(sign < 0)
    		{
    			// scroll up so that the opened popup fits on the screen
    			scroll = actionBar.getViewportHeight() - item.popupHeight - (item.rowHeight + 8)*item.getItemCount();
    			
    			// Clamped so the value is never positive; e.g. a 200 viewport, a 60 popup and two
    			// rows of 20 give 200 - 60 - 56 = 84, clamped to 0, while a 100 viewport gives
    			// -16.
    			if(scroll > 0)
    				scroll = 0;
    			
    			logger.info("handlePopUp() popupActive? " + popupActive + " scroll " + scroll);
    		}
    		else
    			logger.info("handlePopUp() popupActive? " + popupActive + " scroll " + scroll);

    		CommandUtil.scrollContentTo(this, scroll);
    	}
	}
    
    /**
     * Returns true only when either selection differs from the stored indexes, and stores the new
     * ones. The destination label shows only for a non-empty name when its choice is off: index 0
     * of the two-entry popup (the one-entry popup holds "on" alone).
     */
    public boolean updateSelection()
    {
    	if(screenIndex == screenChoice.getSelectedIndex() &&
    	   videoIndex == videoChoice.getSelectedIndex())
    	{
    		return false;
    	}
    	else
    	{
    		screenIndex = screenChoice.getSelectedIndex();
    		videoIndex = videoChoice.getSelectedIndex();
    	
	        String screenDestinationName = parent.getModel().getDestinationName(parent.getModel().getSettings().getPhotoDefaultDestination());
	        // When this test fails the label keeps its previous text and only its hidden flag
	        // changes; the text is refreshed from the current destination only inside this branch.
	        if((screenDestinationName != null)
	                && !screenDestinationName.equals("")
	                && screenIndex != 1 && screenChoice.getItems().length != 1)
	        {
	        	screenLabel.setValue(Strings.get(238) + 
	        						 screenDestinationName);
	        	screenLabel.setHidden(true);
	        }
	        else
	        {
	        	screenLabel.setHidden(false);
	        }
	        
	        // Same rule for the video group and the video destination.
	        String videoDestinationName = parent.getModel().getDestinationName(parent.getModel().getSettings().getVideoDefaultDestination());
	        if((videoDestinationName != null)
	                && !videoDestinationName.equals("")
	                && videoIndex != 1 && videoChoice.getItems().length != 1)
	        {
	        	videoLabel.setValue(Strings.get(238) + 
	        						videoDestinationName);
	        	videoLabel.setHidden(true);
	        }
	        else
	        {
	        	videoLabel.setHidden(false);
	        }
	        
	        return true;
    	}	        
    }


    /**
     * Initializes the screen.
     */
    public void initScreen() {
        logger.info("initScreen()");
        // Rebuilds the form content from scratch; initMetaData then builds each choice group only
        // while its field is still null.
        deleteAll();
        append(separatorImage);
        append(new TextItem(null, Strings.get(221), Item.PLAIN), Layout.PLAIN_TEXT);
        append(separatorImage);

        // The form order is separator, intro text, separator, then each group's heading, label and
        // popup.
        initMetaData();

        setItemListener(this);
    } // initScreen



    public void initMetaData() {

        //check jsr screen state
        int jsr211ScreenState = parent.getModel().getSettings().getPhotoRememberMode();
        logger.info("initMetaData() jsr211ScreenState = " + jsr211ScreenState);
        
		// Built only while the field is null; on later calls the existing group is only
		// invalidated.
		if(screenChoice == null)
		{
	        append(new TextItem(null, Strings.get(210)), Layout.HEADING);
	        
	        
	        String screenDestinationName = parent.getModel().getDestinationName(parent.getModel().getSettings().getPhotoDefaultDestination());
	        screenLabel = new TextItem(null, Strings.get(238) + 
	        							screenDestinationName, Layout.PLAIN_TEXT);
	        
	        // Only a null or empty name calls setHidden(false) here; a named destination keeps the
	        // TextItem's initial hidden state unless mode 601 changes it below.
	        if(screenDestinationName == null || screenDestinationName.equals(""))
	        {
	        	screenLabel.setHidden(false);
	        }
	        
	        append(screenLabel);
	
			screenChoice = new ChoiceGroup(null, Choice.POPUP, Layout.CHOICE_GROUP);
	        
	        
	        boolean[] defaultChoices = {false, false};
	        
	        // Only 600 sets flag 0, which selects the two-entry branch below; 601 and unknown
	        // values both take the one-entry branch.
	        if(jsr211ScreenState == 600)
	        {
	            defaultChoices[0] = true;
	            logger.info("initMetaData() State==JSR211SCREEN_OFF");
	        }
	        else if(jsr211ScreenState == 601)
	        {
	        	screenLabel.setHidden(false);
	            defaultChoices[1] = true;
	            logger.info("initMetaData() State==JSR211SCREEN_ON");
	        }
	        else
	        {
	            logger.info("initMetaData() State==UNKNOWN");
	        }
	    	
	        if(defaultChoices[0])
	        {
	        	// screenIndex ends as the index of the true flag, which in this branch is always
	        	// 0.
	        	for(int i=0; i<choiceLabels.length; i++)
				{
					ChoiceItem ci = new ChoiceItem(choiceLabels[i], null, Choice.POPUP, Layout.CHOICE_ITEM);
					screenChoice.insertItem(i, ci);
					
					if(defaultChoices[i])
	        		{
	        			screenIndex = i;
	        		}
				}
	        }
	        else
	        {
	        	// The single entry is entry 1 of choiceLabels at index 0, which saveChanges maps
	        	// to 601 through its item count check.
	        	ChoiceItem ci = new ChoiceItem(choiceLabels[1], null, Choice.POPUP, Layout.CHOICE_ITEM);
				screenChoice.insertItem(0, ci);
        		
				screenIndex = 0;
				// The flags are replaced by a one-element array to match the single entry.
				defaultChoices = new boolean[]{true};
	        }
	        screenChoice.setSelectedFlags(defaultChoices);
	    
	        append(screenChoice);
		}
		
		screenChoice.invalidate();
        
        
        
        //check jsr211 video state
        int jsr211VideoState = parent.getModel().getSettings().getVideoRememberMode();
        
		// The video group is built by the same rules from the video remember mode, with its own
		// heading and destination label.
		if(videoChoice == null)
		{
			append(new TextItem(null, Strings.get(114)), Layout.HEADING);
			
	        String videoDestinationName = parent.getModel().getDestinationName(parent.getModel().getSettings().getVideoDefaultDestination());
	        videoLabel = new TextItem(null, Strings.get(238) + 
	        							videoDestinationName, Layout.PLAIN_TEXT);
	        
	        if(videoDestinationName == null || videoDestinationName.equals(""))
	        {
	        	videoLabel.setHidden(false);
	        }
	        
	        append(videoLabel);
	
			videoChoice = new ChoiceGroup(null, Choice.POPUP, Layout.CHOICE_GROUP);
	        
	        
	        boolean[] defaultChoices = {false, false};
	        
	        if(jsr211VideoState == 600)
	        {
	            defaultChoices[0] = true;
	            logger.info("initMetaData() State==JSR211SCREEN_OFF_FOR_VIDEO");
	        }
	        else if(jsr211VideoState == 601)
	        {
	        	videoLabel.setHidden(false);
	            defaultChoices[1] = true;
	            logger.info("initMetaData() State==JSR211SCREEN_ON_FOR_VIDEO");
	        }
	        else
	        {
	            logger.info("initMetaData() State==UNKNOWN");
	        }
	    	
	        if(defaultChoices[0])
	        {
	        	for(int i=0; i<choiceLabels.length; i++)
				{
					ChoiceItem ci = new ChoiceItem(choiceLabels[i], null, Choice.POPUP, Layout.CHOICE_ITEM);
					videoChoice.insertItem(i, ci);
					
					if(defaultChoices[i])
	        		{
	        			videoIndex = i;
	        		}
				}
	        }
	        else
	        {
	        	ChoiceItem ci = new ChoiceItem(choiceLabels[1], null, Choice.POPUP, Layout.CHOICE_ITEM);
				videoChoice.insertItem(0, ci);
        		
				videoIndex = 0;
				defaultChoices = new boolean[]{true};
	        }
	        videoChoice.setSelectedFlags(defaultChoices);
	    
	        append(videoChoice);
		}
		
		videoChoice.invalidate();
        
    } // initMetaData

    
    
    
    public int getFallbackIndex() {

        // Derived by subtracting 600 from the stored state; a stored 601, for example, gives 1.
        return  parent.getModel().getSettings().getPhotoRememberMode() - 600;
    }


    
    public void saveChanges() throws Exception {

        // Index 0 stores 600 only in a two-entry group, since a one-entry group holds the on entry
        // at index 0; any other index leaves the mode unchanged.
        switch(screenChoice.getSelectedIndex()) {
            case 0: //off
                if(screenChoice.getItems().length == 1)
				{
					parent.getModel().getSettings().setPhotoRememberMode(601);
				}
				else
				{
					parent.getModel().getSettings().setPhotoRememberMode(600);
				}
                break;
            case 1: //on
                parent.getModel().getSettings().setPhotoRememberMode(601);
                break;
        }
        
        switch(videoChoice.getSelectedIndex()) {
        	case 0: //off
        		if(videoChoice.getItems().length == 1)
				{
					parent.getModel().getSettings().setVideoRememberMode(601);
				}
				else
				{
					parent.getModel().getSettings().setVideoRememberMode(600);
				}
				break;
			case 1: //on
				parent.getModel().getSettings().setVideoRememberMode(601);
				break;
        	}
			// Saved once after both modes are set; an exception here or above reaches
			// commandAction, which then skips returning to the controller.
			parent.getModel().saveSettings();
        logger.info("saveChanges() _parent.getModel().getSettings()._jsr211Screen="+parent.getModel().getSettings().getPhotoRememberMode());
    } // saveChanges

    
}
