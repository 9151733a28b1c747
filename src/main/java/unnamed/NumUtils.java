package unnamed;

/** Sizes of protobuf-style varints. */
public abstract class NumUtils {
    /** How many bytes the value takes as an unsigned varint, i.e. where the data after it starts. */
    public static int offsetOf(int value) {
        int bytes = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            bytes++;
        }
        return bytes;
    }
}
