import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows either an icon or, when there is no icon, a single line of text; the icon always wins if
 * both are set.
 */
public class ImageTextItem extends Widget {

	private Image icon;
	private String text2;
	private int textColor;
	private Font font;
	private int yOffset;
	private int fixedHeight = -1;

	public ImageTextItem(String label, Image icon, int layout, String text2, ChangeListener listener) {
		this(label, icon, layout, text2, 0, listener);
	}
	
	public ImageTextItem(String label, Image icon, int layout, String text2, int appearanceMode, ChangeListener listener) {
		super(label, layout, appearanceMode, listener);
		
		this.icon = icon;
		this.text2 = text2;
	}
	
	/* (non-Javadoc)
	 * @see Widget#paintContent(int, int, int, int, javax.microedition.lcdui.Graphics)
	 */
	public void paintContent(int x, int y, int w, int h,
			Graphics g) {
		
		if (icon != null) {
			// Vertical position of the icon; yOffset shifts it down from the top of the cell.
			int xx = y + yOffset;
			if(hCentered || rightAligned) {
				if(hCentered) {
					// Centers between x and h, so h is used as the right edge here, not as a
					// height.
					g.drawImage(this.icon, x + (h - x) / 2 , xx, Graphics.HCENTER | Graphics.TOP);
				} else if(rightAligned) {
					// Right-aligned icons are anchored at h, treated as the right edge.
					g.drawImage(this.icon, h, xx, Graphics.RIGHT | Graphics.TOP);
				} else {
					g.drawImage(this.icon, x, xx, Graphics.LEFT | Graphics.TOP);
				}
			} else {
				g.drawImage(this.icon, x, xx, Graphics.LEFT | Graphics.TOP);
			}
		} else if (text2 != null) {
			g.setColor(this.textColor);
			g.setFont(this.font);
			g.drawString(text2, x, y, Graphics.LEFT | Graphics.TOP);
		}
	}

	/* (non-Javadoc)
	 * @see Widget#layoutChildren(int, int)
	 */
	public void layoutChildren(int w, int h) {
		if (icon != null) {
			super.layoutHeight = icon.getHeight();
			super.layoutWidth = icon.getWidth();
		} else if (text2 != null) {
			// applyStyle may not have run yet, so the default font is used to measure the text.
			if (font == null) font = Font.getDefaultFont();
			super.layoutHeight = font.getHeight();
			super.layoutWidth = font.stringWidth(text2);
		} else {
			super.layoutHeight = 0;
			super.layoutWidth = 0;
		}
		// A fixedHeight other than -1 overrides the measured height but leaves the width as
		// measured.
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

	public void applyStyle(ChangeListener listener) {
		super.applyStyle(listener);
		textColor = listener.getColor();
		font = listener.font;
	}
	
}
