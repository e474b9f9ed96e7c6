import javax.microedition.lcdui.Command;

public final class CommandUtil {
   private CommandUtil() {
   }

   /**
    * Adds newCommand to the sub menu of oldCommand on the media.
    */
   public static void replaceCommand(Command newCommand, Command oldCommand, ActiveMedia activeMedia) {
      activeMedia.addCommand(newCommand, oldCommand, null);
   }

   public static boolean isActive(ActiveMedia activeMedia) {
      return activeMedia.isActive();
   }

   /**
    * Scrolls the content of the media to the given offset; does nothing if there is no content.
    */
   public static void setItemWidth(ActiveMedia activeMedia, int v) {
      ActionBar ab = activeMedia.content;
      if (ab != null) {
         ab.scrollTo(v, false);
      }

   }
}
