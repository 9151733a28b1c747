/*
 * Abstract wrapper around a sun.misc.Unsafe reference, whose subclasses read and write boolean,
 * float and double values at an offset within an object.
 */
package unnamed;

import java.net.HttpURLConnection;

import sun.misc.Unsafe;

public abstract class UnsafeAccessor {
    /**
     * Stored as an Object; the no-argument constructor leaves it null.
     */
    public Object unsafe;

    public UnsafeAccessor(Unsafe unsafe) {
        this.unsafe = unsafe;
    }

    /**
     * The getters take the offset before the object, while the put methods take the target first.
     */
    public abstract boolean getBoolean(long offset, Object object);
    public abstract float  getFloat  (long offset, Object object);
    public abstract double getDouble (long offset, Object object);
    public abstract void   putBoolean(Object target, long offset, boolean value);
    public abstract void   putFloat  (Object target, long offset, float value);
    public abstract void   putDouble (Object target, long offset, double value);

    public UnsafeAccessor() {}
}
