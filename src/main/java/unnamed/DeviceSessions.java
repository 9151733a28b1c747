package unnamed;

import android.content.Context;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DeviceSessions {
    public static final  HashSet trustedSignatures = new HashSet(Arrays.asList("","","","","",""));

    public static final HashMap descriptorCache = new HashMap();


    public static DeviceSession findDescriptor(Context ctx, String signatureHex) {
        try {
            return resolveDescriptor(ctx, signatureHex).database;
        } catch (Throwable t) {
            return null;
        }
    }


    public static boolean isVerified(Context ctx, String signatureHex) {
        return checkStatus(ctx, signatureHex) == LinkStatus.OK;
    }


    public static LinkStatus checkStatus(Context context, String signature) {
        try {
            FirmwareInfo resolved = resolveDescriptor(context, signature);
            if (resolved.database == null) return LinkStatus.NOT_VERIFIED;
            boolean flag = resolved.database.isRusefi() || (DeviceUtil.isSafetyMode() && Strings.isTypeThree());
            if (flag) {
                return LinkStatus.READ_ONLY_FW;
            }
            if (FamilyUtil.isUserPrefixed(resolved.database.profileName)) {
                if (!Meta.isVerified(context, signature)) return LinkStatus.NOT_VERIFIED;
                if (!FamilyUtil.isEnabled(context, resolved.database.profileName))
                    return LinkStatus.NOT_ENABLED;
                boolean nag = DeviceUtil.isSafetyMode();
                if (!FamilyUtil.isBurned(context, resolved.database.profileName) && nag) {
                    double load = FamilyUtil.cpuLoad;
                    long age = SystemClock.elapsedRealtime() - FamilyUtil.lastLoadSample;
                    if (Double.isNaN(load) || age > 3000 || !(load < 2000)) {
                        return LinkStatus.ENGINE_RUNNING;
                    }
                }
                return LinkStatus.OK;
            }
            return (Meta.isVerified(context, signature)
                    || trustedSignatures.contains(resolved.database.profileName))
                    ? LinkStatus.OK
                    : LinkStatus.NOT_VERIFIED;
        } catch (Throwable t) {
            return LinkStatus.NOT_VERIFIED;
        }
    }


    public static boolean isTrustedPackage(Context ctx, String signatureHex) {
        try {
            DeviceSession db = resolveDescriptor(ctx, signatureHex).database;
            return db != null
                    && trustedSignatures.contains(db.profileName)
                    && !Meta.isVerified(ctx, signatureHex);
        } catch (Throwable t) {
            return false;
        }
    }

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


    public static String getBaseName(Context ctx, String sig) {
        DeviceSession db = findDescriptor(ctx, sig);
        return db != null ? db.profileName : null;
    }


    public static void clearCache() {
        synchronized (descriptorCache) { descriptorCache.clear(); }
        FirmwareLoader.clearCache();
        FileCache.invalidateAll();
        FileCache cache = ChannelSelection.cache;
        cache.generation.incrementAndGet();
        FileCache.globalGeneration.incrementAndGet();
        cache.contents = null;
        ChannelSelection.selection = null;
        ChannelSelection.selectionKey = null;
    }


    public static FirmwareInfo resolveDescriptor(Context ctx, String sigHex) {
        String key = sigHex == null ? "" : sigHex;
        synchronized (descriptorCache) {
            FirmwareInfo cached = (FirmwareInfo) descriptorCache.get(key);
            if (cached != null) return cached;
        }

        String raw = sigHex == null ? "" : sigHex.trim();
        String firmwareId = Strings.stripBracket(raw);
        String forcedDev = firmwareId.contains("MS2Extra") || firmwareId.contains("MS2/Extra")
                ? "MS2/Extra"
                : (firmwareId.startsWith("") || firmwareId.trim().startsWith("")
                ? ""
                : "");

        // Look the id up in the user index: exact signature match first, then by version tag.
        String matchedId = null;
        final String trimmedId = firmwareId.trim();
        userIndex:
        if (!trimmedId.isEmpty()) {
            JSONArray descriptors = FamilyUtil.loadUserIndex(ctx).optJSONArray("descriptors");
            if (descriptors != null) {
                for (int i = 0; i < descriptors.length(); i++) {
                    JSONObject entry = descriptors.optJSONObject(i);
                    if (entry == null) continue;
                    JSONArray sigs = entry.optJSONArray("signatures");
                    for (int j = 0; sigs != null && j < sigs.length(); j++) {
                        if (trimmedId.equals(sigs.optString(j).trim())) {
                            matchedId = entry.optString("base", null);
                            break userIndex;
                        }
                    }
                }
                if (Strings.extractVersionTag(trimmedId) != null) {
                    for (int i = 0; i < descriptors.length(); i++) {
                        JSONObject entry = descriptors.optJSONObject(i);
                        if (entry == null) continue;
                        JSONArray sigs = entry.optJSONArray("signatures");
                        for (int j = 0; sigs != null && j < sigs.length(); j++) {
                            if (Strings.sameSignature(trimmedId, sigs.optString(j))) {
                                matchedId = entry.optString("base", null);
                                break userIndex;
                            }
                        }
                    }
                }
            }
        }
        // An enabled override for this id takes the user definition, if it loads.
        DeviceSession overridden;
        if (matchedId != null && FamilyUtil.userPrefs(ctx).getBoolean("override:" + firmwareId.trim(), false)
                && (overridden = loadDefinition(ctx, matchedId)) != null) {
            FirmwareInfo out = new FirmwareInfo(overridden, forcedDev);
            synchronized (descriptorCache) {
                if (descriptorCache.size() > 32) descriptorCache.clear();
                descriptorCache.put(key, out);
            }
            return out;
        }

        String baseName;
        String json = FirmwareLoader.readText(ctx, "index.json");
        if (json == null) {
            DeviceSession db = matchedId != null ? loadDefinition(ctx, matchedId) : null;
            FirmwareInfo out = new FirmwareInfo(db, forcedDev);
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
                            if (sigs.optString(j, "").trim().equals(firmwareId) && firmwareId.length() > 0) {
                                baseName = d.optString("base", "");
                                break;
                            }
                        }
                    }
                    if (baseName != null) break;
                }
            }
        } catch (Throwable ignored) {
            // Ignore malformed descriptor index metadata.
        }
        DeviceSession db = baseName != null ? loadDefinition(ctx, baseName)
                : (matchedId != null ? loadDefinition(ctx, matchedId) : null);
        FirmwareInfo out = new FirmwareInfo(db, forcedDev);
        synchronized (descriptorCache) {
            if (descriptorCache.size() > 32) descriptorCache.clear();
            descriptorCache.put(key, out);
        }
        return out;
    }


    public static DeviceSession loadDefinition(Context ctx, String baseName) {
        String json = FirmwareLoader.readText(ctx, baseName + "");
        if (json == null) return null;
        try {
            JSONObject obj = new JSONObject(json);
            if (obj.has("delta") && !FirmwareLoader.canRebuild(ctx, baseName, obj.optString("delta", ""))) {
                return null;
            }
            return DeviceSession.fromJson(baseName, obj);
        }
        catch (Throwable t) { return null; }
    }


    public static void warmCache(final Context ctx, final String sigHex) {
        if (ctx == null || sigHex == null || sigHex.isEmpty()) return;
        final Context app = ctx.getApplicationContext();
        new Thread(new ActivityRunnable(28, app, sigHex), "fw-warm").start();
    }

}
