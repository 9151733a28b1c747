/*
 * Caches one transport backend per backend name, creating it on first request through a factory
 * found in a registry bound to the context, then reusing it. getBackend holds the instance lock
 * for the whole lookup-and-create step, so two threads asking for the same name get the same
 * backend. Each backend is built from the three option slots plus the requested name.
 */
package unnamed;

import android.content.Context;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

public final class BackendCache {

    public final CrankingSettingsHolder options;
    public final HashMap<String, TransportBackend> backends = new HashMap<>();
    public final TaggedCallback factoryRegistry;

    public BackendCache(
            Context context,
            CrankingSettingsHolder options) {
        this.factoryRegistry = new TaggedCallback(context);
        this.options = options;
    }

    /**
     * Returns the cached backend, or asks the registry for a factory; a name with no factory gives
     * null and is not stored, so it is looked up again on each call.
     */
    public TransportBackend getBackend(String backendName) {
        synchronized (this) {
            if (this.backends.containsKey(backendName)) {
                return this.backends.get(backendName);
            } else {
                CctBackendFactory factory = this.factoryRegistry.findBackend(backendName);
                if (factory == null) {
                    return null;
                } else {
                    // The three option slots must hold a Context and two MultiTask values, or the
                    // casts throw.
                    CrankingSettingsHolder options = this.options;
                    Context context =
                            (Context) options.primary;
                    MultiTask settings1 =
                            (MultiTask) options.secondary;
                    MultiTask settings2 =
                            (MultiTask) options.tertiary;
                    TransportBackend backend = factory.create(new BackendContext(context, settings1, settings2, backendName));
                    this.backends.put(backendName, backend);
                    return backend;
                }
            }
        }
    }
}
