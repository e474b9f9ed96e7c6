/*
 * Base for a grid screen of media items that fills itself from the model and loads item images in
 * the background. run calls loadMedia, which creates one item per media locator through the
 * subclass's createItem. It then starts a MediaLoaderThread with the subclass's loader if none
 * exists yet, focuses any pending selection and calls init to show the screen. The gallery listens
 * to both its content and the worker, and matches events to items by title through findItem.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public abstract class MediaGallery extends ItemGridScreen implements Runnable, CommandListener, ActionHandler {
   public Logger log;
   public ScreenCommandHandler host;
   public Command closeCommand = new Command(Strings.get(199), Command.ITEM, 6);
   public int firstVisible = 0;
   public int visibleCount = 9;
   public int scrollPos = 0;
   public Image defaultImage;
   public Image errorImage;
   public Image waitImage;
   public volatile String title = "";
   public ModelFacade mediaSource;
   private MediaLoaderThread worker;
   public final Command infoCommand = new Command(Strings.get(98), Command.SCREEN, 20);
   /**
    * Title of the item to select once loading is done; showNotify clears it after a list gallery
    * has scrolled.
    */
   private String pendingSelection;
   public int cellWidth = 0;
   public int cellHeight = 0;
   private long lastUpdate = 0L;
   /**
    * Volatile, so a stop set on one thread is seen by handle running on another.
    */
   private volatile boolean stopped = false;

   /**
    * Both constructors load the three placeholder images, leaving any that fail to load null, and
    * register as a listener on the content.
    */
   public MediaGallery(String msg, ScreenCommandHandler host) {
      super(msg);
      this.host = host;
      this.log = Logger.getLogger("AbstractMediaGallery");
      this.log.setLevel(LogLevel.levelInfo);
      this.mediaSource = this.host.getModel();

      try {
         this.defaultImage = Image.createImage("/default_image.png");
      } catch (IOException e) {
      }

      try {
         this.waitImage = Image.createImage("/wait_icon.png");
      } catch (Exception e) {
      }

      try {
         this.errorImage = Image.createImage("/imgerror.png");
      } catch (IOException e) {
      }

      this.content.addListener(this);
   }

   public MediaGallery(String msg, ScreenCommandHandler host, ChangeListener changeListener) {
      super(msg, changeListener);
      this.host = host;
      this.log = Logger.getLogger("MediaGallery");
      this.log.setLevel(LogLevel.levelInfo);
      this.mediaSource = this.host.getModel();

      try {
         this.defaultImage = Image.createImage("/default_image.png");
      } catch (IOException e) {
      }

      try {
         this.waitImage = Image.createImage("/wait_icon.png");
      } catch (Exception e) {
      }

      try {
         this.errorImage = Image.createImage("/imgerror.png");
      } catch (IOException e) {
      }

      this.content.addListener(this);
   }

   public abstract void onIdle();

   public abstract void updateCommands();

   public void commandAction(Command c, Displayable d) {
      this.host.commandAction(c, d);
   }

   public void handle(Object source, int event, Object data) {
      if (source instanceof ActionBar || source instanceof MediaGalleryContainer) {
         if (data instanceof MediaChoiceItem) {
            MediaChoiceItem element = (MediaChoiceItem)data;
            if (event == 200) {
               // From the content, event 200 queues the item's title for loading and 300 resets
               // the item and unfocuses it. Requests are dropped before the worker exists or after
               // stopWorker.
               if (this.worker != null && !this.stopped) {
                  this.log.info("onEvent method");
                  this.worker.enqueue(new String[]{element.getTitle()});
               }
            } else if (event == 300) {
               element.resetToDefault();
               element.setFocused(false);
            }
         }
      } else if (source.equals(this.worker)) {
         if (event == 200) {
            // Worker data is a pair: the item title, then, for event 200, the loaded Image. Event
            // 400 shows the error image instead. findItem's result is used directly, so the title
            // must name an item in the grid.
            Object[] param = (Object[])data;
            MediaChoiceItem element = this.findItem((String)param[0]);
            element.setImage((Image)param[1]);
            element.setSelected(false);
         } else if (event == 400) {
            Object[] param = (Object[])data;
            MediaChoiceItem element = this.findItem((String)param[0]);
            element.setImage(this.errorImage);
         }
      }

   }

   /**
    * An Exception from loadMedia is logged, not rethrown, so the thread still reaches the closing
    * log line and System.gc.
    */
   public void run() {
      try {
         this.loadMedia();
      } catch (Exception e) {
         this.log.info("run(), Exception: " + e);
         e.printStackTrace();
      }

      this.log.info("End of AbstractMediaGallery thread");
      System.gc();
   }

   /**
    * Linear search comparing titles with equals; returns the first match, or null.
    */
   public MediaChoiceItem findItem(String source) {
      int count = this.itemCount();

      for(int i = 0; i < count; ++i) {
         MediaChoiceItem current = (MediaChoiceItem)this.itemAt(i);
         if (current.getTitle().equals(source)) {
            return current;
         }
      }

      return null;
   }

   public abstract MediaChoiceItem createItem(MediaEntity entity);

   public abstract Sized createLoader();

   public void loadMedia() {
      MediaChoiceItem item = null;
      Vector data = this.mediaSource.getMediaLocators();
      int size = data.size();
      this.log.info("createMediaList() size=" + size);

      String fileName;
      for(int i = 0; i < size; ++i) {
         fileName = (String)data.elementAt(i);
         // Each locator string is turned into an entity by the model before the subclass wraps it
         // in an item.
         this.addItem(this.createItem(this.mediaSource.getOrCreateEntity(fileName)));
      }

      // The worker is created only on the first call; later calls reuse it.
      if (this.worker == null) {
         this.worker = new MediaLoaderThread(this.createLoader());
         this.worker.setListener(this);
         (new Thread(this.worker)).start();
      }

      // A pending selection can only be focused now, once the items exist.
      if (this.pendingSelection != null) {
         item = this.findItem(this.pendingSelection);
         this.focusItem(item);
      }

      this.init();
   }

   /**
    * Makes this the current displayable, routes its commands through commandAction to the host,
    * then lets the subclass refresh commands and run its idle work.
    */
   public void init() {
      this.host.getMidlet().setDisplayable(this);
      this.setCommandListener(this);
      this.content.addListener(this);
      this.updateCommands();
      this.onIdle();
   }

   /**
    * When the display has no current displayable, the host is set back to state 0.
    */
   public void showNotify() {
      super.showNotify();
      Display disp = Display.getDisplay(this.host.getMidlet());
      Displayable current = disp.getCurrent();
      if (current == null) {
         this.log.info("showNotify() REINIT FROM MINIMIZE.");
         this.host.setState(0);
      }

      // Only a list gallery whose content state is at least 5 scrolls by -30. Clearing the pending
      // selection makes this happen once.
      if (this.content.getState() >= 5 && this.pendingSelection != null && this instanceof ListMediaGallery) {
         this.scroll(-30);
         this.pendingSelection = null;
      }

   }

   /**
    * With no selection (index -1), the first item's title is returned; an empty gallery gives
    * null.
    */
   public String getSelectedName() {
      if (this.itemCount() == 0) {
         return null;
      } else {
         int index = this.getSelectedIndex();
         if (index == -1) {
            index = 0;
         }

         MediaChoiceItem element = (MediaChoiceItem)this.itemAt(index);
         return element.getTitle();
      }
   }

   /**
    * Without a selection, the pending selection's item is preferred, then the first item. Example:
    * index -1 with pendingSelection naming a present item returns that item's model; if no item
    * matches, item 0's model is returned.
    */
   public MediaEntity getSelectedMedia() {
      if (this.itemCount() == 0) {
         return null;
      } else {
         int index = this.getSelectedIndex();
         MediaChoiceItem element = null;
         if (index == -1) {
            if (this.pendingSelection != null) {
               element = this.findItem(this.pendingSelection);
            }
            if (element == null) {
               index = 0;
            }
         }

         if (element == null) {
            element = (MediaChoiceItem)this.itemAt(index);
         }

         return element.getModel();
      }
   }

   public Image getErrorImage() {
      return this.errorImage;
   }

   /**
    * The flag is set before the worker stops, so handle stops enqueueing right away.
    */
   public void stopWorker() {
      this.stopped = true;
      if (this.worker != null) {
         this.worker.stop();
      }

   }

   /**
    * Unknown names are ignored; otherwise the matching item is given the new entity.
    */
   public void setMedia(String fileName, MediaEntity newFile) {
      MediaChoiceItem element = this.findItem(fileName);
      if (element == null) {
         return;
      }

      element.setModel(newFile);
   }

   public void setPendingSelection(String pendingSelection) {
      this.pendingSelection = pendingSelection;
   }
}
