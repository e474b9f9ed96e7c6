/**
 * Defines the startup flow as a tree: getRoot starts at a TermsAndConditionsPromptFlow, and
 * getChild maps the current state plus its numeric output to the next state. From the prompt or a
 * RegistrationConfirmationFlow, output 10 leads to DestinationUpdateFlow and 11 to
 * StorageLimitAlertFlowImpl; a RegistrationRequestFlow branches on outputs 1 to 4.
 * DestinationUpdateFlow leads on 101 to ConnectionRestartFlow, which leads on 101 to
 * StorageLimitChecker, where 101 ends the flow with null. Any other output from these states
 * throws IllegalArgumentException, and any other state returns null.
 */
public class StartupStep implements NodeProvider {
    private PixotaMIDlet midlet;
    private ModelFacade model;

    public StartupStep(PixotaMIDlet midlet, ModelFacade model) {
        this.midlet = midlet;
        this.model = model;
    }

    public FlowState getRoot() {
        return new TermsAndConditionsPromptFlow(midlet, model);
    }

    public FlowState getChild(FlowState state, int output) {
        if (state instanceof TermsAndConditionsPromptFlow) {
            switch (output) {
                case 10:
                    return new DestinationUpdateFlow(midlet, model);
                case 11:
                    return new StorageLimitAlertFlowImpl(midlet);
                default:
                    throw new IllegalArgumentException("Wrong transition output (TermsAndConditionsPromptFlowStateImpl).");
            }
        } else if (state instanceof RegistrationRequestFlow) {
            switch (output) {
                case 1:
                    return new RegistrationConfirmationFlow(midlet, true, false);
                case 2:
                    return new RegistrationConfirmationFlow(midlet, false, false);
                case 3:
                    return new DestinationUpdateFlow(midlet, model);
                case 4:
                    return new RegistrationConfirmationFlow(midlet, false, true);
                default:
                    throw new IllegalArgumentException("Wrong transition output (RegistrationRequestFlowStateImpl).");
            }
        } else if (state instanceof DestinationUpdateFlow) {
            switch (output) {
                case 101:
                    return new ConnectionRestartFlow(midlet, model);
                default:
                    throw new IllegalArgumentException("Wrong transition output (RegistrationRequestFlowStateImpl).");
            }
        } else if (state instanceof RegistrationConfirmationFlow) {
            switch (output) {
                case 10:
                    return new DestinationUpdateFlow(midlet, model);
                case 11:
                    return new StorageLimitAlertFlowImpl(midlet);
                default:
                    throw new IllegalArgumentException("Wrong transition output (RegistrationProgressingFlowStateImpl).");
            }
        } else if (state instanceof ConnectionRestartFlow) {
            switch (output) {
                case 101:
                    return new StorageLimitChecker(midlet, model);
                default:
                    throw new IllegalArgumentException("Wrong transition output (ConnectionRestartFlowStateImpl).");
            }
        } else if (state instanceof StorageLimitChecker) {
            switch (output) {
                case 101:
                    return null;
                default:
                    throw new IllegalArgumentException("Wrong transition output (StorageLimitAlertFlowStateImpl).");
            }
        } else {
            return null;
        }
    }

}
