/*
 * Reads and writes primitive fields through sun.misc.Unsafe at given offsets. Double and float
 * values are stored as their raw long and int bits. Boolean access is delegated to UnsafeMemory,
 * which picks one of two paths from a shared flag.
 */
package unnamed;

import sun.misc.Unsafe;

public final class UnsafeMemoryAccessor extends UnsafeAccessor {
    @Override
    public final double getDouble(long offset, Object target) {
        // The parameters are offset then target, the reverse of Unsafe's own order. The 64 bits at
        // the offset are reinterpreted as a double.
        return Double.longBitsToDouble(((Unsafe) this.unsafe).getLong(target, offset));
    }

    @Override
    public final float getFloat(long offset, Object target) {
        return Float.intBitsToFloat(((Unsafe) this.unsafe).getInt(target, offset));
    }

    @Override
    public final void putBoolean(Object target, long offset, boolean value) {
        // When UnsafeMemory.useMemoryAccess is set, booleans go through the memory path; otherwise
        // they go through the Unsafe path. getBoolean below makes the same choice, so reads and
        // writes use the same path.
        if (UnsafeMemory.useMemoryAccess) {
            UnsafeMemory.putBooleanMemory(target, offset, value);
            return;
        }
        UnsafeMemory.putBooleanUnsafe(target, offset, value);
    }

    @Override
    public final void putDouble(Object target, long offset, double value) {
        ((Unsafe) this.unsafe).putLong(target, offset, Double.doubleToLongBits(value));
    }

    @Override
    public final void putFloat(Object target, long offset, float value) {
        ((Unsafe) this.unsafe).putInt(target, offset, Float.floatToIntBits(value));
    }

    @Override
    public final boolean getBoolean(long offset, Object target) {
        // Like getDouble, the offset comes before the target.
        return UnsafeMemory.useMemoryAccess ? UnsafeMemory.getBooleanMemory(offset, target) : UnsafeMemory.getBooleanUnsafe(offset, target);
    }

    public UnsafeMemoryAccessor(Unsafe unsafe) {
        super(unsafe);
    }

}
