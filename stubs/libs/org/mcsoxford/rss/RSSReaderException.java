// Stand-in for RSSReaderException of the android-rss library (org.mcsoxford.rss), which no
// registry serves. Thrown when a feed cannot be fetched or read.
package org.mcsoxford.rss;

public class RSSReaderException extends Exception {

    RSSReaderException(String message, Throwable cause) {
        super(message, cause);
    }
}
