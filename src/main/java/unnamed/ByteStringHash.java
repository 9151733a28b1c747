package unnamed;

/**
 * Hashing shared by the byte strings.
 */
public final class ByteStringHash {
    private ByteStringHash() {
    }

    /** Carries the hash h over length bytes of the array from offset. */
    public static int a(int h, int offset, int length, byte[] bytes) {
        for (int i = offset; i < offset + length; i++) {
            h = h * 31 + bytes[i];
        }
        return h;
    }
}
