/*
 * Acts as a flow step that checks storage use before the flow goes on. applyTo sums the used and
 * total space of the c:/ and e:/ file roots; at 95 percent or more it shows an alert with Back and
 * Exit, otherwise it finishes the runner with 101 at once. Back finishes the runner the same way,
 * and Exit closes the application. applyTo must run before any command arrives, because it stores
 * the runner that Back uses.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

public class StorageLimitChecker implements FlowState, CommandListener {
	private Logger log = Logger.getLogger("StorageLimitAlertFlowStateImpl");
	private PixotaMIDlet midlet;
	private ModelFacade model;
	private ControllerRunner runner;
	/**
	 * Set by isUsageAboveLimit and inserted into the alert text.
	 */
	private String usagePercentText = null; 
	/**
	 * Running sums in kilobytes; measureStorage only adds to them and nothing resets them, so each
	 * call adds to the earlier totals.
	 */
	private double totalSizeKb = 0;
	private double usedSizeKb = 0;

	public StorageLimitChecker(final PixotaMIDlet midlet,
								final ModelFacade model) {
		this.midlet = midlet;
		this.model = model;		
        log.setLevel(LogLevel.levelInfo);
	}

	public void applyTo(ControllerRunner runner) {
		this.runner = runner;
		
		log.info("check file size now");
		if ( isStorageFull() ) {
            showAlert();
        } else {
        	this.runner.finish(101);
        }
	}
	
	public void commandAction(Command command, Displayable screen){
		if(command == Commands.backCommand){
			runner.finish(101);
        }
		if(command == Commands.exitCommand){
			log.info("exit chiamata da storageLimit");
			midlet.exitApplication();
        }
	}
	
	private boolean isStorageFull() {
		String[] dirs = new String[] { "c:/", "e:/" };
		if (isUsageAboveLimit(dirs) ){
			return true;
		}
		return false;
	}
	
	
    /**
     * The percentage is truncated to an int, so 950 KB used of 1000 KB gives 95, which counts as
     * full, while 94.9 gives 94, which does not.
     */
    public boolean isUsageAboveLimit(String[] roots) {
		try {
						
			measureStorage(roots);
			
			Double result = new Double(usedSizeKb/totalSizeKb*100);
			usagePercentText = Integer.toString(result.intValue());
			
			log.info("total used size: "+usedSizeKb+"kb");
			log.info("total size: "+totalSizeKb+"kb");
			log.info("storage used %: "+result.intValue());
			
			if (result.intValue() < 95) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
    
    /**
     * Each root's byte counts are divided by 1024 as longs before they are added, so 1536 bytes
     * counts as 1 KB.
     */
    private void measureStorage (String [] roots) throws IOException {
		FileConnection fc = null;
		for (int s = 0; s < roots.length; s++) {
			fc = (FileConnection) Connector.open("file:///" + roots[s]);
			
			usedSizeKb += Double.parseDouble(Long.toString(fc.usedSize()/1024));
		    totalSizeKb += Double.parseDouble(Long.toString(fc.totalSize()/1024));
			fc.close();
		}
	}
    
    private void showAlert() {
    	AlertForm alertStorageLimit = new AlertForm(null, Layout.alertLayout);
        alertStorageLimit.setAlertItem(new TextItem(null,
                                      Strings.get(2, usagePercentText),
                                      Item.PLAIN), Layout.alertTextLayout);
        
        alertStorageLimit.addCommand(Commands.backCommand);
        alertStorageLimit.addCommand(Commands.exitCommand);
        alertStorageLimit.setCommandListener(this);
        midlet.showDisplayable(alertStorageLimit);	
    }
}
