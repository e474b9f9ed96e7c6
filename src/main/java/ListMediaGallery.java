/*
 * Shows a media gallery whose navigator row holds a left arrow, a centred label and a right arrow
 * between two grey divider lines. Left and right keys step through three labels with wrap-around
 * and set the chosen label as the value of every item. Line and text positions come from the style
 * controller given to the constructor, and arrow images load from resources; an image that fails
 * to load is simply not drawn. Each entity becomes a MediaItem, and sizes come from a
 * ScreenSizeProvider, which reports the MIDlet's thumbnail width and height.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ListMediaGallery extends MediaGalleryScreen {
	public int leftArrowX = 5;
	public int rowHeight = 34;
	private Image leftArrowImage;
	private Image rightArrowImage;
	public int topLineY = 23;
	public int bottomLineY = 45;
	public int arrowY;
	public int rightEdgeX;
	public int textY;

	public String[] labels = new String[] { Strings.get(146),
			Strings.get(15), Strings.get(169) };
	public int selectedIndex = 0;

	public ListMediaGallery(ScreenCommandHandler parentScreen,
			ChangeListener styleController) {
		super(parentScreen);
		setStyleObject(styleController);
		log = Logger.getLogger("ListMediaGallery");
		log.setLevel(LogLevel.levelInfo);

		// A failed image load leaves the field null, and paintNavigator checks for null before
		// drawing.
		try {
			leftArrowImage = Image.createImage("/navLeftS.png");
		} catch (IOException e) {
		}
		try {
			rightArrowImage = Image.createImage("/navRightS.png");
		} catch (IOException e) {
		}
		// If a NullPointerException is thrown here, the remaining fields keep their defaults: 23
		// and 45 for the lines, 0 for the others.
		try {
			topLineY = styleController.getIntValue(277);
			bottomLineY = styleController
					.getIntValue(263);
			rightEdgeX = styleController.getIntValue(280);
			arrowY = styleController.getIntValue(262);
			textY = styleController.getIntValue(282);
		} catch (NullPointerException npe) {
		}

	}

	public MediaChoiceItem createItem(MediaEntity mediaEntity) {
		return new MediaItem(mediaEntity, Layout.itemLayout);
	}

	/**
	 * Sets the label index and retitles every item; index must be 0 to labels.length - 1, or
	 * labels[selectedIndex] throws.
	 */
	public void setSelectedIndex(int index) {
		int count = getItemCount();
		selectedIndex = index;
		for (int i = 0; i < count; i++) {
			((MediaChoiceItem) getItem(i)).setValue(labels[selectedIndex]);
		}
	}

	public void paint(Graphics g) {
		super.paint(g);

	}

	public void paintNavigator(Graphics g) {
		super.paintNavigator(g);

		g.setColor(170, 170, 170);

		// Draw top divider line
		g.drawLine(5, topLineY, rightEdgeX, topLineY);
		
		if (leftArrowImage != null)
			g.drawImage(leftArrowImage, leftArrowX, arrowY, Graphics.LEFT | Graphics.VCENTER);

		g.setColor(77, 77, 77);
		if (labels != null) {
			// The label is centred midway between the left line end at 5 and rightEdgeX, so
			// rightEdgeX 235 gives x = 120.
			g.drawString(labels[selectedIndex], (rightEdgeX + 5) / 2, textY,
					Graphics.HCENTER | Graphics.TOP);
		}
		
		if (rightArrowImage != null)
			g.drawImage(rightArrowImage, rightEdgeX-1, arrowY, Graphics.VCENTER | Graphics.RIGHT);
		
		g.setColor(170, 170, 170);
		// draw bottom divider line
		g.drawLine(5, bottomLineY, rightEdgeX, bottomLineY);

	}

	public boolean handleKey(int keyCode, int action) {
		switch (action) {
		// With three labels, LEFT from 0 gives -1, which wraps to 2, and RIGHT from 2 gives 3,
		// which wraps to 0; both then retitle every item.
		case Canvas.LEFT:
			selectedIndex--;
			if (selectedIndex < 0)
				selectedIndex = labels.length - 1;
			setSelectedIndex(selectedIndex);
			return true;

		case Canvas.RIGHT:
			selectedIndex++;
			if (selectedIndex >= labels.length)
				selectedIndex = 0;
			setSelectedIndex(selectedIndex);
			return true;

		default:
			return super.handleKey(keyCode, action);
		}

	}
	
	public Sized createLoader() {
		return new ScreenSizeProvider();
	}
}
