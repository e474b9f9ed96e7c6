/*
 * List entry for one media item. It shows a thumbnail (a shared placeholder until a real image is
 * set), album and postcard status icons, a caption field with the latest progress, and a checked
 * state taken from the model. setModel copies all of these from a MediaEntity and repaints the
 * item's screen if it is shown. paint adds a video marker for media type 1. The status icons,
 * video icon and placeholder are loaded on first construction into static fields shared by every
 * instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MediaChoiceItem extends ChoiceItem {
	
	private Logger log;
	public boolean selecting;
	public MediaEntity model;
	
	/**
	 * Index 0 is sending to album, 1 sent to album, 2 sending postcard and 3 sent postcard,
	 * matching the setters below.
	 */
	public static Image[] statusIcons;
	public Image albumIcon;
	public Image postcardIcon;
	
	public static Image videoIcon;
	
	public CaptionField captionField;
	
	public static Image defaultImage = null;
	
	private boolean selected = false;
	private boolean focused = false;
	
	public MediaChoiceItem(MediaEntity mediaModel, ChangeListener changeListener) {
		super(mediaModel.getShortDisplayName(), null, 2, changeListener);
		this.log = Logger.getLogger("AbstractMediaChoiceItem");
		this.log.setLevel(LogLevel.levelInfo);
		
		MediaChoiceItem.loadIcons();
		try {
			// If the listener is null, the thumbnail size keeps its inherited value.
			this.thumbSize = changeListener.getSize(274);
		} catch (NullPointerException e) {
		}
		
		// Loaded once for all instances; a failed load leaves it null.
		if(videoIcon == null) {
			try {
				videoIcon = Image.createImage("/smallVideoIcon.png");
			} catch(Exception e) {
			}
		}
		
		try {
			if(defaultImage == null) {
				defaultImage = Image.createImage("/default_image.png");
			}
			// The shared placeholder lets the item draw before a real thumbnail arrives; getImage
			// and resetToDefault rely on identity with this object.
			super.setImage(defaultImage);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		this.captionField = new CaptionField("", false, 100, 50);
		
		// Runs last because setModel writes into the caption field created just above.
		this.setModel(mediaModel);
	}
	
	public String getTitle() {
		return model.getLocator();
	}
	
	public String getSubtitle() {
		return model.getShortDisplayName();
	}
	
	/**
	 * Hides the placeholder by returning null, so callers can tell whether a real thumbnail is
	 * set. paint uses super.getImage to position the video icon even on the placeholder.
	 */
	public Image getImage() {
		Image img = super.getImage();
		if(img == defaultImage) {
			return null;
		} else {
			return img;
		}
	}
	
	public void paint(int x, int y, int w, int h, Graphics g) {
		super.paint(x, y, w, h, g);
		
		// video items get a small video icon at the bottom right of the thumbnail
		if(model.getMediaType() == 1) { 
			// In layout mode 4 the icon moves right by the item offset and down below the label
			// line. At x=10, y=20 in another mode with a 40x30 image, the icon's bottom-right
			// corner lands at (54, 50).
			int ix = x, iy = y;
			if(this.getLayoutMode() == 4) {
				ix += this.getOffsetX();
				iy += this.lineHeight + super.spacingY;
			}			
			
			if(super.getImage() != null) {
				ix += super.getImage().getWidth() + 4;
				iy += super.getImage().getHeight();
			}

			g.drawImage(MediaChoiceItem.videoIcon, ix, iy, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	
	/**
	 * selecting is true from initFrom until the next loadFrom resets it.
	 */
	public ChangeListener initFrom(ChangeListener showing, int keyCode) {
		this.selecting = true;
		return super.initFrom(showing, keyCode);
	}
	
	public void loadFrom(ChangeListener showing) {
		this.selecting = false;
		super.loadFrom(showing);
	}
	
	public MediaEntity getModel() {
		return this.model;
	}
	
	public static void loadIcons() {
		// Loaded only while the array is null, and each entry is assigned in turn. If one image
		// fails, the remaining entries stay null and the array is not rebuilt.
		if(statusIcons == null) {
			statusIcons = new Image[4];
			try {
				statusIcons[0] = Image.createImage("/sendingAlbum.png");
				statusIcons[1] = Image.createImage("/sentAlbum.png");
				statusIcons[2] = Image.createImage("/sendingPostcard.png");
				statusIcons[3] = Image.createImage("/sentPostcard.png");
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void setModel(MediaEntity mediaModel) {
		this.model = mediaModel;
		// update icons
		switch(this.model.getStatusForType(1)) {
		case -1:
			this.clearAlbumIcon();
			break;
		case 22:
			this.setSendingAlbumIcon();
			break;
		case 23:
			this.setSentAlbumIcon();
			break;
		}
		switch(this.model.getStatusForType(2)) {
		case -1:
			this.clearPostcardIcon();
			break;
		case 22:
			this.setSendingPostcardIcon();
			break;
		case 23:
			this.setSentPostcardIcon();
			break;
		}
		// update caption info
		this.captionField.setValue(mediaModel.getLastEntryProgress());
		this.captionField.refresh();
		
		// update choice info
		this.setChecked(this.model.getSelected());
		updateLayout();
		// Layout is updated first so the repaint uses new sizes, and the repaint happens only when
		// the item's screen is currently shown.
		ActiveMedia media = this.getActiveMedia();
		
		if((media!=null) && (media.isShown())) {
			media.repaint();
		}
	}
	
	/** Clears the album icon. ("Not sent" state) */
	public void clearAlbumIcon() {
		this.albumIcon = null;
	}
	
	/** Sets the "Sending album..." icon. */
	public void setSendingAlbumIcon() {
		this.albumIcon = MediaChoiceItem.statusIcons[0];
	}
	
	/** Sets the "In some album..." icon. */
	public void setSentAlbumIcon() {
		this.albumIcon = MediaChoiceItem.statusIcons[1];
	}
	
	/** Clears the postcard icon. ("Not sent" state) */
	public void clearPostcardIcon() {
		this.postcardIcon = null;
	}
	
	/** Sets the "Sending postcard..." icon. */
	public void setSendingPostcardIcon() {
		this.postcardIcon = MediaChoiceItem.statusIcons[2];
	}
	
	/** Sets the "In some postcard..." icon. */
	public void setSentPostcardIcon() {
		this.postcardIcon =MediaChoiceItem.statusIcons[3];
	}
	
	public Image getAlbumIcon() {
		return this.albumIcon;
	}
	
	public Image getPostcardIcon() {
		return this.postcardIcon;
	}
	
	public CaptionField getCaptionField() {
		return this.captionField;
	}
	
	/**
	 * Always returns true after restoring the placeholder, which getImage then reports as null.
	 */
	public boolean resetToDefault() {
		super.setImage(defaultImage);

		return true;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public void setFocused(boolean focused) {
		this.focused = focused;
	}
}
