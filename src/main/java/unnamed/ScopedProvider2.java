/*
 * Memoizes a ValueProvider. The first provide call asks the delegate, stores the result and drops
 * the delegate, and later calls return the stored value.
 */
package unnamed;

public final class ScopedProvider2 implements ValueProvider {
    public static final Object UNINITIALIZED = new Object();
    public volatile Object value = UNINITIALIZED;
    public volatile ValueProvider delegate;

    public static ValueProvider of(ValueProvider delegate) {
        // An existing ScopedProvider2 is returned as it is, so wrapping twice adds no second
        // layer.
        return (delegate instanceof ScopedProvider2) ? delegate : new ScopedProvider2(delegate);
    }

    public ScopedProvider2(ValueProvider delegate) {
        this.delegate = delegate;
    }

    @Override
    public final Object provide() {
        Object result = this.value;
        // Double-checked locking: the delegate is invoked at most once.
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = this.value;
                if (result == UNINITIALIZED) {
                    result = this.delegate.provide();
                    // The lock is reentrant, so the delegate may call provide on this same object
                    // and store a value first. A different result then throws, while the same
                    // object is kept.
                    Object currentValue = this.value;
                    if (currentValue != UNINITIALIZED && currentValue != result) {
                        throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + currentValue + " & " + result + ". This is likely due to a circular dependency.");
                    }

                    this.value = result;
                    // Clearing delegate lets it be garbage collected once the value exists.
                    this.delegate = null;
                }
            }
        }

        return result;
    }
}
