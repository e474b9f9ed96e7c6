import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The AboutController class is the controller for the about form.
 */
public class AboutController implements ScreenHost, CommandListener, ActionHandler {

    /**
    * The log member stores the logger instance.
    */
    private Logger log;
    
    /**
    * The aboutForm reference points to the form responsible for the
    * about display
    */
    private FormScreen aboutForm;

    /**
     * The model instance variable holds reference to the
     * model facade of the application.
     */
    private ModelFacade model;

    private PixotaMIDlet midlet;

    /**
     * Creates a new instance of the AboutController class.
     *
     * @param midlet            The application instance.
     * @param model     The model facade.
     */
    public AboutController(PixotaMIDlet midlet, ModelFacade model) {
        this.midlet = midlet;
        this.model = model;
        
        log = Logger.getLogger("AboutController");
        log.setLevel(LogLevel.levelInfo);
    }

    // ScreenHost implementation

    public PixotaMIDlet getMidlet() {
        return null;
    }

    public ModelFacade getModel() {
        return null;
    }

    public void startController() {
        setState(0);
    }

    public void pauseController() {
    }

    /**
     * Clearing the form makes the next setState(0) create a new one.
     */
    public void releaseController() {
        aboutForm = null;
    }

    /**
     * Only state 0 has an effect. It builds or reuses the form and shows it.
     */
    public void setState(int state) {
        switch (state) {
        case 0:
            log.info("INIT_STATE");

            if (aboutForm == null) {
                aboutForm = new FormScreen(Strings.get(10));
                aboutForm.append(createListItem());
            }

            // Select is replaced by exit, the only command commandAction handles.
            aboutForm.removeCommand(ChoiceList.selectCommand);
            aboutForm.addCommand(Commands.exitCommand);
            aboutForm.setCommandListener(this);
            
            // Display
            midlet.setDisplayable(aboutForm);
            break;
        default:
            break;
        }
    }

    public int getState() {
        return 0;
    }

    public String getLabel() {
        return getTitleText();
    }

    /**
     * This is static so the title is available without an instance.
     */
    public static String getTitleText() {
        return Strings.get(10);
    }

    public Image getIcon() {
        return null;
    }

    // CommandListener implementation
    
    public void commandAction(Command command, Displayable d) {
        // Exit returns to the main controller. Other commands are ignored.
        if (command == Commands.exitCommand) {
            midlet.initMainController();
        }
    }

    /**
     * Events are only logged.
     */
    public void handle(Object tag, int event, Object data) {
        log.info("onEvent() obj=" + tag);
        log.info("onEvent() eventState=" + event);
    }

    private TextItem createListItem() {
        return new TextItem(null, Strings.get(94),
            0);
    }
    
}
