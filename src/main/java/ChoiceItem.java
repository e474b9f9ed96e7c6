import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An entry of a ChoiceGroup or ChoiceList: text and an optional image, preceded by a radio
 * button (type 1, exclusive) or a check box (type 2, multiple); implicit (3) and popup (4)
 * entries show none.
 */
public class ChoiceItem extends IconItem {

    /** True when the entry is selected (checked). */
    public boolean selected;
    /** Type of the choice the entry belongs to: 1, 2, 3 or 4. */
    public int choiceType;
    /** Style the entry has while not focused. */
    public ChangeListener itemStyle;
    /** Font used when the style names none. */
    public Font defaultFont = Font.getDefaultFont();
    /** Height of a line of text, from the last layout. */
    public int lineHeight;
    /** Thumbnail size named by the style of a media entry. */
    public int thumbSize;
    /** Second line of text under the title, or null. */
    private String infoText;
    /** Size of the radio button or check box, and the room it takes before the content. */
    private int boxSize;

    /**
     * @param text text of the entry
     * @param image image of the entry, or null
     * @param choiceType type of the choice: 1, 2, 3 or 4
     */
    public ChoiceItem(String text, Image image, int choiceType) {
        this(text, image, choiceType, null);
    }

    /**
     * @param text text of the entry
     * @param image image of the entry, or null
     * @param choiceType type of the choice: 1, 2, 3 or 4
     * @param style style of the entry, or null
     */
    public ChoiceItem(String text, Image image, int choiceType, ChangeListener style) {
        super(text, image, style);
        this.choiceType = choiceType;
        // itemStyle keeps the unfocused style, so loadFrom can bring it back when the entry loses
        // focus.
        this.itemStyle = style;
    }

    public void applyStyle(ChangeListener style) {
        super.applyStyle(style);
        // While replacingStyle is set, the focused style is being applied. Without this check,
        // focusing the entry would overwrite the style it must return to.
        if (!this.replacingStyle) {
            this.itemStyle = style;
        }
    }

    /**
     * Selects or clears the entry.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        repaintBounds();
    }

    /**
     * Checks or clears the entry, whatever a subclass does in setSelected.
     */
    public void setChecked(boolean checked) {
        // The field is set directly rather than through setSelected, so an override of setSelected
        // does not run.
        this.selected = checked;
        repaintBounds();
    }

    /**
     * Turns the selection over and tells the listener of the choice.
     */
    public void toggle() {
        // This goes through setSelected, so overrides do run. Only an ActionBar parent is told of
        // the change.
        setSelected(!this.selected);
        if (this.parent instanceof ActionBar) {
            ((ActionBar) this.parent).notifyItemChanged(this.parent);
        }
    }

    /**
     * @return the text of the entry
     */
    public String getTitle() {
        return getText();
    }

    public void setImage(Image image) {
        setIcon(image);
    }

    public Image getImage() {
        return getIcon();
    }

    /**
     * Shows a second line of text under the title.
     */
    public void setInfoField(String text) {
        this.infoText = text;
        updateLayout();
    }

    /**
     * @return where the image sits beside the text (a Graphics anchor)
     */
    public int getLayoutMode() {
        return getIconAlignment();
    }

    /**
     * @return the room taken by the radio button or check box before the content
     */
    public int getOffsetX() {
        return this.boxSize;
    }

    /**
     * Lays the entry out again at the next paint.
     */
    public void updateLayout() {
        invalidate();
    }

    /**
     * @return the screen of the entry
     */
    public ActiveMedia getActiveMedia() {
        return getScreen();
    }

    /**
     * Takes the focused style.
     */
    public ChangeListener initFrom(ChangeListener style, int direction) {
        // This must call super. replaceStyle calls initFrom, so calling replaceStyle here would
        // recurse without end.
        return super.replaceStyle(style, direction);
    }

    /**
     * Takes back the unfocused style.
     */
    public void loadFrom(ChangeListener style) {
        // This must call super. setStyleObject calls loadFrom, so calling setStyleObject here
        // would recurse without end.
        super.setStyleObject(style);
    }

    public ChangeListener replaceStyle(ChangeListener style, int direction) {
        return initFrom(style, direction);
    }

    public void setStyleObject(ChangeListener style) {
        loadFrom(style);
    }

    public void layoutChildren(int width, int height) {
        Font font = this.font != null ? this.font : this.defaultFont;
        this.lineHeight = font.getHeight();
        // Only exclusive and multiple choices get a box. It is square, with a side of one line
        // height: at line height 16 it takes 16 px before the content.
        this.boxSize = (this.choiceType == Choice.EXCLUSIVE || this.choiceType == Choice.MULTIPLE) ? this.lineHeight : 0;
        super.layoutChildren(width - this.boxSize, height - this.boxSize);
        // The box is added back, so the entry's width includes it as well as the content.
        this.layoutWidth += this.boxSize;
        if (this.infoText != null) {
            // The info line adds one line height below the content. paint draws it at that bottom
            // line.
            this.layoutHeight += this.lineHeight;
        }
    }

    /**
     * Paints the radio button or check box, the image and text, and the info line.
     */
    public void paint(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        if (this.boxSize > 0) {
            // The box leaves a 1 px left and 2 px top margin. At line height 16, size is 12. The
            // circle at x + 1 is 12 wide, and the dot at x + 4 is 7 wide, about centred.
            int size = this.boxSize - 4;
            g.setColor(this.color);
            if (this.choiceType == Choice.EXCLUSIVE) {
                g.drawArc(x + 1, y + 2, size, size, 0, 360);
                if (this.selected) {
                    g.fillArc(x + 4, y + 5, size - 5, size - 5, 0, 360);
                }
            } else {
                g.drawRect(x + 1, y + 2, size, size);
                if (this.selected) {
                    // The tick is two lines. At size 12 it runs from (x+3, y+8) down to (x+7,
                    // y+12), then up to (x+12, y+4).
                    g.drawLine(x + 3, y + 2 + size / 2, x + 1 + size / 2, y + size);
                    g.drawLine(x + 1 + size / 2, y + size, x + size, y + 4);
                }
            }
        }
        // This calls super, because paintContent here calls paint. Both x and leftBorder shift
        // past the box, so the content starts to its right.
        super.paintContent(x + this.boxSize, y, leftBorder + this.boxSize, rightBorder, g);
        if (this.infoText != null) {
            g.setColor(this.color);
            g.setFont(this.font != null ? this.font : this.defaultFont);
            g.drawString(this.infoText, x + this.boxSize, y + this.layoutHeight - this.lineHeight,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * This redirects to paint, so the box and info line are drawn whichever entry point is called.
     */
    public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
        paint(x, y, leftBorder, rightBorder, g);
    }
}
