package unnamed;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Finds the runtime's Unsafe instance among Unsafe's own static fields. PrivilegedCall runs this
 * as a privileged action.
 */
public abstract class PrivilegedLookup {
    // null when no static field holds an Unsafe.
    public static Object lookup() throws IllegalAccessException {
        for (Field field : Unsafe.class.getDeclaredFields()) {
            field.setAccessible(true);
            Object value = field.get(null);
            if (Unsafe.class.isInstance(value)) {
                return Unsafe.class.cast(value);
            }
        }
        return null;
    }
}
