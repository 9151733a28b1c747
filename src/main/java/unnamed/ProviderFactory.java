/*
 * Supplies an InAppUpdateHelper by delegating to a wrapped provider and rejecting null. One
 * constructor wraps a provider it is given. The other builds a chain of scoped providers from a
 * shared callback and wraps a nested instance of this class.
 */
package unnamed;

public final class ProviderFactory implements ValueProvider {
    public final ValueProvider provider;

    public ProviderFactory(ValueProvider delegate) {
        this.provider = delegate;
    }

    // Builds the scoped provider graph behind the update helper.
    public ProviderFactory(ToastMessenger activity) {
        MultiCallback2 cb = new MultiCallback2(12, activity);
        // Each dependency is wrapped by ScopedProvider2 before it goes to the next one. The last
        // step wraps a ProviderFactory around dep4, so provide() goes through two layers of this
        // class.
        ValueProvider dep1 = ScopedProvider2.of(new ModuleBinder(cb, 1));
        ValueProvider dep2 = ScopedProvider2.of(new BillingEventLogger(cb, dep1, false));
        ValueProvider dep3 = ScopedProvider2.of(new ModuleBinder(cb, 0));
        ValueProvider dep4 = ScopedProvider2.of(new VerificationCheck(9, dep2, dep3, cb, false));
        this.provider = ScopedProvider2.of(new ProviderFactory(dep4));
    }

    @Override
    public Object provide() {
        // The cast throws ClassCastException if the delegate returns some other type.
        InAppUpdateHelper result = (InAppUpdateHelper) provider.provide();
        if (result != null) {
            return result;
        }
        // The null return that follows is reached only if this call does not throw.
        DatabaseMapper.throwNullPointer("Cannot return null from a non-@Nullable @Provides method");
        return null;
    }
}
