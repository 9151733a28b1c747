package unnamed;

import android.content.Context;

import java.util.List;

/**
 * The curves (one-row tables such as the warm-up enrichment) of an ECU layout, read once from its
 * ".curves.json" and kept, like ResourceCache keeps the tables.
 */
public abstract class WarmupTableSource {
    public static final FirmwareLoader2 cache = new FirmwareLoader2(new MultiTask(3), false);

    public static List getList(Context ctx, String name) {
        return (List) cache.loadFirmware(ctx, name);
    }

    public static List load(Context ctx, String name) {
        return getList(ctx, name);
    }

    public static List loadCells(Context ctx, String name) {
        return getList(ctx, name);
    }
}
