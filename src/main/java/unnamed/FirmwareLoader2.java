/*
 * Loads firmware data through a MultiTask and keeps the last result per loader, keyed by the
 * descriptor's profile path. Every loader adds itself to a static list in its constructor, so
 * invalidateAll can clear each cache and bump each loader's generation. loadFirmware checks the
 * cache without a lock, then checks again under the instance lock before loading. If a generation
 * bump arrives during the load, the stored result is dropped but still returned. The static
 * helpers read a firmware JSON file, either from bundled assets or from the user firmware
 * directory, and read optional strings from it.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class FirmwareLoader2 {
    /**
     * Each constructed loader is appended under the list's own lock, and the list keeps every
     * loader reachable.
     */
    public static final ArrayList instances = new ArrayList();
    /**
     * Incremented once per loader on each invalidateAll, so with three loaders one call adds 3.
     */
    public static final AtomicInteger clearGeneration = new AtomicInteger();
    public final MultiTask source;
    /**
     * Bumped only by invalidateAll; loadFirmware compares it before and after a load to detect a
     * clear that happened mid-load.
     */
    public final AtomicInteger generation = new AtomicInteger();
    public final boolean allowMissing;
    /**
     * volatile so the unlocked fast path sees the latest entry. payload holds the profile path and
     * target holds the result, which can be null after a failed load and is then served from the
     * cache like any other result.
     */
    public volatile TaggedCallback cached;

    public FirmwareLoader2(MultiTask callback, boolean allowMissing) {
        this.source = callback;
        this.allowMissing = allowMissing;
        synchronized (instances) {
            instances.add(this);
        }
    }

    // Invalidates all cached loaders.
    public static void invalidateAll() {
        // The list is copied under its lock and the copy is iterated outside it, so loaders added
        // meanwhile do not disturb the loop.
        ArrayList<FirmwareLoader2> snapshot;
        synchronized (instances) {
            snapshot = new ArrayList<FirmwareLoader2>(instances);
        }
        for (FirmwareLoader2 loader : snapshot) {
            // The generation is bumped before the cache is cleared, so a load in progress will see
            // the change and discard its result.
            loader.generation.incrementAndGet();
            clearGeneration.incrementAndGet();
            loader.cached = null;
        }
    }

    // Reads a bundled or user-defined firmware JSON file into a JSONObject; null if missing.
    public static JSONObject readJson(Context context, String fwPath) throws IOException, JSONException {
        String currentBase = FirmwareLoader.currentBase;
        String text;
        // Names without the "user_" prefix come from the "fw/" assets, falling back to
        // loadDefinition when no asset exists. "user_" names must be a regular file in the
        // firmware directory, or null is returned.
        if (!fwPath.startsWith("user_")) {
            InputStream input;
            try {
                input = context.getAssets().open("fw/" + fwPath);
            } catch (FileNotFoundException e) {
                byte[] definition = FirmwareLoader.loadDefinition(context, fwPath);
                if (definition == null) {
                    return null;
                }
                text = new String(definition, "UTF-8");
                return new JSONObject(text);
            }
            text = new String(FileUtil2.readAllBytes(input, Long.MAX_VALUE), "UTF-8");
        } else {
            File file = new File(SyncUtil.fwDir(context), fwPath);
            if (file.isFile()) {
                text = new String(FileUtil2.readFileBytes(file), "UTF-8");
            } else {
                return null;
            }
        }
        return text != null ? new JSONObject(text) : null;
    }

    // optString that returns null when the key is absent.
    public static String optStringOrNull(String key, JSONObject json) {
        // Unlike plain optString, which returns an empty string for a missing key, this gives null
        // when the key is absent.
        return json.has(key) ? json.optString(key, null) : null;
    }

    public final Object loadFirmware(Context context, String profileName) {
        EcuConfig table;
        // With allowMissing, a null descriptor is passed on to loadData with a null path, and that
        // result is cached. Without it, a missing descriptor returns null and nothing is cached.
        if (this.allowMissing) {
            table = SignatureVerifier.findDescriptor(context, profileName);
        } else {
            table = SignatureVerifier.findDescriptor(context, profileName);
            if (table == null) {
                return null;
            }
        }
        String currentPath = table == null ? null : table.profileName;
        TaggedCallback tc = this.cached;
        // Null-safe path comparison, so a cached entry for a null path matches a null current
        // path.
        if (tc != null) {
            String cachedPath = (String) tc.payload;
            boolean match = cachedPath == null ? currentPath == null : cachedPath.equals(currentPath);
            if (match) {
                return tc.target;
            }
        }
        // The second check under the lock means threads that were waiting reuse the load that just
        // finished instead of repeating it.
        synchronized (this) {
            tc = this.cached;
            if (tc != null) {
                String cachedPath = (String) tc.payload;
                boolean match = cachedPath == null ? currentPath == null : cachedPath.equals(currentPath);
                if (match) {
                    return tc.target;
                }
            }
            int gen = this.generation.get();
            Object result;
            try {
                result = this.source.loadData(context, table);
            } catch (Throwable extra) {
                DiagnosticLog.log("FW", "couldn't load " + currentPath + ": " + extra);
                result = null;
            }
            this.cached = new TaggedCallback(
                    15,
                    currentPath,
                    result,
                    false);
            // A concurrent invalidation makes this result stale.
            if (this.generation.get() != gen) {
                this.cached = null;
            }
            return result;
        }
    }

}
