import javax.microedition.lcdui.Command;

public final class CommandUtil {
   private CommandUtil() {
   }

   /**
    * Direct delegate to the media's own replaceCommand.
    */
   public static void replaceCommand(Command newCommand, Command oldCommand, ActiveMedia activeMedia) {
      activeMedia.replaceCommand(newCommand, oldCommand);
   }

   public static boolean isActive(ActiveMedia activeMedia) {
      return activeMedia.isActive();
   }

   /**
    * Sets both current and preferred width so later layout keeps the value; does nothing if there
    * is no content.
    */
   public static void setItemWidth(ActiveMedia activeMedia, int v) {
      ActionBar ab = activeMedia.content;
      if (ab != null) {
         ab.width = v;
         ab.preferredWidth = v;
      }

   }
}
