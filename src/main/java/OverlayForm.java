/**
 * Form that adds each appended item's measured height to a running total. It then sets its style
 * height to what is left after the title, header, a 28-pixel soft key strip, the items, the border
 * and the padding, and reserves the soft key height as the bottom margin.
 */
public class OverlayForm extends FormScreen {

    private int _itemsHeight;

    public OverlayForm(String title, ChangeListener itemStyle) {
        super(title, itemStyle);
    }

    public int append(Widget item) {
        System.out.println("[OverlayForm] append() start.");

        int result = super.append(item);

        int contentWidth = getWidth() - _style.borderPainter.width * 2 - _style.paddingX * 2;
        _itemsHeight += item.measureHeight(contentWidth, contentWidth);

        System.out.println("[OverlayForm] append() _itemsHeight=" + _itemsHeight);

        int softkeyHeight = 28;

        // the style gets the height left over after the items and the soft keys
        _style.height = formHeight - titleHeight - headerHeight - softkeyHeight - _itemsHeight
                - _style.borderPainter.width * 2 - _style.paddingY * 2;
        _style.bottomMargin = softkeyHeight;
        setStyle(_style);

        return result;
    }
}
