package unnamed;

import java.lang.reflect.Field;
import java.nio.ByteOrder;

import sun.misc.Unsafe;

/**
 * Boolean field access for the Unsafe accessors, done as a byte write inside the aligned int
 * word that holds the field, so it works where Unsafe has no boolean access. useMemoryAccess
 * is set on a big-endian machine, where the byte at offset 0 of a word is its high byte.
 */
public final class UnsafeMemory {
    public static final Unsafe UNSAFE = findUnsafe();
    public static final boolean useMemoryAccess = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;

    private static Unsafe findUnsafe() {
        try {
            Field field = Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Unsafe) field.get(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The bit position of the byte at offset inside its int word. */
    private static int shift(long offset, boolean bigEndian) {
        int index = (int) (offset & 3);
        return (bigEndian ? 3 - index : index) << 3;
    }

    private static void putByte(Object target, long offset, boolean value, boolean bigEndian) {
        long word = offset & ~3L;
        int shift = shift(offset, bigEndian);
        int old = UNSAFE.getInt(target, word);
        UNSAFE.putInt(target, word, (old & ~(0xFF << shift)) | ((value ? 1 : 0) << shift));
    }

    private static boolean getByte(Object target, long offset, boolean bigEndian) {
        return ((UNSAFE.getInt(target, offset & ~3L) >>> shift(offset, bigEndian)) & 0xFF) != 0;
    }

    public static void putBooleanMemory(Object target, long offset, boolean value) {
        putByte(target, offset, value, true);
    }

    public static void putBooleanUnsafe(Object target, long offset, boolean value) {
        putByte(target, offset, value, false);
    }

    public static boolean getBooleanMemory(long offset, Object target) {
        return getByte(target, offset, true);
    }

    public static boolean getBooleanUnsafe(long offset, Object target) {
        return getByte(target, offset, false);
    }
}
