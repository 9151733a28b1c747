/*
 * Holds a transport runtime's clocks, event store and config resolver behind a lazily built static
 * holder. initialize must run before getInstance, which otherwise logs and returns null. The
 * constructor hands a PostingTask to the executor in taskCallback.target as soon as the fields are
 * set. createTransport builds a "cct" transport context from an EventPayload and bundles it with
 * the encodings and this runtime.
 */
package unnamed;

import android.content.Context;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;

public final class CctTransport {
    /**
     * Written once under the class lock in initialize and read without it, hence volatile;
     * getInstance pulls the runtime from its cacheProvider.
     */
    public static volatile ResourceHolder instance;
    public final MultiTask clock;
    public final MultiTask uptimeClock;
    public final TaskDependencies eventStore;
    public final TuneSession configResolver;

    public CctTransport(MultiTask clock, MultiTask uptimeClock, TaskDependencies eventStore,
    TuneSession configResolver, BaselineTable taskCallback) {
        this.clock = clock;
        this.uptimeClock = uptimeClock;
        this.eventStore = eventStore;
        this.configResolver = configResolver;
        ((Executor) taskCallback.target).execute(new PostingTask(taskCallback));
    }

    public static CctTransport getInstance() {
        ResourceHolder instance = CctTransport.instance;
        if (instance != null) {
            return (CctTransport) instance.cacheProvider.get();
        }
        FileScanHelper.logDebug("TransportRuntime", "%s", "Not initialized!");
        return null;
    }

    public static void initialize(Context context) {
        // Double-checked so concurrent first calls build one component only; later calls do
        // nothing, even with a different context.
        if(instance == null) { synchronized(CctTransport.class) { if(instance == null) {
            ToastMessenger settings = new ToastMessenger();
            Objects.requireNonNull(context);
            settings.context = context;
            instance = settings.buildComponent();
        }}}
    }

    public final CrankingSettingsHolder createTransport(EventPayload transportContext) {
        // Any non-null argument passes this instanceof, so the set is an unmodifiable view of
        // EventPayload.ENCODINGS.
        Set encodings = transportContext instanceof EventPayload
                ? (Set) Collections.unmodifiableSet(EventPayload.ENCODINGS) : Collections.singleton(new NamedEncoding("proto"));
        CrankingSettingsHolder builder = TransportContext.builder();
        transportContext.getClass();
        builder.primary = "cct";
        String backendString = transportContext.name;
        String extraString = transportContext.suffix;
        if(extraString == null) {
            extraString = "";
        }
        // Extras are "1$" + name + a backslash + suffix in UTF-8, a null suffix counting as empty;
        // e.g. name "b" with no suffix gives 1$b\.
        builder.secondary = ("1$" + backendString + "\\" + extraString).getBytes(Charset.forName("UTF-8"));
        TransportContext transportContext0 = builder.buildConfig();
        return new CrankingSettingsHolder(encodings, transportContext0, this, 24);
    }
}
