package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connected duplex stream that a transport provides.
 */
public interface DataStream {
    /**
     * Carries bytes arriving from the other end.
     */
    InputStream openInput();

    /**
     * Carries bytes sent to the other end.
     */
    OutputStream openOutput();

    /** Release the underlying resources. */
    void close();
}
