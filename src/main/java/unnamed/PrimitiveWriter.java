package unnamed;

import java.io.IOException;

/**
 * Takes the one value that a value encoder writes, as JSON.
 */
public interface PrimitiveWriter {
    PrimitiveWriter addString(String value) throws IOException;

    PrimitiveWriter addBoolean(boolean value) throws IOException;
}
