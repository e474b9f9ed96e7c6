/*
 * Widget that shows an icon or, when there is no icon, a single line of fallback text, and sizes
 * itself to whichever it shows. applyStyle copies the text colour and font from the listener.
 * layoutChildren measures the content, using the default font if no style supplied one.
 * paintContent then draws the icon with the alignment flags, or the text at the top-left.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageTextItem extends Widget {

	private Image icon;
	private String altText;
	private int textColor;
	private Font font;
	private int yOffset;
	/**
	 * -1 means no fixed height. Any other value replaces the measured height in layoutChildren,
	 * while the width stays measured.
	 */
	private int fixedHeight = -1;

	public ImageTextItem(String label, Image icon, int layout, String altText, ChangeListener listener) {
		this(label, icon, layout, altText, 0, listener);
	}
	
	public ImageTextItem(String label, Image icon, int layout, String altText, int appearanceMode, ChangeListener listener) {
		super(label, layout, appearanceMode, listener);
		
		this.icon = icon;
		this.altText = altText;
	}
	
	/* (non-Javadoc)
	 * @see Widget#paintContent(int, int, int, int, javax.microedition.lcdui.Graphics)
	 */
	public void paintContent(int x, int y, int leftBorder, int rightBorder,
			Graphics g) {
		
		if (icon != null) {
			// The vertical offset applies only to the icon; fallback text is drawn at y itself.
			int iconY = y + yOffset;
			if(hCentered || rightAligned) {
				if(hCentered) {
					// Centers between x and the right edge.
					g.drawImage(this.icon, x + (rightBorder - x) / 2 , iconY, Graphics.HCENTER | Graphics.TOP);
				} else if(rightAligned) {
					// Right-aligned icons are anchored at the right edge.
					g.drawImage(this.icon, rightBorder, iconY, Graphics.RIGHT | Graphics.TOP);
				} else {
					g.drawImage(this.icon, x, iconY, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				g.drawImage(this.icon, x, iconY, Graphics.LEFT | Graphics.TOP);
			}
		} else if (altText != null) {
			g.setColor(this.textColor);
			g.setFont(this.font);
			// Text is always left-aligned at x, whatever the centring or right-alignment flags
			// say.
			g.drawString(altText, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/* (non-Javadoc)
	 * @see Widget#layoutChildren(int, int)
	 */
	public void layoutChildren(int w, int h) {
		if (icon != null) {
			super.layoutHeight = icon.getHeight();
			super.layoutWidth = icon.getWidth();
		} else if (altText != null) {
			// Falls back to the device default font when no style has set one, so measuring never
			// works on a null font. paintContent reuses the same field.
			if (font == null) font = Font.getDefaultFont();
			super.layoutHeight = font.getHeight();
			super.layoutWidth = font.stringWidth(altText);
		} else {
			super.layoutHeight = 0;
			super.layoutWidth = 0;
		}
		// A 32-pixel-high icon with fixedHeight 20 gives layoutHeight 20, while layoutWidth stays
		// the icon's width.
		if(fixedHeight != -1) {
			super.layoutHeight = fixedHeight;
		}
	}

	/* (non-Javadoc)
	 * @see Widget#getDefaultText()
	 */
	public String getDefaultText() {
		return "img";
	}

	/**
	 * Runs the base styling first, then overwrites the colour and font from the listener. A null
	 * listener font is replaced by the default only at the next layoutChildren.
	 */
	public void applyStyle(ChangeListener listener) {
		super.applyStyle(listener);
		textColor = listener.getColor();
		font = listener.font;
	}
	
}
