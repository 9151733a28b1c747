/*
 * Supplies one of two objects from a context provider, chosen by switchId. Id 0 yields the
 * application package name and calls throwNullPointer if it is null. Any other id builds a new
 * EventDatabaseHelper for the transport events database with the shared schema version. Every get
 * call reads the provider again, and in the default branch it constructs a fresh helper.
 */
package unnamed;

import android.content.Context;

/**
 * Provider switch supplying the application package name or the helper for the
 * transport events database.
 */
public final class ServiceFactory implements ScopedProviderDelegate {
    public final int switchId;
    public final ValueSupplier contextProvider;

    public ServiceFactory(ValueSupplier valueSupplier, int switchId) {
        this.switchId = switchId;
        this.contextProvider = valueSupplier;
    }

    @Override
    public final Object get() {
        int switchId = this.switchId;
        ValueSupplier valueSupplier = this.contextProvider;
        switch (switchId) {
            case 0: {
                String packageName = ((Context) valueSupplier.get()).getPackageName();
                Object result = packageName;
                if (packageName == null) {
                    DatabaseMapper.throwNullPointer("Cannot return null from a non-@Nullable @Provides method");
                    result = null;
                }
                return result;
            }
            default: {
                Context context = (Context) valueSupplier.get();
                Integer version = EventDatabaseHelper.schemaVersion;
                // A new helper is built per call, so callers that need one shared instance must
                // cache it themselves.
                return new EventDatabaseHelper(version.intValue(), context, "com.google.android.datatransport.events");
            }
        }
    }
}
