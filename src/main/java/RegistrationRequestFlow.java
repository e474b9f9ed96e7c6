/**
 * Startup state that activates the user with the operator. It finishes with 3 when the user is
 * already activated; otherwise it starts the activation and finishes on the model's
 * "registration" event: 5 (activated) gives 1, 2 (failed) gives 2, 6 (roaming) gives 4.
 */
public class RegistrationRequestFlow implements FlowState, CallbackListener {

    private Logger log = Logger.getLogger("RegistrationRequestFlowStateImpl");

    private ModelFacade model;

    private ControllerRunner runner;

    /**
     * Creates the registration state.
     *
     * @param model the model facade, which runs the activation
     */
    public RegistrationRequestFlow(ModelFacade model) {
        this.model = model;
        log.setLevel(LogLevel.levelInfo);
    }

    /**
     * Finishes with 3 for an activated user, else starts the activation.
     */
    public void applyTo(ControllerRunner runner) {
        // The runner is kept for onModelEvent, which finishes it later.
        this.runner = runner;
        if (model.isUserActivated()) {
            runner.finish(3);
        } else {
            // The listener is added before the activation starts, so a result reported during
            // startActivation is not missed.
            model.addListener(this);
            model.startActivation();
        }
    }

    /**
     * Maps the result of the activation to the output of this state.
     */
    public void onModelEvent(BaseModel source, String event, Object data) {
        // Other events from the model are ignored.
        if (event.equals("registration")) {
            log.info("onModelEvent() registration=" + data);
            int output = 0;
            // The data of a registration event must not be null; it is compared as a string.
            if (data.equals(String.valueOf(5))) {
                output = 1;
            } else if (data.equals(String.valueOf(2))) {
                output = 2;
            } else if (data.equals(String.valueOf(6))) {
                output = 4;
            }
            // Any other value leaves output at 0: the state keeps listening and does not finish.
            if (output != 0) {
                // The listener is removed before finishing, so a later registration event cannot
                // finish the state twice.
                model.removeListener(this);
                runner.finish(output);
            }
        }
    }
}
