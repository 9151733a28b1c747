/*
 * Wraps a whole byte array as a ByteString and serves indexing, length, slicing, copying, writing
 * and equality straight from that array. Slices share the array through BoundedByteString, and
 * equality picks a direct array comparison when the other side's storage is reachable.
 */
package unnamed;

import java.util.Arrays;

public final class ArrayByteData extends ByteString {
    public final byte[] bytes;
    /**
     * The array reference is stored as given, so later writes to it show through every method
     * here.
     */
    public ArrayByteData(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final byte b(int i) {
        return this.bytes[i];
    }

    @Override
    public final int c(int h, int length) {
        return ByteStringHash.a(h, 0, length, this.bytes);
    }

    @Override
    public final int d() {
        return this.bytes.length;
    }

    @Override
    public final ByteString e(int begin, int end) {
        // An empty range yields the shared ByteString.b instance instead of a new slice; otherwise
        // the slice covers the size computed from begin and end over this array.
        byte[] data = this.bytes;
        int size = ByteString.i(begin, end, data.length);
        if (size == 0) {
            return ByteString.b;
        }
        BoundedByteString slice = new BoundedByteString(data, begin, size);
        return slice;
    }

    @Override
    public final void f(int count, byte[] target) {
        // Copies only the first count bytes, both into and from offset 0; target must hold at
        // least count bytes.
        System.arraycopy(this.bytes, 0, target, 0, count);
    }

    @Override
    public final void g(CodedOutputStream sink) throws ProtoWriteException {
        sink.write(this.bytes, 0, this.bytes.length);
    }

    @Override
    public final boolean h(ByteString other) {
        // Two ArrayByteData instances compare by full array content; any type other than
        // BoundedByteString is handed back to its own h so that side decides.
        if (!(other instanceof ArrayByteData)) {
            if (!(other instanceof BoundedByteString)) {
                return other.h(this);
            }
            BoundedByteString slice = (BoundedByteString) other;
            int otherLength = slice.e;
            int length = this.bytes.length;
            if (length > otherLength) {
                throw new IllegalArgumentException("Length too large: " + length + length);
            } else if (length > otherLength) {
                throw new IllegalArgumentException("Ran off end of other: 0, " + length + ", " + otherLength);
            } else if (other instanceof ArrayByteData) {
                return ByteString.k(this.bytes, 0, ((ArrayByteData) other).bytes, 0, length);
            } else {
                return slice instanceof BoundedByteString ? ByteString.k(this.bytes, 0, slice.c, slice.d, length) : other.e(0, length).equals(e(0, length));
            }
        } else {
            return Arrays.equals(this.bytes, ((ArrayByteData) other).bytes);
        }
    }
}
