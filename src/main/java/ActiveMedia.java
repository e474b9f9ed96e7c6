import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A full-screen Canvas that draws its own screen: the title, the content widget (an ActionBar)
 * with the screen style's background, and a command bar whose left soft key runs the only command
 * or opens the command menu and whose right soft key runs the back command. Keys go to the
 * content widget; commands go to the widget that added them, else to the screen's listener.
 */
public abstract class ActiveMedia extends Canvas {

    /** Left and right soft key codes. */
    public static final int LEFT_SOFT_KEY = -6;
    /**
     * Only these two codes get soft key handling.
     */
    public static final int RIGHT_SOFT_KEY = -7;

    private static final Font TITLE_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final Font BAR_FONT = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private static final int BAR_COLOR = 0x333333;
    private static final int BAR_TEXT_COLOR = 0xFFFFFF;

    /** Style of the screen: background and padding around the content. */
    public ChangeListener _style;
    /** The widget showing the screen's content. */
    public ActionBar content;
    /** Time of the last paint or key; the repaint thread stops serving the screen after 180 s. */
    public long lastAccess;
    /** The soft key last pressed on this screen: its release runs a command only after that press. */
    private int pressedSoftKey;
    /** True when the screen shows no title bar. */
    public boolean fullScreen;
    /** Height of the screen, of the title bar and of the space above the content, from the last paint. */
    public int formHeight, titleHeight, headerHeight;
    /** Room kept under the title bar for a bar the screen paints itself (the gallery's status bar). */
    public int topSpace;

    private Vector commands = new Vector();
    private Vector itemCommands = new Vector();
    private Hashtable commandOwners = new Hashtable();
    private Hashtable subCommands = new Hashtable();
    private Hashtable commandStyles = new Hashtable();
    private CommandListener commandListener;

    /** The command menu while open. */
    private ActionBar menu;

    /**
     * @param title title shown at the top, or null
     * @param style screen style, or null for a plain one
     * @param fullScreen true to show no title bar
     */
    public ActiveMedia(String title, ChangeListener style, boolean fullScreen) {
        // The Canvas always takes the whole display; fullScreen only decides whether the title bar
        // is painted.
        setFullScreenMode(true);
        setTitle(title);
        this._style = style;
        this.fullScreen = fullScreen;
    }

    /**
     * @return true when the whole screen is repainted on each tick of the repaint thread
     */
    public boolean isFullRepaint() {
        // An animated background needs the whole screen painted on every tick.
        return this._style != null && this._style.backgroundPainter != null
                && this._style.backgroundPainter.hasAnimation();
    }

    /**
     * @return true while the command menu is open
     */
    public boolean isActive() {
        return this.menu != null;
    }

    public void addCommand(Command command) {
        addCommand(command, null);
    }

    /**
     * Adds a command to the command bar.
     * @param command the command
     * @param style style of its menu entry, or null
     */
    public void addCommand(Command command, ChangeListener style) {
        // A style given again replaces the earlier one, even when the command is present already.
        if (style != null) {
            this.commandStyles.put(command, style);
        }
        // A command added twice keeps its first place.
        if (!this.commands.contains(command)) {
            insertByPriority(this.commands, command);
            repaint();
        }
    }

    /**
     * Adds a command to the sub menu of another one.
     * @param command the command
     * @param parent the command whose menu entry opens the sub menu
     * @param style style of its menu entry, or null
     */
    public void addCommand(Command command, Command parent, ChangeListener style) {
        if (style != null) {
            this.commandStyles.put(command, style);
        }
        Vector children = (Vector) this.subCommands.get(parent);
        if (children == null) {
            children = new Vector();
            this.subCommands.put(parent, children);
        }
        if (!children.contains(command)) {
            insertByPriority(children, command);
        }
    }

    private static void insertByPriority(Vector list, Command command) {
        int i = 0;
        // Lower priority values come first; an equal priority goes after the ones already there,
        // so commands of one priority keep the order they were added in.
        while (i < list.size() && ((Command) list.elementAt(i)).getPriority() <= command.getPriority()) {
            i++;
        }
        list.insertElementAt(command, i);
    }

    public void removeCommand(Command command) {
        this.commands.removeElement(command);
        // The command's own sub menu goes with it, and so does its entry in other sub menus. Item
        // commands are not touched.
        this.subCommands.remove(command);
        for (java.util.Enumeration e = this.subCommands.elements(); e.hasMoreElements();) {
            ((Vector) e.nextElement()).removeElement(command);
        }
        repaint();
    }

