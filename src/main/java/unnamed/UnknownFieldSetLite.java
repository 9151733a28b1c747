/*
 * Keeps protobuf fields that were not recognised as parallel arrays of raw tags and boxed values,
 * so they can be sized and written back unchanged. Fields are appended with c, which grows the
 * arrays through ensureCapacity and works only on mutable instances, such as those from
 * newInstance. getSerializedSize and writeTo both split each tag into field number and wire type,
 * and they must agree on how many bytes each wire type takes. Groups hold a nested set, and both
 * methods recurse into it.
 */
package unnamed;

import java.util.Arrays;

public final class UnknownFieldSetLite {

    /** A special instance where mutability is disabled. */
    public static final UnknownFieldSetLite DEFAULT_INSTANCE =
            new UnknownFieldSetLite(0, new int[0], new Object[0], false);

    // This is lazily computed and cached.
    public int memoizedSerializedSize = -1;

    /** The number of elements in the set. */
    public int count;

    /** The tag numbers of the elements. */
    public int[] tags;

    /** The boxed values, parallel to tags. */
    public Object[] values;

    /**
     * When false, c throws; the shared DEFAULT_INSTANCE is built with false, so it cannot gain
     * fields.
     */
    public boolean mutable;

    /**
     * Constructs an UnknownFieldSetLite around the given number of objects and tags.
     */
    public UnknownFieldSetLite(
            int count, int[] tags, Object[] objects, boolean canMutate) {
        this.count = count;
        this.tags = tags;
        this.values = objects;
        this.mutable = canMutate;
    }

    /**
     * Returns a new instance where mutability is enabled. This may be mutated.
     */
    public static UnknownFieldSetLite newInstance() {
        // Starts with room for eight fields before the arrays have to grow.
        return new UnknownFieldSetLite(0, new int[8], new Object[8], true);
    }

    /**
     * Returns the total number of bytes used to encode this message.
     */
    public final int getSerializedSize() {
        // -1 means not yet computed; any other cached value is returned without rescanning.
        int currentSize = memoizedSerializedSize;
        if (currentSize != -1) {
            return currentSize;
        }

        currentSize = 0;
        for (int i = 0; i < count; i++) {
            int tag = tags[i];
            // For example, tag 10 gives field 1 with wire type 2, and tag 16 gives field 2 with
            // wire type 0.
            int fieldNumber = tag >>> 3;
            int tagSize;
            // The low three bits of the tag hold the wire type
            switch (tag & 7) {
                case 0:
                    // A varint field costs the tag size plus the varint length of the value, so
                    // field 1 holding 300 costs 1 + 2 = 3 bytes.
                    currentSize +=
                            CodedOutputStream.computeUInt32SizeNoTag(fieldNumber << 3)
                                    + CodedOutputStream.computeUInt64SizeNoTag((Long) values[i]);
                    break;
                case 1:
                    // A fixed64 value always takes 8 bytes after the tag.
                    currentSize += CodedOutputStream.computeUInt32SizeNoTag(fieldNumber << 3) + 8;
                    break;
                case 2:
                    ByteString bytes = (ByteString) values[i];
                    tagSize = CodedOutputStream.computeUInt32SizeNoTag(fieldNumber << 3);
                    int length = bytes.d();
                    // For a length-delimited field, the helper adds the payload length and the tag
                    // size to the running total.
                    currentSize = Utils.addLengthDelimitedSize(length, length, tagSize, currentSize);
                    break;
                case 3:
                    tagSize = CodedOutputStream.computeUInt32SizeNoTag(fieldNumber << 3);
                    // A group is framed by a start tag and an end tag of the same size, so the tag
                    // size counts twice around the nested set's own size.
                    currentSize +=
                            tagSize + tagSize + ((UnknownFieldSetLite) values[i]).getSerializedSize();
                    break;
                case 5:
                    // A fixed32 value always takes 4 bytes after the tag.
                    currentSize += CodedOutputStream.computeUInt32SizeNoTag(fieldNumber << 3) + 4;
                    break;
                default:
                    // Wire types 4, 6 and 7 end up here and stop sizing with an exception.
                    throw new IllegalStateException(new DataException2("Protocol message tag had invalid wire type."));
            }
        }

        memoizedSerializedSize = currentSize;
        return currentSize;
    }

