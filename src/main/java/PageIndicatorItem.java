/*
 * A gallery list item that adds icons, a position counter and an offset caption to what
 * MediaChoiceItem paints. setInfoField turns a field id into the text shown for this item. paint
 * draws its extras after the superclass, taking dy as the right-hand x edge.
 */
import javax.microedition.lcdui.Graphics;

public class PageIndicatorItem extends MediaChoiceItem
{
    public int captionOffsetX;
    public int captionOffsetY;
    
    public PageIndicatorItem(MediaEntity image, ChangeListener style)
    {
        super(image, style);
        try {
            // If style is null the NullPointerException is swallowed and both offsets stay 0, so
            // the caption is drawn at the item origin.
            captionOffsetX = style.getInt(273);
            captionOffsetY = style.getInt(269);
        } catch(NullPointerException npe){
        }
    }
    
    public void setInfoField(String fieldId)
    {
        // An id that matches none of the three strings leaves the info field unchanged. The size
        // uses integer division by 1000, so 15360 bytes shows as "15" followed by the unit string.
        if (fieldId.equals(Strings.getString(146)))
            super.setInfoField(model.getShortDisplayName());
        else if (fieldId.equals(Strings.getString(15)))
            super.setInfoField(model.getDateString());
        else if (fieldId.equals(Strings.getString(169)))
            super.setInfoField(model.getFileSize()/1000 + " " + Strings.getString(208));

    }
    
    public void paint(int ox, int oy, int w, int dy, Graphics g)
    {
        super.paint(ox, oy, w, dy, g);

        // The icons sit 20 and 40 pixels left of dy and 2 pixels above oy, so the postcard icon is
        // drawn to the left of the album icon.
        if(albumIcon != null)
            g.drawImage(albumIcon, dy - 20, oy - 2, Graphics.TOP | Graphics.LEFT);
        if(postcardIcon != null)
            g.drawImage(postcardIcon, dy - 40, oy - 2, Graphics.TOP | Graphics.LEFT);
        // Shows a one-based position: selected index 2 on a FormScreen holding 12 items prints
        // "3/12", right-aligned 10 pixels left of dy.
        if(selecting)
            g.drawString((getScreen().getSelectedIndex() + 1) + "/" + ((FormScreen) getScreen()).getItemCount(),
                    dy - 10, oy + 14, Graphics.TOP | Graphics.RIGHT);

        if(captionField != null && model.getLastEntry().isEnabled())
            captionField.render(ox + captionOffsetX, oy + captionOffsetY, w, dy + 4, g);
    }
}
