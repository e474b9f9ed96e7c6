import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * The controller of the links menu in the main menu: it lists the entries of
 * PixotaMIDlet.menuLabels and opens the matching address from the JAD (update, update check, help,
 * photo album) in the phone's browser. Exit returns to the main menu.
 */
public class FeatureController implements ScreenHost, CommandListener {

    private Logger log;

    private PixotaMIDlet midlet;

    private ModelFacade model;

    /**
     * The menu; built on setState(0), dropped by releaseController.
     */
    private ChoiceList menu;

    /**
     * Creates the controller.
     *
     * @param midlet the application
     * @param model  the model facade
     */
    public FeatureController(PixotaMIDlet midlet, ModelFacade model) {
        this.midlet = midlet;
        this.model = model;
        log = Logger.getLogger("FeatureController");
        log.setLevel(LogLevel.levelInfo);
    }

    public PixotaMIDlet getMidlet() {
        return midlet;
    }

    public ModelFacade getModel() {
        return model;
    }

    public void startController() {
        setState(0);
    }

    public void pauseController() {
    }

    /**
     * Drops the menu.
     */
    public void releaseController() {
        // startController builds a new menu; commandAction reads menu, so it must not run between
        // this and the next setState(0).
        menu = null;
    }

    /**
     * State 0 builds the menu from the labels and shows it.
     */
    public void setState(int state) {
        if (state == 0) {
            log.info("setState() INIT_STATE");
            menu = new ChoiceList(getLabel(), Choice.IMPLICIT, Layout.defaultStyle);
            for (int i = 0; i < PixotaMIDlet.menuLabels.length; i++) {
                menu.append(PixotaMIDlet.menuLabels[i], null);
            }
            // okCommand becomes the select command, so selecting an entry and pressing OK both
            // reach the same branch of commandAction.
            menu.removeCommand(ChoiceList.selectCommand);
            menu.addCommand(Commands.okCommand);
            menu.setSelectCommand(Commands.okCommand);
            menu.addCommand(Commands.exitCommand);
            menu.setCommandListener(this);
            midlet.setDisplayable(menu);
        }
    }

    public int getState() {
        // There is only one state, so 0 is always reported.
        return 0;
    }

    public String getLabel() {
        return Strings.get(301);
    }

    public Image getIcon() {
        return null;
    }

    /**
     * OK opens the address of the chosen entry; exit returns to the main menu.
     */
    public void commandAction(Command command, Displayable d) {
        // selectCommand was removed from the menu but is still accepted here.
        if (command == Commands.okCommand || command == ChoiceList.selectCommand) {
            // The entries follow menuLabels: update, update check, help, photo album.
            String[] urls = {PixotaMIDlet.updateUrl, PixotaMIDlet.updateCheckUrl,
                    PixotaMIDlet.helpUrl, PixotaMIDlet.photoAlbumUrl};
            // The selected index is used directly on urls, so menuLabels must list these four
            // entries in this order and no more.
            String url = urls[menu.getSelectedChoiceIndex()];
            log.info("commandAction() url=" + url);
            try {
                // platformRequest returns true when the MIDlet must exit before the request is
                // handled.
                if (midlet.platformRequest(url)) {
                    midlet.exitApplication();
                }
            } catch (ConnectionNotFoundException ex) {
                log.error("commandAction(), ConnectionNotFoundException: " + ex);
                // The failure is logged and handed to showNoticeAlert; the controller stays in
                // state 0.
                midlet.showNoticeAlert();
            }
        } else if (command == Commands.exitCommand) {
            midlet.initMainController();
        }
    }
}
