/*
 * Builds, once at class load, a map from seven classes to singleton encoder or action instances.
 * It pairs that map with an empty second map and the dispatch object read from
 * PermissionHelper.lock, and stores all three in the static registry.
 */
package unnamed;

import java.util.HashMap;

/** Holds the class-to-encoder registry built once at class load. */
public abstract class ComponentRegistry {

    public static final CrankingSettingsHolder registry;

    static {
        HashMap shared = new HashMap<>();
        HashMap multibind = new HashMap<>();
        EncoderDispatch dispatch = PermissionHelper.lock;
        shared.put(ComponentRegistry.class, ThrowingPairAction.INSTANCE);
        // multibind starts empty and nothing is ever put into it, so each remove leaves it empty
        // and the registry receives an empty second map.
        multibind.remove(ComponentRegistry.class);
        shared.put(Summary.class, SummaryEncoder.INSTANCE);
        multibind.remove(Summary.class);
        shared.put(TimeRange.class, TimeRangeEncoder.INSTANCE);
        multibind.remove(TimeRange.class);
        shared.put(NamedList.class, LogEventEncoder.INSTANCE);
        multibind.remove(NamedList.class);
        shared.put(TimedEntry.class, LogEventDroppedEncoder.INSTANCE);
        multibind.remove(TimedEntry.class);
        shared.put(StorageMetrics.class, StorageMetricsEncoder.INSTANCE);
        multibind.remove(StorageMetrics.class);
        shared.put(LongRange.class, CacheSizeEncoder.INSTANCE);
        multibind.remove(LongRange.class);

        // Both maps are passed as new HashMap copies, so the local maps and the registry's maps
        // are separate objects.
        registry = new CrankingSettingsHolder(
                new HashMap(shared), new HashMap(multibind), dispatch, 18);
    }
}
