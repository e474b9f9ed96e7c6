import javax.microedition.lcdui.Canvas;

/**
 * Screen which stops focus traversal at its first and last item.
 */
public class BoundedList extends FormScreen {
  private DestinationSelectFlow owner;

  public BoundedList(String label, DestinationSelectFlow owner) {
    super(label);

    this.owner = owner;
  }

  /**
   * Bound the cursor position at the ends of the list.
   */
  public boolean isMoveAllowed(int keyCode, int gameAction) {
    // Game action UP is stopped at the first item and DOWN at the last; all others go to the base
    // class.
    switch (gameAction) {
      case Canvas.UP:
        if (getFocusedIndex() != 0) return super.isMoveAllowed(keyCode, gameAction);
        break;

      case Canvas.DOWN:
        if (getFocusedIndex() != (getItemCount() - 1)) return super.isMoveAllowed(keyCode, gameAction);
        break;

      default:
        return super.isMoveAllowed(keyCode, gameAction);

    }

    // Returns false to keep focus at the end of the list instead of wrapping.
    return false;
  }

}
