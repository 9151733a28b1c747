/*
 * Keeps a map from dataset key to CacheEntry, stored in sync_state.json in the install data
 * directory as a JSON object whose values are five-element arrays. load builds a store from the
 * file, put2 changes an entry and marks it dirty, and save writes the whole map only when dirty.
 * The same class also serves as a logger and as a BaseListener2. In those roles entries holds a
 * CrankingSettingsHolder or a ValueListener and dirty is a flag, and log, onError and onData cast
 * entries to match. An instance must therefore stay in one role, or the casts throw
 * ClassCastException.
 */
package unnamed;

import android.content.Context;

import cc.mibevo.dashforge.InstallIds;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns the sync-state blob. */
public final class SyncStateStore implements BaseListener2 {
    private static final String FILE_NAME = "sync_state.json";

    public Object entries; // Map<String, CacheEntry> when used as state
    public boolean dirty; // unsaved changes as state; "initialization failed" as logger; decode flag as listener

    public SyncStateStore() {
        this.entries = new HashMap<String, CacheEntry>();
    }

    /**
     * On any read or parse failure the error is logged and the store is returned with whatever
     * entries were read before the failure.
     */
    public static SyncStateStore load(Context ctx) {
        SyncStateStore s = new SyncStateStore();
        try {
            byte[] data = TileCache.readFileOrNull(new File(InstallIds.getDataDir(ctx), FILE_NAME));
            if (data != null) {
                JSONObject o = new JSONObject(new String(data, "UTF-8"));
                Iterator<String> it = o.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    JSONArray a = o.optJSONArray(key);
                    // Arrays shorter than 3 are skipped; a missing element 3 or 4 becomes -1.
                    if (a != null && a.length() >= 3) {
                        ((Map<String, CacheEntry>) s.entries).put(key,
                                new CacheEntry(a.optInt(0), a.optString(1), a.optString(2),
                                        a.optLong(3, -1), a.optLong(4, -1)));
                    }
                }
            }
        } catch (Throwable t) {
            DiagnosticLog.log("SYNC", "state unreadable: starting over");
        }
        return s;
    }
    public void put2(String dataset, int sequence, String token, String etag,
                        long hash, long startTime) {
        ((Map<String, CacheEntry>) entries).put(dataset, new CacheEntry(sequence, token, etag, hash, startTime));
        // Marking the store dirty is what makes the next save write the file.
        dirty = true;
    }
    public void save(android.content.Context ctx) {
        // Does nothing when there are no unsaved changes.
        if (!dirty) return;
        try {
            JSONObject o = new JSONObject();
            for (Map.Entry<String, CacheEntry> e
                    : ((Map<String, CacheEntry>) entries).entrySet()) {
                CacheEntry m = e.getValue();
                // Array order is index 0 int, indexes 1 and 2 strings, and indexes 3 and 4 longs,
                // matching what load reads back.
                o.put(e.getKey(), new JSONArray()
                        .put(m.version).put(m.hash).put(m.label)
                        .put(m.startTime).put(m.endTime));
            }
            InstallIds.writeFile(new File(InstallIds.getDataDir(ctx), FILE_NAME),
                    o.toString().getBytes("UTF-8"));
            // dirty is cleared only after the write returns, so a failed save leaves it set and a
            // later save tries again.
            dirty = false;
        } catch (Throwable t) {
            Utils.logAppendThrowable(t, new StringBuilder("state save failed: "), "SYNC");
        }
    }
    public void log(EncodedMessage eventInfo) {
        // In the logger role a set flag means initialization failed, so every event is dropped.
        if (dirty) {
            // Initialization failed, so we can't log the event.
            BillingCodes.logMessage("BillingLogger", "Skipping logging since initialization failed.");
            return;
        }
        try {
            ((CrankingSettingsHolder) entries).onPurchase(
                    new EventRecord2(eventInfo, Priority.DEFAULT));
        } catch (Throwable t) {
            BillingCodes.logMessage("BillingLogger", "logging failed.");
        }
    }
    @Override
    public void onError(String error) {
        ((ValueListener) entries).onValue(Double.NaN);
    }

    @Override
    public void onData(
            byte[] result) {
        // A null result gives NaN; otherwise dirty is passed as the decode flag for the channel
        // lookup.
        double v = (result == null) ? Double.NaN
                : ChannelRegistry2.getValue(
                        "", result, dirty);
        ((ValueListener) entries).onValue(v);
    }

    // Leaves both fields unset.
    public SyncStateStore(int unused) {}
}
