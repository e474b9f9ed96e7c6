/*
 * Flow state that shows an alert after registration and finishes the controller with a result code
 * when the alert's command is pressed. applyTo stores the controller and picks the message. A new
 * registration gets string 103 with the confirm command. A reminder gets string 163, and any other
 * case string 78, both with CONTINUE. commandAction finishes with 10 for confirm or 11 for
 * continue, so applyTo has to run first.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class RegistrationConfirmationFlow implements FlowState, CommandListener {

    private PixotaMIDlet midlet;

    private boolean isNewRegistration;
    private boolean isReminder;

    private ControllerRunner flowController;

    private Logger logger = Logger.getLogger("RegistrationConfirmationFlowStateImpl");

    public RegistrationConfirmationFlow(PixotaMIDlet midlet, boolean isNewRegistration, boolean isReminder) {
        this.midlet = midlet;

        this.isNewRegistration = isNewRegistration;
        this.isReminder = isReminder;

        logger.setLevel(LogLevel.levelInfo);
    }

    public void applyTo(ControllerRunner flowController) {
        this.flowController = flowController;

        // isNewRegistration is checked before isReminder, so when both are true the confirm alert
        // is shown.
        if (isNewRegistration) {
            midlet.setDisplayable(midlet.createAlertWithCommand(this, Strings.get(103), Commands.confirmCommand));
        } else if (isReminder) {
            midlet.setDisplayable(midlet.createAlertWithCommand(this, Strings.get(163), Commands.CONTINUE));
        } else {
            midlet.setDisplayable(midlet.createAlertWithCommand(this, Strings.get(78), Commands.CONTINUE));
        }
    }

    /**
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command,
     *      javax.microedition.lcdui.Displayable)
     */
    public void commandAction(Command c, Displayable d) {
        if (c == Commands.confirmCommand) {
            // flowController is set only in applyTo, so a command arriving before it would fail
            // here.
            flowController.finish(10);
        } else if (c == Commands.CONTINUE) {
            // Any other command leaves the controller untouched.
            flowController.finish(11);
        }

    }

}
