import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusBarPanel extends BaseCustomItem
{
    
    public Logger logger;
   
    public Image image2;
    
    public FormScreen pageSource;
    
    public String pageUrl;
    
    public StatusBarPanel( final String s,  final Image m, final FormScreen destinationForm2) {
        super(null, Layout.STATUS_BAR);
        this.pageUrl = null;
        this.image2 = m;
        this.pageSource = destinationForm2;
        this.logger = Logger.getLogger("TStatusBar");
        Logger.setLevel(LogLevel.DEFAULT);
        this.setMinHeight(0);
    }
    
    public int getWidth() {
        return 240;
    }
    
    public int getHeight2() {
        // Without an image the bar falls back to a fixed height of 53.
        return (this.image2 != null) ? this.image2.getHeight() : 53;
    }
    
    public int getPreferredWidth() {
        return this.getWidth();
    }
    
    public int getPreferredHeight() {
        return this.getHeight2();
    }
    
    public int getItemWidth(final int n) {
        return this.getPreferredWidth();
    }
    
    public int getItemHeight(final int n) {
        return this.getPreferredHeight();
    }
    
    public void paintContent(final Graphics graphics, int n, int n2) {
        graphics.setColor(85, 85, 85);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight2());
        // A proportional, bold, medium font is used for the subtitle; the style font is used for
        // the detail lines.
        final Font font = Font.getFont(64, 1, 8);
        final Font font2 = this.getStyleObject().font;
        if (this.image2 != null) {
            // Anchor 3 is HCENTER|VCENTER, so the image is centred on the middle of the n by n2
            // area.
            graphics.drawImage(this.image2, n / 2, n2 / 2, 3);
        }
        if (this.pageSource == null) {
            return;
        }
        // The cast assumes every item of the page source is a MediaChoiceItem.
        final MediaChoiceItem mediaChoiceItem = (MediaChoiceItem)this.pageSource.getCurrentItem();
        if (mediaChoiceItem == null) {
            return;
        }
        graphics.setFont(font);
        final int height = graphics.getFont().getHeight();
        graphics.drawString(mediaChoiceItem.getSubtitle(), 0, 4, 20);
        final MediaEntity model = mediaChoiceItem.getModel();
        
        // pageUrl is refreshed at every paint from the current item.
        this.pageUrl = model.getLocatorExtension();
        // Integer division truncates, so 1999 shows as "1kB" and anything under 1000 as "0kB".
        final String string = model.getQuality()/1000 + "kB";
        final String dateString = model.getDateString();
        
        graphics.setFont(font2);
        graphics.drawString(string + ", " + dateString, 0, 6 + height, 20);
        // The position counter is one-based; anchor 24 right-aligns it 4 pixels from the right
        // edge.
        graphics.drawString(this.pageSource.getIndex()+1 + "/" + this.pageSource.getCount(), n - 4, 6 + height, 24);
        
        final int n3 = 0;
        if (mediaChoiceItem.getCaptionField() != null && model.getLastEntry().isEnabled()) {
            mediaChoiceItem.getCaptionField().render(n3, 6 + (height + height) + 2, n3, n, graphics);
        }
        
        final Image albumIcon = mediaChoiceItem.getAlbumIcon();
        final Image postcardIcon = mediaChoiceItem.getPostcardIcon();
        if (albumIcon != null) {
            // Both icons are right-anchored at y 7; the postcard icon sits 18 pixels further left
            // so they do not overlap.
            graphics.drawImage(albumIcon, n - 4, 7, 24);
        }
        if (postcardIcon != null) {
            graphics.drawImage(postcardIcon, n - 22, 7, 24);
        }
        // The bold font is restored so later painting with this Graphics starts from it.
        graphics.setFont(font);
    }
}
