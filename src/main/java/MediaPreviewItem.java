/*
 * Shows one media item of a numbered set as a thumbnail with a caption and left and right arrows.
 * position and total decide previewState, which picks the arrows, and the caption text, which
 * becomes a TextItem measured to fix the item's height. Left and right traversal clear the preview
 * image and send events 1 and 0 to every listener, so the wait icon shows until a new image is
 * set. Every size derives from getWidth, which returns the fixed preferred height of 240.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MediaPreviewItem extends BaseCustomItem {

    public Logger log;

    public int previewState = 0;

    private Vector listeners = new Vector(2);

    public final int maxItems = 8;

    public Image previewImage;

    public Image navLeftImage;
    public Image navRightImage;
    public Image waitImage;

    private String caption;
    private int position;
    private int total;
    private TextItem textItem;
    private boolean focused = false;
    private int textHeight;

    public MediaPreviewItem() {
        this(null, null, null, 1, 1);
    }

    public MediaPreviewItem(String text, String caption, Image thumb, int position, int total) {
        super(text, Layout.defaultStyle);
        this.previewImage = thumb;
        this.log = Logger.getLogger("MediaPreviewCustomItem");
        this.log.setLevel(LogLevel.levelInfo);
        try {
            this.navLeftImage = Image.createImage("/navLeft.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            this.navRightImage = Image.createImage("/navRight.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        try {
            this.waitImage = Image.createImage("/wait_icon.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Each of these setters rebuilds the caption, directly or through updateState, so it ends
        // up showing the final position and total.
        setText(text);
        setCaption(caption);
        setPosition(position);
        setTotal(total);
        setPreviewImage(thumb);
        updateState();
    }

    private void updateState() {
        previewState = computeState(position, total);
        refreshCaption();
        relayout();
    }

    public void refreshCaption() {
        setCaption(caption);
    }

    public void setTotal(int total) {
        this.total = total;
        updateState();
    }
    public void setPosition(int position) {
        this.position = position;
        updateState();
    }
    public void setCaption(String caption) {
        this.caption = caption;
        layoutCaption(caption);
    }

    public void setPreviewImage(Image previewImage) {
        this.previewImage = previewImage;
        relayout();
    }


    private void layoutCaption(String caption) {
        String captionString;
        // A single item gets no counter; otherwise the label is followed by a counter such as 2/5,
        // then the caption on a new line.
        if(total == 1) {
            captionString = new StringBuffer(Strings.getString(246)).append("\n").append(caption).toString();
        } else {
            captionString = new StringBuffer(Strings.getString(246)).append(" ").append(position).append("/").append(total).append("\n").append(caption).toString();
        }
        this.textItem = new TextItem(null, captionString, Layout.captionStyle);
        int tw = getTextWidth();
        // The measured height feeds computeMinHeight, so the caption's line count decides the
        // item's height.
        textHeight = this.textItem.measureHeight(tw, tw);
    }

    private int getTextWidth() {
        // With a width of 240 the text starts at 96; with a 16-pixel-wide arrow image the text
        // width is 240 - 96 - 32 - 16 = 96.
        return getWidth() - getTextX() - 2 * getNavWidth() - 16;
    }

    public int getThumbWidth() {
        return getWidth() / 3;
    }

    public int getThumbHeight() {
        // Keeps a 4:3 thumbnail: 80 wide gives 60 high.
        return getThumbWidth() * 3/4;
    }

    public int computeMinHeight() {
        // The height is the larger of the thumbnail height and the caption height plus 16: a
        // 70-pixel caption gives 86.
        if(getThumbHeight() < textHeight + 16) {
            return textHeight + 16;
        } else {
            return getThumbHeight();
        }
    }

    public void paintContent(Graphics g, int w, int h) {
        if (previewImage == null) {
            // The wait icon is stored in previewImage, so it stays until setPreviewImage replaces
            // it.
            previewImage = waitImage;
        }
        // The thumbnail is centered on half of the computed minimum height, not on half of h.
        g.drawImage(previewImage, getNavWidth() + 8, computeMinHeight()/2, Graphics.LEFT | Graphics.VCENTER);

        // The left arrow shows for middle and last items, the right arrow for first and middle
        // ones; a single item shows neither.
        if (previewState == 3 || previewState == 2) {
            g.drawImage(navLeftImage, 0, h/2, Graphics.LEFT | Graphics.VCENTER);
        }
        if (previewState == 1 || previewState == 2) {
            g.drawImage(navRightImage, w, h/2, Graphics.RIGHT | Graphics.VCENTER);
        }
        textItem.render(getTextX() + getNavWidth(), 8, getTextX() + getNavWidth(), getPreferredHeight() - getNavWidth(), g);
    }

    private int getTextX() {
        return getThumbWidth() + 16;
    }
    private int getNavWidth() {
        return navRightImage.getWidth();
    }

    // 0: single item, 1: first item, 2: item in between, 3: last item
    private int computeState(int pos, int total) {
        // The checks run in order, so total 1 gives 0 even though pos equals total; a position of
        // 0 or past total falls through to 2.
        if (total == 1) {
            return 0;
        }
        if (pos == total) {
            return 3;
        }
        if (pos > 1 && pos < total) {
            return 2;
        }
        if (pos == 1) {
            return 1;
        }
        return 2;
    }

    public void addListener(ActionHandler actionListener) {
        // The same handler is added only once.
        if (!listeners.contains(actionListener)) {
            listeners.addElement(actionListener);
        }
    }

    public int getPreferredHeight() {
        return 240;
    }

    public void notifyListeners(int eventType) {
        // Clearing the image first makes the next paint fall back to the wait icon.
        this.previewImage = null;
        int size = listeners.size();
        for (int i = 0; i < size; i++) {
            ((ActionHandler) listeners.elementAt(i)).handle(this, eventType, null);
        }
    }

    public int getWidth() {
        return getPreferredHeight();
    }

    public int getItemWidth(int desiredWidth) {
        return getWidth();
    }

    public int getItemHeight(int desiredHeight) {
        return computeMinHeight();
    }

    public boolean handleTraverse(int action, int w, int h, int[] negotiatedSize) {
        this.log.info("traverse() CALLED");
        switch (action) {
            case 0:
                // Taking the focus: true keeps left and right coming here (BaseCustomItem.hasBounds).
                return true;
            case Canvas.RIGHT:
                this.log.info("traverse() RIGHT");
                // With one item the key is still consumed but no event is sent.
                if(total > 1) {
                    notifyListeners(0);
                }
                return true;
            case Canvas.LEFT:
                this.log.info("traverse() LEFT");
                if(total > 1) {
                    notifyListeners(1);
                }
                return true;
            case Canvas.DOWN | Canvas.UP:
                this.log.info("traverse() DOWN | UP");
                return false;
        }
        return false;
    }

}
