/*
 * A gallery screen that turns menu commands and key presses into upload marking on the host's
 * shared model. commandAction handles this screen's own commands first. Some start a worker thread
 * that toggles one mark, marks every locator or clears all marks; others hand a state number to
 * the host. Each command except exit then goes on to the superclass. updateCommands reads the
 * model's uploadable entities, derives a "P" or "V" type filter, applies it to the gallery nodes
 * through applyFilter, and rebuilds the menu around a fresh refresh command. keyPressed runs
 * updateCommands after navigation keys and sends fire to the mark command.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class MediaGalleryScreen extends MediaGallery implements CommandListener {

	/**
	 * commandAction matches these commands by reference, and updateCommands replaces
	 * refreshCommand with a new instance on every run.
	 */
	public Command cancelCommand = new Command(Strings.get(42),
									Command.SCREEN, 5);
									
	public Command selectCommand = new Command(Strings.get(85),
									Command.SCREEN, 10);
	
	public Command syncCommand = new Command(Strings.get(201),
									Command.SCREEN, 21);

	public Command refreshCommand = new Command(Strings.get(156),
									Command.SCREEN, 5);

	/**
	 * Constructor.
	 * @param host application state host
	 */
	public MediaGalleryScreen(ScreenCommandHandler host) {
		super(Strings.get(61), host);
		this.log = Logger.getLogger("PhotoalbumMediaGallery");
		this.log.setLevel(LogLevel.levelInfo);
	}

	/**
	 * Constructor.
	 * @param host application state host
	 * @param style style listener passed to the gallery
	 */
	public MediaGalleryScreen(ScreenCommandHandler host, ChangeListener style) {
		super(Strings.get(61), host, style);
		this.log = Logger.getLogger("PhotoalbumMediaGallery");
		this.log.setLevel(LogLevel.levelInfo);
	}

	/**
	 * Meant to be overridden by subclasses to provide their own version of
	 * a selection item.
	 * @param media media entry
	 * @return always null here
	 */
	public MediaChoiceItem createItem(MediaEntity media) {
		// Returns null unless a subclass overrides it, so callers get no item from this class.
		log.info("Note: " + getClass() + ". You need to override this method.");
		return null;
	}

	/**
	 * Handles commands.
	 */
	public void commandAction(Command c, Displayable s) {
		// Commands from any other displayable skip the branches below and go straight to
		// super.commandAction.
		if (s == this) {
			
			
			if (c == ApiRequest.markCommand || 
					c == ApiRequest.unmarkCommand ||
					c == ChoiceList.selectCommand) {
				// The toggle runs on its own thread so the event thread returns at once, and the
				// selected name is read only when the thread runs.
				new Thread() {
					public void run() {
						String item = getSelectedName();
						if (host.getModel().isMarked(item)) {
							// unmark
							((ApiRequest) host).unmarkForUpload(item);
						} else {
							// mark
							((ApiRequest) host).markForUpload(item);
						}
						// the menu now offers the other of mark and unmark
						updateCommands();
					}
				}.start();

			} else if (c == infoCommand) {

				// Shows the waiting form, pauses one second, marks each locator the model reports,
				// then rebuilds and redisplays through init and showNotify.
				new Thread() {
					public void run() {
						MediaGalleryScreen.this.host.getMidlet().prepareWaitingForm(Strings.get(230));
						MediaGalleryScreen.this.host.getMidlet().showWaitingForm();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Vector locators = MediaGalleryScreen.this.host.getModel().getMediaLocators();
						
						int size = locators.size();
						for (int i = 0; i < size; i++) {
							String locator = (String) locators.elementAt(i);
							((ApiRequest) host).markForUpload(locator);
						}
						init();
						
						showNotify();
					}
				}.start();

			} else if (c == syncCommand) {

				// Same sequence as the branch above, except that it clears every mark instead of
				// adding them.
				new Thread() {
					public void run() {
						MediaGalleryScreen.this.host.getMidlet().prepareWaitingForm(Strings.get(271));
						MediaGalleryScreen.this.host.getMidlet().showWaitingForm();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						MediaGalleryScreen.this.host.getModel().unmarkAll();
						init();
						
						showNotify();
					}
				}.start();

			} else if (c == selectCommand) {
				host.setState(13);
			} else if (c == cancelCommand) {		
				host.setState(12);
			} else if (c == Commands.pendingSyncCommand) {
				host.setState(16);
			} else if (c == Commands.exitCommand) {
				// Exit returns here, so it is the only command handled in this method that never
				// reaches the superclass.
				goBack();
				return;

			} 
		}
		super.commandAction(c,s);
	}
	
	public void goBack() {
		log.info("goBack() method set controller to -1");
		host.getMidlet().onPendingAction(-1);
	}

	
	/**
	 * A null node matches. TextFilter content matches only when enabled, and then only if
	 * typeFilter is null or occurs in its text, so "P" matches the text "PV". Any other content
	 * matches.
	 */
	private boolean matchesFilter(FilterNode node, String typeFilter) {
		if (node == null) {
			return true;
		} else {
			if (node.getContent() instanceof TextFilter) {
				TextFilter f = (TextFilter) node.getContent();
				if (!(f.isEnabled()))
					return false;
				if (typeFilter == null)
					return true;
				if (f.getFilterText().indexOf(typeFilter) != -1)
					return true;
				else
					return false;
			}
		}
		return true;
	}

	
	private void applyFilter(String typeFilter) {
		ChangeListener style = null;

		// take the style of the first node that is not the selected one
		for (int i = 0; i < getNodeCount(); i++) {

			
			FilterNode node = getNode(i);

			if (getSelectedNode() != node) {
				style = node.getStyleObject();
				break;
			}
		}

		int photoCount = 0;
		
		for (int i = 0; i < getNodeCount(); i++) {
			FilterNode node = getNode(i);
			
			if (!matchesFilter(node, typeFilter)) {
				node.setHidden(false);
			} else {
				node.setHidden(true);
			}
			// Only the first two top-level nodes are counted, and only when they end up invisible.
			if (i == 0 || i == 1) {
				if (!node.isVisible()) {
					photoCount++;
				}
			}
			for (int t = 0; t < node.getChildCount(); t++) {
				FilterNode child = node.getChild(t);

				if (!matchesFilter(child, typeFilter)) 
					child.setHidden(false);
				else
					child.setHidden(true);

				
				// Each child other than its node's selected child takes the borrowed style.
				if (node.selector.getSelected() != child && style != null)
					child.applyStyle(style);

			}

			if (node.selector != null) {
				
				// Resets scroll and selection, so no child stays selected after filtering.
				node.selector.setTopIndex(0);
				node.selector.setSelectedIndex(-1);
				
			}
			
			// The hiddenGroup node gets setHidden(false) unless this screen is a
			// FullScreenMediaGallery.
			if (node.getContent() == ApiRequest.hiddenGroup) {
				if (!(this instanceof FullScreenMediaGallery)) {
					node.setHidden(false);
				}
			}

			
		}
		
		
		FilterNode mainFolderNode = findNode(ApiRequest.mainGroup);
		
		// Runs only when both counted nodes were invisible. Each visible child of the main group
		// whose key equals a top-level node's key gets setHidden(false), that node gets
		// setHidden(true), and the count drops until it reaches zero.
		if (photoCount >= 2 && mainFolderNode != null) {
			
			
			for (int i = 0; photoCount > 0 && i < mainFolderNode.getChildCount(); i++) {
				FilterNode listNode = mainFolderNode.getChild(i);
				
				for (int z = 0; z < getNodeCount(); z++) {
					FilterNode node = getNode(z);
					if (listNode.getKey().equals(node.getKey())) {
						if (listNode.isVisible()) {
							listNode.setHidden(false);
							node.setHidden(true);
							
							
							photoCount--;
						}
					}
				}
			}		
		}

		boolean hasVisibleChild = false;
		if (mainFolderNode != null) {
			for (int i = 0; i < mainFolderNode.getChildCount(); i++) {
				FilterNode listNode = mainFolderNode.getChild(i);
				if (listNode.isVisible()) {
					hasVisibleChild = true;
					break;
				}
			}
			// The main group itself gets setHidden(false) when none of its children is visible.
			if (!hasVisibleChild) {
				mainFolderNode.setHidden(false);
			}
		}
		
		
		
		// The first visible node becomes selected before the view is redrawn.
		for (int i = 0; i < getNodeCount(); i++) {
			FilterNode node = getNode(i);
			if (node.isVisible()) {
				selectNode(i);
				break;
			}
		}
		
		refreshView();
	}
	
	/**
	 * Sets the appropriate command(s) for the currently selected item.
	 */
	public synchronized void updateCommands() {
		
		// An empty gallery keeps its current commands.
		if (getEntryCount() == 0) {
			return;
		}

		ModelFacade model = ModelFacade.getInstance();
	
		Vector uploadable = model.getUploadableEntities();
		
		
		// With types 0, 0, 1 the filter starts as "P" and becomes null at the third entity. A null
		// filter matches every enabled text filter. Types other than 0 and 1 also give null.
		if (uploadable.size() > 1) {
			String filterType = null;
			
			
			MediaEntity first = (MediaEntity) uploadable.elementAt(0);
			int firstType = first.getMediaType();
			if (first.getMediaType() == 0) { 
				filterType = "P";
			} else if (first.getMediaType() == 1) { 
				filterType = "V";
			}

			for (int i = 1; i < uploadable.size(); i ++) {
				MediaEntity me = (MediaEntity) uploadable.elementAt(i);
				if (me.getMediaType() != firstType) {
					filterType = null;
					break;
				}
			}

			applyFilter(filterType); // apply the filter type (if there is one)
			
		} else if (uploadable.size() == 1 || getSelectedIndex() != -1 || 
				getSelectedIndex() == -1) {
			// Filter by selected type, if one was selected
			MediaEntity selected = null;
			
			// A single uploadable entity decides the filter; otherwise the current selection does,
			// and a null selection applies no filter at all.
			if (uploadable.size() == 1) {
				selected = (MediaEntity) uploadable.elementAt(0);
			} else {
				selected = getSelectedMedia();
			}
			
			if (selected != null ) {
				String filterType = null;
				
				
				if (selected.getMediaType() == 0) { 
					filterType = "P";
				} else if (selected.getMediaType() == 1) { 
					filterType = "V";
				}
				applyFilter(filterType); 
			}
		}
		
		
		// The refresh command is removed and then rebuilt so that it can serve as a fresh anchor.
		// The mark or unmark, sync and info commands below are placed through addSubCommand
		// against it.
		removeCommand(refreshCommand);
		refreshCommand = null; 

		System.gc();
		
		refreshCommand = new Command(Strings.get(156),
				Command.SCREEN, 5);

		addCommand(refreshCommand);
		// preview (state 12) and album choice (state 13), which commandAction hands on
		addCommand(cancelCommand);
		addCommand(selectCommand);

		// The selected item's mark state decides whether mark or unmark sits under the refresh
		// command.
		if (model.isMarked(getSelectedName())) {
			CommandUtil.addSubCommand(
					ApiRequest.unmarkCommand,
					refreshCommand, this);
		} else {
			CommandUtil.addSubCommand(
					ApiRequest.markCommand,
					refreshCommand, this);
		}

		
		// Sync appears only while something is marked. Info appears only when entities outnumber
		// marks, so with 5 entities and 5 marks it is left out.
		int offlineMarked = host.getModel().countMarked();
		if (offlineMarked > 0) {
			CommandUtil.addSubCommand(
					syncCommand, refreshCommand, this);
		}

		if (model.getMediaEntities().size() > offlineMarked) {
			CommandUtil.addSubCommand(
					infoCommand, refreshCommand, this);
		}

		// The pending-sync command is shown only while the sync manager reports busy.
		if (model.getSyncManager().isBusy()) {
			addCommand(Commands.pendingSyncCommand);
		} else {
			removeCommand(Commands.pendingSyncCommand);
		}
	}
	
	
	
	
	public void onIdle() {}

	public void keyPressed(int keyCode) {

		// While active, every key goes to the superclass and the menu is not rebuilt.
		if (isActive()) {
			super.keyPressed(keyCode);
			return;
		}

		int gameAction = getGameAction(keyCode);

		if (gameAction == Canvas.RIGHT ||
				gameAction == Canvas.LEFT ||
				gameAction == Canvas.DOWN ||
				gameAction == Canvas.UP) {

			// let the key be consumed by the list
			// before checking for the selected item.
			super.keyPressed(keyCode);

			updateCommands();

		} else if (gameAction == Canvas.FIRE) {

			// Fire acts like the mark command, which toggles the selected item's mark on a worker
			// thread.
			commandAction(ApiRequest.markCommand, this);

		} else {
			super.keyPressed(keyCode);
		}
	}

	

	
	public Sized createLoader() {
		// A new provider is created on each call.
		return new ScreenSizeProvider();
	}
}
