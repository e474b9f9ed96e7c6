/*
 * Base for items that are laid out and painted inside a Widget. Subclasses implement layout and
 * paint, and setFromStyle copies the padding and alignment flags of a ChangeListener style into
 * public fields.
 */
import javax.microedition.lcdui.Graphics;

public abstract class FormItem {
	public boolean dirty;
	public Widget owner;
	public abstract void layout(
		Widget widget, int width, int height);
	public abstract void paint(Widget widget, int paintX, int paintY,
		int paintWidth, int paintHeight, Graphics g);
	public boolean fullWidth;
	public boolean centered;
	public int contentHeight;
	public int contentWidth;
	public int styleWidth;
	public int styleHeight;
	public int styleFlags;
	public boolean isSelectable() {
		return false;
	}
	public boolean acceptsItem(Widget widget, ChangeListener itemStyle) {
		return true;
	}
	/**
	 * Flag values 1 and 2 together mean full width, and 2 alone means centered. For example, flags
	 * 3 give fullWidth, 2 gives centered, and 1 gives neither.
	 */
	public void setFromStyle(ChangeListener style) {
		styleWidth = style.paddingX;
		styleHeight = style.paddingY;
		styleFlags = style.styleFlags;
		if ((styleFlags & 3) == 3) {
			fullWidth = true;
			centered = false;
		} else {
			fullWidth = false;
			if ((styleFlags & 2) == 2) {
				centered = true;
			} else {
				centered = false;
			}
		}
	}
}
