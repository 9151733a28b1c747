package unnamed;

import java.util.Arrays;

public final class ArrayByteData extends ByteData {
    public final byte[] bytes;
    public ArrayByteData(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public final byte byteAt(int i) {
        return this.bytes[i];
    }

    @Override
    public final int partialHash(int h, int length) {
        return ByteHashes.hash(h, 0, length, this.bytes);
    }

    @Override
    public final int size() {
        return this.bytes.length;
    }

    @Override
    public final ByteData substring(int begin, int end) {
        byte[] data = this.bytes;
        int size = ByteData.checkRange(0, end, data.length);
        if (size == 0) {
            return ByteData.EMPTY;
        }
        SliceByteData slice = new SliceByteData(data, 0, size);
        return slice;
    }

    @Override
    public final void copyTo(int count, byte[] target) {
        System.arraycopy(this.bytes, 0, target, 0, count);
    }

    @Override
    public final void writeTo(ByteSink sink) throws WriteException {
        sink.write(this.bytes, 0, this.bytes.length);
    }

    @Override
    public final boolean equalsBytes(ByteData other) {
        if (!(other instanceof ArrayByteData)) {
            if (!(other instanceof SliceByteData)) {
                return other.equalsBytes(this);
            }
            SliceByteData slice = (SliceByteData) other;
            int otherLength = slice.length;
            int length = this.bytes.length;
            if (length > otherLength) {
                throw new IllegalArgumentException("Length too large: " + length + length);
            } else if (length > otherLength) {
                throw new IllegalArgumentException("Ran off end of other: 0, " + length + ", " + otherLength);
            } else if (other instanceof ArrayByteData) {
                return ByteData.equalsRange(this.bytes, 0, ((ArrayByteData) other).bytes, 0, length);
            } else {
                return slice instanceof SliceByteData ? ByteData.equalsRange(this.bytes, 0, slice.bytes, slice.offset, length) : other.substring(0, length).equals(substring(0, length));
            }
        } else {
            return Arrays.equals(this.bytes, ((ArrayByteData) other).bytes);
        }
    }
}
