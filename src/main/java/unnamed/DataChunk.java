/*
 * Holds a byte array with a fixed offset and a position that can still change after construction.
 */
package unnamed;

public final class DataChunk {
    public final byte[] data;
    public final long offset;
    public long position;

    public DataChunk(byte[] data, long offset, long position) {
        this.data = data;
        this.offset = offset;
        this.position = position;
    }
}
