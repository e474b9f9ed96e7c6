/*
 * Drives the top-level menu, a paged ChoiceList over five sub-controllers. These are created the
 * first time state 0 is entered. buildMenu shows a slice of them chosen by screenIndex and may add
 * a "more" row. commandAction turns a selection into a page change or hands the chosen
 * sub-controller to the MIDlet. screenIndex and featureIndex are shared by these methods, and
 * currentSubController maps a row on the current page back to an array index.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class ViewController implements ScreenHost, CommandListener, ActionHandler{
    
    private ScreenHost[] subControllers;
    private PixotaMIDlet midlet;
    private ModelFacade model;
    private Logger logger;
    /**
     * The current menu page. Page 0 shows entries 0 and 1 plus "more", and page 1 shows entries 2
     * to 4.
     */
    private int screenIndex = 0;
    /**
     * The selected row within the current page, not an index into subControllers.
     */
    private int featureIndex = 0;
    private ChoiceList currentMenu;
    
    public ViewController(PixotaMIDlet m, ModelFacade _model)
    {
        midlet = m;
        model = _model;
        logger = Logger.getLogger("OrangeGroupMenuController");
        logger.setLevel(LogLevel.levelInfo);
    }

    public PixotaMIDlet getMidlet()
    {
        return midlet;
    }
    
    public ModelFacade getModel(){
        return model;
    }

    public void startController()
    {
        setState(0);
    }
    
    public void pauseController() {
    }
    
    public void releaseController() {
    }
    
    public void setState(int newState)
    {
    	switch(newState)
        {
    	case 0:
    		logger.info("setCurrentState() INIT_STATE");
    		// The sub-controllers are built only once, so re-entering state 0 reuses the same
    		// instances and just rebuilds the menu.
    		if(subControllers == null){
    			subControllers = new ScreenHost[5];
    			
    			int i = 0;
    			subControllers[i++] = new ApiRequest(midlet, model);
    			subControllers[i++] = new DestinationSelectFlow(midlet, model);
    			subControllers[i++] = new SettingsController(midlet, model);
    			subControllers[i++] = new FeatureController(midlet, model);
    			subControllers[i++] = new AboutController(midlet, model);
    		}
    		midlet.setDisplayable(buildMenu(screenIndex, featureIndex));
    	}
    }
    
    public int getState()
    {
        // setState handles only state 0, so this always returns 0.
        return 0;
    }
    
    public String getLabel(){
        return getDefaultTitle();
    }
    
    public static String getDefaultTitle(){
        return Strings.getString(48);
    }
    
    public static Image getEmptyImage(){
        // Always null, so this controller's entry has no icon.
        return null;
    }
    public Image getIcon(){
        return getEmptyImage();
    }
    
    public void commandAction(Command command, Displayable d)
    {
        if((command == Commands.okCommand || command == ChoiceList.selectCommand)) {
        	featureIndex = currentMenu.getSelectedChoiceIndex();
            // The "more" row is found by comparing its label, so a sub-controller label equal to
            // that string would also page forward.
            if(Strings.getString(232).equals(currentMenu.getItemLabel(featureIndex))) {
                midlet.setDisplayable(buildMenu(incrementScreenIndex(), 0));
            } else {
                midlet.setController(currentSubController());
            }
        } else if(command == Commands.exitCommand) {
            // exitCommand is placed on pages after the first and steps back one page.
            // decrementScreenIndex stops at 0.
            midlet.setDisplayable(buildMenu(decrementScreenIndex(), 0));
        } else if(command == Commands.backCommand) {
            // backCommand is added only on page 0, where it quits the application.
            midlet.exitApp();
        }
    }


    
    public void handle(Object obj, int event, Object data){
        logger.info("onEvent() obj=" + obj);
        logger.info("onEvent() eventState=" + event);
    }
    
    private int incrementScreenIndex(){
        screenIndex++;
         
        return screenIndex;
    }
    
    private int decrementScreenIndex(){
        if(--screenIndex < 0){
            screenIndex = 0;
        }
        return screenIndex;
    }

    private ChoiceList buildMenu(int screenIndex, int featureIndex) {
        logger.info("get_lFeatures() screenIndex=" + screenIndex + ", featureIndex=" + featureIndex);
        currentMenu = new ChoiceList(Strings.getString(48), Choice.IMPLICIT, Layout.defaultStyle);
        
        // With five sub-controllers, howMuchMore is 1 and the condition below holds. With exactly
        // three, every entry goes on one page.
        int howMuchMore = subControllers.length / 3;
        boolean isMoreItem = false;
        
        int numPerPage = subControllers.length;
        if (howMuchMore >= 1 && subControllers.length != 3) {
            numPerPage = 2;
            // For 5 entries: page 0 gives (0+2)%3 = 2, so "more" is shown. Page 1 gives (1+2)%3 =
            // 0, so it is not.
            isMoreItem = (screenIndex + numPerPage) % 3 != 0;
        }
        
        // For 5 entries, page 0 runs i from 0 to 1, and page 1 runs i from 2 to 4 because its
        // bound is 1*3+2 = 5.
        for(int i= screenIndex * 2; i < screenIndex * 3 + numPerPage; i++){
            currentMenu.append(subControllers[i].getLabel(), subControllers[i].getIcon());
        }
        if(isMoreItem){
            currentMenu.append(Strings.getString(232), null);
        }
        
        // Swaps the list's default select command for okCommand, so a selection from the list
        // arrives as okCommand.
        currentMenu.removeCommand(ChoiceList.selectCommand);
        currentMenu.addCommand(Commands.okCommand);
        currentMenu.setSelectCommand(Commands.okCommand);
        if(screenIndex == 0){
            currentMenu.addCommand(Commands.backCommand);
            
        } else {
            currentMenu.addCommand(Commands.exitCommand);
        }
        currentMenu.setCommandListener(this);
        logger.info("get_lFeatures() _lFeatures=" + currentMenu);
        return currentMenu;
    }

    private ScreenHost currentSubController() {
        int i = featureIndex;        
        if(screenIndex > 0) {
            // Page 1 starts at array index 2, so row 1 there gives 1 + 1*2 = 3, the fourth
            // sub-controller.
            i += screenIndex * 2;
        }
        return subControllers[i];
    }
}
