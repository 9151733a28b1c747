package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Utility methods having to do with the UTF-8 charset.
 */
public abstract class Utf8Codec {
    public static final int DEFAULT_VALUE;

    static {
        DEFAULT_VALUE = 0;
        int ignored = MemoryConstants.NONE;
    }

    public static int encodeUtf8(String sequence, byte[] bytes, int offset, int length) {
        int utf16Length = sequence.length();
        int j = offset;
        int i = 0;
        int limit = offset + length;
        for (char c; i < utf16Length && i + j < limit && (c = sequence.charAt(i)) < 0x80; i++) {
            bytes[j + i] = (byte) c;
        }
        if (i == utf16Length) {
            return j + utf16Length;
        }
        j += i;
        for (char c; i < utf16Length; i++) {
            c = sequence.charAt(i);
            if (c < 0x80 && j < limit) {
                bytes[j++] = (byte) c;
            } else if (c < 0x800 && j <= limit - 2) { // 11 bits, two UTF-8 bytes
                bytes[j++] = (byte) ((0xF << 6) | (c >>> 6));
                bytes[j++] = (byte) (0x80 | (0x3F & c));
            } else if ((c < Character.MIN_SURROGATE || Character.MAX_SURROGATE < c)
                    && j <= limit - 3) {
                // Maximum single-char code point is 0xFFFF, 16 bits, three UTF-8 bytes
                bytes[j++] = (byte) ((0xF << 5) | (c >>> 12));
                bytes[j++] = (byte) (0x80 | (0x3F & (c >>> 6)));
                bytes[j++] = (byte) (0x80 | (0x3F & c));
            } else if (j <= limit - 4) {
                // Minimum code point represented by a surrogate pair is 0x10000, 17 bits,
                // four UTF-8 bytes
                final char low;
                if (i + 1 == sequence.length()
                        || !Character.isSurrogatePair(c, (low = sequence.charAt(++i)))) {
                    // Unpaired surrogate: re-encode the whole string with the platform encoder.
                    byte[] encoded = sequence.getBytes(StandardCharsets.UTF_8);
                    if (encoded.length > length) {
                        throw new ArrayIndexOutOfBoundsException("Not enough space in output buffer to encode" +
                                " UTF-8 string");
                    }
                    System.arraycopy(encoded, 0, bytes, offset, encoded.length);
                    return offset + encoded.length;
                }
                int codePoint = Character.toCodePoint(c, low);
                bytes[j++] = (byte) ((0xF << 4) | (codePoint >>> 18));
                bytes[j++] = (byte) (0x80 | (0x3F & (codePoint >>> 12)));
                bytes[j++] = (byte) (0x80 | (0x3F & (codePoint >>> 6)));
                bytes[j++] = (byte) (0x80 | (0x3F & codePoint));
            } else {
                // An unpaired surrogate falls back to the platform encoder instead of failing for space.
                if ((Character.MIN_SURROGATE <= c && c <= Character.MAX_SURROGATE)
                        && (i + 1 == sequence.length()
                        || !Character.isSurrogatePair(c, sequence.charAt(i + 1)))) {
                    byte[] encoded = sequence.getBytes(StandardCharsets.UTF_8);
                    if (encoded.length > length) {
                        throw new ArrayIndexOutOfBoundsException("Not enough space in output buffer to encode" +
                                " UTF-8 string");
                    }
                    System.arraycopy(encoded, 0, bytes, offset, encoded.length);
                    return offset + encoded.length;
                }
                throw new ArrayIndexOutOfBoundsException("Not enough space in output buffer to encode" +
                        " UTF-8 string");
            }
        }
        return j;
    }

    public static boolean isValidUtf8(byte[] bytes, int index, int limit) {
        while (index < limit && bytes[index] >= 0) {
            index++;
        }
        if (index >= limit) {
            return true;
        }
        while (index < limit) {
            int b = bytes[index++];
            if (b >= 0) {
                continue; // all good
            } else if (b < (byte) 0xE0) {
                // Two byte form.
                if (index >= limit) {
                    return false;
                }
                // overlong; C0 .. C1
                if (b >= (byte) 0xC2 && bytes[index++] <= (byte) 0xBF) {
                    continue;
                }
            } else if (b < (byte) 0xF0) {
                // Three byte form.
                if (index >= limit - 1) {
                    return false;
                }
                byte b2 = bytes[index++];
                if (b2 <= (byte) 0xBF
                        // overlong? 5 most significant bits must not all be zero
                        && (b != (byte) 0xE0 || b2 >= (byte) 0xA0)
                        // check for surrogate code ED A0 .. ED BF
                        && (b != (byte) 0xED || b2 < (byte) 0xA0)
                        // last byte must be continuation byte
                        && bytes[index++] <= (byte) 0xBF) {
                    continue;
                }
            } else {
                // Four byte form.
                if (index >= limit - 2) {
                    return false;
                }
                byte b2 = bytes[index++];
                if (b2 <= (byte) 0xBF
                        // plane must be 1..16: rejects F0 below 90, F4 above 8F and lead bytes above F4
                        && (((b << 28) + (b2 + 0x70)) >> 30) == 0
                        // remaining bytes must be continuation bytes
                        && bytes[index++] <= (byte) 0xBF
                        && bytes[index++] <= (byte) 0xBF) {
                    continue;
                }
            }
            return false;
        }
        return true;
    }

}
