package cc.mibevo.dashforge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DiagnosticLog;
import unnamed.Entitlement;
import unnamed.FileUtil2;
import unnamed.PlusUpgrade;
import unnamed.ProCode;
import unnamed.SubscriptionManager;

/**
 * This install's identity, its licence codes and the feature gate, the trusted clock that code
 * expiry is judged by, and the small file helpers that the licence state is written with.
 *
 * <p>A licence code reads "DF1.&lt;payload&gt;.&lt;signature&gt;", both parts URL-safe Base64.
 * The signature (SHA256withECDSA) covers "DF1.&lt;payload&gt;" and must verify against the
 * vendor's key; the payload is JSON: plan ("pro", "plus", "trial", "tester"), sku, features (the
 * DashFeature names; absent means all), start and ends (ms; ends absent means no end), iid (the
 * install the code is bound to; empty means any) and id (32 hex digits, as the revocation list
 * names it). A code that fails any check is refused; nothing here passes one.
 */
public abstract class InstallIds {
    /** The vendor's licence key, the one its revocation lists are signed with. */
    public static final String VENDOR_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEBNe8nygOrUmzVp7+lawhWO+vM8gf8uD/nv9LP445FJJyYLPM+OBGdiA1AOXsj9sfUSqGrIBr7YzDwbmuvNRJTQ==";
    public static final String CODES_FILE = "codes.json";
    public static final String CLOCK_FILE = "clock.json";

    /** Features the cheaper Plus purchase covers; Pro covers all. */
    public static final Set<DashFeature> plusFeatures = Collections.unmodifiableSet(EnumSet.of(
            DashFeature.HUD, DashFeature.DASH_IMPORT, DashFeature.DASH_MAP, DashFeature.PERF_METER,
            DashFeature.LAP_TIMER, DashFeature.DYNO, DashFeature.NAVIGATION));
    /** Features that the DashForge Track subscription also unlocks (hosted maps). */
    public static final Set<DashFeature> trackFeatures = Collections.unmodifiableSet(EnumSet.of(
            DashFeature.NAVIGATION, DashFeature.DASH_MAP));

    public static volatile Context appContext;
    /** Install ids seen in kept codes; filled by loadEntitlements. */
    public static final Set<String> knownIds = Collections.synchronizedSet(new HashSet<String>());
    public static final Set<String> trackedIds = knownIds, pendingIds = knownIds, grants = knownIds, unlocked = knownIds;

    // kept codes, loaded once per process and after every change
    public static List<String> codes;
    public static boolean codesUnreadable;
    public static Object linkCache;

    // the trusted clock: the latest wall time seen from the device, GPS or a server
    public static boolean stateLoaded;
    public static long lastTime, lastElapsed = -1L, lastGpsTime;
    // usage clock: total foreground time of this install
    public static long accumulatedMs, baseMs, lastSavedMs;
    public static long runStartedAt = -1L, lastCheckAt = -1L;
    // unset markers; -2305843009213693952L reads as "never"
    public static long checkStamp = -2305843009213693952L, expiresAt = -2305843009213693952L,
            upsellFlags = -2305843009213693952L, offsetMarker = -2305843009213693952L;

    public static void init(Context ctx) {
        if (ctx == null) return;
        if (appContext == null) {
            Context app = ctx.getApplicationContext();
            appContext = app != null ? app : ctx;
        }
        loadState();
    }

    // ---- identity and files

    /** A random 32-hex id made on first use and kept in the state folder; "unknown" when unreadable. */
    public static synchronized String getInstallId(Context ctx) {
        try {
            File f = new File(getStateDir(ctx), "install_id");
            if (f.isFile()) {
                String id = FileUtil2.readFileText(f).trim();
                if (id.matches("[0-9a-f]{32}")) return id;
            }
            String id = UUID.randomUUID().toString().replace("-", "");
            writeFile(f, id.getBytes("UTF-8"));
            return id;
        } catch (Throwable t) {
            return "unknown";
        }
    }

    public static File getDataDir(Context ctx) {
        return ctx.getFilesDir();
    }

