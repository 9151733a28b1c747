package unnamed;

import java.io.IOException;

/** A page poll got an answer that shows the link is out of step; the link restarts. */
public final class PageException extends IOException {
    public PageException(String message) {
        super(message);
    }
}
