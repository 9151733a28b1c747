/*
 * Supplies an input stream on demand; callers of openStream must handle FileNotFoundException.
 */
package unnamed;

import java.io.FileNotFoundException;
import java.io.InputStream;

public interface StreamSource {
    InputStream openStream() throws FileNotFoundException;
}
