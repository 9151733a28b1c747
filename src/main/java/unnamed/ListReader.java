/*
 * Single-method source that returns a List and may throw IOException.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

public interface ListReader {
    List read() throws IOException;
}
