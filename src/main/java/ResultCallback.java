/**
 * Callback that is handed an ActiveMedia through onResult.
 */
public interface ResultCallback {
    void onResult (ActiveMedia activeMedia);
}
