import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Settings form that picks between two network modes, stored as 100 and 101 and shown as choice
 * indexes 0 and 1.
 */
public class NetworkModeForm extends AbstractSettingsForm implements ItemListener {
	
	private Logger logger = Logger.getLogger("SettingsHomeNetworkModeForm");
	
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
		
		logger.setLevel(LogLevel.levelInfo);
		logger.info("SettingsHomeNetworkModeForm(" + parent + "," + title + ")");
		
		this.parent = parent;
		addCommand(Commands.confirmCommand); // save; MENU and BACK come with the base form
		initScreen();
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
			logger.info("commandAction() YES");
			
			// Confirmation alert path: takes the yes/no commands off the alert and puts
			// save/cancel back on the form before closing.
			screen.removeCommand(Commands.screenCommand);
			screen.removeCommand(Commands.secondaryBackCommand);
			addCommand(Commands.confirmCommand);
			addCommand(Commands.cancelCommand);
			try
			{
				saveChanges();
				// The alert is only dismissed and the screen closed if saving succeeds; on failure
				// the alert stays up.
				screen.commandAction(AlertScreen.dismissCommand, null);
				dataChanged = false;
				parent.startController();
			}
			catch (Exception e)
			{
				logger.error("unable to save changes " + e.toString() );
			}
		}
		else if (c == Commands.secondaryBackCommand)
		{
			logger.info("commandAction() NO");
			
			screen.removeCommand(Commands.screenCommand);
			screen.removeCommand(Commands.secondaryBackCommand);
			addCommand(Commands.confirmCommand);
			addCommand(Commands.cancelCommand);
			screen.commandAction(AlertScreen.dismissCommand, null);
			parent.startController();
		}
		else if (c == Commands.confirmCommand)
		{
			logger.info("commandAction() SAVE");
			
			// Save pressed on the alert itself closes without saving again.
			if(s == screen) {
				screen.removeCommand(Commands.confirmCommand);				
				addCommand(Commands.confirmCommand);
				addCommand(Commands.cancelCommand);
				screen.commandAction(AlertScreen.dismissCommand, null);
				parent.startController();				
				return;
			}
			
			try
			{
				saveChanges();
				dataChanged = false;
				// A failed save keeps the form open with its commands.
				removeCommand(Commands.confirmCommand);
				removeCommand(Commands.cancelCommand);
				parent.startController();
			}
			catch (Exception e)
			{
				logger.error("unable to save changes " + e.toString() );
			}
		}
		else if (c == Commands.cancelCommand)
		{
			logger.info("commandAction() CANCEL");
			
			removeCommand(Commands.confirmCommand);
			removeCommand(Commands.cancelCommand);
			parent.startController();
		}
		else if (c == Commands.exitCommand)
		{
			logger.info("commandAction() BACK _dataChanged? " + dataChanged);
			
			parent.startController();
		}
	}
	
	/**
	 * Invoked when the list changes.
	 * @param items the item which changed
	 */
	public void visitItem(Widget items)
	{
		logger.info("itemStateChanged(" + items + ")");

		popupActive = false;
		commitChoice( (ChoiceGroup) items );
	}
	
	public void commitChoice(ChoiceGroup choice)
	{
		logger.info("handleChoiceChange(" + choice + ")");

		//(if data has already changed, no need to check for changed data - unless the user is returning to previous list)
		dataChanged = ((dataChanged == true) ? true : hasPendingChanges());
		if (dataChanged)
		{
			applyChoice();
		}
	}
	
	public void refreshChoiceGroup(ChoiceGroup choice)
	{
		logger.info("handlePopUp(" + choice + ")");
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
	public void initScreen()
	{
		logger.info("initScreen()");
		
		deleteAll();
		
		addItem( separatorImage );

		addItem( new TextItem (null, Strings.get(104), 0), Layout.TEXT);
		
		addItem( separatorImage );

		
		initMetaData();
		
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
	public void initMetaData()	{
		
	    // Settings store 100 or 101; subtracting 100 gives the choice index, e.g. 101 gives index
	    // 1.
	    int currentNetworkMode = parent.getModel().getSettings().networkMode;

		logger.info("initMetaData() networkMode=" + currentNetworkMode);
		logger.info("initMetaData() NETWORK_MODE_HOME_ONLY=100");
		logger.info("initMetaData() NETWORK_MODE_ROAMING=101");
	    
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
	        
	        addItem( networkModeChoice );
	    }
	    networkModeChoice.setSelected(savedNetworkMode, true);
	}
	
//	  Choice groups may or may not support or require preselected elements depending on their type. 
//    Exclusive and popup choice groups generally require that one element is always preselected. 
//    Additionally, some implementations of multiple choice groups require one or more preselected elements.
	public int getFallbackIndex() {
		// Same mapping as initMetaData: 100 gives index 0, 101 gives index 1.
		return parent.getModel().getSettings().networkMode - 100;
	}
	
	/**
	 * save the changes made in this menu to the settings object
	 */
	public void saveChanges() throws Exception	{
	    // Any other selected index leaves networkMode unchanged, but settings are still saved.
	    switch (networkModeChoice.getSelectedIndex())
	    {
	    case 0:
	        parent.getModel().getSettings().networkMode = 100;
	        break;
	    case 1:
	        parent.getModel().getSettings().networkMode = 101;
	        break;
	    }
	    parent.getModel().saveSettings();
	    
		logger.error("saveChanges() _parent.getModel().getSettings()._networkMode=" + parent.getModel().getSettings().networkMode);
		
	}
}
