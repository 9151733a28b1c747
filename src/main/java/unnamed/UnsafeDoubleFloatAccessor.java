/*
 * Reads and writes double, float and boolean fields at raw offsets through sun.misc.Unsafe.
 * Doubles and floats are moved as their long or int bit patterns. Booleans go to UnsafeMemory,
 * which picks its memory-access path or its Unsafe path from the useMemoryAccess flag.
 */
package unnamed;

import sun.misc.Unsafe;

public final class UnsafeDoubleFloatAccessor
extends UnsafeAccessor {

    @Override
    public final double getDouble(long offset, Object object) {
        // The stored long is read as IEEE bits, so 0x3FF0000000000000 reads as 1.0.
        return Double.longBitsToDouble(((Unsafe) unsafe).getLong(object, offset));
    }

    @Override
    public final float getFloat(long offset, Object object) {
        return Float.intBitsToFloat(((Unsafe) unsafe).getInt(object, offset));
    }

    @Override
    public final void putBoolean(Object object, long offset, boolean value) {
        if (UnsafeMemory.useMemoryAccess) {
            UnsafeMemory.putBooleanMemory(object, offset, value);
        } else {
            UnsafeMemory.putBooleanUnsafe(object, offset, value);
        }
    }

    @Override
    public final void putDouble(Object object, long offset, double value) {
        // doubleToLongBits folds every NaN into one canonical bit pattern before it is stored.
        long longBits = Double.doubleToLongBits(value);
        ((Unsafe) unsafe).putLong(object, offset, longBits);
    }

    @Override
    public final void putFloat(Object object, long offset, float value) {
        int intBits = Float.floatToIntBits(value);
        ((Unsafe) unsafe).putInt(object, offset, intBits);
    }

    @Override
    public final boolean getBoolean(long offset, Object object) {
        // Getters take offset before object and setters take object before offset, as the
        // overridden methods declare.
        if (UnsafeMemory.useMemoryAccess) {
            return UnsafeMemory.getBooleanMemory(offset, object);
        }
        return UnsafeMemory.getBooleanUnsafe(offset, object);
    }

    public UnsafeDoubleFloatAccessor(Unsafe unsafe) {
        super(unsafe);
    }
}
