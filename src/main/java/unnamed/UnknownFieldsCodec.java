/*
 * Treats a message's unknown-field set, zzc, as its whole content. Equality and hash compare only
 * zzc, merging goes to FieldMerger, and sizeOf sums and caches the wire size of the entries.
 * newMessage builds an empty instance either straight from the default instance or through its
 * builder.
 */
package unnamed;

// Codec for messages whose only content is their unknown fields; the parse,
// write, initialization and immutability paths fail with a ClassCastException.
public final class UnknownFieldsCodec implements FieldCodec {
    public final w60 message;

    public UnknownFieldsCodec(MultiTask unused, w60 defaultInstance) {
        this.message = defaultInstance;
    }

    @Override
    public final void clearField(Object obj) {
        UnknownFieldSetLite unknownFields = ((k70) obj).zzc;
        // Marks the unknown fields immutable before the cast failure below.
        if (unknownFields.mutable) {
            unknownFields.mutable = false;
        }
        obj.getClass();
        throw new ClassCastException();
    }

    @Override
    public final boolean isSameMessage(k70 first, k70 second) {
        if (!first.zzc.equals(second.zzc)) {
            return false;
        }
        return true;
    }

    @Override
    public final void mergeFrom(Object dest, Object src) {
        FieldMerger.merge(dest, src);
    }

    @Override
    public final void parseFrom(Object instance, byte[] bytes, int offset, int length, jw registers) {
        k70 target = (k70) instance;
        // A message still holding the shared default set first gets a fresh set of its own.
        if (target.zzc == UnknownFieldSetLite.DEFAULT_INSTANCE) {
            target.zzc = UnknownFieldSetLite.newInstance();
        }
        instance.getClass();
        throw new ClassCastException();
    }

    @Override
    public final k70 newMessage() {
        w60 defaultInstance = this.message;
        // j(4) yields a new instance directly. Otherwise j(5) gives a builder whose instance, when
        // h() is true, goes through its schema's clearField and e() before being returned.
        if (defaultInstance instanceof k70) {
            return (k70) ((k70) defaultInstance).j(4);
        }
        GeneratedMessageBuilder builder = (GeneratedMessageBuilder) ((k70) defaultInstance).j(5);
        boolean pending = builder.instance.h();
        k70 instance = builder.instance;
        if (!pending) {
            return instance;
        }
        MessageInfoCache.INSTANCE.infoFor(instance.getClass()).clearField(instance);
        instance.e();
        return builder.instance;
    }

    @Override
    public final void writeTo(Object message, MultiCallback2 writer) {
        message.getClass();
        throw new ClassCastException();
    }

    @Override
    public final boolean isInitialized(Object message) {
        message.getClass();
        throw new ClassCastException();
    }

    @Override
    public final int hashCode(k70 message) {
        // Hashes zzc alone, matching isSameMessage, so equal messages hash alike.
        return message.zzc.hashCode();
    }

    @Override
    public final int sizeOf(w60 message) {
        UnknownFieldSetLite unknownFields = ((k70) message).zzc;
        int cached = unknownFields.memoizedSerializedSize;
        // -1 marks a size not yet computed; the sum is stored so later calls return it directly.
        if (cached == -1) {
            // each entry is written as a group of three tagged fields
            int size = 0;
            for (int index = 0; index < unknownFields.count; index++) {
                // Shifting right by three drops the wire type and leaves the field number.
                int fieldNumber = unknownFields.tags[index] >>> 3;
                ByteString value = (ByteString) unknownFields.values[index];
                int n = CodedOutputStream.computeUInt32SizeNoTag(8);
                int n1 = CodedOutputStream.computeUInt32SizeNoTag(16);
                int i3 = CodedOutputStream.computeUInt32SizeNoTag(fieldNumber) + n1;
                int n2 = CodedOutputStream.computeUInt32SizeNoTag(24);
                int valueSize = value.d();
                // n counts twice, once for the opening tag and once for the closing tag. Example:
                // field number 5 makes i3 = 1 + 1 = 2, since each value below 128 takes one varint
                // byte.
                size += n + n + i3 + Utils.lengthDelimitedSize(valueSize, valueSize, n2);
            }
            unknownFields.memoizedSerializedSize = size;
            return size;
        }
        return cached;
    }
}
