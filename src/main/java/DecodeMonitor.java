/**
 * Watches a Decoder at work; it is handed to the decoder, which calls nothing on it.
 */
public interface DecodeMonitor {
}
