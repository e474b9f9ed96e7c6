/**
 * Flow state that ignores the controller it is applied to and exits the whole application through
 * the MIDlet.
 */
public class StorageLimitAlertFlowImpl implements FlowState {

    private PixotaMIDlet midlet;
    private Logger log = Logger.getLogger("StorageLimitAlertFlowStateImpl");
    
    public StorageLimitAlertFlowImpl(PixotaMIDlet midlet) {
        this.midlet = midlet;
        log.setLevel(LogLevel.levelInfo);
    }
    
    public void applyTo(ControllerRunner controller) {
        log.info("chiamo exit da defaultExitFlow");
        midlet.exitApplication();
    }
}
