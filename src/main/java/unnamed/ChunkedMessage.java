/*
 * Holds the chunks of one received message together with the expected chunk count and trailer
 * position, and join concatenates the chunk bytes into a single array only when the stored chunk
 * list matches those expectations.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Message received in chunks; joined once all chunks are present. */
public final class ChunkedMessage {

    public final boolean compressed;
    public final boolean hasTrailer;
    public final boolean isFinal;
    public final int count;
    public final int trailerIndex;
    public final String name;
    public final List chunks;

    public ChunkedMessage(boolean compressed, boolean hasTrailer, boolean isFinal, int count, int trailerIndex, String name, ArrayList chunks) {
        this.compressed = compressed;
        this.hasTrailer = hasTrailer;
        this.isFinal = isFinal;
        this.count = count;
        this.trailerIndex = trailerIndex;
        this.name = name;
        this.chunks = chunks;
    }

    /** Join chunks in order → bytes (null if invalid). */
    public byte[] join() {
        int expected = count;
        int actual = this.chunks.size();
        // A partial or overfull list yields null: for example, three stored chunks with a count of
        // 4 fail this check before anything is written.
        if (actual != expected) return null;
        // With a trailer, the trailer must sit at the last index: a count of 4 accepts only
        // trailerIndex 3, and any other value returns null.
        if (hasTrailer) {
            int last = expected - 1;
            if (trailerIndex != last) return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Chunks are appended in list order, and each element must be a byte[] or the cast throws.
        for (Object section : chunks) {
            byte[] sec = (byte[]) section;
            out.write(sec, 0, sec.length);
        }
        return out.toByteArray();
    }
}
