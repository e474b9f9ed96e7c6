/*
 * Shows the upload destinations that have a WAP URL in a list and opens the chosen one through the
 * midlet's platformRequest. startController calls setState(0), which runs initUrls to build a
 * name-to-URL table and then initSettingsList to build the list from its keys. initUrls has to
 * come first because initSettingsList reads urls. commandAction looks up the selected item's text
 * in that table.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public class DestinationSelectFlow implements ScreenHost, CommandListener,
		ActionHandler {

	private Logger log;
	private BoundedList list;
	
	/**
	 * Saved on confirmation and restored when the list is rebuilt; its default 0 selects the first
	 * item on the first build.
	 */
	private int selectedIndex;
	private PixotaMIDlet midlet;
	private ModelFacade model;
	/**
	 * Maps destination names to WAP URLs; replaced on each setState(0).
	 */
	private Hashtable urls; 
	/**
	 * When set, the list gets cancelCommand and this listener instead of exitCommand and this
	 * object.
	 */
	private CommandListener commandListener;

	
	public DestinationSelectFlow(PixotaMIDlet midlet, ModelFacade model) {
		this.midlet = midlet; 
		this.model = model;
		
		this.log = Logger.getLogger("ViewAlbumController");
		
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

	
	public void pauseController() {}

	
	public void releaseController() {}

	
	/**
	 * view download album controllers's setState, in this case only INIT_STATE
	 * is managed.
	 */
	public void setState(int state) {
		// Only state 0 is handled; other values do nothing.
		switch (state){
		case 0:
			log.info("INIT_STATE");
			initUrls();
			initSettingsList();
		}
	}

	
	/**
	 * Returns 0 whatever state was last requested.
	 */
	public int getState() {
		return 0;
	}

	
	public String getLabel() {
		return getTitleString();
	}
	
	
	public static String getTitleString(){
		return Strings.get(250);
	}
	
	
	public Image getIcon() {
		return null;
	}

	
	public void commandAction(Command c, Displayable s) {
		log.info("commandAction(" + c.getLabel()
				+ "," + s.getTitle() + ")");

		if (c == Commands.okCommand || c == ChoiceList.selectCommand) {

			selectedIndex = list.getSelectedIndex();
			log.info(
					"commandAction() current item = " + list.getSelectedItem());

			try {
				// The item text is a destination name used as the urls key; a non-TextItem
				// selection ends in the ClassCastException branch.
				TextItem selectedItem = (TextItem)list.getSelectedItem();
				String key = selectedItem.getText();
				log.info("key=" + key);
				String url = (String)urls.get(key);
				log.info("url=" + url);

				// Under MIDP a true result means the application must exit before the request is
				// handled, so it exits here.
				if (midlet.platformRequest(url)) {
					log.info("chiamo EXIT da viewAlbumController");
					midlet.exitApplication();
				} else {
					midlet.onPendingAction(-1);
				}
			} catch (ConnectionNotFoundException ex) {
				log.error(
						"commandAction(), ConnectionNotFoundException: "
								+ ex);
				midlet.showNoticeAlert();
			} catch (SecurityException ex) {
				log.error(
						"commandAction(), SecurityException: " + ex);
				midlet.onPendingAction(-1);
			} catch (ClassCastException ex) {
				log
						.error(
								"commandAction(), ClassCastException: " + ex);
				midlet.showNoticeAlert();
			}
		} else if (c == Commands.exitCommand) {
			// Exit hands control back to the main controller.
			midlet.initMainController();
		}

	}
	
	/**
	 * Events are only logged; nothing else changes.
	 */
	public void handle(Object source, int result, Object param) {
		log.info("onEvent() obj="
						+ source);
		log.info("onEvent() eventState="
						+ result);
	}

	
	public void setCommandListener(CommandListener cl){
		commandListener = cl;
	}

	
	private void initSettingsList() {
		
		list = new BoundedList(getTitleString(), this);

		// With no URLs the list holds one placeholder item and gets no ok command.
		if (urls.isEmpty()) {
			list.append(new TextItem(null, Strings.get(157),
					0));
		} else {
			String[] newDestinationIds = model.getNewDestinationIds();
			String host = null;

			String name = null;
			// Hashtable key order is unspecified, so list order need not match the destination
			// order.
			for (Enumeration e = urls.keys(); e.hasMoreElements();) {
				host = (String) e.nextElement();
				for (int i=0; i<newDestinationIds.length; i++){
					log.info("init_fSettings() newDestinationIds[i]="+newDestinationIds[i]);
					name = model.getDestinationName(newDestinationIds[i]);
					
				
				}
				list.appendWithStyle(new TextItem(null, host,
						2), Layout.LIST_ITEM);
			}

			list.addCommand(Commands.okCommand);
		}
		// if has commandListener from another screen use this one and back -> cancelCommand
		if(commandListener != null){
			list.addCommand(Commands.cancelCommand);
			list.setCommandListener(commandListener);
		} else {
			list.addCommand(Commands.exitCommand);
			list.setCommandListener(this);
		}
		log
				.info(
						"init_fSettings() _selectedIndex=" + selectedIndex);
		// Restores the selection made before the list was rebuilt.
		if (selectedIndex != -1) {
			list.setSelectedIndex(selectedIndex);
		}
		midlet.setDisplayable(list);
	}
	
	
	private void initUrls() {
		log.info("init_hURLs() start");
		urls = new Hashtable();

		String[] destinationIds = model.getDestinationIds();
		for (int i = 0; i < destinationIds.length; i++) {
			log.info("init_hURLs() into FOR="
							+ i);
			UploadSettings dest = model.getDestination(destinationIds[i]);
			// Null destinations are skipped.
			if (dest != null) {
				log
						.info(
								"init_hURLs() into FOR NAME="
										+ dest.getName());
				String url = dest.getWapUrl();
				log.info(
						"init_hURLs() into FOR 2="
								+ url);
				// Destinations with a null or empty getWapUrl value are left out. Keys are
				// names, so a repeated name keeps only the last value.
				if (url != null && !url.equals("")) {
					urls.put(dest.getName(), url);
				}
			}
		}
	}
	
	
}
