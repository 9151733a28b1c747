/*
 * Mutable record of name, version defaulting to 1, length, offset, key and value bytes.
 */
package unnamed;

public final class SegmentState {
    public String name; public int version = 1; public int length; public int offset;
    public byte[] keyBytes;
    public byte[] valueBytes;
}