    /**
     * Removes all commands of the screen.
     */
    public void removeCommands() {
        // Item commands and entry styles stay.
        this.commands.removeAllElements();
        this.subCommands.clear();
        repaint();
    }

    /** Same as removeCommands. */
    public void clearCommands() {
        removeCommands();
    }

    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    /**
     * Adds the commands of a widget that took the focus.
     */
    public void onAttach(Widget widget) {
        if (widget.commands == null) {
            return;
        }
        for (int i = 0; i < widget.commands.size(); i++) {
            Command command = (Command) widget.commands.get(i);
            // A command several widgets share is listed once and belongs to the widget attached
            // last.
            if (!this.itemCommands.contains(command)) {
                insertByPriority(this.itemCommands, command);
            }
            this.commandOwners.put(command, widget);
        }
        repaint();
    }

    /**
     * Removes the commands of a widget that lost the focus.
     */
    public void onDetach(Widget widget) {
        if (widget.commands == null) {
            return;
        }
        for (int i = 0; i < widget.commands.size(); i++) {
            Command command = (Command) widget.commands.get(i);
            // Only the current owner takes the command away, so a widget that lost the focus does
            // not remove the command of the one that took it.
            if (this.commandOwners.get(command) == widget) {
                this.commandOwners.remove(command);
                this.itemCommands.removeElement(command);
            }
        }
        repaint();
    }

    /**
     * Runs a command: the widget that added it gets it through its listener, or the screen when it
     * listens to widget commands; other commands go to the screen's CommandListener.
     */
    public void invokeCommand(Command command) {
        // The menu is closed before the command runs.
        closeMenu();
        Widget owner = (Widget) this.commandOwners.get(command);
        if (owner != null && owner.listener != null) {
            owner.listener.onCommand(command, owner);
        } else if (owner != null && this instanceof ActionListener) {
            ((ActionListener) this).onCommand(command, owner);
        } else if (this.commandListener != null) {
            this.commandListener.commandAction(command, this);
        }
    }

