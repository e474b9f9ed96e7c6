/*
 * Paints a media choice item with a ticked or unticked box over it, chosen by whether its model is
 * selected. The two box images are loaded once into static fields that every instance shares. A
 * failed load only prints a stack trace and leaves that image null, and painting then skips it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CheckBoxItem extends MediaChoiceItem {
   public static Image unTickedImage = null;
   public static Image tickedImage = null;

   public CheckBoxItem(MediaEntity file, ChangeListener changeListener) {
      super(file, changeListener);
      this.value = "";

      try {
         if (tickedImage == null) {
            tickedImage = Image.createImage("/ticked.png");
         }

         if (unTickedImage == null) {
            unTickedImage = Image.createImage("/unticked.png");
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void paintContent(int x, int y, int w, int h, Graphics g) {
      super.paintContent(x, y, w, h, g);
      // The box is drawn 2 pixels in from the item's top-left corner after the superclass has
      // painted, so it sits on top of the item.
      if (this.model.getSelected()) {
         if (tickedImage != null) {
            g.drawImage(tickedImage, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
         }
      } else if (unTickedImage != null) {
         g.drawImage(unTickedImage, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
      }

   }
}
