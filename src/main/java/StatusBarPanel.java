/*
 * Status bar item of fixed width 240 that paints a grey background and an optional centred image.
 * When the page source has a current media item, it also paints that item's subtitle, size and
 * date, position counter, caption and icons. Its height comes from the background image, or 53
 * when there is none. Painting also stores the current model's locator extension in pageUrl.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class StatusBarPanel extends BaseCustomItem
{
    
    public Logger logger;
   
    public Image backgroundImage;
    
    public FormScreen pageSource;
    
    public String pageUrl;
    
    public StatusBarPanel( final String label,  final Image backgroundImage, final FormScreen pageSource) {
        super(null, Layout.STATUS_BAR);
        this.pageUrl = null;
        this.backgroundImage = backgroundImage;
        this.pageSource = pageSource;
        this.logger = Logger.getLogger("TStatusBar");
        Logger.setLevel(LogLevel.DEFAULT);
        this.setMinHeight(0);
    }
    
    public int getWidth() {
        return 240;
    }
    
    public int getBarHeight() {
        return (this.backgroundImage != null) ? this.backgroundImage.getHeight() : 53;
    }
    
    public int getPreferredWidth() {
        return this.getWidth();
    }
    
    public int getPreferredHeight() {
        return this.getBarHeight();
    }
    
    public int getItemWidth(final int desiredWidth) {
        return this.getPreferredWidth();
    }
    
    public int getItemHeight(final int desiredHeight) {
        return this.getPreferredHeight();
    }
    
    public void paintContent(final Graphics graphics, int width, int height) {
        graphics.setColor(85, 85, 85);
        graphics.fillRect(0, 0, this.getWidth(), this.getBarHeight());
        // A proportional, bold, small font is used for the subtitle; the style font is used for
        // the detail lines.
        final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        final Font styleFont = this.getStyleObject().font;
        if (this.backgroundImage != null) {
            // The anchor is HCENTER|VCENTER, so the image is centred on the middle of the width by
            // height area.
            graphics.drawImage(this.backgroundImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // Without a page source or a current item, only the background and the image are drawn.
        if (this.pageSource == null) {
            return;
        }
        // The current item must be a MediaChoiceItem, or this cast throws.
        final MediaChoiceItem mediaChoiceItem = (MediaChoiceItem)this.pageSource.getCurrentItem();
        if (mediaChoiceItem == null) {
            return;
        }
        graphics.setFont(font);
        // The bold font's height sets the spacing of all later rows, even though the detail row
        // uses the style font. With a height of 12, the detail row sits at y 18 and the caption at
        // 6 + 24 + 2 = 32.
        final int lineHeight = graphics.getFont().getHeight();
        graphics.drawString(mediaChoiceItem.getSubtitle(), 0, 4, Graphics.TOP | Graphics.LEFT);
        final MediaEntity model = mediaChoiceItem.getModel();
        
        this.pageUrl = model.getLocatorExtension();
        // Integer division truncates, so a size of 2500 displays as "2kB".
        final String sizeString = model.getFileSize()/1000 + "kB";
        final String dateString = model.getDateString();
        
        graphics.setFont(styleFont);
        graphics.drawString(sizeString + ", " + dateString, 0, 6 + lineHeight, Graphics.TOP | Graphics.LEFT);
        // The position counter is one-based; the TOP | RIGHT anchor right-aligns it 4 pixels from
        // the right edge.
        graphics.drawString(this.pageSource.getIndex()+1 + "/" + this.pageSource.getCount(), width - 4, 6 + lineHeight, Graphics.TOP | Graphics.RIGHT);
        
        final int captionX = 0;
        // The caption is drawn only when the item has a caption field and the model's last entry
        // is enabled.
        if (mediaChoiceItem.getCaptionField() != null && model.getLastEntry().isEnabled()) {
            mediaChoiceItem.getCaptionField().render(captionX, 6 + (lineHeight + lineHeight) + 2, captionX, width, graphics);
        }
        
        final Image albumIcon = mediaChoiceItem.getAlbumIcon();
        final Image postcardIcon = mediaChoiceItem.getPostcardIcon();
        // With a width of 240, the album icon's right edge is at 236 and the postcard icon's is at
        // 218, both top-anchored at y 7.
        if (albumIcon != null) {
            graphics.drawImage(albumIcon, width - 4, 7, Graphics.TOP | Graphics.RIGHT);
        }
        if (postcardIcon != null) {
            graphics.drawImage(postcardIcon, width - 22, 7, Graphics.TOP | Graphics.RIGHT);
        }
        // Leaves the bold font selected on the graphics context.
        graphics.setFont(font);
    }
}
