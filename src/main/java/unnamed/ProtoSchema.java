package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * The codec of a generated message class. The layout strings that the message classes hand over
 * name no fields, so no field number is known: the message's own Java fields are compared,
 * hashed and merged directly, and everything read from the wire is kept as unknown fields,
 * which are also what is written back.
 */
public final class ProtoSchema implements FieldCodec {
    public final RawMessageInfo info;
    public final k70 defaultInstance;
    public final Field[] fields;

    public ProtoSchema(RawMessageInfo info) {
        this.info = info;
        this.defaultInstance = (k70) info.message;
        ArrayList<Field> own = new ArrayList<>();
        for (Field field : defaultInstance.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                own.add(field);
            }
        }
        this.fields = own.toArray(new Field[0]);
    }

    /** The codec for a message layout; the map and extension registries are not needed here. */
    public static ProtoSchema u(RawMessageInfo info, MultiTask mapFields, MultiTask extensions) {
        return new ProtoSchema(info);
    }

    @Override
    public k70 newMessage() {
        return (k70) defaultInstance.j(4);
    }

    /** Seals the message's unknown fields; the message itself is marked by its builder. */
    @Override
    public void clearField(Object message) {
        ((k70) message).zzc.mutable = false;
    }

    @Override
    public boolean isInitialized(Object message) {
        return true;
    }

    /** Set fields of other replace those of message; lists and unknown fields are joined. */
    @Override
    public void mergeFrom(Object message, Object other) {
        try {
            for (Field field : fields) {
                Object value = field.get(other);
                Class type = field.getType();
                if (type == int.class && field.getName().startsWith("bitField")) {
                    field.setInt(message, field.getInt(message) | (Integer) value);
                } else if (value instanceof List && field.get(message) instanceof List
                        && !((List) field.get(message)).isEmpty()) {
                    ArrayList joined = new ArrayList((List) field.get(message));
                    joined.addAll((List) value);
                    if (type.isAssignableFrom(ArrayList.class)) {
                        field.set(message, joined);
                    } else {
                        TailableList copy = ((TailableList) field.get(message)).tail(joined.size());
                        copy.addAll((List) value);
                        field.set(message, copy);
                    }
                } else if (!isDefault(value)) {
                    field.set(message, value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        FieldMerger.merge(message, other);
    }

    public static boolean isDefault(Object value) {
        if (value == null) return true;
        if (value instanceof Number) return ((Number) value).doubleValue() == 0;
        if (value instanceof Boolean) return !((Boolean) value);
        if (value instanceof String) return ((String) value).isEmpty();
        if (value instanceof List) return ((List) value).isEmpty();
        return false;
    }

    /** Every field read is unknown to this layout, so all of them go to the unknown set. */
    @Override
    public void parseFrom(Object message, byte[] data, int offset, int limit, jw state) throws DataException2 {
        parseInto(message, data, offset, limit, 0, state);
    }

    /** Reads fields until limit, or up to the end-group tag endTag when it is not 0. */
    public int parseInto(Object message, byte[] data, int offset, int limit, int endTag, jw state) throws DataException2 {
        k70 target = (k70) message;
        if (target.zzc == UnknownFieldSetLite.DEFAULT_INSTANCE) {
            target.zzc = UnknownFieldSetLite.newInstance();
        }
        int position = offset;
        while (position < limit) {
            position = FileScanHelper.readVarint32(data, position, state);
            int tag = state.a;
            if (endTag != 0 && tag == endTag) {
                return position;
            }
            position = FileScanHelper.readUnknownField(tag, data, position, limit, target.zzc, state);
        }
        if (endTag != 0 || position != limit) {
            throw new DataException2("Failed to parse the message.");
        }
        return position;
    }

    @Override
    public void writeTo(Object message, MultiCallback2 writer) throws ProtoWriteException {
        ((k70) message).zzc.writeTo(writer);
    }

    @Override
    public boolean isSameMessage(k70 first, k70 second) {
        try {
            for (Field field : fields) {
                Object a = field.get(first);
                Object b = field.get(second);
                if (!Objects.equals(a, b) && !(a instanceof Object[] && b instanceof Object[]
                        && Arrays.deepEquals((Object[]) a, (Object[]) b))) {
                    return false;
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return first.zzc.equals(second.zzc);
    }

    @Override
    public int hashCode(k70 message) {
        int hash = 37;
        try {
            for (Field field : fields) {
                Object value = field.get(message);
                hash = hash * 53 + (value instanceof Object[] ? Arrays.deepHashCode((Object[]) value) : Objects.hashCode(value));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return hash * 53 + message.zzc.hashCode();
    }

    @Override
    public int sizeOf(w60 message) {
        return ((k70) message).zzc.getSerializedSize();
    }
}
