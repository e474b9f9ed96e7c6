import javax.microedition.lcdui.Command;

public final class CommandUtil {
   private CommandUtil() {
   }

   /**
    * Adds subCommand to the sub menu of parentCommand on the media.
    */
   public static void addSubCommand(Command subCommand, Command parentCommand, ActiveMedia activeMedia) {
      activeMedia.addCommand(subCommand, parentCommand, null);
   }

   public static boolean isActive(ActiveMedia activeMedia) {
      return activeMedia.isActive();
   }

   /**
    * Scrolls the content of the media to the given offset; does nothing if there is no content.
    */
   public static void scrollContentTo(ActiveMedia activeMedia, int offset) {
      ActionBar ab = activeMedia.content;
      if (ab != null) {
         ab.scrollTo(offset, false);
      }

   }
}
