/*
 * Flow step that restores the model's connections as soon as it is applied to a runner, then
 * finishes the runner with code 101. It also handles a confirmation screen's commands. applyTo
 * must run before commandAction, because commandAction finishes through the runner saved there.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class ConnectionRestartFlow implements FlowState, CommandListener {
	private Logger log;
	private PixotaMIDlet midlet;
	private ModelFacade model;
	private ControllerRunner navigator;
	private boolean confirmMode=true;
	
	public ConnectionRestartFlow(PixotaMIDlet midlet, ModelFacade model) {
		this.log = Logger.getLogger("ConnectionRestartFlowStateImpl");
		this.model = model;
		this.midlet = midlet;
		this.log.setLevel(LogLevel.levelInfo);
		
	}

	public void applyTo(ControllerRunner navigator) {
		this.navigator = navigator;
		this.model.restoreConnections();
		
		navigator.finish( 101 );
	}
	
	
	/**
	 * In confirm mode, the screen command finishes pending tasks and clears media status with
	 * true. The secondary back command marks uploads pending and clears status with false. Any
	 * other command just finishes with 101.
	 */
	public void commandAction(Command command, Displayable item) {
		if(confirmMode) {
			if (command == Commands.screenCommand)	{
				this.model.finishPendingTasks();
				this.model.clearMediaStatus(true);
				
			} else if(command == Commands.secondaryBackCommand) {
				this.model.setPendingUploads();
				this.model.clearMediaStatus(false);
				
			}
		} else {
			if(command == Commands.secondaryBackCommand) {
				this.model.setPendingUploads();
				
			} 
			this.model.resumeSync();
		}
		this.navigator.finish( 101 );
	}
}
