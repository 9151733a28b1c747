/*
 * Writes objects to an OutputStream in protobuf wire format, keying each field by the tag from its
 * Protobuf config. encodeValue chooses the encoding from the value's runtime type: strings, bytes,
 * numbers and booleans are written directly, collections repeat the field, maps become nested
 * key/value entry messages, and other objects go to a class-keyed message encoder, a class-keyed
 * value encoder, or the fallback encoder. encodeMessage measures a nested message by running its
 * encoder once against a byte-counting stream and then again for real. Because the out field is
 * shared and temporarily swapped, calls on one instance must not interleave.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ProtoWriter implements ValueWriter {

  public static final Charset UTF_8 = Charset.forName("UTF-8");

  // Inline key/value configs used to synthesise wrapper fields for map entries (tag 1 and 2).
  public static final FieldDescriptor2 KEY_CONFIG;
  public static final FieldDescriptor2 VALUE_CONFIG;

  /**
   * This encoder is applied to each Map.Entry, so a map value becomes a repeated nested message of
   * key and value fields.
   */
  public static final EncoderDispatch ENTRY_ENCODER = new EncoderDispatch(1);

  /**
   * The context is reused for every value-encoder call, and encodeValue resets its fields before
   * each call.
   */
  public final EncoderContext context = new EncoderContext(this);

  /**
   * This field is not final because encodeMessage swaps in a counting stream during its measuring
   * pass and restores the original afterwards.
   */
  public OutputStream out;
  /**
   * Message encoders are looked up by the value's exact runtime class.
   */
  public final HashMap encoders;
  /**
   * Value encoders are consulted only when no message encoder matches the class.
   */
  public final HashMap valueEncoders;
  /**
   * This encoder is used for any object that no earlier branch of encodeValue handles.
   */
  public final DataSource fallbackEncoder;

  static {
    // Each config map holds only a Protobuf entry, which tagOf reads; the maps are copied and
    // wrapped read-only before being stored.
    final ServiceResponse keyBuilder = ServiceResponse.defaultInstance();
    keyBuilder.code = 1;
    final ProtobufAnnotation keyCfg = keyBuilder.buildResult();
    final HashMap kMap = new HashMap();
    kMap.put(Protobuf.class, keyCfg);
    KEY_CONFIG = new FieldDescriptor2("key", Collections.unmodifiableMap(new HashMap(kMap)));

    final ServiceResponse valBuilder = ServiceResponse.defaultInstance();
    valBuilder.code = 2;
    final ProtobufAnnotation valCfg = valBuilder.buildResult();
    final HashMap vMap = new HashMap();
    vMap.put(Protobuf.class, valCfg);
    VALUE_CONFIG = new FieldDescriptor2("value", Collections.unmodifiableMap(new HashMap(vMap)));
  }

  public ProtoWriter(ByteArrayOutputStream out, HashMap encoders, HashMap valueEncoders, DataSource fallbackEncoder) {
    this.out = out;
    this.encoders = encoders;
    this.valueEncoders = valueEncoders;
    this.fallbackEncoder = fallbackEncoder;
  }

  /**
   * A field without a Protobuf entry fails here with AppException before that field's bytes are
   * written.
   */
  public static int tagOf(FieldDescriptor2 field) {
    Protobuf cfg = (Protobuf) field.annotations.get(Protobuf.class);
    if (cfg == null) {
      throw new AppException("Field has no @Protobuf config");
    }
    return cfg.tag();
  }

  @Override
  public ValueWriter writeObject(FieldDescriptor2 field, Object value) throws IOException {
    encodeValue(field, value, true);
    return this;
  }

  /**
   * With skipDefault set, a zero value writes nothing. The key is tag << 3 plus the wire type,
   * which is 0 for varint and 5 for fixed32; for example, tag 3 gives key 24. An encoding outside
   * the three handled ones writes nothing.
   */
  public void encodeInt(FieldDescriptor2 field, int value, boolean skipDefault) throws IOException {
    if (!skipDefault || value != 0) {
      Protobuf cfg = (Protobuf) field.annotations.get(Protobuf.class);
      if (cfg == null) {
        throw new AppException("Field has no @Protobuf config");
      }
      Protobuf.IntEncoding enc = cfg.intEncoding();
      if (enc == Protobuf.IntEncoding.DEFAULT) {
        writeVarint32(cfg.tag() << 3);
        // A negative int is sent as its unsigned 32-bit pattern, so -1 takes five bytes.
        writeVarint32(value);
      } else if (enc == Protobuf.IntEncoding.SIGNED) {
        writeVarint32(cfg.tag() << 3);
        // The zigzag mapping keeps small magnitudes short: 0 becomes 0, -1 becomes 1, 1 becomes 2,
        // and -2 becomes 3.
        writeVarint32(value << 1 ^ value >> 31);
      } else if (enc == Protobuf.IntEncoding.FIXED) {
        writeVarint32(cfg.tag() << 3 | 5);
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
      }
    }
  }

  public void encodeLong(FieldDescriptor2 field, long value, boolean skipDefault) throws IOException {
    if (!skipDefault || value != 0L) {
      Protobuf cfg = (Protobuf) field.annotations.get(Protobuf.class);
      if (cfg == null) {
        throw new AppException("Field has no @Protobuf config");
      }
      Protobuf.IntEncoding enc = cfg.intEncoding();
      if (enc == Protobuf.IntEncoding.DEFAULT) {
        writeVarint32(cfg.tag() << 3);
        // A negative long takes the full ten bytes because the shift in writeVarint64 is unsigned.
        writeVarint64(value);
      } else if (enc == Protobuf.IntEncoding.SIGNED) {
        writeVarint32(cfg.tag() << 3);
        writeVarint64(value >> 63 ^ value << 1);
      } else if (enc == Protobuf.IntEncoding.FIXED) {
        // Wire type 1 marks the eight little-endian bytes that follow.
        writeVarint32(cfg.tag() << 3 | 1);
        out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array());
      }
    }
  }

  @Override
  public ValueWriter writeLong(FieldDescriptor2 field, long value) throws IOException {
    encodeLong(field, value, true);
    return this;
  }

  /**
   * The order of checks matters: Double and Float are tested before Number, so they keep their
   * fixed-width floating encodings instead of being truncated by longValue.
   */
  public void encodeValue(FieldDescriptor2 field, Object value, boolean skipDefault) throws IOException {
    if (value != null) {
      if (value instanceof CharSequence cs) {
        if (!skipDefault || cs.length() != 0) {
          writeVarint32(tagOf(field) << 3 | 2);  // wire type 2 = length-delimited
          byte[] bytes = cs.toString().getBytes(UTF_8);
          writeVarint32(bytes.length);
          out.write(bytes);
        }
      } else if (value instanceof Collection) {
        // Items are written with skipDefault off, so an empty string or a zero inside a list still
        // produces its own tagged entry and the item count is preserved.
        for (Object item : (Collection<Object>) value) {
          encodeValue(field, item, false);
        }
      } else if (value instanceof Map) {
        for (Map.Entry<Object, Object> entry : (Set<Map.Entry<Object, Object>>) ((Map) value).entrySet()) {
          // Each entry is nested as its own message and is written even when empty, because
          // unpacked is false.
          encodeMessage(ENTRY_ENCODER, field, entry, false);
        }
      } else if (value instanceof Double) {
        double d = (double) value;
        if (!skipDefault || d != 0.0) {
          writeVarint32(tagOf(field) << 3 | 1);  // wire type 1 = fixed64
          out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(d).array());
        }
      } else if (value instanceof Float) {
        float f = (float) value;
        if (!skipDefault || f != 0.0f) {
          writeVarint32(tagOf(field) << 3 | 5);  // wire type 5 = fixed32
          out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(f).array());
        }
      } else if (value instanceof Number) {
        encodeLong(field, ((Number) value).longValue(), skipDefault);
      } else if (value instanceof Boolean) {
        // Protobuf booleans are encoded as int values with 1 for true and 0 for false.
        encodeInt(field, (Boolean) value ? 1 : 0, skipDefault);
      } else if (value instanceof byte[]) {
        byte[] bytes = (byte[]) value;
        if (!skipDefault || bytes.length != 0) {
          writeVarint32(tagOf(field) << 3 | 2);
          writeVarint32(bytes.length);
          out.write(bytes);
        }
      } else {
        // The lookup uses the exact runtime class, so an encoder registered for a supertype is not
        // found for a subclass.
        DataSource encoder = (DataSource) encoders.get(value.getClass());
        if (encoder != null) {
          encodeMessage(encoder, field, value, skipDefault);
          return;
        }

        Transport valueEncoder = (Transport) valueEncoders.get(value.getClass());
        if (valueEncoder != null) {
          // The shared context is reset before each use, so the value encoder sees this field and
          // this call's skipDefault.
          context.encoded = false;
          context.output = field;
          context.inline = skipDefault;
          valueEncoder.accept(value, context);
          return;
        }

        // Encodable and Enum always skip zero, even inside a collection, so a zero number or the
        // first enum constant is dropped from repeated fields.
        if (value instanceof Encodable) {
          // Explicitly encode Encodable as int.
          encodeInt(field, ((Encodable) value).getNumber(), true);
        } else if (value instanceof Enum) {
          // Explicitly encode Enum as int.
          encodeInt(field, ((Enum<?>) value).ordinal(), true);
        } else {
          // Otherwise, treat the value as a message.
          encodeMessage(fallbackEncoder, field, value, skipDefault);
        }
      }
    }
  }

  // Two-pass: first write to a counting stream to measure byte length,
  // then write the tag, the length and the message itself.
  public void encodeMessage(DataSource encoder, FieldDescriptor2 field, Object value, boolean unpacked)
      throws IOException {
    // The length prefix must come before the message bytes, so the encoder first runs into a
    // stream that only counts bytes, which gives the length, and then runs again into the real
    // stream. The encoder must therefore write the same bytes on both runs.
    ByteCountingStream countingOut = new ByteCountingStream();
    countingOut.byteCount = 0L;
    long length;
    try {
      OutputStream orig = out;
      out = countingOut;
      try {
        encoder.accept(value, this);
      } finally {
        // The real stream is restored even if the encoder throws, so later writes don't vanish
        // into the counter.
        out = orig;
      }
      length = countingOut.byteCount;
    } catch (Throwable th) {
      try {
        countingOut.close();
      } catch (Throwable th2) {
        th.addSuppressed(th2);
      }
      throw th;
    }
    countingOut.close();
    // When unpacked is true, an empty message of length 0 is omitted entirely; otherwise it is
    // still written as its tag plus a length of 0.
    if (!unpacked || length != 0L) {
      writeVarint32(tagOf(field) << 3 | 2);
      writeVarint64(length);
      encoder.accept(value, this);
    }
  }

  public void writeVarint32(int value) throws IOException {
    // Each byte carries seven bits, low group first, with the high bit set on every byte but the
    // last; for example, 300 becomes 0xAC 0x02. The unsigned shift lets a negative value finish
    // after five bytes.
    while ((value & ~0x7f) != 0) {
      out.write(((value & 0x7f) | 0x80));
      value >>>= 7;
    }
    out.write(value & 0x7f);
  }

  public void writeVarint64(long value) throws IOException {
    // This uses the same scheme over 64 bits and can take up to ten bytes.
    while ((value & ~0x7fL) != 0) {
      out.write(((int) (value & 0x7fL) | 0x80));
      value >>>= 7;
    }
    out.write((int) (value & 0x7fL));
  }
}
