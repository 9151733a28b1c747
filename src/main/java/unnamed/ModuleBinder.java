package unnamed;

import android.content.Context;

/**
 * Provides one piece of the in-app update client for the app's context: kind 1 the storage
 * size calculator, kind 0 the registry of install-state listeners.
 */
public final class ModuleBinder implements ValueProvider {
    public final MultiCallback2 module;
    public final int kind;

    public ModuleBinder(MultiCallback2 module, int kind) {
        this.module = module;
        this.kind = kind;
    }

    @Override
    public Object provide() {
        Context context = ((ToastMessenger) module.owner).context;
        if (kind == 1) {
            return new StorageSizeCalculator(context);
        }
        return new ListenerRegistry(context);
    }
}
