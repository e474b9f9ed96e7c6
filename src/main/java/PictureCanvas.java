/*
 * Shows a picture preview on top of a theme frame and routes the screen's commands to the
 * controller. ImageLoader runs on another thread and fills the package-level fields previewImage,
 * imageData, imageX, imageY and active, reading skipLoading between its steps. paint first draws a
 * white background and the frame scaled to the screen. It then draws the centered preview, or,
 * when there is no preview or loading was skipped, a text notice and an error icon. cancelLoading
 * sets skipLoading and stops the loader so that the canvas shows at once.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PictureCanvas extends Canvas implements CommandListener {

  private Logger log;
  private final Command themesCommand = new Command("Themes", Command.SCREEN, 2);
  /**
   * Self reference that lets ImageLoader pass this canvas to setDisplayable.
   */
  Canvas canvas = this;
  ScreenCommandHandler controller;
  /**
   * Taken from controller.getCount(); mode 1 adds the confirm and themes commands and reloads the
   * theme on every paint, and mode 2 paints without a theme.
   */
  int mode;
  String imagePath;
  Image previewImage;
  private Image themeImage;
  private String themeName = "No Theme";
  byte[] imageData;
  boolean landscape = false;
  int imageX = 0;
  int imageY = 0;
  boolean active = true;
  private ImageLoader loader;
  /**
   * Volatile because cancelLoading writes it on the UI thread while the loader thread reads it.
   */
  volatile boolean skipLoading = false;

  public PictureCanvas(ScreenCommandHandler controller) {
    super();
    setTitle("Show Picture");
    this.controller = controller;
    mode = controller.getCount();

    log = Logger.getLogger("PictureViewCanvas");
    int w = this.getWidth();
    int h = this.getHeight();

    // For example, a 240x320 screen sets landscape, and paint then rotates the frame.
    if (w < h) {
      landscape = true;
    }

    if (mode == 1) {
      this.addCommand(Commands.confirmCommand);
      this.addCommand(themesCommand);
    }

    this.addCommand(Commands.exitCommand);
    this.setCommandListener(this);
  }

  public void paint(Graphics g) {
    // Cleared by commandAction so that no drawing happens while the state changes.
    if (!active) {
      return;
    }
    int paintWidth = getWidth();
    int paintHeight = getHeight();

    g.setColor(255, 255, 255);
    g.fillRect(0, 0, paintWidth, paintHeight);

    try {
      if (mode == 1) {
        loadTheme(themeName);
      }
      else if (mode == 2) {
        themeImage = null;
      }

      // Falls back to the built-in empty frame, for example when the theme id is "1".
      if (themeImage == null) {
        try {
          themeImage = Image.createImage("/no_theme_frame.png");
        }
        catch (IOException e) {
          log.error("paint(), IOException: " + e);
        }
        imageX = 0;
        imageY = 0;
      }

      if (landscape) {
        // Transform 5 is Sprite.TRANS_ROT90; the target image swaps width and height to hold the
        // rotated frame.
        Image rotated = Image.createImage(themeImage.getHeight(), themeImage.getWidth());
        rotated.getGraphics().drawRegion(themeImage, 0, 0, themeImage.getWidth(),
                                   themeImage.getHeight(), 5, 0, 0, 0);
        themeImage = rotated;
        rotated = null;

      }

      themeImage = ImageScaler.scaleImage(themeImage, paintWidth, paintHeight);

      g.drawImage(themeImage, 0, 0, Graphics.TOP | Graphics.LEFT);

      // Dropped after drawing to free memory; the next paint builds the frame again.
      themeImage = null;
    }
    catch (OutOfMemoryError e) {
      log.error("paint(), #1 OutOfMemoryError:" + e);
      // Clearing the preview makes the second block show the notice instead.
      previewImage = null;
    }
    try {
      // This is the y position of the error icon, moved below the text when a notice is drawn.
      int height = getHeight() / 2;

      log.info("paint() _image=" + previewImage);
      log.info("paint() _theme=" + themeImage);

      if (skipLoading) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                               Font.SIZE_SMALL));
        int lineHeight = g.getFont().getHeight();
        g.setColor(0, 0, 0);
        g.drawString("Loading preview", 40, 20 + 2 * lineHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString("image was skipped.", 40, 20 + 3 * lineHeight, Graphics.LEFT | Graphics.TOP);
        height = 20 + 5 * lineHeight;
      }
      else if (previewImage != null) {
        // Centers the preview, for example a 200-pixel image on a 240-pixel canvas gives imageX
        // 20; the return skips the error icon.
        imageX = (paintWidth - previewImage.getWidth()) / 2;
        imageY = (paintHeight - previewImage.getHeight()) / 2;
        g.drawImage(previewImage, imageX, imageY, Graphics.TOP | Graphics.LEFT);
        return;
      }
      else {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
                               Font.SIZE_SMALL));
        int lineHeight = g.getFont().getHeight();
        g.setColor(0, 0, 0);
        g.drawString("Preview picture could not ", 20, 20, Graphics.LEFT | Graphics.TOP);
        g.drawString("be loaded because of big ", 20, 20 + lineHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString("picture size.", 20, 20 + 2 * lineHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString("This does not affect ", 20, 20 + 3 * lineHeight, Graphics.LEFT | Graphics.TOP);
        g.drawString("sending negatively.", 20, 20 + 4 * lineHeight, Graphics.LEFT | Graphics.TOP);
        height = 20 + 5 * lineHeight;
      }

      try {
        g.drawImage(Image.createImage("/imgerror.png"), this.getWidth() / 2, height,
                    Graphics.TOP | Graphics.HCENTER);
      }
      catch (IOException e) {
        log.error("Standard error image could not be loaded!");
      }
    }
    catch (OutOfMemoryError e) {
      log.error("paint(), #2 OutOfMemoryError:" + e);
    }
  }

  public void commandAction(Command command, Displayable displayable) {
    // The themes command sets this back to true because the canvas stays in use there.
    active = false;
    if (mode == 1) {
      if (command == Commands.confirmCommand) {
         controller.setState(25);
      }
      else if (command == themesCommand) {
        active = true;
        controller.setState(24);
      }
      else if (command == Commands.exitCommand) {
        previewImage = null;
        imageData = null;
        themeImage = null;
        // Exit leads to a different state for selected index 40 than for 41.
        if (controller.getSelectedIndex() == 40) {
          controller.setState(21);
        }
        else if (controller.getSelectedIndex() == 41) {
          controller.setState(50);
        }
      }
    }
    else if (mode == 2) {
      if (command == Commands.exitCommand) {
        previewImage = null;
        imageData = null;
        themeImage = null;
        System.gc();
        controller.setState(0);
      }
    }
  }

  public void setImageData(byte[] data) {
    // Clearing the preview makes ImageLoader decode these bytes when it builds no other preview.
    previewImage = null;
    imageData = data;
  }

  /**
   * Looks up the album entry whose second element equals id and decodes the Base64 image in its
   * fifth element; a later match replaces an earlier one. Id "1" forces no theme, and "4" gives a
   * plain 25x20 orange image that paint stretches to the screen.
   */
  public void loadTheme(String id) {
    themeName = id;

    PostcardController controller = (PostcardController) this.controller;
    Vector themes = controller.getModel().
        getAlbumsByType(controller.getAppName());
    int size = themes.size();

    for (int i = 0; i < size; i++) {
      String[] theme = (String[]) themes.elementAt(i);

      if (theme[1].equals(id)) {
        byte[] themeData = Base64Util.decodeString(theme[4]);
        themeImage = Image.createImage(themeData, 0, themeData.length);
      }
    }
    if (id.equals("1")) {
      themeImage = null;
    }
    else if (id.equals("4")) {
      themeImage = Image.createImage(25, 20);
      Graphics g = themeImage.getGraphics();
      g.setColor(244, 124, 31);
      g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }
  }

  /**
   * Paints the canvas at once, where paint shows the skipped-loading notice.
   */
  public void cancelLoading() {
    skipLoading = true;
    loader.stop();
    controller.getMidlet().setDisplayable(canvas);
  }
}
