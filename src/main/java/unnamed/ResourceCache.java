/*
 * Static entry points that load a named list through one shared FirmwareLoader2 and cast its
 * result to List.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public abstract class ResourceCache {
    public static final FirmwareLoader2 cache = new FirmwareLoader2(new MultiTask(7), false);

    public static List load(Context ctx, String name) { return getList(ctx, name); }

    public static List getList(Context ctx, String name) {
        return (List) cache.loadFirmware(ctx, name);
    }

}
