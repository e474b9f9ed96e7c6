/*
 * Text widget that wraps its string into lines during layout and paints those lines with its
 * colour, font, vertical offset and alignment. Styling sets the colour, the font and an optional
 * offset, and setting text can apply a style first. layoutChildren must run after the text changes
 * and before painting, because paintContent reads the lines array and font that it fills in.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Widget
{
    public String value;
    public String[] lines;
    public int color;
    public Font font;
    public int offset;
    
    /**
     * Each shorter constructor delegates down to the four-argument one, defaulting minHeight to 0
     * and the style to null.
     */
    public TextItem(final String label, final String text) {
        this(label, text, 0);
    }
    
    public TextItem(final String label, final String text, final ChangeListener changeListener) {
        this(label, text, 0, changeListener);
    }
    
    public TextItem(final String label, final String text, final int minHeight) {
        this(label, text, minHeight, null);
    }
    
    public TextItem(final String label, final String text, final int minHeight, final ChangeListener style) {
        super(label, 0, minHeight, style);
        this.value = text;
    }
    
    public String getText() {
        return this.value;
    }
    
    public void setValue(final String text) {
        this.setTextAndStyle(text, null);
    }
    
    /**
     * The style is applied before the text is stored. Non-null text keeps the previous lines until
     * layoutChildren wraps it again.
     */
    public void setTextAndStyle(final String text, final ChangeListener changeListener) {
        if (changeListener != null) {
            this.applyStyle(changeListener);
        }
        this.value = text;
        if (text == null) {
            this.lines = null;
        }
        this.invalidate();
    }
    
    public void paintContent(int x, final int y, final int leftBorder, final int rightBorder, final Graphics g) {
        if (this.value == null) {
            return;
        }
        // The style offset shifts every line down from the given y.
        final int top = y + this.offset;
        g.setFont(this.font);
        g.setColor(this.color);
        final int lineHeight = this.font.getHeight() + this.spacingY;
        int centerX = 0;
        // Between borders 10 and 230, the centre is 10 + 220 / 2 = 120.
        if (this.hCentered) {
            centerX = leftBorder + (rightBorder - leftBorder) / 2;
        }
        int lineY = top;
        for (int i = 0; i < this.lines.length; ++i) {
            final String s = this.lines[i];
            int lineX = x;
            int anchor;
            // Right alignment takes precedence over centring when both flags are set.
            if (this.rightAligned) {
                lineX = rightBorder;
                // The string ends at the right bound.
                anchor = Graphics.TOP | Graphics.RIGHT;
            }
            else if (this.hCentered) {
                lineX = centerX;
                // The string's middle is anchored at the centre x.
                anchor = Graphics.TOP | Graphics.HCENTER;
            }
            else {
                anchor = Graphics.TOP | Graphics.LEFT;
            }
            g.drawString(s, lineX, lineY, anchor);
            // only the first line starts at the given x; the following ones start at the left bound
            x = leftBorder;
            lineY += lineHeight;
        }
    }
    
    @Override
    public void layoutChildren(final int firstLineWidth, final int lineWidth) {
        // A default font is chosen only when there is text to measure.
        if (this.value != null && this.font == null) {
            this.font = Font.getDefaultFont();
        }
        if (this.value == null) {
            this.layoutHeight = 0;
            this.layoutWidth = 0;
            return;
        }
        final String[] wrap = TextWrapper.wrap(this.value, this.font, firstLineWidth, lineWidth);
        final int height = this.font.getHeight();
        // Spacing goes between lines only, so three lines of height 14 with spacing 2 give 3 * 16
        // - 2 = 46.
        this.layoutHeight = wrap.length * (height + this.spacingY) - this.spacingY;
        int maxWidth = 0;
        for (int i = 0; i < wrap.length; ++i) {
            final int stringWidth = this.font.stringWidth(wrap[i]);
            if (stringWidth > maxWidth) {
                maxWidth = stringWidth;
            }
        }
        this.layoutWidth = maxWidth;
        this.lines = wrap;
    }
    
    public void applyStyle(final ChangeListener changeListener) {
        super.applyStyle(changeListener);
        this.color = changeListener.getColor();
        this.font = changeListener.font;
        // The offset is replaced only when the style defines attribute 84; otherwise the previous
        // offset stays.
        final Integer newOffset = (Integer) changeListener.getAttribute(84);
        if (newOffset != null) {
            this.offset = newOffset;
        }
    }
    
    @Override
    public String getDefaultText() {
        // A minHeight of 2 yields "button", 1 yields "a", and any other value yields "p".
        return (this.minHeight == 2) ? "button" : ((this.minHeight == 1) ? "a" : "p");
    }
    
    @Override
    public void onUpdate() {
        super.onUpdate();
    }
}
