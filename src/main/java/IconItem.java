/*
 * Lays out and paints a text item with an optional image placed left, right, above, below or
 * centered. layoutChildren measures the icon, lets the superclass measure the text in the space
 * left, and stores iconOffset and textOffset so that the shorter of icon and text is aligned by
 * the style's TOP and BOTTOM flags. paintContent draws the icon with those offsets, then narrows
 * the borders or moves y before the superclass paints the text. setIcon and setIconAlignment clear
 * laidOut so the next layout recomputes these values, and the showIcon flag decides whether the
 * text part is measured and painted at all.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IconItem extends TextItem {

	public Image icon;	
	private int iconAlignment = Graphics.LEFT;
	/**
	 * Icon size plus spacing as of the last layout; paintContent shifts the text by these, so they
	 * hold only after layoutChildren has run.
	 */
	private int iconWidth;
	private int iconHeight;
	public int iconOffset;
	private int textOffset;

	public boolean showIcon = true;

	// True for right-to-left layouts, in which a right icon sits at the far edge.
	public boolean mirrored;
	
	public IconItem(String text, Image icon) {
		this(null, text, icon, null);
	}

	public IconItem(String text, Image icon, ChangeListener listener) {
		this(null, text, icon, listener);
	}	

	public IconItem(String namedStyle, String text, Image icon, ChangeListener listener) {
		super(namedStyle, text, 1, listener);
		if(icon != null) {
            setIcon(icon);
        }
	}

	public String getDefaultText() {
		return "icon";	
	}

	public void layoutChildren(int availableWidth, int availableHeight) {
		// Without an icon the item lays out as plain text.
		if(icon == null) {
			super.layoutChildren(availableWidth, availableHeight);
			return;
		} else {
			iconWidth = icon.getWidth();
			iconHeight = icon.getHeight();
			// Any alignment other than LEFT or RIGHT stacks icon and text, so the height is their
			// sum and the width the larger of the two.
			if(iconAlignment != Graphics.RIGHT && iconAlignment != Graphics.LEFT) {
				iconHeight += spacingY;
				if(showIcon) {
					super.layoutChildren(availableWidth, availableHeight);
				} else {
					layoutWidth = 0;
					layoutHeight = 0;
				}
				layoutHeight += iconHeight;
				if(iconWidth > layoutWidth) {
					layoutWidth = iconWidth;
				}		
			} else {
				// A side icon takes its width plus spacingX away from the width the text may use.
				iconWidth += spacingX;
				int availWidth = availableWidth - iconWidth;
				int availHeight = availableHeight - iconWidth;
				if(showIcon) {
					super.layoutChildren(availWidth, availHeight);
				} else {
					layoutWidth = 0;
					layoutHeight = iconHeight;
				}
				// Whichever of icon and text is shorter gets the offset. Example: a 16-pixel-high
				// icon beside 10-pixel-high text, with neither or both of TOP and BOTTOM set,
				// gives textOffset (16-10)/2 = 3 and a row height of 16; with only BOTTOM set,
				// textOffset is 6.
				if(iconHeight > layoutHeight) {
					iconOffset = 0;
					int vAnchor = styleFlags & (Graphics.TOP | Graphics.BOTTOM);
					if (vAnchor == (Graphics.TOP | Graphics.BOTTOM) || vAnchor == 0) {
						textOffset = (iconHeight - layoutHeight) / 2;
					} else if(vAnchor == Graphics.BOTTOM) {
						textOffset = (iconHeight - layoutHeight);
					} else {
						textOffset = 0;
					}
					layoutHeight = iconHeight;
				} else if(layoutHeight > iconHeight) {
					textOffset = 0;
					int vAnchor = styleFlags & (Graphics.TOP | Graphics.BOTTOM);
					if (vAnchor == (Graphics.TOP | Graphics.BOTTOM) || vAnchor == 0) {
						// The text's extra height is stored in iconOffset, which paintContent
						// adds to the icon's y.
						iconOffset = (layoutHeight - iconHeight) / 2;
					} else if(vAnchor == Graphics.BOTTOM) {
						iconOffset = layoutHeight - iconHeight;
					} else {
						iconOffset = 0;
					}
				} else {
					iconOffset = 0;
					textOffset = 0;
				}
				// In a mirrored layout a right icon widens the row to the full available width, so
				// the icon lands at the far edge.
				if(mirrored && iconAlignment == Graphics.RIGHT) {
					layoutWidth = availWidth;
				}
				layoutWidth += iconWidth;
			}
		}
	}

	public void paintContent(int x, int y, int leftBorder, int rightBorder, Graphics g) {
		if(icon != null) {
			// Image is on left
			if(iconAlignment == Graphics.LEFT) {
				g.drawImage(icon, x, y + iconOffset, Graphics.TOP | Graphics.LEFT);
				// The text starts after the icon's width, which already includes spacingX.
				x += iconWidth;
				leftBorder += iconWidth;
				y += textOffset;
				// image is on right
			} else if(iconAlignment == Graphics.RIGHT) {
				// Anchored at its right edge, so the icon is drawn ending at x + layoutWidth.
				g.drawImage(icon, x + layoutWidth, y + iconOffset, Graphics.TOP | Graphics.RIGHT);
				rightBorder -= iconWidth;
				y += textOffset;
			// image is centered at top
			} else if(iconAlignment == Graphics.TOP) {
				// Centered icons use the midpoint between the borders: borders 10 and 110 give x
				// 60.
				int hx = leftBorder + (rightBorder - leftBorder)/2 ;
				g.drawImage(icon, hx, y, Graphics.TOP | Graphics.HCENTER);
				y += iconHeight;
			// image is centered at bottom
			} else if(iconAlignment == Graphics.BOTTOM) {
				int hx = leftBorder + (rightBorder - leftBorder)/2 ;
				int by = y + layoutHeight;
				g.drawImage(icon, hx, by, Graphics.BOTTOM | Graphics.HCENTER);
			// image is centered horisontally + vertically
			} else {
				int hx = leftBorder + (rightBorder - leftBorder)/2;
				int by = y + layoutHeight/2;
				g.drawImage(icon, hx, by, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		// With showIcon false only the icon is drawn.
		if(showIcon) {
			super.paintContent(x, y, leftBorder, rightBorder, g);
		}
	}

	public Image getIcon() {
		return icon;
	}

	public void applyStyle(ChangeListener unselectedListener) {
		super.applyStyle(unselectedListener);
	}

	/**
	 * A load failure or a null image leaves the current icon unchanged.
	 */
	public void setIconFromPath(String path) {
		try {
    		Image img = Layout.loadImage(path, this, false);
			if(img != null) {
				setIcon(img);
			}
    	} catch (IOException e) {
    	}
	}

	public void setIcon(Image image) {
		setIcon(image, null);
	}

	/**
	 * A style, when given, is applied before the icon is stored; the relayout runs at once only if
	 * the item was already laid out.
	 */
	public void setIcon(Image icon, ChangeListener selectedListener) {
		if(selectedListener != null) {
			applyStyle(selectedListener);
		}
		this.icon = icon;
		if(laidOut) {
			laidOut = false;
			relayout();
		}
	}

	public void setIconAlignment(int alignment) {
		this.iconAlignment = alignment;
		laidOut = false;
	}

	public int getIconAlignment() {
		return iconAlignment;
	}

	/**
	 * An update drops the icon, so it must be set again to be shown.
	 */
	public void onUpdate() {
		super.onUpdate();
		icon = null;
		laidOut = false;
	}
}
