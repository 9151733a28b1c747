package unnamed;

/**
 * Wraps a supplier so that it is asked once; later calls return the same value.
 */
public final class ScopedProvider implements ValueSupplier {
    public static final Object UNINITIALIZED = new Object();
    public volatile Object value = UNINITIALIZED;
    public volatile ValueSupplier delegate;

    public ScopedProvider(ValueSupplier delegate) {
        this.delegate = delegate;
    }

    public static ValueSupplier of(ValueSupplier delegate) {
        return (delegate instanceof ScopedProvider) ? delegate : new ScopedProvider(delegate);
    }

    @Override
    public Object get() {
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = value;
                if (result == UNINITIALIZED) {
                    result = delegate.get();
                    value = result;
                    delegate = null;
                }
            }
        }
        return result;
    }
}
