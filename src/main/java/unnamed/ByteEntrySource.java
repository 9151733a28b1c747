/*
 * Serves one named byte array as a list of rows for a ListReader consumer.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ByteEntrySource implements ListReader {
    public final int kind;

    public ByteEntrySource(String name, byte[] data, int kind) {
        this.kind = kind;
        this.name = name;
        this.bytes = data;
    }

    // The entry name and its byte content as a single row
    @Override
    public final List read() {
        // Every kind value, listed or not, takes the same branch and yields one row of the name
        // followed by the bytes.
        switch (kind) {
        case 0:
        case 1:
        default: {
            List out = new ArrayList<>();
            out.add(new Object[]{name, bytes});
            return out;
        }
        }
    }

    public final byte[] bytes;
    public final String name;
}
