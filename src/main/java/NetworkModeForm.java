import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Settings form that picks between two network modes, stored as 100 and 101 and shown as choice
 * indexes 0 and 1.
 */
public class NetworkModeForm extends AbstractSettingsForm implements ItemListener {
	
	private Logger log4 = Logger.getLogger("SettingsHomeNetworkModeForm");
	
	/** alert view */ private AlertScreen screen;
	
	private SettingsController parent;
	private ChoiceGroup networkModeChoice;
	private int savedNetworkMode;
	
	private static final String[] modeLabels = new String[] { Strings.get(152), Strings.get(168) };
	
	/**
	 * create and initialise the list object
	 */
	public NetworkModeForm(SettingsController parent, String title) {
		super(title);
		
		log4.setLevel(LogLevel.levelInfo);
		log4.info("SettingsHomeNetworkModeForm(" + parent + "," + title + ")");
		
		this.parent = parent;
		addCommand(Commands.confirmCommand); // save; MENU and BACK come with the base form
		initScreen2();
	}


	/**
	 * Invoked when a command is executed.
	 * @param c the command that was invoked
	 * @param s the item that the command comes from
	 */
	public void commandAction(Command c, Displayable s)
	{
		if (c == Commands.screenCommand)
		{
			log4.info("commandAction() YES");
			
			// Confirmation alert path: takes the yes/no commands off the alert and puts
			// save/cancel back on the form before closing.
			screen.removeCommand(Commands.screenCommand);
			screen.removeCommand(Commands.secondaryBackCommand);
			addCommand(Commands.confirmCommand);
			addCommand(Commands.cancelCommand);
			try
			{
				saveChanges3();
				// The alert is only dismissed and the screen closed if saving succeeds; on failure
				// the alert stays up.
				screen.commandAction(AlertScreen.dismissCommand, null);
				dataChanged = false;
				parent.closeScreen();
			}
			catch (Exception e)
			{
				log4.error("unable to save changes " + e.toString() );
			}
		}
		else if (c == Commands.secondaryBackCommand)
		{
			log4.info("commandAction() NO");
			
			screen.removeCommand(Commands.screenCommand);
			screen.removeCommand(Commands.secondaryBackCommand);
			addCommand(Commands.confirmCommand);
			addCommand(Commands.cancelCommand);
			screen.commandAction(AlertScreen.dismissCommand, null);
			parent.closeScreen();
		}
		else if (c == Commands.confirmCommand)
		{
			log4.info("commandAction() SAVE");
			
			// Save pressed on the alert itself closes without saving again.
			if(s == screen) {
				screen.removeCommand(Commands.confirmCommand);				
				addCommand(Commands.confirmCommand);
				addCommand(Commands.cancelCommand);
				screen.commandAction(AlertScreen.dismissCommand, null);
				parent.closeScreen();				
				return;
			}
			
			try
			{
				saveChanges3();
				dataChanged = false;
				// A failed save keeps the form open with its commands.
				removeCommand(Commands.confirmCommand);
				removeCommand(Commands.cancelCommand);
				parent.closeScreen();
			}
			catch (Exception e)
			{
				log4.error("unable to save changes " + e.toString() );
			}
		}
		else if (c == Commands.cancelCommand)
		{
			log4.info("commandAction() CANCEL");
			
			removeCommand(Commands.confirmCommand);
			removeCommand(Commands.cancelCommand);
			parent.closeScreen();
		}
		else if (c == Commands.exitCommand)
		{
			log4.info("commandAction() BACK _dataChanged? " + dataChanged);
			
			parent.closeScreen();
		}
	}
	
	/**
	 * Invoked when the list changes.
	 * @param items the item which changed
	 */
	public void visitItem(Widget items)
	{
		log4.info("itemStateChanged(" + items + ")");

		popupActive = false;
		commitChoice( (ChoiceGroup) items );
	}
	
	public void commitChoice(ChoiceGroup choice)
	{
		log4.info("handleChoiceChange(" + choice + ")");

		//(if data has already changed, no need to check for changed data - unless the user is returning to previous list)
		dataChanged = ((dataChanged == true) ? true : hasPendingChanges());
		if (dataChanged)
		{
			applyChoice();
		}
	}
	
	public void refreshChoiceGroup(ChoiceGroup choice)
	{
		log4.info("handlePopUp(" + choice + ")");
	}
	
