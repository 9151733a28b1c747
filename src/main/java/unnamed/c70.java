package unnamed;

/**
 * A byte string over a whole array of its own.
 */
public final class c70 extends b70 {
    public final byte[] c;

    public c70(byte[] bytes) {
        this.c = bytes;
    }

    @Override
    public byte b(int index) {
        return c[index];
    }

    @Override
    public int c(int seed, int length) {
        return p70.a(seed, 0, length, c);
    }

    @Override
    public int d() {
        return c.length;
    }

    @Override
    public b70 e(int begin, int end) {
        int length = b70.i(begin, end, c.length);
        return length == 0 ? b70.b : new a70(c, begin, length);
    }

    @Override
    public void f(int count, byte[] target) {
        System.arraycopy(c, 0, target, 0, count);
    }

    @Override
    public void g(CodedOutputStream output) throws ProtoWriteException {
        output.write(c, 0, c.length);
    }

    @Override
    public boolean h(b70 other) {
        if (c.length > other.d()) {
            throw new IllegalArgumentException("Length too large: " + c.length + other.d());
        }
        if (other instanceof c70) {
            return b70.k(c, 0, ((c70) other).c, 0, c.length);
        }
        if (other instanceof a70) {
            a70 slice = (a70) other;
            return b70.k(c, 0, slice.c, slice.d, c.length);
        }
        return other.e(0, c.length).equals(this);
    }
}
