/*
 * Streams values as JSON through Android's JsonWriter. writeValue chooses the form from the
 * runtime type, in this order: null, numbers, byte arrays as Base64, other arrays and collections
 * as arrays, maps as objects, per-class serializers, per-class type adapters, enums by name, and
 * finally the fallback encoder. writeField writes a member name with its value and applies
 * skipNulls. Map entries, serializers and the fallback all write back through this same encoder,
 * so nested values recurse through writeValue.
 */
package unnamed;

import android.util.Base64;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class JsonEncoder implements ValueWriter, PrimitiveWriter {
    public final DataSource fallbackEncoder;
    public final Map serializers;
    /**
     * When true, a null member is dropped completely, name included; when false, the name is
     * written followed by a JSON null.
     */
    public final boolean skipNulls;
    public final Map typeAdapters;
    /**
     * Final and set to true in the constructor, so the ensureOpen check passes on every call for
     * this instance.
     */
    public final boolean open;
    public final JsonWriter writer;

    public JsonEncoder(BufferedWriter bufferedWriter, HashMap serializers, HashMap typeAdapters, EncoderDispatch fallbackEncoder, boolean skipNulls) {
        this.open = true;
        this.writer = new JsonWriter(bufferedWriter);
        this.serializers = serializers;
        this.typeAdapters = typeAdapters;
        this.fallbackEncoder = fallbackEncoder;
        this.skipNulls = skipNulls;
    }

    @Override
    public final ValueWriter writeObject(FieldDescriptor2 fieldDescriptor, Object obj) throws IOException {
        // Routes through writeField using the descriptor's name, so null objects follow the
        // skipNulls rule.
        writeField(obj, fieldDescriptor.name);
        return this;
    }

    @Override
    public final PrimitiveWriter addString(String value) throws IOException {
        ensureOpen();
        this.writer.value(value);
        return this;
    }

    @Override
    public final PrimitiveWriter addBoolean(boolean value) throws IOException {
        ensureOpen();
        this.writer.value(value);
        return this;
    }

    @Override
    public final ValueWriter writeLong(FieldDescriptor2 fieldDescriptor, long value) throws IOException {
        // A primitive long cannot be null, so the name and value are written directly without
        // writeField's null handling.
        String str = fieldDescriptor.name;
        ensureOpen();
        this.writer.name(str);
        ensureOpen();
        this.writer.value(value);
        return this;
    }

    public final JsonEncoder writeValue(Object obj) throws IOException {
        JsonWriter jsonWriter = this.writer;
        if (obj == null) {
            jsonWriter.nullValue();
            return this;
        } else if (obj instanceof Number) {
            jsonWriter.value((Number) obj);
            return this;
        } else if (obj.getClass().isArray()) {
            if (obj instanceof byte[]) {
                byte[] bytes = (byte[]) obj;
                ensureOpen();
                // Flag 2 is Base64.NO_WRAP, so the string has no line breaks; bytes {1, 2, 3}
                // become "AQID".
                this.writer.value(Base64.encodeToString(bytes, 2));
                return this;
            }
            jsonWriter.beginArray();
            if (obj instanceof int[]) {
                for (int i : (int[]) obj) {
                    // Each int is widened to long to use JsonWriter's long overload.
                    jsonWriter.value((long) i);
                }
            } else if (obj instanceof long[]) {
                for (long value : (long[]) obj) {
                    ensureOpen();
                    this.writer.value(value);
                }
            } else if (obj instanceof double[]) {
                for (double d : (double[]) obj) {
                    jsonWriter.value(d);
                }
            } else if (obj instanceof boolean[]) {
                for (boolean flag : (boolean[]) obj) {
                    jsonWriter.value(flag);
                }
            } else if (obj instanceof Number[]) {
                for (Number number : (Number[]) obj) {
                    writeValue(number);
                }
            } else {
                for (Object element : (Object[]) obj) {
                    writeValue(element);
                }
            }
            jsonWriter.endArray();
            return this;
        } else if (obj instanceof Collection) {
            jsonWriter.beginArray();
            for (Object item : (Collection) obj) {
                writeValue(item);
            }
            jsonWriter.endArray();
            return this;
        } else if (obj instanceof Map) {
            jsonWriter.beginObject();
            // Each entry goes through writeField, so map values obey skipNulls just like object
            // fields.
            for (Map.Entry entry : (Set<Map.Entry>) ((Map) obj).entrySet()) {
                Object key = entry.getKey();
                try {
                    // Casting the key to String is what fails for other key types. The
                    // ClassCastException is rethrown as an AppException naming the key and its
                    // class.
                    writeField(entry.getValue(), (String) key);
                } catch (ClassCastException e) {
                    throw new AppException(String.format("Only String keys are currently supported in maps, got %s of type %s instead.", key, key.getClass()), e);
                }
            }
            jsonWriter.endObject();
            return this;
        } else {
            // Lookup uses the exact runtime class, so a subclass of a registered class does not
            // match and falls through to the later checks.
            DataSource objectEncoder = (DataSource) this.serializers.get(obj.getClass());
            if (objectEncoder != null) {
                jsonWriter.beginObject();
                objectEncoder.accept(obj, this);
                jsonWriter.endObject();
                return this;
            }
            // Type adapters write a bare value, so no beginObject/endObject pair wraps their
            // output.
            Transport scalarEncoder = (Transport) this.typeAdapters.get(obj.getClass());
            if (scalarEncoder != null) {
                scalarEncoder.accept(obj, this);
                return this;
            } else if (obj instanceof Enum) {
                String name = ((Enum) obj).name();
                ensureOpen();
                this.writer.value(name);
                return this;
            } else {
                jsonWriter.beginObject();
                this.fallbackEncoder.accept(obj, this);
                jsonWriter.endObject();
                return this;
            }
        }
    }

    public final JsonEncoder writeField(Object obj, String str) throws IOException {
        boolean skip = this.skipNulls;
        JsonWriter jsonWriter = this.writer;
        // With skipNulls set, the null check comes before name(), so a skipped member leaves no
        // dangling name in the output.
        if (skip) {
            if (obj == null) {
                return this;
            }
            ensureOpen();
            jsonWriter.name(str);
            writeValue(obj);
            return this;
        }
        ensureOpen();
        jsonWriter.name(str);
        if (obj == null) {
            jsonWriter.nullValue();
            return this;
        }
        writeValue(obj);
        return this;
    }

    public final void ensureOpen() {
        if (!this.open) {
            DatabaseMapper.throwIllegalState("Parent context used since this context was created. Cannot use this context anymore.");
        }
    }
}
