package unnamed;

import java.nio.ByteBuffer;

/**
 * Byte-array helpers.
 */
public abstract class Bytes {
    public static final byte[] EMPTY = {};

    static {
        ByteBuffer.wrap(EMPTY);
    }

    // Continues a base-31 hash over bytes[start, start + length).
    public static int hash(int init, int start, int length, byte[] bytes) {
        int hash = init;
        for (int i = start; i < ((int) start) + length; ++i) {
            hash = hash * 31 + bytes[i];
        }
        return hash;
    }
}
