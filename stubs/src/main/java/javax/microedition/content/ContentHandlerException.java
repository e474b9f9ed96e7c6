/*
 * Stand-in for the phone's JSR-211 Content Handler API (javax.microedition.content),
 * which neither the emulator nor any package provides.
 */
package javax.microedition.content;

import java.io.IOException;

/**
 * Stand-in for the exception of the content handler API that reports a problem
 * with registering or finding a content handler.
 */
public class ContentHandlerException extends IOException {

    /**
     * Creates the exception with a reason and one of the error codes of the
     * specification. This stand-in keeps only the reason, as its message.
     *
     * @param reason the reason for the exception
     * @param errcode the error code; not kept by this stand-in
     */
    public ContentHandlerException(String reason, int errcode) {
        super(reason);
    }
}