    /**
     * @return the command of the right soft key: the first back, cancel, exit or stop command
     */
    private Command getBackCommand() {
        Vector all = getCommands();
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            int type = c.getCommandType();
            if (type == Command.BACK || type == Command.CANCEL || type == Command.EXIT || type == Command.STOP) {
                return c;
            }
        }
        return null;
    }

    /**
     * @return the commands of the left soft key and the menu: all but the back command
     */
    private Vector getMenuCommands() {
        Vector all = getCommands();
        // With no back command nothing is removed.
        all.removeElement(getBackCommand());
        return all;
    }

    /**
     * @return the item commands followed by the screen commands
     */
    private Vector getCommands() {
        // A screen command that is also an item command is listed once, among the item commands.
        Vector all = new Vector();
        for (int i = 0; i < this.itemCommands.size(); i++) {
            all.addElement(this.itemCommands.elementAt(i));
        }
        for (int i = 0; i < this.commands.size(); i++) {
            if (!all.contains(this.commands.elementAt(i))) {
                all.addElement(this.commands.elementAt(i));
            }
        }
        return all;
    }

    /**
     * Opens the command menu with the left soft key commands and their sub menus.
     */
    private void openMenu() {
        // The menu is built afresh on each opening, from the commands of that moment.
        ActionBar bar = new ActionBar(true, Layout.menuStyle);
        bar.screen = this;
        Vector left = getMenuCommands();
        for (int i = 0; i < left.size(); i++) {
            Command c = (Command) left.elementAt(i);
            SubMenuItem item = new SubMenuItem(c, bar, styleOf(c));
            Vector children = (Vector) this.subCommands.get(c);
            if (children != null) {
                for (int k = 0; k < children.size(); k++) {
                    Command child = (Command) children.elementAt(k);
                    item.addSubItem(new SubMenuItem(child, item, styleOf(child)));
                }
            }
            bar.addItem(item);
        }
        this.menu = bar;
        repaint();
    }

    private ChangeListener styleOf(Command command) {
        ChangeListener style = (ChangeListener) this.commandStyles.get(command);
        return style != null ? style : Layout.menuStyle;
    }

    private void closeMenu() {
        if (this.menu != null) {
            this.menu = null;
            repaint();
        }
    }

    /**
     * Moves the focus to the widget, through every ActionBar holding it.
     */
    public void focus(Widget widget) {
        Widget child = widget;
        Widget parent = widget.parent;
        while (parent instanceof ActionBar) {
            ActionBar bar = (ActionBar) parent;
            int index = bar.indexOf(child);
            // A widget a bar does not hold, or that it already focuses, is skipped, but the bars
            // above are still focused.
            if (index != -1 && bar.focusedItem != child) {
                bar.setFocusedIndex(index);
            }
            child = parent;
            parent = parent.parent;
        }
    }

    /**
     * Repaints the screen when a popup choice group took or lost the focus.
     */
    public void choiceSet(ChoiceGroup group) {
        repaint();
    }

    /**
     * Repaints the screen when a popup choice group took or lost the focus.
     */
    public void choiceCleared(ChoiceGroup group) {
        repaint();
    }

    /**
     * @return the index of the focused item of the content, -1 for none
     */
    public int getSelectedIndex() {
        return this.content != null ? this.content.getFocusedIndex() : -1;
    }

    public void showNotify() {
        this.lastAccess = System.currentTimeMillis();
        Layout.setCurrentScreen(this);
        if (this.content != null) {
            this.content.onShow();
        }
    }

    public void hideNotify() {
        // Hiding closes the menu without a repaint.
        this.menu = null;
        if (this.content != null) {
            this.content.onHide();
        }
    }

    protected void paint(Graphics g) {
        this.lastAccess = System.currentTimeMillis();
        paintScreen(g);
        paintBars(g);
    }

    /**
     * Paints the background and the content.
     */
    public void paintScreen(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        this.formHeight = h;
        // Title font height plus 2 pixels above and below.
        this.titleHeight = (this.fullScreen || getTitle() == null) ? 0 : TITLE_FONT.getHeight() + 4;
        int barHeight = BAR_FONT.getHeight() + 4;
        int left = 0;
        int right = w;
        this.headerHeight = 0;
        int bottom = 0;
        g.setClip(0, 0, w, h);
        // White under a style that paints no background: nothing of the screen shown before stays.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        if (this._style != null) {
            if (this._style.backgroundPainter != null) {
                this._style.backgroundPainter.paint(0, 0, w, h, g);
            }
            left = this._style.paddingLeft;
            right = w - this._style.paddingRight;
            this.headerHeight = this._style.paddingTop;
            bottom = this._style.paddingBottom;
        }
        if (this.content != null) {
            // Example: title 20, padding top 4, topSpace 0, style height 10 give top 34; with h
            // 320, a bar of 18 and padding bottom 4, the content gets 320 - 34 - 18 - 4 = 264.
            int top = this.titleHeight + this.headerHeight + this.topSpace;
            // A style height leaves that much room above the content, which then sits lower down.
            if (this._style != null && this._style.height > 0) {
                top += this._style.height;
            }
            int height = h - top - barHeight - bottom;
            this.content.offsetX = left;
            this.content.offsetY = top;
            // Setting the visible area height on each paint makes the content scroll inside it.
            this.content.setMaxHeight(height);
            // The clip keeps the content off the title and the command bar.
            g.setClip(0, top, w, height);
            this.content.render(left, top, left, right, g);
            g.setClip(0, 0, w, h);
        }
    }

    /**
     * Paints the title bar, the command bar and the open command menu.
     */
    private void paintBars(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        if (this.titleHeight > 0) {
            g.setColor(BAR_COLOR);
            g.fillRect(0, 0, w, this.titleHeight);
            g.setColor(BAR_TEXT_COLOR);
            g.setFont(TITLE_FONT);
            g.drawString(getTitle(), w / 2, 2, Graphics.TOP | Graphics.HCENTER);
        }
        int barHeight = BAR_FONT.getHeight() + 4;
        int barTop = h - barHeight;
        g.setColor(BAR_COLOR);
        g.fillRect(0, barTop, w, barHeight);
        g.setColor(BAR_TEXT_COLOR);
        g.setFont(BAR_FONT);
        Vector left = getMenuCommands();
        Command back = getBackCommand();
        if (this.menu != null) {
            g.drawString(Strings.get(126), 2, barTop + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(Strings.get(42), w - 2, barTop + 2, Graphics.TOP | Graphics.RIGHT);
            // The menu is two thirds of the width (160 on a 240 screen) and sits on the command
            // bar. A menu taller than the room starts at 0 and scrolls inside barTop - menuTop.
            int menuWidth = w * 2 / 3;
            int menuHeight = this.menu.measureHeight(menuWidth, menuWidth);
            int menuTop = barTop - menuHeight;
            if (menuTop < 0) {
                menuTop = 0;
            }
            this.menu.offsetX = 0;
            this.menu.offsetY = menuTop;
            this.menu.setMaxHeight(barTop - menuTop);
            g.setColor(0xFFFFFF);
            g.fillRect(0, menuTop, menuWidth, barTop - menuTop);
            g.setClip(0, menuTop, w, barTop - menuTop);
            this.menu.render(0, menuTop, 0, menuWidth, g);
            g.setClip(0, 0, w, h);
            // While the menu is open, the soft keys show the menu's own labels instead of the
            // command labels.
            return;
        }
        if (left.size() == 1) {
            g.drawString(((Command) left.elementAt(0)).getLabel(), 2, barTop + 2, Graphics.TOP | Graphics.LEFT);
        } else if (left.size() > 1) {
            // Several commands: the left soft key shows the menu command's label, or nothing when
            // there is none.
            g.drawString(Commands.menuCommand != null ? Commands.menuCommand.getLabel() : "",
                    2, barTop + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (back != null) {
            g.drawString(back.getLabel(), w - 2, barTop + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * @return the game action of the key, 0 for keys without one
     */
    private int gameActionOf(int keyCode) {
        // getGameAction throws IllegalArgumentException on a key code that is not valid.
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        this.lastAccess = System.currentTimeMillis();
        // Soft keys act on release; the press is only recorded.
        if (keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY) {
            this.pressedSoftKey = keyCode;
            return;
        }
        int gameAction = gameActionOf(keyCode);
        if (this.menu != null) {
            // While the menu is open it takes every other key.
            this.menu.handleKey(keyCode, gameAction);
            repaint();
            return;
        }
        handleKeyPressed(keyCode, gameAction);
    }

    protected void keyRepeated(int keyCode) {
        // Held keys repeat as presses, so scrolling and focus moves go on.
        keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        this.lastAccess = System.currentTimeMillis();
        // a soft key pressed on the screen shown before (a text editor's Done) does nothing here
        if ((keyCode == LEFT_SOFT_KEY || keyCode == RIGHT_SOFT_KEY) && keyCode != this.pressedSoftKey) {
            return;
        }
        // Cleared so that one press runs one release.
        this.pressedSoftKey = 0;
        int gameAction = gameActionOf(keyCode);
        if (this.menu != null) {
            if (keyCode == LEFT_SOFT_KEY) {
                // The left soft key selects the focused menu entry.
                this.menu.handleKey(0, Canvas.FIRE);
            } else if (keyCode == RIGHT_SOFT_KEY) {
                closeMenu();
            }
            return;
        }
        if (handleKeyReleased(keyCode, gameAction)) {
            return;
        }
        if (keyCode == LEFT_SOFT_KEY) {
            Vector left = getMenuCommands();
            if (left.size() == 1) {
                invokeCommand((Command) left.elementAt(0));
            } else if (left.size() > 1) {
                openMenu();
            }
        } else if (keyCode == RIGHT_SOFT_KEY) {
            Command back = getBackCommand();
            if (back != null) {
                invokeCommand(back);
            }
        }
    }

    /**
     * Handles a key press; the base sends it to the content.
     * @return true when the key was used
     */
    public boolean handleKeyPressed(int keyCode, int gameAction) {
        return isMoveAllowed(keyCode, gameAction);
    }

    /**
     * Handles a key release before the soft keys are looked at.
     * @return true when the key was used
     */
    public boolean handleKeyReleased(int keyCode, int gameAction) {
        return false;
    }

    /**
     * Sends the key to the content; FIRE that no widget takes selects the focused item: its
     * listener gets ITEM_SELECTED, or the only command of the left soft key runs.
     * @return true when the key was used
     */
    public boolean isMoveAllowed(int keyCode, int gameAction) {
        if (this.content != null && this.content.handleKey(keyCode, gameAction)) {
            return true;
        }
        // A FIRE that comes from key 5 selects nothing.
        if (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
            Widget item = this.content;
            while (item instanceof ActionBar && ((ActionBar) item).focusedItem != null) {
                item = ((ActionBar) item).focusedItem;
            }
            // The content bar itself is not selected when it focuses nothing.
            if (item != null && item != this.content && item.listener != null) {
                item.listener.onCommand(Commands.ITEM_SELECTED, item);
                return true;
            }
            Vector left = getMenuCommands();
            if (left.size() > 0) {
                // The first of the left soft key commands runs, however many there are.
                invokeCommand((Command) left.elementAt(0));
                return true;
            }
        }
        return false;
    }
}