    public static File getStateDir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "state");
        d.mkdirs();
        return d;
    }

    /** Writes through a temporary file, so a reader never sees half a file. */
    public static void writeFile(File f, byte[] data) throws IOException {
        File parent = f.getParentFile();
        if (parent != null) parent.mkdirs();
        File tmp = new File(f.getPath() + ".tmp");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(data);
            out.getFD().sync();
        } finally {
            out.close();
        }
        if (!tmp.renameTo(f)) {
            tmp.delete();
            throw new IOException("cannot replace " + f);
        }
    }

    public static byte[] decodeBase64(String s, boolean urlSafe) {
        return Base64.decode(s, urlSafe ? Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING : Base64.DEFAULT);
    }

    public static boolean verifySignature(PublicKey key, byte[] signed, byte[] sig) {
        try {
            Signature v = Signature.getInstance("SHA256withECDSA");
            v.initVerify(key);
            v.update(signed);
            return v.verify(sig);
        } catch (Throwable t) {
            return false;
        }
    }

    /** The vendor's licence server; the "vendorApi" setting points it elsewhere, such as a stand-in on this machine. */
    public static String vendorApi(Context ctx) {
        if (ctx == null) ctx = appContext;
        String def = "https://api.vendor.example";
        return ctx == null ? def : ctx.getSharedPreferences("dashforge", 0).getString("vendorApi", def);
    }

    // ---- the role the device plays: 0 none chosen, 1 the dash at the ECU, 2 a receiving HUD

    public static int role(Context ctx) {
        if (ctx == null) ctx = appContext;
        return ctx == null ? 0 : ctx.getSharedPreferences("dashforge", 0).getInt("role", 0);
    }

    // ---- the trusted clock

    public static synchronized void loadState() {
        if (stateLoaded || appContext == null) return;
        stateLoaded = true;
        try {
            File f = new File(getStateDir(appContext), CLOCK_FILE);
            if (!f.isFile() || f.length() > 4096) return;
            JSONObject o = new JSONObject(FileUtil2.readFileText(f));
            lastTime = Math.max(lastTime, o.optLong("last", 0L));
            accumulatedMs = Math.max(accumulatedMs, o.optLong("used", 0L));
            lastSavedMs = accumulatedMs;
        } catch (Throwable t) {
            DiagnosticLog.log("ENT", "clock state unreadable: " + t.getMessage());
        }
    }

    public static synchronized void saveTotals(Context ctx) {
        try {
            JSONObject o = new JSONObject();
            o.put("last", lastTime);
            o.put("used", accumulatedMs);
            writeFile(new File(getStateDir(ctx), CLOCK_FILE), o.toString().getBytes("UTF-8"));
            lastSavedMs = accumulatedMs;
        } catch (Throwable t) {
            DiagnosticLog.log("ENT", "clock state not saved: " + t.getMessage());
        }
    }

    /** Now, never earlier than the latest time seen: setting the clock back gains no time. */
    public static synchronized long currentTime() {
        long now = System.currentTimeMillis();
        if (lastElapsed >= 0L && lastTime > 0L) {
            now = Math.max(now, lastTime + Math.max(0L, SystemClock.elapsedRealtime() - lastElapsed));
        }
        return Math.max(now, lastTime);
    }

    /** A time from a server's answer moves the trusted clock forward. */
    public static void saveServerTime(Context ctx, long serverTime) {
        init(ctx);
        synchronized (InstallIds.class) {
            if (serverTime <= lastTime) return;
            lastTime = serverTime;
            lastElapsed = SystemClock.elapsedRealtime();
        }
        saveTotals(ctx);
    }

    public static void onGpsTimeJump(Context ctx) {
        DiagnosticLog.log("ENT", "GPS time moved the clock to " + lastTime);
        saveTotals(ctx);
    }

    public static void onMinuteTick(Context ctx) {
        init(ctx);
        synchronized (InstallIds.class) {
            long wall = System.currentTimeMillis();
            if (wall > lastTime) {
                lastTime = wall;
                lastElapsed = SystemClock.elapsedRealtime();
            }
        }
    }

    /** Codes are read again, so an expiry or a new revocation list counts from this tick. */
    public static synchronized void refreshCounters() {
        codes = null;
    }

    public static void syncState(Context ctx) {
        if (accumulatedMs > lastSavedMs) saveTotals(ctx);
    }

    /** Back in front after more than 30 minutes, or for the first time, starts a new run. */
    public static synchronized void checkNewRun(Context ctx, long awayMs) {
        init(ctx);
        if (runStartedAt < 0L || awayMs < 0L || awayMs > 1800000L) {
            runStartedAt = SystemClock.elapsedRealtime();
            baseMs = accumulatedMs;
        }
    }

    // ---- kept codes and their entitlements

    public static synchronized void loadCodes(Context ctx) {
        if (codes != null) return;
        ArrayList<String> list = new ArrayList<>();
        codesUnreadable = false;
        try {
            File f = new File(getStateDir(ctx), CODES_FILE);
            if (f.isFile()) {
                JSONArray a = new JSONArray(FileUtil2.readFileText(f));
                for (int i = 0; i < a.length(); i++) list.add(a.getString(i));
            }
        } catch (Throwable t) {
            codesUnreadable = true;
            DiagnosticLog.log("ENT", "codes file unreadable: " + t.getMessage());
        }
        codes = list;
    }

    public static synchronized void saveCodes(Context ctx, List<String> list) throws IOException {
        writeFile(new File(getStateDir(ctx), CODES_FILE), new JSONArray(list).toString().getBytes("UTF-8"));
        codes = new ArrayList<>(list);
    }

    /** Null unless the code is well formed and signed with the vendor's key. */
    public static Entitlement parseEntitlement(String code) {
        try {
            if (code == null) return null;
            String[] parts = code.trim().split("\\.");
            if (parts.length != 3 || !"DF1".equals(parts[0])) return null;
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(decodeBase64(VENDOR_KEY, false)));
            byte[] sig = decodeBase64(parts[2], true);
            if (!verifySignature(key, (parts[0] + "." + parts[1]).getBytes("UTF-8"), sig)) return null;
            JSONObject o = new JSONObject(new String(decodeBase64(parts[1], true), "UTF-8"));
            Set<DashFeature> features = EnumSet.noneOf(DashFeature.class);
            JSONArray fa = o.optJSONArray("features");
            if (fa == null) {
                features = EnumSet.allOf(DashFeature.class);
            } else {
                for (int i = 0; i < fa.length(); i++) {
                    try {
                        features.add(DashFeature.valueOf(fa.getString(i)));
                    } catch (IllegalArgumentException unknown) {
                        // a feature of a newer version unlocks nothing here
                    }
                }
            }
            Entitlement e = new Entitlement(features, o.optString("plan", ""), o.optString("sku", ""),
                    o.optLong("start", 0L), o.optLong("ends", Long.MAX_VALUE), o.optString("iid", ""),
                    parts[2], o.optString("id", ""), o.optBoolean("renew", false));
            e.code = code.trim();
            return e;
        } catch (Throwable t) {
            return null;
        }
    }

    public static List<Entitlement> loadEntitlements(Context ctx) {
        ArrayList<Entitlement> out = new ArrayList<>();
        if (ctx == null) ctx = appContext;
        if (ctx == null) return out;
        init(ctx);
        loadCodes(ctx);
        Set<String> revoked = PlusUpgrade.getRevokedIds(ctx);
        for (String code : new ArrayList<>(codes)) {
            Entitlement e = parseEntitlement(code);
            if (e == null) continue;
            e.disabled = revoked.contains(e.developerPayload);
            if (!e.purchaseToken.isEmpty()) knownIds.add(e.purchaseToken);
            out.add(e);
        }
        return out;
    }

    /**
     * Keeps a code. Returns null when kept, else why not. A trial code is kept only when
     * allowTrial is set (it comes from the trial server's answer).
     */
    public static String saveEntitlementCode(Context ctx, String code, boolean allowTrial) {
        init(ctx);
        Entitlement e = parseEntitlement(code);
        if (e == null) return "the code didn't check out";
        if (e.isTrial() && !allowTrial) return "a trial code can't be entered";
        if (!isValidForDevice(e)) return "the code belongs to another device";
        if (currentTime() >= e.remainingMillis) return "the code has expired";
        if (PlusUpgrade.getRevokedIds(ctx).contains(e.developerPayload)) return "the code was revoked";
        synchronized (InstallIds.class) {
            loadCodes(ctx);
            if (codesUnreadable) return "codes file unreadable";
            ArrayList<String> list = new ArrayList<>(codes);
            if (!list.contains(e.code)) list.add(e.code);
            try {
                saveCodes(ctx, list);
            } catch (IOException io) {
                return "codes file not written";
            }
        }
        DiagnosticLog.log("ENT", "code kept: " + e.planType + " " + e.sku);
        return null;
    }

    public static void removeEntitlement(Context ctx, Entitlement e) {
        synchronized (InstallIds.class) {
            loadCodes(ctx);
            ArrayList<String> list = new ArrayList<>(codes);
            if (!list.remove(e.code)) return;
            try {
                saveCodes(ctx, list);
            } catch (IOException io) {
                DiagnosticLog.log("ENT", "codes file not written: " + io.getMessage());
            }
        }
    }

    /** Bound to no install, or to this one. */
    public static boolean isValidForDevice(Entitlement e) {
        if (e.purchaseToken == null || e.purchaseToken.isEmpty()) return true;
        return appContext != null && e.purchaseToken.equals(getInstallId(appContext));
    }

    public static boolean isActiveEntitlement(Entitlement e) {
        if (e == null || e.disabled || !isValidForDevice(e)) return false;
        long now = currentTime();
        return now < e.remainingMillis;
    }

    /** Another entry for the same sku ends later, so this one adds nothing. */
    public static boolean isDuplicate(Entitlement e, List all) {
        for (Object o : all) {
            Entitlement other = (Entitlement) o;
            if (other != e && other.sku.equals(e.sku) && other.planType.equals(e.planType)
                    && other.remainingMillis > e.remainingMillis && !other.disabled) return true;
        }
        return false;
    }

    public static boolean isEndingSoon(Entitlement e, long now) {
        return e.remainingMillis - now < 3L * 86400000L;
    }

    public static Entitlement activeOfPlan(Context ctx, String plan) {
        Entitlement best = null;
        for (Entitlement e : loadEntitlements(ctx)) {
            if ((plan == null ? !e.isTrial() : plan.equals(e.planType)) && isActiveEntitlement(e)
                    && (best == null || e.remainingMillis > best.remainingMillis)) best = e;
        }
        return best;
    }

    /** A bought (not trial) licence is active. */
    public static boolean hasPurchase(Context ctx) {
        return activeOfPlan(ctx, null) != null;
    }

    public static boolean isPro(Context ctx) {
        return activeOfPlan(ctx, "pro") != null || activeOfPlan(ctx, "tester") != null;
    }

    public static boolean hasPlus(Context ctx) {
        return activeOfPlan(ctx, "plus") != null;
    }

    /** The active Plus code, the one a Plus-to-Pro upgrade is asked about. */
    public static Entitlement getEntitlement(Context ctx) {
        return activeOfPlan(ctx, "plus");
    }

    public static Entitlement proEntitlement(Context ctx) {
        return activeOfPlan(ctx, "pro");
    }

    /** A bought licence bound to this very install. */
    public static boolean hasDeviceLicense(Context ctx) {
        Entitlement e = activeOfPlan(ctx, null);
        return e != null && !e.purchaseToken.isEmpty();
    }

    public static boolean isInGoodStanding(Entitlement e) {
        return isActiveEntitlement(e);
    }

    public static List<ProCode> getProCodes(Context ctx) {
        ArrayList<ProCode> out = new ArrayList<>();
        for (Entitlement e : loadEntitlements(ctx)) {
            if ("pro".equals(e.planType)) out.add(new ProCode(e));
        }
        return out;
    }

    public static ProCode getProCode(Context ctx) {
        ProCode pick = null;
        for (ProCode k : getProCodes(ctx)) {
            if (k.isValid() && !k.revoked && isUsable(k) && (pick == null || k.expiresAt > pick.expiresAt)) pick = k;
        }
        return pick;
    }

    public static boolean isUsable(ProCode k) {
        return currentTime() < k.expiresAt;
    }

    // ---- the feature gate

    public static boolean isUnlocked(Context ctx, DashFeature f) {
        if (f == null || f.tier == FeatureTier.FREE) return true;
        if (ctx == null) ctx = appContext;
        if (ctx == null) return false;
        for (Entitlement e : loadEntitlements(ctx)) {
            if (e.features.contains(f) && isActiveEntitlement(e)) return true;
        }
        return trackFeatures.contains(f) && SubscriptionManager.isActive(ctx);
    }

    /** Any licence at all is active. */
    public static boolean isUnlocked(Context ctx) {
        for (Entitlement e : loadEntitlements(ctx)) {
            if (isActiveEntitlement(e)) return true;
        }
        return false;
    }

    /** Runs the action when the feature is unlocked, else opens the unlock screen for it. */
    public static void requireFeature(Context ctx, DashFeature f, Runnable action) {
        if (isUnlocked(ctx, f)) {
            if (action != null) action.run();
            return;
        }
        Intent i = new Intent(ctx, UpsellActivity.class);
        if (f != null) i.putExtra("feature", f.name());
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /** Whether the unlock screen can be offered from here at all. */
    public static boolean canOffer(Context ctx, DashFeature f) {
        return isUnlocked(ctx, f) || !(ctx instanceof Activity) || !((Activity) ctx).isFinishing();
    }

    public static String displayName(Context ctx, DashFeature f) {
        return f.label;
    }

    /** The label, marked with a lock while the feature is locked. */
    public static String featureLabel(Context ctx, DashFeature f, String label) {
        return isUnlocked(ctx, f) ? label : "\uD83D\uDD12 " + label;
    }

    /** A locked feature's control is dimmed; it stays clickable so that a tap offers the unlock. */
    public static void styleFeatureButton(Context ctx, DashFeature f, View v) {
        v.setAlpha(isUnlocked(ctx, f) ? 1.0f : 0.45f);
    }

    public static String lockReason(Context ctx, DashFeature f) {
        return f.label + " (" + (plusFeatures.contains(f) ? "Plus" : f.tier.label) + ")";
    }

    /** The HUD link finds its peer through nearby Wi-Fi devices, a runtime permission from Android 13. */
    public static boolean needsNearbyPermission(Activity a) {
        return Build.VERSION.SDK_INT >= 33 && role(a) != 0 && isUnlocked(a, DashFeature.HUD)
                && a.checkSelfPermission("android.permission.NEARBY_WIFI_DEVICES") != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean lapDeltaEnabled(Context ctx) {
        return isUnlocked(ctx, DashFeature.LAP_TIMER);
    }

    public static String describe(Context ctx) {
        StringBuilder s = new StringBuilder();
        s.append("Install: ").append(getInstallId(ctx)).append('\n');
        for (Entitlement e : loadEntitlements(ctx)) {
            s.append("Licence: ").append(e.planType).append(' ').append(e.sku)
                    .append(isActiveEntitlement(e) ? " active" : e.disabled ? " revoked" : " inactive").append('\n');
        }
        s.append("Clock: ").append(currentTime()).append(", used ").append(accumulatedMs / 60000L).append(" min\n");
        return s.toString();
    }

    // ---- the other names that callers use for the members above

    public static String get(Context ctx) { return getInstallId(ctx); }
    public static String installId(Context ctx) { return getInstallId(ctx); }
    public static String getDeviceId(Context ctx) { return getInstallId(ctx); }
    public static String getAccountId(Context ctx) { return getInstallId(ctx); }
    public static File dataDir(Context ctx) { return getDataDir(ctx); }
    public static File getInstallDir(Context ctx) { return getDataDir(ctx); }
    public static File stateDir(Context ctx) { return getStateDir(ctx); }
    public static void writeBytes(File f, byte[] data) throws IOException { writeFile(f, data); }
    public static void writeInstallFile(File f, byte[] data) throws IOException { writeFile(f, data); }
    public static void ensureInstalled(Context ctx) { init(ctx); }
    public static void checkSignature(Context ctx) { init(ctx); }
    public static long now() { return currentTime(); }
    public static long getNowMillis() { return currentTime(); }
    public static void noteServerTime(Context ctx, long t) { saveServerTime(ctx, t); }
    public static void recordTimestamp(Context ctx, long t) { saveServerTime(ctx, t); }
    public static void saveOffset(Context ctx, long t) { saveServerTime(ctx, t); }
    public static int getRole(Context ctx) { return role(ctx); }
    public static int deviceRole(Context ctx) { return role(ctx); }
    public static int currentRole(Context ctx) { return role(ctx); }
    public static int stateOf(Context ctx) { return role(ctx); }
    public static int getMode(Context ctx) { return role(ctx); }
    public static int installMode(Context ctx) { return role(ctx); }
    public static int linkMode(Context ctx) { return role(ctx); }
    public static int ecuProtocol(Context ctx) { return role(ctx); }
    public static int getStatus(Context ctx) { return role(ctx); }
    public static int getAccessLevel(Context ctx) { return role(ctx); }
    public static int distanceSource(Context ctx) { return role(ctx); }
    public static int getNavStyleIndex(Context ctx) { return role(ctx); }
    public static boolean isHudEnabled(Context ctx) { return lapDeltaEnabled(ctx); }
    public static boolean isDiagnosticsEnabled(Context ctx) { return lapDeltaEnabled(ctx); }
    public static List<Entitlement> getEntitlements(Context ctx) { return loadEntitlements(ctx); }
    public static Entitlement decodeEntitlement(String code) { return parseEntitlement(code); }
    public static Entitlement parseProCode(String code) { return parseEntitlement(code); }
    public static String checkKey(Context ctx, String code, boolean allowTrial) { return saveEntitlementCode(ctx, code, allowTrial); }
    public static String keepProCode(Context ctx, String code, boolean allowTrial) { return saveEntitlementCode(ctx, code, allowTrial); }
    public static String validateCode(Context ctx, String code, boolean allowTrial) { return saveEntitlementCode(ctx, code, allowTrial); }
    public static boolean isValidEntitlement(Entitlement e) { return isActiveEntitlement(e); }
    public static boolean hasFeature(Context ctx, DashFeature f) { return isUnlocked(ctx, f); }
    public static boolean isFeatureUnlocked(Context ctx, DashFeature f) { return isUnlocked(ctx, f); }
    public static boolean isFeatureOn(Context ctx, DashFeature f) { return isUnlocked(ctx, f); }
    public static boolean isFeatureAvailable(Context ctx, DashFeature f) { return isUnlocked(ctx, f); }
    public static boolean checkFeature(Context ctx, DashFeature f) { return isUnlocked(ctx, f); }
    public static boolean isOwned(Context ctx, DashFeature f) { return isUnlocked(ctx, f); }
    public static boolean isInstalled(Context ctx, DashFeature f) { return isUnlocked(ctx, f); }
    public static boolean hasAccess(Context ctx, DashFeature f) { return isUnlocked(ctx, f); }
    public static boolean isAllowed(Context ctx, DashFeature f) { return isUnlocked(ctx, f); }
    public static void runWithFeature(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void unlockThen(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void promptUnlock(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void showUpgrade(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void showUnlock(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void showUnlockPrompt(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void showLocked(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void showFeatureLock(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void showPurchase(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void requestAccess(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void requestInstall(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void install(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void redirect(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void offerFeature(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static void noteFeature(Context ctx, DashFeature f, Runnable r) { requireFeature(ctx, f, r); }
    public static String featureTitle(Context ctx, DashFeature f, String label) { return featureLabel(ctx, f, label); }
    public static String labelFor(Context ctx, DashFeature f, String label) { return featureLabel(ctx, f, label); }
    public static void lockIfNeeded(Context ctx, DashFeature f, View v) { styleFeatureButton(ctx, f, v); }
}
