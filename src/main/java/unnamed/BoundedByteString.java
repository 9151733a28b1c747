/*
 * A read-only view of the bytes from offset d to d + e of a shared array c. Reads, hashing,
 * sub-slicing and writing all add d to their positions. No bytes are copied except in f. The
 * constructor checks the window through ByteString.i before storing it.
 */
package unnamed;

public final class BoundedByteString extends ByteString {
    public final byte[] c;
    public final int d;
    public final int e;

    public BoundedByteString(byte[] bytes, int offset, int length) {
        // Checks that we don't overflow.
        ByteString.i(offset, offset + length, bytes.length);
        // The array is stored by reference, so later writes to the caller's array show through
        // this slice.
        this.c = bytes;
        this.d = offset;
        this.e = length;
    }

    @Override
    public final byte b(int index) {
        return c[d + index];
    }

    @Override
    public final int c(int seed, int length) {
        return ByteStringHash.a(seed, d, length, c);
    }

    @Override
    public final int d() {
        return e;
    }

    @Override
    public final ByteString e(int begin, int end) {
        // ByteString.i checks begin and end against this slice's length and returns the length
        // used for the new slice.
        int length = ByteString.i(begin, end, e);
        if (length == 0) {
            // An empty range returns the shared ByteString.b instead of a new slice.
            return ByteString.b;
        }
        // Positions are relative to this slice: with d = 4 and begin = 2 the new slice starts at
        // array index 6 of the same array.
        return new BoundedByteString(c, d + begin, length);
    }

    @Override
    public final void f(int count, byte[] target) {
        // Copies count bytes from the slice start to index 0 of target, so callers must keep count
        // within e and within target's length.
        System.arraycopy(c, d, target, 0, count);
    }

    @Override
    public final void g(CodedOutputStream output) throws ProtoWriteException {
        output.write(c, d, e);
    }

    // compares this slice's bytes with the start of another byte sequence
    @Override
    public final boolean h(ByteString other) {
        boolean literal = other instanceof ArrayByteData;
        // Any other kind of sequence is compared by asking it to compare itself against this
        // slice.
        if (!literal && !(other instanceof BoundedByteString)) {
            return other.h(this);
        }
        int otherSize = other.d();
        if (e > otherSize) {
            throw new IllegalArgumentException("Length too large: " + e + e);
        }
        if (e > other.d()) {
            throw new IllegalArgumentException("Ran off end of other: 0, " + e + ", " + other.d());
        }
        if (literal) {
            // Compares this slice's e bytes with the first e bytes of the array-backed sequence.
            return ByteString.k(c, d, ((ArrayByteData) other).bytes, 0, e);
        }
        if (other instanceof BoundedByteString) {
            BoundedByteString slice = (BoundedByteString) other;
            return ByteString.k(c, d, slice.c, slice.d, e);
        }
        return other.e(0, e).equals(e(d, e + d));
    }
}
