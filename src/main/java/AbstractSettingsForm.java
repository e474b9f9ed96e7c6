/*
 * Base for settings screens that mix choice-group popups, text fields and growable button bars,
 * all driven by key events. The press and release handlers look at the focused widget, searching
 * through nested ActionBar containers, and then do one of three things: toggle a popup, record
 * text for change detection, or insert a new text field. The fields popupActive, oldTextFieldValue
 * and wasHidden carry state from a key press to its release and on to the next showNotify.
 * Subclasses supply the fallback selection, how a choice group is refreshed and how a committed
 * choice is applied.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

public abstract class AbstractSettingsForm extends LabeledNode implements CommandListener, ActionListener
{
	public static ImageTextItem separatorImage;
	private Logger log = Logger.getLogger("SettingsAbstractForm");
	/**
	 * popupActive tracks whether the focused choice group's list is open; it decides both key
	 * routing and which soft-key commands initMenuBar installs.
	 */
	public boolean popupActive, dataChanged, allowPopup = false, allowEdit = false;
	public boolean wrapSelection = true; // by default, when cursor reaches end in popup, wrap to start
	public boolean wasHidden;
	/**
	 * Text of the focused field captured when FIRE is pressed; showNotify compares against it to
	 * set dataChanged.
	 */
	public String oldTextFieldValue;
	
	public AbstractSettingsForm(String title, ChangeListener parent)
	{
		super(title, parent);
		log.setLevel(LogLevel.levelInfo);
		log.info("SettingsAbstractForm(" + title + "," + parent + ")");
		try
		{
			// Assigned to a static field, so every new form replaces the image shared by all
			// instances.
			separatorImage = new ImageTextItem(null, Image.createImage("/separator.png"), 2048, null, Layout.SEPARATOR);
		}
		catch (Exception e) {}
		// Called with null, so the editing branch runs and the menu and exit commands are
		// installed.
		initMenuBar(null);
		setCommandListener(this);
	}
	
	public AbstractSettingsForm(String title)
	{
		this(title, null);
	}
	
	public void showNotify()
	{
		super.showNotify();
		
		log.info("showNotify() _was_hidden? " + wasHidden);
		
		// If the screen was hidden while a choice group had focus, close it on return, keeping its
		// selection or the subclass fallback when nothing is selected.
		ChoiceGroup focused = getFocusedChoiceGroup();
		if (wasHidden && (focused != null))
		{
			int index = focused.getSelectedIndex();
			
			if (index < 0)
			{
				index = getFallbackIndex();
			}
			log.info("showNotify() before closing focused was " + index + ", selected was " + focused.getSelectedIndex());
			focused.setSelected(index, true);
			focused.deactivate();
			popupActive = false;
			log.info("showNotify() choice group closed?");
		}
		
		// Mark the data as changed only when the field text differs from the value captured at the
		// FIRE press.
		if (hasTextField(getCurrent())) // check if new edit text has changed
		{
			log.info("showNotify() on text field");
			String newTextFieldValue = findTextField(getCurrent()).getText();
			log.info("showNotify() text field focused, newTextFieldValue=" + newTextFieldValue);
			dataChanged = ! newTextFieldValue.equals(oldTextFieldValue);
			log.info("showNotify() _dataChanged? " + dataChanged);
		}
	}
	
    public void hideNotify()
	{
		super.hideNotify();
		wasHidden = true;
	}
	
	/**
	 * Returns the index to select when the focused choice group has no valid selection.
	 */
	public abstract int getFallbackIndex();

	public boolean handleKeyPressed(int code, int game_action)
	{
		log.info("handleKeyPressed("+code+","+game_action+") popupActive? "+popupActive);
		// Positive codes are numeric keys: swallowed while a popup is open, otherwise passed on so
		// text fields receive them.
		if (code > 0) // numeric
		{
			if (popupActive)
			{
				return true;
			}
			else // edit mode
			{ 
				return super.handleKeyPressed(code, game_action);
			}
		}
		// symbols
		
		if (code == -5 || game_action == Canvas.FIRE)
		{
			log.info("handleKeyPressed() menu open? " + CommandUtil.isActive(this));
			
			// grow and move to new input
			Widget item = getCurrent();
			
			// handleContainerGrowth only acts when the focused item is itself an ActionBar, so a
			// button must sit inside a nested bar for a field to be added.
			if (hasFocusedButton(item))
			{
				log.info("hasFocusedButton() grow container");
				handleContainerGrowth(((ActionBar) item).getFocusedItem());
				return true;
			}
			else if (isChoiceGroupFocused(item))
			{
				// FIRE on a choice group flips the popup open or closed before the subclass
				// redraws it.
				popupActive = ! popupActive;
				log.info("handleKeyPressed() ChoiceGroup focused, _popupActive? " + popupActive);
				refreshChoiceGroup(getFocusedChoiceGroup());
			}
			else if (hasTextField(item))
			{
				log.info("handleKeyPressed() add/edit text");
				// update hasTextChanged
				oldTextFieldValue = findTextField(item).getText();
				log.info("handleKeyPressed() text field focused, _oldTextFieldValue=" + oldTextFieldValue);
			}
			return super.handleKeyPressed(code, game_action);
		}
		
		// Wrap at the list ends inside an open popup. Example with 4 entries and focus on 3: DOWN
		// moves focus to 0. The key is consumed even when wrapSelection is false, so focus then
		// stays on the last entry.
		if (popupActive) // wrap the focus around inside an open popup
		{
			ChoiceGroup focused = getFocusedChoiceGroup();
			if (focused != null)
			{
				if (game_action == Canvas.DOWN || game_action == Canvas.RIGHT)
				{
					if (focused.getFocusedIndex() == focused.size() - 1)
					{
						if (wrapSelection) focused.setFocusedIndex(0);
	
						return true;
					}
				}
				else if (game_action == Canvas.UP || game_action == Canvas.LEFT)
				{
					if (focused.getFocusedIndex() == 0)
					{
						if (wrapSelection) focused.setFocusedIndex(focused.size() - 1);
	
						return true;
					}
				}
			}
		}
			
		return super.handleKeyPressed(code, game_action);
	}
	
	public boolean handleKeyReleased(int code, int game_action)
	{
		log.info("handleKeyReleased("+code+","+game_action+") popupActive? "+popupActive);
		
		if (code > 0) // numeric
		{
			if (popupActive)
			{
				return true;
			}
			else // edit mode
			{ 
				// The press already went to the focused widget; the release is not a second press.
				return super.handleKeyReleased(code, game_action);
			}
		}
		
		Widget item = getCurrent();
			
		// On release, a focused button again triggers growth, and its bar is then deactivated.
		if (code == -5 || game_action == Canvas.FIRE)
		{
			log.info("handleKeyReleased() menu open? " + CommandUtil.isActive(this));
			
			// grow and move to new input
			if (hasFocusedButton(item))
			{
				log.info("handleKeyReleased() focused button - add tag?");
				handleContainerGrowth(((ActionBar) item).getFocusedItem());
	
				((ActionBar) item).deactivate();
	
				return true;
			}
			else if (isChoiceGroupFocused(item))
			{
				log.info("handleKeyReleased() ChoiceGroup focused, _popupActive? " + popupActive);
				refreshChoiceGroup(getFocusedChoiceGroup());
			}
			else if (hasTextField(item))
			{
				log.info("handleKeyReleased() add/edit text");
				String newTextFieldValue = findTextField(item).getText();
				log.info("handleKeyReleased() text field focused, textFieldValue="+newTextFieldValue);
			}
		}
	
		if (isChoiceGroupFocused(item))
		{
			ChoiceGroup choiceGroup = getFocusedChoiceGroup();
			log.info("handleKeyReleased() choice group focused "+choiceGroup);
			
			String keyName = getKeyName(code);
			log.info("handleKeyReleased("+code+","+game_action+") pressed "+keyName);
			
			// The comments on these branches treat -6 as the left soft key and -7, -8 and -11 as
			// the right soft key.
			if (popupActive)
			{
				if (code == -6) // User presses LSK i.e. select drop-down item and close
				{
					log.info("handleKeyReleased("+code+","+game_action+") LSK pressed");
					popupActive = false;
	
					int selectedIndex = choiceGroup.getFocusedIndex();
					// A negative focused index is treated as the first entry.
					if (selectedIndex < 0) { selectedIndex = 0; }
	
					// activate selection if changed
					if (selectedIndex != choiceGroup.getSelectedIndex())
					{
						choiceGroup.setSelected(selectedIndex, true);
						commitChoice(choiceGroup);
					}
					else // close
					{
						choiceGroup.deactivate();
					}
				}
				else if ((code == -7) || (code == -8) || (code == -11)) // User presses RSK i.e. exit without changes
				{
					log.info("handleKeyReleased("+code+","+game_action+") RSK pressed");
					popupActive = false;
	
					choiceGroup.deactivate(); // close without selecting
				}
			}
			else
			{
				if (code == -6)
				{
					log.info("handleKeyReleased("+code+","+game_action+") LSK pressed");
				}
				else if ((code == -7) || (code == -8) || (code == -11))
				{
					log.info("handleKeyReleased("+code+","+game_action+") RSK pressed");
				}
				// A closed popup leaves the soft keys to the form's commands.
				if ((code == -6) || (code == -7))
				{
					initMenuBar(item);
					return false;
				}
			}
			initMenuBar(item); // change menu strings
	
			return true; // key consumed while a choice group is focused
		}
		else // not a choice group when enter pressed
		{
			initMenuBar(item); // change menu strings
		}
		
		log.info("handleKeyReleased("+code+","+game_action+") DONE");
		
		return super.handleKeyReleased(code, game_action);
	}

	/**
	 * Called when a changed choice group selection is committed with the left soft key.
	 */
	public abstract void commitChoice(ChoiceGroup choiceGroup);
	
	public abstract void refreshChoiceGroup(ChoiceGroup choiceGroup);
	
	/**
	 * Picks the index where a new field belongs: the focused button's index, one past a focused
	 * text field, or otherwise the last slot. Example: a button at index 3 means item 2 is
	 * checked. If item 2 is an InputField that is blank after trimming, focus moves to it and
	 * nothing is added. If not, a field is inserted at 3, which pushes the button to 4, and focus
	 * goes to the new field.
	 */
	public void handleContainerGrowth(Widget item)
	{
		log.info("handleContainerGrowth() focusedItem=" + item);
		if (! (item instanceof ActionBar))
		{
			return;
		}
		
		ActionBar focusedTagContainer = (ActionBar) item;
		log.info("handleContainerGrowth() focusedTagContainer=" + focusedTagContainer);
		int buttonIndex = -1;
		if (hasFocusedButton(focusedTagContainer))
		{
			buttonIndex = focusedTagContainer.getFocusedIndex();
			log.info("handleContainerGrowth() focused buttonIndex=" + buttonIndex);
		}
		else if (hasTextField(focusedTagContainer)) // editing text field
		{
			buttonIndex = focusedTagContainer.getFocusedIndex() + 1;
			log.info("handleContainerGrowth() focused buttonIndex=" + buttonIndex);
		}
		else
		{
			buttonIndex = focusedTagContainer.size() - 1;
			log.info("handleContainerGrowth() size-1 buttonIndex=" + buttonIndex);
		}
		
		// reuse an empty text field directly before the button
		Widget widget = focusedTagContainer.getItem(buttonIndex - 1);
		if (widget instanceof InputField)
		{
			log.info("handleContainerGrowth() field exists already");
			String text = ((InputField) widget).getText();
			if ((text == null) || text.trim().equals(""))
			{
				log.info("handleContainerGrowth() empty field exists already");
				// move carat - don't add new field if one just above is empty (might contain blank spaces)
				final int FIRE_SOFTKEY = 8;
				focusedTagContainer.onFocusChanged(buttonIndex - 1, widget, FIRE_SOFTKEY);
					
				// move to empty item above button
				return;
			}
		}
		
		log.info("handleContainerGrowth() add field");
		addTextField(focusedTagContainer, buttonIndex, null);
		focusedTagContainer.setFocusedIndex(buttonIndex);
	}
		
	public void addTextField(ActionBar tagContainer, int index, String text)
	{
		log.info("addTextField(" + tagContainer + "," + index + "," + text + ")");
		// New fields start with no text and a 50-character limit.
		tagContainer.insertItem(index, new InputField("", text, 
				50,
				0, Layout.TEXT_FIELD));
	}
	
	/**
	 * Update menu based on choice group active, or popup open.
	 */
	public void initMenuBar(Widget item)
	{
		log.info("initMenuBar(" + item + ")");
		// An open popup replaces the menu command with OK; in every other case OK is removed and
		// menu plus exit are shown.
		if (isChoiceGroupFocused(item))
		{
			if (popupActive)
			{
				log.info("initMenuBar() ChoiceGroup popup active");
				removeCommand(Commands.menuCommand);
				addCommand(Commands.okCommand);
			}
			else
			{
				log.info("initMenuBar() ChoiceGroup popup in-active");
				removeCommand(Commands.okCommand);
				addCommand(Commands.menuCommand);
				addCommand(Commands.exitCommand);
			}
		}
		else
		{
			log.info("initMenuBar() editing");
			removeCommand(Commands.okCommand);
			addCommand(Commands.menuCommand);
			addCommand(Commands.exitCommand);
		}
	}
	
	public ChoiceGroup getFocusedChoiceGroup()
	{
		return findChoiceGroup(getCurrent());
	}
	
	/**
	 * Descends through each ActionBar's focused item until it finds a ChoiceGroup, or returns
	 * null.
	 */
	public ChoiceGroup findChoiceGroup(Widget item)
	{
		if (item instanceof ChoiceGroup)
		{
			return (ChoiceGroup) item;
		}
		else if (item instanceof ActionBar)
		{
			return findChoiceGroup(((ActionBar) item).getFocusedItem());
		}
		return null;
	}
	
	public boolean hasTextField(Widget item)
	{
		if (item == null)
		{
			return false;
		}
		
		// Only an InputField whose minimum height is not 131072 counts as a text field;
		// findTextField uses the same test, so the two agree.
		if ((item instanceof InputField) && (item.getMinHeight() != 131072))
		{
			return true;
		}
		else if (item instanceof ActionBar)
		{
			return hasTextField(((ActionBar) item).getFocusedItem());
		}
		return false;
	}
	
	public InputField findTextField(Widget item)
	{
		if ((item instanceof InputField) && (item.getMinHeight() != 131072))
		{
			return (InputField) item;
		}
		else if (item instanceof ActionBar)
		{
			return findTextField(((ActionBar) item).getFocusedItem());
		}
		return null;
	}
	
	public boolean hasFocusedButton(Widget item)
	{
		if (item == null)
		{
			return false;
		}
		
		// A button is recognised as a TextItem whose minimum height is exactly 2, searched through
		// nested bars.
		if ((item instanceof TextItem) && (item.getMinHeight() == 2))
		{
			return true;
		}
		else if (item instanceof ActionBar)
		{
			return hasFocusedButton(((ActionBar) item).getFocusedItem());
		}
		return false;
	}
	
	public boolean isChoiceGroupFocused(Widget item)
	{
		if (item == null)
		{
			return false;
		}
		
		if (item instanceof ChoiceGroup)
		{
			return true;
		}
		else if (item instanceof ActionBar)
		{
			return isChoiceGroupFocused(((ActionBar) item).getFocusedItem());
		}
		return false;
	}
	
    /**
     * A missing key yields 0; a value of any other type fails the Integer cast.
     */
    public int getInt(Hashtable preferences, String id)
    {
        Integer val = (Integer) preferences.get(id);
        if (val == null)
        {
        	val = 0;
        }
        return val;
    }

    /**
     * A missing key yields false; a value of any other type fails the Boolean cast.
     */
    public boolean getBoolean(Hashtable preferences, String id)
    {
        Boolean val = (Boolean) preferences.get(id);
        if (val == null)
        {
        	val = false;
        }
        return val;
    }
    
	/**
	 * The OPEN and exit commands set the popup state directly instead of toggling it, then let the
	 * subclass redraw; other commands and widgets are ignored.
	 */
	public void onCommand(Command command, Widget item)
	{
		// toggle the choice group open
		if (item instanceof ChoiceGroup)
		{
			if (command == Commands.OPEN)
			{
				popupActive = true;
				refreshChoiceGroup((ChoiceGroup) item);
			}
			else if (command == Commands.exitCommand) // close selector
			{
				popupActive = false;
				refreshChoiceGroup((ChoiceGroup) item);
			}
		}
	}
}
