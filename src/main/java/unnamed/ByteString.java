package unnamed;

/**
 * An immutable sequence of bytes, as the protocol decoders hand out field values: b(i) reads a
 * byte, d() gives the size, e(begin, end) a slice sharing the bytes, g(output) writes them.
 */
public abstract class ByteString {
    /** The empty byte string. */
    public static final ByteString b = new ArrayByteData(new byte[0]);

    public int hash;

    public abstract byte b(int index);

    /** The hash seed carried over the first length bytes. */
    public abstract int c(int seed, int length);

    public abstract int d();

    public abstract ByteString e(int begin, int end);

    /** Copies the first count bytes to the start of target. */
    public abstract void f(int count, byte[] target);

    public abstract void g(CodedOutputStream output) throws ProtoWriteException;

    /** Whether other starts with this string's bytes. */
    public abstract boolean h(ByteString other);

    /** Checks 0 <= begin <= end <= size and returns end - begin. */
    public static int i(int begin, int end, int size) {
        int length = end - begin;
        if ((begin | end | length | (size - end)) < 0) {
            if (begin < 0) {
                throw new IndexOutOfBoundsException("Beginning index: " + begin + " < 0");
            }
            if (end < begin) {
                throw new IndexOutOfBoundsException("Beginning index larger than ending index: " + begin + ", " + end);
            }
            throw new IndexOutOfBoundsException("End index: " + end + " >= " + size);
        }
        return length;
    }

    /** A copy of length bytes of the array from offset. */
    public static ByteString j(byte[] bytes, int offset, int length) {
        i(offset, offset + length, bytes.length);
        byte[] copy = new byte[length];
        System.arraycopy(bytes, offset, copy, 0, length);
        return new ArrayByteData(copy);
    }

    /** Whether length bytes of a from aOffset equal those of b from bOffset. */
    public static boolean k(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        for (int n = 0; n < length; n++) {
            if (a[aOffset + n] != b[bOffset + n]) {
                return false;
            }
        }
        return true;
    }

    public final byte[] toByteArray() {
        byte[] bytes = new byte[d()];
        f(bytes.length, bytes);
        return bytes;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ByteString) || ((ByteString) other).d() != d()) {
            return false;
        }
        return d() == 0 || h((ByteString) other);
    }

    @Override
    public final int hashCode() {
        int h = hash;
        if (h == 0) {
            int size = d();
            h = c(size, size);
            if (h == 0) {
                h = 1;
            }
            hash = h;
        }
        return h;
    }
}
