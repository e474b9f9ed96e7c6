import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * First state of the startup flow: shows the terms and conditions until the user has accepted
 * them once. Accepting records it and finishes with 10, declining finishes with 11. When the
 * terms were accepted before, the state finishes with 10 at once.
 */
public class TermsAndConditionsPromptFlow implements FlowState, CommandListener {

    private Logger log = Logger.getLogger("TermsAndConditionsPromptFlowStateImpl");

    private PixotaMIDlet midlet;

    private ModelFacade model;

    private ControllerRunner runner;

    /**
     * Creates the terms prompt.
     *
     * @param midlet the application
     * @param model  the model facade, which keeps the accepted flag
     */
    public TermsAndConditionsPromptFlow(PixotaMIDlet midlet, ModelFacade model) {
        this.midlet = midlet;
        this.model = model;
        log.setLevel(LogLevel.levelInfo);
    }

    /**
     * Shows the terms with yes (accept) and no (decline), or finishes with 10 when they were
     * accepted before (isFirstRun reads the stored "registration accepted" flag).
     */
    public void applyTo(ControllerRunner runner) {
        // The runner is kept for commandAction, which finishes it.
        this.runner = runner;
        // isFirstRun is true once the terms were accepted, so the prompt is skipped.
        if (model.isFirstRun()) {
            log.info("applyTo() terms already accepted");
            runner.finish(10);
        } else {
            // The prompt sends its commands to this state; screenCommand is the accept command.
            AlertForm prompt = midlet.createAlertWithCommand(this, Strings.get(300), Commands.screenCommand);
            // secondaryBackCommand is the decline command.
            prompt.addCommand(Commands.secondaryBackCommand);
            midlet.setDisplayable(prompt);
        }
    }

    /**
     * Yes stores the acceptance and finishes with 10; no finishes with 11.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == Commands.screenCommand) {
            log.info("commandAction() terms accepted");
            // This call records the acceptance; without it the terms would be shown again on the
            // next start.
            model.setStoredFlags("", true, false);
            runner.finish(10);
        } else if (c == Commands.secondaryBackCommand) {
            log.info("commandAction() terms declined");
            runner.finish(11);
        }
    }
}
