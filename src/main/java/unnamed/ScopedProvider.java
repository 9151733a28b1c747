/*
 * Caches a delegate's value: the first get calls the delegate under a lock, keeps the result and
 * drops the delegate, and later calls read the kept value without locking. UNINITIALIZED marks an
 * empty cache, so a null result is kept too.
 */
package unnamed;

public final class ScopedProvider implements ValueSupplier, ValueProvider {
  public static final Object UNINITIALIZED = new Object();
  public volatile ScopedProviderDelegate delegate;
  public volatile Object instance;

  public static ValueSupplier of(ScopedProviderDelegate delegate) {
    // A delegate that is already scoped is returned as is, since wrapping it would only add a
    // second cache.
    if ((Object) delegate instanceof ScopedProvider) {
      return delegate;
    }

    ScopedProvider result = new ScopedProvider();
    result.instance = UNINITIALIZED;
    result.delegate = delegate;
    return result;
  }

  /** The same scoped value, for callers that hold it as a ValueProvider. */
  @Override
  public final Object provide() {
    return get();
  }

  @Override
  public final Object get() {
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        if (result == UNINITIALIZED) {
          result = delegate.get();
          // The delegate may re-enter get on this thread, because the lock is reentrant, and store
          // a value first; a different value then means a cycle.
          Object current = instance;
          if (current != UNINITIALIZED && current != result) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: "
                + current + " & " + result + ". This is likely due to a circular dependency.");
          }
          instance = result;
          // The delegate is never needed again.
          delegate = null;
        }
      }
    }
    return result;
  }
}