	public boolean hasPendingChanges() {
		if (dataChanged) { return true; }
		// Compares against the last recorded index; on a difference it updates savedNetworkMode,
		// so a second call for the same selection returns false.
		if (savedNetworkMode == networkModeChoice.getSelectedIndex()) { return false; }
		savedNetworkMode = networkModeChoice.getSelectedIndex();
		return true;
	}
	
	/**
	 * update the form based on the current selection
	 */
	private void applyChoice()
	{
		switch (networkModeChoice.getSelectedIndex())
		{
			// Index 0 removes the explanatory text item index 1 appends last, and moves focus to
			// the last item.
			case 0:
				if (getItem(getItemCount() - 1) instanceof TextItem) {
					removeItem(getItemCount() - 1);
				}
				this.setFocusedIndex(getItemCount() - 1);
				break;
			case 1:
				addItem( new TextItem (null, Strings.get(113), 0), Layout.TEXT);
				break;
		}

		//set the data changed flag to false, so that we know there is no outstanding changes
		dataChanged = false;
	}
	
	/**
	 * initialise this instance of the menu
	 */
	public void initScreen2()
	{
		log4.info("initScreen()");
		
		deleteAll();
		
		addItem( separatorImage );

		addItem( new TextItem (null, Strings.get(104), 0), Layout.TEXT);
		
		addItem( separatorImage );

		
		initMetaData2();
		
		addItem( separatorImage );
		// Index 1 gets the same extra text item that applyChoice adds when switching to it.
		switch (networkModeChoice.getSelectedIndex())
		{
			case 1:
				addItem( new TextItem(null, Strings.get(113) , 0), Layout.TEXT);
				break;
		}
		
		setItemListener(this);
	}
	
	/**
	 * initialise meta data info for menu items
	 */
	public void initMetaData2()	{
		
	    // Settings store 100 or 101; subtracting 100 gives the choice index, e.g. 101 gives index
	    // 1.
	    int currentNetworkMode = parent.getModel().getSettings2().smallThumbSize;

		log4.info("initMetaData() networkMode=" + currentNetworkMode);
		log4.info("initMetaData() NETWORK_MODE_HOME_ONLY=100");
		log4.info("initMetaData() NETWORK_MODE_ROAMING=101");
	    
	    // The choice group is built only once; later calls just reset its selection.
	    if (networkModeChoice == null)
	    {
			networkModeChoice = new ChoiceGroup(null, 4, Layout.CHOICE_GROUP);
		
	        boolean selectedMap[] = new boolean[modeLabels.length];
	        
	        for (int i = 0; i < modeLabels.length; i++)
	        {
	            ChoiceItem choiceItem = new ChoiceItem(modeLabels[i], null, 4, Layout.CHOICE_ITEM);
	            networkModeChoice.insertItem(i, choiceItem);
	            // network modes are numbered from 100, choice indexes from 0
	            if (i == (currentNetworkMode - 100)) {
	            	selectedMap[i] = true;
	            	savedNetworkMode = i;
	            }
	        }
	        networkModeChoice.setSelectedFlags(selectedMap);
	        
	        addItem( (Widget)networkModeChoice );
	    }
	    networkModeChoice.setSelected(savedNetworkMode, true);
	}
	
//	  Choice groups may or may not support or require preselected elements depending on their type. 
//    Exclusive and popup choice groups generally require that one element is always preselected. 
//    Additionally, some implementations of multiple choice groups require one or more preselected elements.
	public int getFallbackIndex() {
		// Same mapping as initMetaData2: 100 gives index 0, 101 gives index 1.
		return parent.getModel().getSettings2().smallThumbSize - 100;
	}
	
	/**
	 * save the changes made in this menu to the settings object
	 */
	public void saveChanges3() throws Exception	{
	    // Any other selected index leaves networkMode unchanged, but settings are still saved.
	    switch (networkModeChoice.getSelectedIndex())
	    {
	    case 0:
	        parent.getModel().getSettings2().smallThumbSize = 100;
	        break;
	    case 1:
	        parent.getModel().getSettings2().smallThumbSize = 101;
	        break;
	    }
	    parent.getModel().saveSettings();
	    
		log4.error("saveChanges() _parent.getModel().getSettings()._networkMode=" + parent.getModel().getSettings2().smallThumbSize);
		
	}
}
