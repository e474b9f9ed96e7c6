/*
 * Runs the destination configuration update step of a controller. Unless the model reports the
 * update already done on first start or the app runs in the background, applyTo registers this
 * object with the model, shows a wait form and starts the update on a new thread; otherwise it
 * finishes at once. The model's destination_update events then either end the flow or show one of
 * the alert forms, and the user's commands on those forms end it or open a destination selection
 * flow. applyTo stores the runner that every later finish uses, so it must run before any event or
 * command arrives, and each exit after registration removes the listener before finishing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class DestinationUpdateFlow implements FlowState, CallbackListener, CommandListener {
    
    private Logger logger = Logger.getLogger("DestinationConfigurationUpdateFlowStateImpl");
    
    private PixotaMIDlet midlet;
	/**
	 * Created only by the screen command; the ok/select branch forwards to it.
	 */
	private DestinationSelectFlow activeFlow;

	private ModelFacade model;
    private ControllerRunner runner;

    public DestinationUpdateFlow(PixotaMIDlet midlet, ModelFacade model) {
    	this.model = model;
		this.midlet = midlet;
        logger.setLevel(LogLevel.levelInfo);
    }

    public void applyTo(final ControllerRunner runner) {
    	this.runner = runner;
    	
        logger.info("execute() _model.isDestinationConfigurationUpdatedOnFirstStart()=" + this.model.isDestinationConfigUpdatedOnFirstStart());
        logger.info("execute() PixotaMIDlet.CHAPI_START=" + PixotaMIDlet.inBackground);

        // Both conditions must hold for the update to run; otherwise the step is skipped with
        // finish(101), the same code that every exit in this class passes.
        if (!this.model.isDestinationConfigUpdatedOnFirstStart() && !PixotaMIDlet.inBackground){
            // Registered before the update thread starts, so events raised by the update reach
            // onModelEvent.
            this.model.addListener(this);

            // Wait form and update run on a separate thread so applyTo returns without blocking
            // the caller.
            Thread thread = new Thread() {
                public void run() {
                    midlet.prepareWaitingForm(Strings.getString(129));                
                    midlet.showWaitingForm();

                    // Results come back asynchronously as destination_update events handled in
                    // onModelEvent.
                    model.startDestinationConfigUpdate(model);
                }
            };
            thread.start();

        } else {
            
            runner.finish(101);
        }
    }

    // called by the model not by the user
    public void onModelEvent(final BaseModel model, final String eventName, final Object eventArg) {

        // Events from other model types, or with other names, are ignored and leave the flow
        // waiting.
        boolean fromModelFacade = (model instanceof ModelFacade);

        if (fromModelFacade && eventName.equals("destination_update")) {

            logger.info("update() EVENT_DESTINATION_UPDATE, arg=" + eventArg);

            // The argument is compared as a string: "53" or "52" ends the flow without showing any
            // alert or reading the destination ids.
            if (((String) eventArg).equals(String.valueOf(53))
                    ||
                ((String) eventArg).equals(String.valueOf(52))
                   ) 
                {
                this.model.removeListener(this);
                this.runner.finish(101);

            } else {

        		// With no new destination ids there is nothing to show, so the flow ends whatever
        		// the argument was.
        		String[] destinationIds = this.model.getNewDestinationIds();

                logger.info("update() destinationIds.length=" + destinationIds.length);

        		if (destinationIds.length == 0) {
                    this.model.removeListener(this);
        		    this.runner.finish(101);

        		} else {

        			// Only "50" shows an alert and "51" ends the flow; any other argument leaves
        			// the flow waiting with the listener still registered.
        			if (((String) eventArg).equals(String.valueOf(50))) {

        				// A changed config shows the info alert and clears the flag, so the next
        				// "50" event falls through to the destinations alert below.
        				if (this.model.isConfigChanged() &&  destinationIds.length > 0) {

                            AlertForm form = DestinationAlerts.createInfoAlert(this.model);
        					form.setCommandListener(this);

                            this.model.setConfigChanged(false);
        					this.midlet.showDisplayable(form);
        					
        				} else if (this.model.isConfigChanged()) {

                            AlertForm form = DestinationAlerts.createConfirmAlert(this.model);
        					form.setCommandListener(this);

        					this.model.setConfigChanged(false);
        					this.midlet.showDisplayable(form);

        				} else {

                            // The config flag is left as it is here, so repeated "50" events keep
                            // showing this same alert.
                            AlertForm form = DestinationAlerts.createDestinationsAlert(this.model);
        					form.setCommandListener(this);
        					this.midlet.showDisplayable(form);
        				}

        			} else if (((String) eventArg).equals(String.valueOf(51))) {

                        this.model.removeListener(this);
        				this.runner.finish(101);
        			}
        		}
            }
        }
    }

    // called by the user not by the model
    public void commandAction(Command command, Displayable displayable) {

    	// The selection flow gets this object as its command listener, so its commands come back
    	// here; the current flow keeps running.
    	if (command == Commands.screenCommand) {

    		this.activeFlow = new DestinationSelectFlow(midlet, model);
    		this.activeFlow.setCommandListener(this);
    		this.activeFlow.startController();
    		
    	} else if (command == Commands.secondaryBackCommand) {
            // Back, done and cancel each deregister and then finish with 101, just like the
            // model-driven exits.
            this.model.removeListener(this);
    		this.runner.finish(101);

    	} else if (command == Commands.doneCommand) {
            this.model.removeListener(this);
            this.runner.finish(101);

    	} else if (command == Commands.okCommand || command == ChoiceList.selectCommand) {
    		// Requires screenCommand to have created activeFlow first; otherwise this throws a
    		// NullPointerException.
    		this.activeFlow.commandAction(command, displayable);
            // The child flow handles the selection first; only then does this flow deregister and
            // finish.
            this.model.removeListener(this);
            this.runner.finish(101);
    		
    	} else if (command == Commands.cancelCommand) {
            this.model.removeListener(this);
    		this.runner.finish(101);
    	}
	}

}
