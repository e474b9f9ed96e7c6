import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends Widget
{
    public String value;
    public String[] lines;
    public int color;
    public Font font;
    public int offset;
    
    public TextItem(final String label, final String text) {
        this(label, text, 0);
    }
    
    public TextItem(final String label, final String text, final ChangeListener changeListener) {
        this(label, text, 0, changeListener);
    }
    
    public TextItem(final String label, final String text, final int n) {
        this(label, text, n, null);
    }
    
    public TextItem(final String s, final String text, final int n, final ChangeListener w) {
        super(s, 0, n, w);
        this.value = text;
    }
    
    public String getText() {
        return this.value;
    }
    
    public void setValue(final String text) {
        this.setTextAndStyle(text, null);
    }
    
    /**
     * The style is applied before the text is stored, so the new font is the one used at the next
     * layout.
     */
    public void setTextAndStyle(final String text, final ChangeListener changeListener) {
        if (changeListener != null) {
            this.applyStyle(changeListener);
        }
        this.value = text;
        // Clearing lines keeps stale wrapped text from outliving a null text; paintContent returns
        // early on null text anyway.
        if (text == null) {
            this.lines = null;
        }
        this.invalidate();
    }
    
    public void paintContent(int n, final int n2, final int n3, final int n4, final Graphics graphics) {
        if (this.value == null) {
            return;
        }
        final int n5 = n2 + this.offset;
        graphics.setFont(this.font);
        graphics.setColor(this.color);
        // Line pitch is font height plus spacing, matching the height computed in layoutChildren.
        final int n6 = this.font.getHeight() + this.spacingY;
        int n7 = 0;
        // The centre x sits between the left and right bounds, e.g. bounds 10 and 230 give 120.
        if (this.hCentered) {
            n7 = n3 + (n4 - n3) / 2;
        }
        int n8 = n5;
        // This relies on layoutChildren having filled lines for the current text; a non-null text
        // with null lines would throw here.
        for (int i = 0; i < this.lines.length; ++i) {
            final String s = this.lines[i];
            int n9 = n;
            int n11;
            if (this.rightAligned) {
                n9 = n4;
                // 24 is TOP|RIGHT, so the string ends at the right bound.
                n11 = 24;
            }
            else if (this.hCentered) {
                n9 = n7;
                // 17 is TOP|HCENTER, anchoring the string's middle at the centre x.
                n11 = 17;
            }
            else {
                // 20 is TOP|LEFT.
                n11 = 20;
            }
            graphics.drawString(s, n9, n8, n11);
            // only the first line starts at the given x; the following ones start at the left bound
            n = n3;
            n8 += n6;
        }
    }
    
    @Override
    public void layoutChildren(final int n, final int n2) {
        // The default font is only set when there is text to measure, so an unstyled item still
        // wraps.
        if (this.value != null && this.font == null) {
            this.font = Font.getDefaultFont();
        }
        if (this.value == null) {
            this.layoutHeight = 0;
            this.layoutWidth = 0;
            return;
        }
        final String[] wrap = TextWrapper.wrap(this.value, this.font, n, n2);
        final int height = this.font.getHeight();
        // Spacing goes between lines only, so 3 lines of height 12 with spacing 2 give 3*14-2 =
        // 40.
        this.layoutHeight = wrap.length * (height + this.spacingY) - this.spacingY;
        int n3 = 0;
        for (int i = 0; i < wrap.length; ++i) {
            final int stringWidth = this.font.stringWidth(wrap[i]);
            if (stringWidth > n3) {
                n3 = stringWidth;
            }
        }
        this.layoutWidth = n3;
        this.lines = wrap;
    }
    
    public void applyStyle(final ChangeListener changeListener) {
        super.applyStyle(changeListener);
        this.color = changeListener.getColor();
        this.font = changeListener.font;
        // Attribute 84 overrides the vertical offset only when present; otherwise the earlier
        // offset stays.
        final Integer n = (Integer) changeListener.getAttribute(84);
        if (n != null) {
            this.offset = n;
        }
    }
    
    @Override
    public String getDefaultText() {
        // The tag name follows minHeight: 2 gives "button", 1 gives "a", anything else "p".
        return (this.minHeight == 2) ? "button" : ((this.minHeight == 1) ? "a" : "p");
    }
    
    @Override
    public void onUpdate() {
        super.onUpdate();
    }
}
