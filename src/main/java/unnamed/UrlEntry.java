/*
 * Immutable record of an integer kind, a URL and a long timestamp, all fixed at construction.
 */
package unnamed;

import java.net.URL;

public final class UrlEntry {

    public final int kind;
    public final URL url;
    public final long timestamp;

    public UrlEntry(int kind, URL url, long timestamp) {
        this.kind = kind;
        this.url = url;
        this.timestamp = timestamp;
    }

}