    /** Adds a field to the set. */
    public final void c(int tag, Object value) {
        // Immutable sets, including DEFAULT_INSTANCE, refuse additions.
        if (!mutable) {
            throw new UnsupportedOperationException();
        }
        // Capacity is checked before writing, so tags[count] and values[count] stay in bounds.
        ensureCapacity(count + 1);
        tags[count] = tag;
        values[count] = value;
        count++;
    }

    /** Serializes the set and writes it to the output of {@code writer}. */
    public final void writeTo(final MultiCallback2 writer) throws ProtoWriteException {
        // The output stream comes from the writer's owner, and nested groups get the same writer,
        // so they write to the same stream.
        CodedOutputStream output = (CodedOutputStream) writer.owner;
        if (count == 0) {
            return;
        }

        for (int i = 0; i < count; i++) {
            int tag = tags[i];
            Object value = values[i];
            int fieldNumber = tag >>> 3;
            switch (tag & 7) {
                case 0:
                    output.writeUInt64(fieldNumber, (Long) value);
                    break;
                case 1:
                    output.writeFixed64(fieldNumber, (Long) value);
                    break;
                case 2:
                    ByteString bytes = (ByteString) value;
                    // A length-delimited field writes its tag with wire type 2, then the byte
                    // length, then the bytes, matching the size counted above.
                    output.writeUInt32NoTag(fieldNumber << 3 | 2);
                    output.writeUInt32NoTag(bytes.d());
                    bytes.g(output);
                    break;
                case 3:
                    // A group writes a start tag with wire type 3, then the nested set, then an
                    // end tag with wire type 4, all under the same field number.
                    output.writeTag(fieldNumber, 3);
                    ((UnknownFieldSetLite) value).writeTo(writer);
                    output.writeTag(fieldNumber, 4);
                    break;
                case 5:
                    output.writeFixed32(fieldNumber, (Integer) value);
                    break;
                default:
                    throw new RuntimeException(new DataException2("Protocol message tag had invalid wire type."));
            }
        }
    }

    /** Ensures that the arrays hold at least {@code minCapacity} elements. */
    public final void ensureCapacity(int minCapacity) {
        if (minCapacity > tags.length) {
            // Grow by 50%
            int newLength = count + (count / 2);
            if (newLength < minCapacity) {
                newLength = minCapacity;
            }
            if (newLength < 8) {
                newLength = 8;
            }
            // Both arrays are resized together, so each tag keeps its value at the same index.
            tags = Arrays.copyOf(tags, newLength);
            values = Arrays.copyOf(values, newLength);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || !(o instanceof UnknownFieldSetLite)) {
            return false;
        }
        final UnknownFieldSetLite other = (UnknownFieldSetLite) o;
        // Only the first count entries are compared, so spare capacity, mutability and the cached
        // size do not affect equality.
        if (count == other.count) {
            final int[] tags = this.tags;
            final int[] otherTags = other.tags;
            for (int i = 0; i < count; i++) {
                if (tags[i] != otherTags[i]) {
                    return false;
                }
            }
            final Object[] objects = this.values;
            final Object[] otherObjects = other.values;
            for (int i = 0; i < count; i++) {
                if (!objects[i].equals(otherObjects[i])) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same count, tags and values that equals compares, so equal sets give equal
        // hashes.
        int result = 17;
        result = 31 * result + count;
        final int[] tags = this.tags;
        int tagsHash = 17;
        for (int i = 0; i < count; i++) {
            tagsHash = tagsHash * 31 + tags[i];
        }
        result = 31 * result + tagsHash;
        final Object[] objects = this.values;
        int valuesHash = 17;
        for (int i = 0; i < count; i++) {
            valuesHash = valuesHash * 31 + objects[i].hashCode();
        }
        result = 31 * result + valuesHash;
        return result;
    }
}
