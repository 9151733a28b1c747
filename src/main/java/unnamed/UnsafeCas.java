package unnamed;

import sun.misc.Unsafe;

public abstract class UnsafeCas {

    // Retries a failed compare-and-swap as long as the field still holds the expected value.
    public static boolean casReference(Unsafe unsafe, FutureState target, long fieldOffset, Object expectedValue, Object newValue) {
        while (!unsafe.compareAndSwapObject(target, fieldOffset, expectedValue, newValue)) {
            if (unsafe.getObject(target, fieldOffset) != expectedValue) {
                return false;
            }
        }
        return true;
    }

}
