package unnamed;

import java.io.IOException;

/**
 * Takes the one value that a value encoder writes for a field.
 */
public interface ValueSink {
    ValueSink putString(String value) throws IOException;

    ValueSink putBoolean(boolean value) throws IOException;
}
