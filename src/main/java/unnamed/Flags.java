package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The car fingerprint: a chain "name=hash,..." of the option ("bits") settings read from the ECU,
 * which tells one car from another. Saved switches and torn re-space markers are stamped with it.
 * All state is static; EcuLink clears it on each new link unless a page holding unburned writes
 * under the same signature is kept, since a fresh read would then see those writes.
 */
public final class Flags {
    // links started since the process began
    public static int linkCount;
    // set once update() has handled the current link
    public static boolean fresh;
    // the signature, as the ECU gave it, that the fingerprint was read under
    public static String fingerprint;
    // the fingerprint chain itself, or null when none was read
    public static String fingerprintSource;
    // the fingerprint of the last link stands while the ECU still holds its page
    public static boolean keepFingerprint;
    // the fingerprint was read over the current link
    public static boolean confirmed;
    // a kept fingerprint waits for the read-back of the held page
    public static boolean fingerprintPending;
    // the id of the newest read chain; replies of an older chain are dropped
    public static int generation;
    public static boolean running;

    // Called on every frame: the first frame of a link starts the read.
    public static void update(Context ctx) {
        if (fresh) return;
        fresh = true;
        fingerprintPending = keepFingerprint;
        // A read left from the last link is dropped; its replies carry an older generation.
        running = false;
        generation++;
        refresh(ctx);
    }

    // Starts a read unless one runs, the fingerprint was read over this link or a kept one stands.
    public static void refresh(Context ctx) {
        if (running || confirmed || keepFingerprint) return;
        String sig = TuneUtil.signature;
        List fields = sig.isEmpty() ? null : ConfigValues.getTableList(ctx, TuneUtil.getSignatureFromPrefs(ctx));
        if (fields == null) return;
        ArrayList<String> names = new ArrayList<>();
        for (Object o : fields) {
            PacketField field = (PacketField) o;
            if ("bits".equals(field.unit)) names.add(field.name);
        }
        running = true;
        readChain(ctx, names, 0, sig, new StringBuilder(), null, ++generation);
    }

    // Reads the setting at index; its ChunkCallback appends it and calls back for the next one.
    public static void readChain(Context ctx, ArrayList list, int index, String key, StringBuilder sb, String field, int type) {
        if (type != generation) return;
        if (index >= list.size()) {
            running = false;
            fingerprint = key;
            fingerprintSource = sb.toString();
            confirmed = true;
            DiagnosticLog.log("ENT", "car fingerprint read: " + list.size() + " setting(s)");
            return;
        }
        TableSetting ts = TableSetting.forSetting(ctx, (String) list.get(index));
        if (ts == null) readChain(ctx, list, index + 1, key, sb, field, type);
        else ts.scanTable(new ChunkCallback(type, index, sb, ts, ctx, list, key, field));
    }

    public static String current() {
        return confirmed || keepFingerprint ? fingerprintSource : null;
    }

    public static String currentCar() { return current(); }

    public static String getCarId() { return current(); }

    public static String getCurrentSignature() { return current(); }

    public static boolean matchesCar(String saved, String car) {
        return saved != null && car != null && saved.equals(car);
    }

    public static boolean matchesSignature(String saved, String sig) { return matchesCar(saved, sig); }

    // Drops a fingerprint read under another signature than the one now set.
    public static void pruneStale(Context ctx) {
        String sig = TuneUtil.getSignatureFromPrefs(ctx);
        if (fingerprint != null && (sig == null || !fingerprint.trim().equals(sig.trim()))) {
            fingerprint = null;
            fingerprintSource = null;
            confirmed = false;
            keepFingerprint = false;
        }
    }

    // The signature that the fingerprint was read under, or null.
    public static String version() {
        return fingerprint == null ? null : fingerprint.trim();
    }
}
