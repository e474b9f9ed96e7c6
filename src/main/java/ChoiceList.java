/*
 * Wraps a ChoiceGroup as the embedded content of an ActiveMedia screen, giving a list screen whose
 * items are of type EXCLUSIVE, MULTIPLE or IMPLICIT. Appending, selecting and removing items all
 * go through the inner group. For implicit lists the screen tracks one active select command. It
 * is added when the first item arrives and removed when the last item goes. setSelectCommand swaps
 * it, and it is forgotten once removeCommand is given it.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public class ChoiceList extends ActiveMedia {
    public static Command selectCommand = new Command(Strings.get(0x7e), Command.ITEM, 3);
    public int listType;
    private ChoiceGroup listCore;
    private Command activeCommand = ChoiceList.selectCommand;

    /**
     * Both short constructors start with no items; this one passes null images and a null
     * listener.
     */
    public ChoiceList(String label, int type) {
        this(label, type, new String[0], null, null);
    }

    public ChoiceList(String label, int type, ChangeListener l) {
        this(label, type, new String[0], new Image[0], l);
    }

    public ChoiceList(String label, int type, String[] labels, Image[] images, ChangeListener l) {
        this(label, type, ChoiceGroup.createChoiceItems(labels, images, type, l), l);
    }

    public ChoiceList(String label, int type, ChoiceItem[] items, ChangeListener l) {
        super(label, l, false);
        if (type != Choice.EXCLUSIVE && type != Choice.MULTIPLE && type != Choice.IMPLICIT) {
            throw new IllegalArgumentException();
        } else {
            this.listType = type;
            String def = Strings.get(0x7e);
            // The != compares references, so a new shared Command replaces the old one whenever
            // Strings.get returns a different String object, even one with equal text.
            if (def != selectCommand.getLabel()) {
                selectCommand = new Command(def, Command.ITEM, 3);
                this.activeCommand = selectCommand;
            }

            // The group is built with the already checked type, then tied back to this screen and
            // installed as its content, so later calls reach it through listCore.
            this.listCore = new ChoiceGroup(null, this.listType, items, l, true);
            this.listCore.embedded = true;
            this.listCore.screen = this;
            this.listCore.focused = true;
            this.content = this.listCore;
        }
    }

    public String getItemLabel(int elementNum) {
        return this.getItem(elementNum).getText();
    }

    public ChoiceItem getItem(int elementNum) {
        return (ChoiceItem)this.listCore.getItem(elementNum);
    }

    public int append(String stringPart, Image imagePart) {
        return this.append(stringPart, imagePart, null);
    }

    public int append(String stringPart, Image imagePart, ChangeListener l) {
        return this.append(new ChoiceItem(stringPart, imagePart, this.listType, l));
    }

    /**
     * A return of 0 means this was the first item. An implicit list that still has a select
     * command now shows it; any other list, or an implicit one without a command, moves focus to
     * the group instead.
     */
    public int append(ChoiceItem listItem) {
        int ret = this.listCore.append(listItem);
        if (ret == 0) {
            if (this.listType == Choice.IMPLICIT && this.activeCommand != null) {
                this.addCommand(this.activeCommand);
            } else {
                this.focus(this.listCore);
            }
        }

        return ret;
    }

    public int getSelectedChoiceIndex() {
        return this.listCore.getSelectedIndex();
    }

    public void setItemSelected(int elementNum, boolean state) {
        this.listCore.setSelected(elementNum, state);
    }

    /**
     * Clearing activeCommand first stops later appends and setSelectCommand from putting back a
     * command the caller removed.
     */
    public void removeCommand(Command cmd) {
        if (cmd == this.activeCommand) {
            this.activeCommand = null;
        }

        super.removeCommand(cmd);
    }

    /**
     * Only implicit lists react. The old command is taken off through super, so activeCommand is
     * not cleared on the way, and the new one is shown only if the list already has items. A null
     * cmd leaves the list without a select command.
     */
    public void setSelectCommand(Command cmd) {
        if (this.listType == Choice.IMPLICIT) {
            if (this.activeCommand != null) {
                super.removeCommand(this.activeCommand);
            }

            this.activeCommand = cmd;
            if (this.listCore.size() > 0 && cmd != null) {
                this.addCommand(cmd);
            }

            this.listCore.setSelectCommand(cmd);
        }
    }

    public void deleteItem(int elementNum) {
        this.listCore.removeItem(elementNum);
        // The last item gone, a type 3 list hides its select command until append shows it again.
        if (this.listType == Choice.IMPLICIT && this.listCore.size() == 0 && this.activeCommand != null) {
            super.removeCommand(this.activeCommand);
        }
    }

    public String getScreenType() {
        return "list";
    }
}
