/*
 * Full-screen view of the media gallery, showing one full-size image of the selected entry at a
 * time. A background MediaLoaderThread loads the image. Painting asks for it while none is held,
 * and each handled key that changes the selection asks for the new name. The loader reports back
 * through handle, which stores the image and repaints. An extra screen command leaves the view
 * through the host's restoreUploadMode.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FullScreenMediaGallery extends MediaGalleryScreen implements
		ActionHandler {

	public StatusBarPanel statusBar;
	public int height;
	public int fullsizeHeight;
	public int fullsizeWidth;
	public int offsetY;

	public int topMargin;
	public int bottomMargin;

	private MediaLoaderThread fullsizeMediaLoader;
	private Image fullsizeImage;
	private String currentMediaUrl = "";

	private Image playIcon = null;
	private Image videoIcon = null;

	private Command galleryCommand;

	public FullScreenMediaGallery(ScreenCommandHandler host,
			ChangeListener listener) {
		super(host, listener);

		// If the listener throws a NullPointerException, the sizes not yet read stay 0, and the
		// loader below is then built from those values.
		try {
			height = listener.getIntValue(275);
			fullsizeHeight = listener.getIntValue(278);
			fullsizeWidth = listener.getIntValue(266);
			topMargin = listener.getIntValue(279);
			bottomMargin = listener.getIntValue(271);
			offsetY = listener.getIntValue(276);
		} catch (NullPointerException e) {
		}

		Image statusBarImage = null;
		try {
			statusBarImage = Image.createImage("/tstatus_bgnd.png");
		} catch (IOException ioe) {
			// does not exist
		}

		// Both icons are loaded in one try, so if the play icon fails, the video icon is not
		// loaded either.
		try {
			playIcon = Image.createImage("/playIcon.png");
			videoIcon = Image.createImage("/videoIcon.png");
		} catch (IOException ioe) {
			// does not exist
		}

		statusBar = new StatusBarPanel("SB", statusBarImage, this);
		setStatusBar(statusBar);

		if (fullsizeMediaLoader == null) {
			fullsizeMediaLoader = new MediaLoaderThread(new LoaderConfig(
					fullsizeWidth, fullsizeHeight));
			fullsizeMediaLoader.setListener(this);
			new Thread(fullsizeMediaLoader).start();
		}

		galleryCommand = new Command(Strings.get(150),
				Command.SCREEN, 2);
		addCommand(galleryCommand);

		log.info("FullScreenMediaGallery() _fullsizeMediaLoader="+fullsizeMediaLoader);
	}

	public MediaChoiceItem createItem(MediaEntity media) {
		return new MediaItem(media, Layout.MEDIA_ITEM);
	}

	public void setStatusBar(StatusBarPanel statusBarPanel) {
		statusBar = statusBarPanel;
		setStatusBarHeight(32, statusBar);
	}

	public void paintScreen(Graphics g) {
		super.paintScreen(g);

		g.setColor(255, 255, 255);
		// Clears the picture area in white, from topMargin down by height minus bottomMargin,
		// before the image and overlays are drawn.
		g.fillRect(0, 0 + topMargin, getWidth(), height - bottomMargin);

		if (fullsizeImage != null) {
			g.drawImage(fullsizeImage, getWidth() / 2, height / 2 + offsetY,
					Graphics.HCENTER | Graphics.VCENTER);

			MediaItem item = (MediaItem) getSelected();

			if (item != null) {
				if (item.model.getSelected()) {
					g
							.drawImage(MediaItem.tickedImage, 2, 62,
									Graphics.LEFT | Graphics.TOP);
				} else {
					g
							.drawImage(MediaItem.untickedImage, 2, 62,
									Graphics.LEFT | Graphics.TOP);
				}

				// Media type 1 gets a play icon over the centre and a video icon at the right
				// edge, at the bottom of the image area.
				if (item.model.getMediaType() == 1) {
					g.drawImage(playIcon, getWidth() / 2, height / 2 + offsetY,
							Graphics.HCENTER | Graphics.VCENTER);
					g.drawImage(videoIcon, getWidth(),
							(height / 2 + (fullsizeHeight / 2)),
							Graphics.RIGHT | Graphics.BOTTOM);
				}
			}
		} else {
			log.info("FullScreenMedia paint method");
			// While no image is held, every repaint queues the selected name again until the
			// loader answers.
			if (fullsizeMediaLoader != null) {
				fullsizeMediaLoader
						.enqueue(new String[] { getSelectedName() });
			}
		}

	}

	public boolean handleKey(int keyCode, int gameAction) {

		switch (gameAction) {
		// LEFT and RIGHT are consumed here and never reach the base gallery.
		case Canvas.LEFT:
		case Canvas.RIGHT:
			return true;
		default:
			break;
		}

		boolean handled = super.handleKey(keyCode, gameAction);

		if (handled) {
			// A load is queued only when no image is held or the selection differs from the last
			// requested name.
			if ((fullsizeImage == null || currentMediaUrl == null)
					|| (!currentMediaUrl.equals(getSelectedName()))) {
				log.info("FullScreenMedia handleKey method");
				currentMediaUrl = getSelectedName();
				fullsizeMediaLoader
						.enqueue(new String[] { currentMediaUrl });
			}
		}
		return handled;
	}

	private boolean keysEnabled = true;

	public void keyRepeated(int keycode) {
	}

	public void keyPressed(int keycode) {
		if (!keysEnabled)
			return;
		if (!this.isVisible()) {

			int action = getGameAction(keycode);

			// UP and DOWN move the selection and then block key handling for 500 ms, after which a
			// timer thread sets keysEnabled back to true; each such key starts a new Timer.
			if (action == Canvas.DOWN || action == Canvas.UP) {

				// ignore further keys for a short while
				keysEnabled = false;

				TimerTask task = new TimerTask() {
					public void run() {
						keysEnabled = true;
					}
				};
				(new Timer()).schedule(task, 500);
				super.keyPressed(keycode);
				requestRepaint();
			} else if (action == Canvas.FIRE) {
				// FIRE acts like the select command of the list.
				commandAction(ChoiceList.selectCommand, this);
			} else {
				super.keyPressed(keycode);
			}
		} else {
			super.keyPressed(keycode);
		}

	}

	public Sized createLoader() {
		return new LoaderConfig(1, 1);
	}

	public void handle(Object source, int event, Object value) {
		if (source.equals(fullsizeMediaLoader)) {
			// Event 200 carries an array whose element 1 is the loaded image; it replaces the
			// current image before the repaint.
			if (event == 200) {
				Object[] fields = (Object[]) value;
				if (fields != null && fields.length > 0) {
					fullsizeImage = (Image) fields[1];
					log.info("onEvent() fullsizeImage="+fullsizeImage);
				}
				repaint();
			} else if (event == 400) {
				String error = (String) ((Object[]) value)[0];
			}
		}
	}

	public void backToGallery() {
		((ApiRequest) host).restoreUploadMode();
	}

	public void commandAction(Command command, Displayable displayable) {
		if (displayable == this && command == galleryCommand) {
			backToGallery();
		} else {
			super.commandAction(command, displayable);
		}

	}

	public void setMedia(String name, MediaEntity media) {
		// The repaint lets paintScreen draw, or request, the image for the new media.
		super.setMedia(name, media);
		repaint();

	}

}
