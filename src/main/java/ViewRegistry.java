/**
 * Brings the screen on display up to date after the string table changed: its widgets are laid
 * out again with the new texts and repainted.
 */
public class ViewRegistry {

    private static ViewRegistry instance;

    private ViewRegistry() {
    }

    public static synchronized ViewRegistry getInstance() {
        // Created on first use; the synchronized getter keeps it to one instance.
        if (instance == null) {
            instance = new ViewRegistry();
        }
        return instance;
    }

    /**
     * Lays the screen on display out again and repaints it.
     */
    public void refreshTexts() {
        ActiveMedia screen = Layout.currentScreen;
        // With no screen on display there is nothing to refresh.
        if (screen != null) {
            if (screen.content != null) {
                // The layout is invalidated before the repaint, so the new texts are measured
                // again.
                screen.content.invalidate();
            }
            screen.repaint();
        }
    }
}
