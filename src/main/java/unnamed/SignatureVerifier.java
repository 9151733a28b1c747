/*
 * Maps an ECU signature to its definition (EcuConfig) and decides how far the app may act on that
 * ECU. resolveDescriptor does the core work: it trims and bracket-strips the id, looks it up first
 * in the user index and then in the bundled index.json, loads the matching definition and caches
 * it, paired with a device tag, in descriptorCache. The other lookups all go through
 * resolveDescriptor and turn any failure into null, false or NOT_VERIFIED. clearCache empties this
 * cache together with the loaders' caches, so the next lookup reloads.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SignatureVerifier {
    /**
     * Holds profile names, not signatures. A definition whose profile is in this set counts as OK
     * without a verification record; checkStatus and isTrustedPackage consult it.
     */
    public static final  HashSet trustedSignatures = new HashSet(Arrays.asList("","","","","",""));

    /**
     * Maps a signature (null becomes the empty string) to its LabeledValue. Access is guarded by
     * synchronizing on the map itself, and the whole map is cleared before a put once it holds
     * more than 32 entries.
     */
    public static final HashMap descriptorCache = new HashMap();


    /**
     * Gives null when no definition resolves or when resolution throws.
     */
    public static EcuConfig findDescriptor(Context ctx, String signatureHex) {
        try {
            return resolveDescriptor(ctx, signatureHex).database;
        } catch (Throwable t) {
            return null;
        }
    }


    public static boolean isVerified(Context ctx, String signatureHex) {
        return checkStatus(ctx, signatureHex) == CarVerificationStatus.OK;
    }


    /**
     * Checks run in this order. No definition gives NOT_VERIFIED. A rusEFI definition, or a live
     * link with a type-three tune, gives READ_ONLY_FW. A user-prefixed profile needs a
     * verification record and must be enabled. Any other profile is OK if it has a record or its
     * profile is trusted. Any exception gives NOT_VERIFIED.
     */
    public static CarVerificationStatus checkStatus(Context context, String signature) {
        try {
            LabeledValue resolved = resolveDescriptor(context, signature);
            if (resolved.database == null) return CarVerificationStatus.NOT_VERIFIED;
            boolean flag = resolved.database.isRusefi() || (EcuConnection.isLinkUp() && TuneUtil.isTypeThree());
            if (flag) {
                return CarVerificationStatus.READ_ONLY_FW;
            }
            if (SyncUtil.isUserPrefixed(resolved.database.profileName)) {
                if (!VerifyRecords.isVerified(context, signature)) return CarVerificationStatus.NOT_VERIFIED;
                if (!SyncUtil.isEnabled(context, resolved.database.profileName))
                    return CarVerificationStatus.NOT_ENABLED;
                // While the link is up and the user definition is not yet burned, OK needs a fresh
                // load sample: NaN, a sample older than 3000 ms, or a load not below 2000 gives
                // ENGINE_RUNNING. For example, 1500 sampled 1 s ago passes, while 2500, or a
                // sample 4 s old, does not.
                boolean nag = EcuConnection.isLinkUp();
                if (!SyncUtil.isBurned(context, resolved.database.profileName) && nag) {
                    double load = SyncUtil.cpuLoad;
                    long age = SystemClock.elapsedRealtime() - SyncUtil.lastLoadSample;
                    if (Double.isNaN(load) || age > 3000 || !(load < 2000)) {
                        return CarVerificationStatus.ENGINE_RUNNING;
                    }
                }
                return CarVerificationStatus.OK;
            }
            return (VerifyRecords.isVerified(context, signature)
                    || trustedSignatures.contains(resolved.database.profileName))
                    ? CarVerificationStatus.OK
                    : CarVerificationStatus.NOT_VERIFIED;
        } catch (Throwable t) {
            return CarVerificationStatus.NOT_VERIFIED;
        }
    }


    /**
     * True only when the profile is trusted and the signature has no verification record of its
     * own, that is, when the definition is accepted by trust alone.
     */
    public static boolean isTrustedPackage(Context ctx, String signatureHex) {
        try {
            EcuConfig db = resolveDescriptor(ctx, signatureHex).database;
            return db != null
                    && trustedSignatures.contains(db.profileName)
                    && !VerifyRecords.isVerified(ctx, signatureHex);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Searches only the bundled index.json, comparing trimmed signatures exactly. A null or blank
     * signature or a missing index gives false, and malformed JSON ends the search with false.
     */
    public static boolean isSignatureListed(Context ctx, String sigHex) {
        final String signature = sigHex == null ? "" : sigHex.trim();
        final String indexJson = FirmwareLoader.readText(ctx, "index.json");
        if (indexJson == null || signature.isEmpty()) {
            return false;
        }
        try {
            final JSONArray descriptors = new JSONObject(indexJson).optJSONArray("descriptors");
            for (int i = 0; descriptors != null && i < descriptors.length(); i++) {
                final JSONArray signatures = descriptors.getJSONObject(i).optJSONArray("signatures");
                for (int j = 0; signatures != null && j < signatures.length(); j++) {
                    if (signatures.optString(j, "").trim().equals(signature)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
            // Ignore malformed descriptor index metadata.
        }
        return false;
    }


    /** The experimental-features code, the same one the setup dialog takes. */
    public static boolean checkPassphrase(Context ctx, String entered) {
        // Surrounding whitespace in the entry is ignored; null is refused.
        return entered != null && "0402".equals(entered.trim());
    }

    /**
     * Gives null when no definition resolves.
     */
    public static String getBaseName(Context ctx, String sig) {
        EcuConfig db = findDescriptor(ctx, sig);
        return db != null ? db.profileName : null;
    }


    /**
     * Besides the descriptor cache, this bumps the generation counters of the channel cache and
     * FirmwareLoader2 and drops ChannelRegistry's last table and evaluation cache.
     */
    public static void clearCache() {
        synchronized (descriptorCache) { descriptorCache.clear(); }
        FirmwareLoader.clearCache();
        FirmwareLoader2.invalidateAll();
        FirmwareLoader2 cache = ChannelRegistry.channelCache;
        cache.generation.incrementAndGet();
        FirmwareLoader2.clearGeneration.incrementAndGet();
        cache.cached = null;
        ChannelRegistry.lastTable = null;
        ChannelRegistry.lastEvalCache = null;
    }


    /**
     * The cache key is the untrimmed signature, so " X" and "X" are cached separately even though
     * they resolve alike.
     */
    public static LabeledValue resolveDescriptor(Context ctx, String sigHex) {
        String key = sigHex == null ? "" : sigHex;
        synchronized (descriptorCache) {
            LabeledValue cached = (LabeledValue) descriptorCache.get(key);
            if (cached != null) return cached;
        }

        String raw = sigHex == null ? "" : sigHex.trim();
        String firmwareId = TuneUtil.stripBracket(raw);
        String forcedDev = firmwareId.contains("MS2Extra") || firmwareId.contains("MS2/Extra")
                ? "MS2/Extra"
                : (firmwareId.startsWith("") || firmwareId.trim().startsWith("")
                ? ""
                : "");

        // Look the id up in the user index: exact signature match first, then by version tag.
        String matchedId = null;
        final String trimmedId = firmwareId.trim();
        // The labelled block lets a match leave both loops at once. An exact trimmed match wins
        // over sameSignature matching, which is tried only when the id carries a version tag.
        userIndex:
        if (!trimmedId.isEmpty()) {
            JSONArray descriptors = SyncUtil.loadUserIndex(ctx).optJSONArray("descriptors");
            if (descriptors != null) {
                for (int i = 0; i < descriptors.length(); i++) {
                    JSONObject entry = descriptors.optJSONObject(i);
                    if (entry == null) continue;
                    JSONArray sigs = entry.optJSONArray("signatures");
                    for (int j = 0; sigs != null && j < sigs.length(); j++) {
                        if (trimmedId.equals(sigs.optString(j).trim())) {
                            // An entry without "base" gives null here, leaving matchedId null as
                            // if nothing had matched.
                            matchedId = entry.optString("base", null);
                            break userIndex;
                        }
                    }
                }
                if (TuneUtil.extractVersionTag(trimmedId) != null) {
                    for (int i = 0; i < descriptors.length(); i++) {
                        JSONObject entry = descriptors.optJSONObject(i);
                        if (entry == null) continue;
                        JSONArray sigs = entry.optJSONArray("signatures");
                        for (int j = 0; sigs != null && j < sigs.length(); j++) {
                            if (TuneUtil.sameSignature(trimmedId, sigs.optString(j))) {
                                matchedId = entry.optString("base", null);
                                break userIndex;
                            }
                        }
                    }
                }
            }
        }
        // An enabled override for this id takes the user definition, if it loads.
        EcuConfig overridden;
        // The override flag is read per trimmed id under "override:" plus the id. Without a
        // user-index match, or when the user definition fails to load, the bundled index decides.
        if (matchedId != null && SyncUtil.userPrefs(ctx).getBoolean("override:" + firmwareId.trim(), false)
                && (overridden = loadDefinition(ctx, matchedId)) != null) {
            LabeledValue out = new LabeledValue(overridden, forcedDev);
            synchronized (descriptorCache) {
                if (descriptorCache.size() > 32) descriptorCache.clear();
                descriptorCache.put(key, out);
            }
            return out;
        }

        String baseName;
        String json = FirmwareLoader.readText(ctx, "index.json");
        // Without a bundled index only the user-index match can supply a definition, and the
        // result is cached even when that definition is null.
        if (json == null) {
            EcuConfig db = matchedId != null ? loadDefinition(ctx, matchedId) : null;
            LabeledValue out = new LabeledValue(db, forcedDev);
            synchronized (descriptorCache) {
                if (descriptorCache.size() > 32) descriptorCache.clear();
                descriptorCache.put(key, out);
            }
            return out;
        }

        baseName = null;
        try {
            JSONObject index = new JSONObject(json);
            JSONArray descriptors = index.optJSONArray("descriptors");
            if (descriptors != null) {
                for (int i = 0; i < descriptors.length(); i++) {
                    JSONObject d = descriptors.getJSONObject(i);
                    // Exact match on any of the registered signatures.
                    JSONArray sigs = d.optJSONArray("signatures");
                    if (sigs != null) {
                        for (int j = 0; j < sigs.length(); j++) {
                            // Only exact trimmed equality counts here, and an empty id never
                            // matches. A matched entry without "base" yields "" as the base name.
                            if (sigs.optString(j, "").trim().equals(firmwareId) && firmwareId.length() > 0) {
                                baseName = d.optString("base", "");
                                break;
                            }
                        }
                    }
                    // The first descriptor with a matching signature wins.
                    if (baseName != null) break;
                }
            }
        } catch (Throwable ignored) {
            // Ignore malformed descriptor index metadata.
        }
        // A bundled match takes precedence over the user-index match; if the bundled definition
        // fails to load, the result is null with no fallback to matchedId.
        EcuConfig db = baseName != null ? loadDefinition(ctx, baseName)
                : (matchedId != null ? loadDefinition(ctx, matchedId) : null);
        LabeledValue out = new LabeledValue(db, forcedDev);
        synchronized (descriptorCache) {
            if (descriptorCache.size() > 32) descriptorCache.clear();
            descriptorCache.put(key, out);
        }
        return out;
    }


    /**
     * Returns null when the text is missing or not JSON, or when a "delta" definition cannot be
     * rebuilt by FirmwareLoader.canRebuild.
     */
    public static EcuConfig loadDefinition(Context ctx, String baseName) {
        String json = FirmwareLoader.readText(ctx, baseName + "");
        if (json == null) return null;
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("delta") && !FirmwareLoader.canRebuild(ctx, baseName, obj.optString("delta", ""))) {
                return null;
            }
            return EcuConfig.fromJson(baseName, obj);
        }
        catch (Throwable t) { return null; }
    }


    /**
     * Resolution runs on a background thread named "fw-warm" through TaskRunnable2 kind 28,
     * holding only the application context. A null context or an empty signature does nothing.
     */
    public static void warmCache(final Context ctx, final String sigHex) {
        if (ctx == null || sigHex == null || sigHex.isEmpty()) return;
        final Context app = ctx.getApplicationContext();
        new Thread(new TaskRunnable2(28, app, sigHex), "fw-warm").start();
    }

}
