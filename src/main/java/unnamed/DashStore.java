/*
 * Manages dashboard definitions from two sources: assets named builtin:<stem> and .msdash files in
 * app storage folders picked by the name's prefix (user, df, hud, hudf). Names are "prefix:stem"
 * strings that sourcePrefix and stripSourcePrefix split and fileFor maps to files. saveDashboard
 * writes an import through a temp file renamed into place, finds an older stored copy with the
 * same auth key to copy its settings, and gathers warnings and image credits. loadDashboard reads
 * text through readDashboardText, which unwraps signed df and hudf envelopes, and caches parsed
 * results keyed by file revision.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Stores, lists and loads dashboards: built-in assets plus imported files.
public abstract class DashStore {
    /**
     * Known built-in stems in display order; listDashboards places any of these that exist in
     * assets first, in this order.
     */
    public static final String[] BUILTIN_NAMES = {
            "analog-1", "analog-2", "analog-3", "analog-hero-2", "analog-grid-4",
            "analog-hero-3", "analog-3-2", "analog-grid-6", "digital", "digital-9",
            "speed", "studio-tach" };
    // Label string ids for the built-ins, parallel to BUILTIN_NAMES.
    public static final int[] BUILTIN_LABEL_IDS = {
            985, 986, 987, 988, 989, 990, 991, 992, 993, 994, 995, 996 };

    // Parsed dashboards by name, checked against the file's revision on lookup.
    public static final LruCache2 resultCache = new LruCache2(8, 0.75f, true, 2);

    /**
     * Null until listDashboards finds at least one asset; an empty result is never stored, so
     * later calls scan again.
     */
    public static volatile List cachedList;
    /**
     * Ids of the cachedList entries, which dashboardExists checks for builtin names.
     */
    public static volatile HashSet cachedKeys;
    public static volatile int cacheVersion;

    // Whether this dashboard may be opened: built-ins always, others per unlocked feature.
    public static boolean isAvailable(Context context, String dashName) {
        String prefix = sourcePrefix(dashName);
        if ("builtin".equals(prefix)) return true;
        // df dashboards also open with a device license instead of the import feature.
        if ("df".equals(prefix)) {
            return InstallIds.hasFeature(context, DashFeature.DASH_IMPORT)
                    || InstallIds.hasDeviceLicense(context);
        }
        // hud and hudf need the HUD feature; user, unprefixed and any other prefix need
        // DASH_IMPORT.
        return InstallIds.hasFeature(context,
                ("hud".equals(prefix) || "hudf".equals(prefix))
                        ? DashFeature.HUD : DashFeature.DASH_IMPORT);
    }

    // Auth key: the layout's id when it has one, else its fingerprint.
    public static String authKey(MediaLayout layout) {
        // The id: and n: forms are the two that saveDashboard accepts as already computed when
        // reading stored keys.
        if (layout.path != null) return "id:" + layout.path;
        return authFingerprint(layout);
    }

    // Built-in dashboards from assets: known ones first in fixed order, then the
    // rest sorted. Cached once non-empty.
    public static List listDashboards(Context context) {
        // Once cached, the asset folder is not listed again.
        List cached = cachedList;
        if (cached != null) return cached;

        ArrayList list = new ArrayList();
        try {
            String[] assetHits = context.getAssets().list("dashes");
            if (assetHits != null) {
                HashSet remaining = new HashSet();
                for (String assetName : assetHits) {
                    // Only .msdash assets count; their stems go into a set so known names can be
                    // taken out as they are placed.
                    if (assetName.endsWith(".msdash"))
                        remaining.add(assetName.substring(0, assetName.length() - ".msdash".length()));
                }
                for (int i = 0; i < BUILTIN_NAMES.length; i++) {
                    String nameStr = BUILTIN_NAMES[i];
                    // remove both tests presence and leaves only unknown stems for the sorted
                    // tail.
                    if (remaining.remove(nameStr)) {
                        list.add(new DashEntry(qualifyName("builtin", nameStr), nameStr,
                                TuneUtil.getStringOrFallback(context, BUILTIN_LABEL_IDS[i]), true));
                    }
                }
                ArrayList rest = new ArrayList(remaining);
                // Unknown stems sort alphabetically and get their label from toTitle, so "race-1"
                // shows as "Race 1".
                Collections.sort(rest);
                for (Iterator it = rest.iterator(); it.hasNext();) {
                    String nameStr = (String) it.next();
                    list.add(new DashEntry(qualifyName("builtin", nameStr), nameStr, toTitle(nameStr), true));
                }
            }
        } catch (IOException ignored) {}

        // An IOException while listing keeps whatever was gathered; an empty result is returned
        // but not cached.
        List frozen = Collections.unmodifiableList(list);
        if (!frozen.isEmpty()) {
            HashSet keys = new HashSet();
            for (Iterator it = frozen.iterator(); it.hasNext();)
                keys.add(((DashEntry) it.next()).id);
            // Keys are written before the list, so a reader that sees cachedList set also sees the
            // matching keys.
            cachedKeys = keys;
            cachedList = frozen;  // publish everything together
        }
        return frozen;
    }

    public static void closeQuietly(Closeable resource) {
        if (resource != null) {
            try { resource.close(); } catch (IOException ignored) {}
        }
    }

    // Deletes a stored dashboard file; built-ins and HUD dashboards are left alone.
    public static void deleteDashboard(Context context, String dashName) {
        if (isBuiltin(dashName)) return;
        String prefix = sourcePrefix(dashName);
        if ("hud".equals(prefix) || "hudf".equals(prefix)) return;
        File file = fileFor(context, dashName);
        // A missing file is skipped, and the result of delete is not checked.
        if (file.isFile()) file.delete();
    }

    // Whether the named dashboard exists as a built-in asset or a stored file.
    public static boolean dashboardExists(Context context, String dashName) {
        // Built-ins have no file, so existence is checked in the id set, which listDashboards
        // fills first.
        if (isBuiltin(dashName)) {
            listDashboards(context);
            HashSet keys = cachedKeys;
            return keys != null && keys.contains(dashName);
        }
        return fileFor(context, dashName).isFile();
    }

    public static File fileFor(Context context, String dashName) {
        // Callers must not treat this as a File for builtin names; loadDashboard checks for this
        // null.
        if (isBuiltin(dashName)) return null;  // bundled asset, no file
        File dir;
        String prefix = sourcePrefix(dashName);
        // hud maps to hud_dashes, df to dashes_df, hudf to hud_dashes_df, and user or any other
        // prefix to dashes; df:race becomes dashes_df/race.msdash under the files folder.
        if ("hud".equals(prefix)) dir = new File(context.getFilesDir(), "hud_dashes");
        else if ("df".equals(prefix)) dir = new File(context.getFilesDir(), "dashes_df");
        else if ("hudf".equals(prefix)) dir = new File(context.getFilesDir(), "hud_dashes_df");
        else dir = new File(context.getFilesDir(), "dashes");
        return new File(dir, stripSourcePrefix(dashName) + ".msdash");
    }

    // Resolves a name to an existing dashboard, or null.
    public static String resolveDashName(Context context, String name) {
        if (name == null || name.isEmpty()) return null;
        String prefix = sourcePrefix(name);
        // A phone dashboard name prefers its HUD counterpart when one exists.
        if ("user".equals(prefix) || "df".equals(prefix)) {
            String stem = stripSourcePrefix(name);
            // user:x tries hud:x and df:x tries hudf:x; an unprefixed name counts as user here.
            String flipped = qualifyName("df".equals(prefix) ? "hudf" : "hud", stem);
            if (dashboardExists(context, flipped)) return flipped;
        }
        if (dashboardExists(context, name)) return name;
        return null;
    }

    public static String qualifyName(String kind, String stem) {
        return kind + ":" + stem;
    }

    // Stores an imported dashboard (signed when signedFile is given) and reports its
    // warnings, image credits and the stored dashboard it replaces.
    public static GraphUpdateCallback saveDashboard(Context context, byte[] rawBytes,
            byte[] signedFile, String dashFile) throws IOException {
        String json = new String(rawBytes, "UTF-8");
        // Signed imports are stored as df, unsigned ones as user; the kind picks both the folder
        // and the name prefix.
        String kind = (signedFile == null) ? "user" : "df";
        TaggedCallback parsed = DashboardImporter.parseDashboard(context, json);
        MediaLayout layout = (MediaLayout) parsed.target;

        // The 7 passed matches the length of both ".msdash" and ".signed"; each suffix is checked
        // once, .msdash first, so "race.signed" becomes "race".
        String wanted = (dashFile == null) ? null
                : dashFile.toLowerCase(Locale.US).endsWith(".msdash")
                        ? Utils.trimRange(7, 0, dashFile)
                        : dashFile;
        if (wanted != null && (signedFile != null)
                && wanted.toLowerCase(Locale.US).endsWith(".signed")) {
            wanted = Utils.trimRange(7, 0, wanted);
        }
        // Without a usable file name the layout's aspectRatio field is used; if that is null too,
        // sanitizeName later yields "dash".
        String stem = (wanted != null && !wanted.isEmpty()) ? wanted : layout.aspectRatio;

        // Finds the newest stored dashboard of this kind with the same auth key.
        String newKey = authKey(layout);
        // A layout with an id also matches older copies whose stored key is its n: fingerprint
        // rather than its id: key.
        String legacyKey = (layout.path != null) ? authFingerprint(layout) : null;
        String prevDashName = null;

        // Layouts with neither an id nor a non-blank aspectRatio are never matched, so
        // prevDashName stays null for them.
        boolean namesBundle = (layout.path != null)
                || layout.aspectRatio != null
                        && !layout.aspectRatio.trim().isEmpty();
        if (namesBundle) {
            // Only the folder of the same kind is searched, so a signed import never inherits from
            // a user dashboard or the reverse.
            List candidates = "df".equals(kind) ? listDashFiles(new File(context.getFilesDir(), "dashes_df"), "df") : listDashFiles(new File(context.getFilesDir(), "dashes"), "user");
            long bestMs = Long.MIN_VALUE;
            for (Iterator it = candidates.iterator(); it.hasNext();) {
                DashEntry e = (DashEntry) it.next();
                String id = e.id;
                String stored = DashPrefs.dashPrefs(context).getString("dashauth|" + id, null);
                // A missing key or one in neither form is recomputed by loading that dashboard and
                // saved back; if loading fails the empty string is saved, which never equals an
                // id: or n: key.
                if (stored == null || (!stored.startsWith("id:") && !stored.startsWith("n:"))) {
                    String srcJson = "";
                    try {
                        srcJson = authKey((MediaLayout) loadDashboard(context, id).target);
                    } catch (Throwable th) {}
                    DashPrefs.setDashAuth(context, id, srcJson);
                    stored = srcJson;
                }
                if (newKey.equals(stored)
                        || (legacyKey != null && legacyKey.equals(stored))) {
                    // The newest lastModified wins; on equal times the first file in
                    // listDashFiles' sorted order is kept, since the test is strict.
                    long m = fileFor(context, id).lastModified();
                    if (m > bestMs) {
                        bestMs = m;
                        prevDashName = id;
                    }
                }
            }
        }

        File dir = "df".equals(kind) ? new File(context.getFilesDir(), "dashes_df") : new File(context.getFilesDir(), "dashes");
        String safe = sanitizeName(stem);
        // Names are cut to 60 characters, then trailing underscores and hyphens left by the cut
        // are removed.
        if (safe.length() > 60) {
            safe = safe.substring(0, 60).replaceAll("[_-]+$", "");
        }
        // If nothing survives the trimming, the base falls back to "dash".
        String safeBase = safe.isEmpty() ? "dash" : safe;
        String safeStem = safeBase;
        // Existing files are never overwritten: the counter starts at 2 and is appended after a
        // hyphen until an unused name is found.
        for (int n = 2; new File(dir, safeStem + ".msdash").exists(); ++n)
            safeStem = Utils.newBuilderPair(safeBase, "-").append(n).toString();

        // A folder that can't be created ends the save with an error message before any file is
        // written.
        if (!dir.exists() && !dir.mkdirs()) {
            DatabaseMapper.throwIOException(TuneUtil.getStringOrFallback(context, 982));
            return null;
        }

        // Bytes go to a .tmp sibling and are synced before the rename, so the .msdash file only
        // appears complete; a failed write removes the temp and rethrows.
        File tmp = new File(dir, safeStem + ".msdash.tmp");
        File dest = new File(dir, safeStem + ".msdash");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                // A signed import stores the signed envelope, not the raw JSON; readDashboardText
                // checks and unwraps it on each load.
                out.write((signedFile != null) ? signedFile : rawBytes);
                out.flush();
                out.getFD().sync();
            } finally {
                closeQuietly(out);
            }
        } catch (IOException ex) {
            tmp.delete();
            throw ex;
        }
        if (!tmp.renameTo(dest)) {
            tmp.delete();
            DatabaseMapper.throwIOException(TuneUtil.getStringOrFallback(context, 983));
            return null;
        }

        // The key uses the final stem, including any counter suffix, so it matches the name
        // listDashFiles reports for this file.
        String key = qualifyName(kind, safeStem);
        String label = toTitle(safeStem);
        DashEntry entry = new DashEntry(key, safeStem, label, false);

        // The unsanitized requested name is kept under dashname|<key>; a null or empty name clears
        // any earlier entry for that key.
        if (stem != null && !stem.isEmpty())
            DashPrefs.dashPrefs(context).edit().putString("dashname|" + key, stem).apply();
        else
            DashPrefs.dashPrefs(context).edit().remove("dashname|" + key).apply();
        // Storing the auth key lets later imports of the same layout find this copy without
        // parsing it again.
        DashPrefs.setDashAuth(context, key, authKey(layout));

        // Settings of the newest matching older copy move to the new key, and the returned count
        // goes back to the caller.
        int inheritKeys = (prevDashName != null)
                ? DashPrefs.copyDashSettings(context, prevDashName, key, layout)
                : 0;

        String legacyStem = layout.label;
        // When the layout's label names an existing dashboard, its settings are copied to the new
        // key as well, after those of the matched copy.
        if (legacyStem != null && dashboardExists(context, legacyStem))
            DashPrefs.copyDashSettings(context, layout.label, key, layout);

        // A copy, so warnings added below do not change parsed.payload.
        ArrayList warns = new ArrayList((ArrayList) parsed.payload);
        ArrayList channels = collectChannels(context, key, layout);
        // null means no ECU definition was available; then a general warning is added only if some
        // slot is bound to a ch: channel.
        if (channels == null) {
            ArrayList refs = collectEntries(layout);
            boolean ecuBound = false;
            for (int i = 0, cnt = refs.size(); i < cnt; ++i) {
                String ch = ((ChannelSlot) refs.get(i)).channel;
                if (ch != null && ch.startsWith("ch:")) {
                    ecuBound = true;
                    break;
                }
            }
            if (ecuBound)
                warns.add(TuneUtil.getStringOrFallback(context, 980));
        } else if (!channels.isEmpty()) {
            // A non-empty result names each missing channel, joined with commas, in a message
            // chosen by the count.
            warns.add(TuneUtil.formatPlural(context, 981,
                    channels.size(), TextUtils.join(", ", channels)));
        }

        Pattern imgPattern = AlertConfig.dataUriPattern;
        // Up to 8 distinct credits from mood elements, in first-seen order, with control
        // characters turned into spaces and each cut to 120 characters.
        LinkedHashSet imgCreditsSet = new LinkedHashSet();
        for (Iterator tIt = layout.allTracks().iterator(); tIt.hasNext();) {
            TplElement t = (TplElement) tIt.next();
            if (!"mood".equals(t.type)) continue;
            JSONObject imgs = t.json.optJSONObject("images");
            if (imgs == null) continue;
            Iterator keys = imgs.keys();
            while (keys.hasNext() && imgCreditsSet.size() < 8) {
                JSONObject im = imgs.optJSONObject((String) keys.next());
                String cr = (im == null) ? ""
                        : im.optString("credit", "").replaceAll("\\p{Cntrl}", " ").trim();
                if (!cr.isEmpty()) {
                    if (cr.length() > 120) {
                        cr = cr.substring(0, 120);
                    }
                    imgCreditsSet.add(cr);
                }
            }
        }
        ArrayList imgCredits = new ArrayList(imgCreditsSet);

        return new GraphUpdateCallback(entry, stem, warns, prevDashName, inheritKeys, imgCredits);
    }

    // Imports an unsigned dashboard, stored as `user:<name>`.
    public static GraphUpdateCallback importDashboard(Context context, String filename, byte[] dashBytes)
            throws IOException {
        // The limit is 4,000,000 bytes; the message passes 3906, which is 4000000 / 1024 rounded
        // down, the limit in KiB.
        if (dashBytes.length > 4000000L) {
            DatabaseMapper.throwIOException(TuneUtil.formatText(context, 984, 3906L));
            return null;
        }
        return saveDashboard(context, dashBytes, null, filename);
    }

    // Imports a dashboard together with its signed file, stored as `df:<name>`.
    public static GraphUpdateCallback importSignedDashboard(Context context, byte[] dashBytes,
            byte[] sigFileBytes, String dashFile) throws IOException {
        // Only the dashboard bytes are checked against the limit; the signed file's size is not.
        if (dashBytes.length > 4000000L) {
            DatabaseMapper.throwIOException(TuneUtil.formatText(context, 984, 3906L));
            return null;
        }
        return saveDashboard(context, dashBytes, sigFileBytes, dashFile);
    }

    public static boolean isBuiltin(String dashName) {
        return "builtin".equals(sourcePrefix(dashName));
    }

    // Fingerprint built from the layout's name, its label and its element ids.
    public static String authFingerprint(MediaLayout layout) {
        // The TreeSet sorts the ids and drops duplicates, so element order doesn't change the
        // hash; ids b and a give "[a, b]" hashed, plus "/2".
        TreeSet ids = new TreeSet();
        ArrayList chans = layout.allTracks();
        for (int i = 0, n = chans.size(); i < n; ++i) {
            String cid = ((TplElement) chans.get(i)).id;
            if (cid != null) ids.add(cid);
        }
        // A null name or label becomes empty; the name is trimmed but the label is not.
        return "n:"
                + ((layout.aspectRatio == null) ? "" : layout.aspectRatio.trim())
                + "|b:" + (layout.label == null ? "" : layout.label)
                + "|e:" + Integer.toHexString(ids.toString().hashCode()) + "/" +
                ids.size();
    }

    public static ArrayList listAllDashes(Context context) {
        ArrayList all = new ArrayList();
        // Order is built-ins, then user files, then df files; HUD folders are not listed.
        all.addAll(listDashboards(context));
        all.addAll(listDashFiles(new File(context.getFilesDir(), "dashes"), "user"));
        all.addAll(listDashFiles(new File(context.getFilesDir(), "dashes_df"), "df"));
        return all;
    }

    public static List listDashFiles(File dir, String kind) {
        ArrayList list = new ArrayList();
        File[] files = dir.listFiles();
        if (files != null) {
            // Sorting by path keeps listings stable and makes saveDashboard's tie-break
            // repeatable.
            Arrays.sort(files);
            for (int i = 0; i < files.length; ++i) {
                String nameStr = files[i].getName();
                // Skips folders and saveDashboard's leftover .msdash.tmp files, which do not end
                // in .msdash.
                if (!files[i].isFile() || !nameStr.endsWith(".msdash")) continue;
                String stem = Utils.trimRange(7, 0, nameStr);
                list.add(new DashEntry(qualifyName(kind, stem), stem, toTitle(stem), false));
            }
        }
        return Collections.unmodifiableList(list);
    }

    // Channels the dashboard binds that the active ECU lacks; null when no ECU
    // definition is available to check against.
    public static ArrayList collectChannels(Context context, String dashKey,
            MediaLayout layout) {
        ArrayList missing = new ArrayList();
        ArrayList entries = collectEntries(layout);
        for (int i = 0, cnt = entries.size(); i < cnt; ++i) {
            ChannelSlot ce = (ChannelSlot) entries.get(i);
            // A value stored for this slot's key on this dashboard takes precedence over the
            // channel in the layout.
            String lookupKey = (ce.key == null) ? null : DashPrefs.getChannelValue(context, dashKey, ce.key);
            if (lookupKey == null || lookupKey.isEmpty())
                lookupKey = ce.channel;
            // Only ch: bindings refer to ECU channels; every other binding is skipped.
            if (lookupKey == null || !lookupKey.startsWith("ch:"))
                continue;
            String name = lookupKey.substring(3);
            // The first ch: slot with no signature or descriptor returns null, while a dashboard
            // with no ch: bindings gets an empty list even when no ECU is set.
            String signature = TuneUtil.getSignatureFromPrefs(context);
            Boolean supported;
            if (signature != null && !signature.isEmpty()
                    && SignatureVerifier.findDescriptor(context, signature) != null) {
                supported = ChannelRegistry.getChannelMap(context, signature).containsKey(name);
            } else {
                supported = null;
            }
            if (supported == null)
                return null;  // no ECU-identified table
            // Each missing name is listed once, in first-seen order.
            if (!supported && !missing.contains(name))
                missing.add(name);
        }
        return missing;
    }

    // Opens a stored dashboard file, failing if it does not exist.
    public static FileInputStream openDashFile(File f, String fname) throws FileNotFoundException {
        if (!f.isFile())
            throw new FileNotFoundException("No such dashboard: " + fname);
        return new FileInputStream(f);
    }

    public static TaggedCallback loadDashboard(Context context, String dashName) {
        // Built-ins use the constant revision "asset" and files use lastModified:length, so a file
        // that changes size or time misses the cache.
        String rev = isBuiltin(dashName) ? "asset" : "";
        if (!isBuiltin(dashName)) {
            File f0 = fileFor(context, dashName);
            if (f0 != null) rev = f0.lastModified() + ":" + f0.length();
        }
        LruCache2 lru = resultCache;
        // Only the lookup and the put hold the lock; parsing runs outside it, so two threads may
        // both parse a dashboard and the later put stays.
        synchronized (lru) {
            NamedPayload hit = (NamedPayload) lru.get(dashName);
            if (hit != null && hit.name.equals(rev)) return hit.payload;
        }
        TaggedCallback result = DashboardImporter.parseDashboard(context,
                readDashboardText(context, dashName));
        File file = fileFor(context, dashName);
        // Files over 262144 bytes (256 KiB) are parsed on every load instead of cached; built-ins
        // have no file and are always cached.
        if (file == null || file.length() <= 262144L) {
            synchronized (lru) {
                lru.put(dashName, new NamedPayload(rev, result));
            }
        }
        return result;
    }

    // "digital_9" / "digital-9" -> "Digital 9".
    public static String toTitle(String raw) {
        // Only the first character is upper-cased; a name made only of separators comes back
        // unchanged.
        String spaced = raw.replace('_', ' ').replace('-', ' ').trim();
        if (spaced.isEmpty()) return raw;
        return Character.toUpperCase(spaced.charAt(0)) + spaced.substring(1);
    }

    /**
     * Keeps the first 12 files in EntryComparator(18) order and deletes the rest except
     * keepBase.msdash; prefs are cleared only for deleted files ending in .msdash.
     */
    public static void pruneOldDashes(Context context, File dir, String keepBase, String kind) {
        File[] candidates = dir.listFiles();
        if (candidates != null && candidates.length > 12) {
            Arrays.sort(candidates, new EntryComparator(18));
            for (int i = 12 ; i < candidates.length; i++) {
                File old = candidates[i];
                String nameStr = old.getName();
                if (nameStr.equals(keepBase + ".msdash"))
                    continue;
                if (old.delete() && nameStr.endsWith(".msdash")) {
                    String ps = qualifyName(kind, nameStr.substring(0, nameStr.length() - ".msdash".length()));
                    DashPrefs.deleteDash(context, ps);
                }
            }
        }
    }

    public static String readDashboardText(Context context, String dashName) {
        // I/O failures propagate unchecked, as callers do not declare them.
        try {
            String stem = stripSourcePrefix(dashName);
            String srcKind = sourcePrefix(dashName);
            InputStream in = null;
            try {
                // Signed kinds read at most 5337432 bytes of envelope, which must unwrap to a
                // payload of at most 4000000 bytes.
                if ("df".equals(srcKind) || "hudf".equals(srcKind)) {
                    File df = fileFor(context, dashName);
                    in = openDashFile(df, stem);
                    byte[] env = readLimited(context, in, 5337432L);
                    try {
                        byte[] payload = LocationState.verifySignedPayload(env);
                        if (payload == null || payload.length > 4000000L)
                            throw new IOException("not a signed dashboard: " + stem);
                        return new String(payload, "UTF-8");
                    } catch (SignedPayloadException importCancelled) {
                        throw new IOException("signed dashboard " + stem + " failed its check");
                    }
                }
                // For unsigned kinds, builtin reads from the assets' dashes folder, hud from
                // hud_dashes, and any other prefix from dashes.
                if ("builtin".equals(sourcePrefix(dashName)))
                    in = context.getAssets().open("dashes/" + stem + ".msdash");
                else if ("hud".equals(sourcePrefix(dashName)))
                    in = openDashFile(new File(new File(context.getFilesDir(), "hud_dashes"),
                            stem + ".msdash"), stem);
                else
                    in = openDashFile(new File(new File(context.getFilesDir(), "dashes"),
                            stem + ".msdash"), stem);
                return new String(readLimited(context, in, 4000000L), "UTF-8");
            } finally {
                // Runs on every path, including the signed branch's return, so the stream is
                // always closed once opened.
                closeQuietly(in);
            }
        } catch (Throwable thrown) {
            // The original exception leaves unchanged, checked ones included, without being
            // wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Reads at most maxBytes; an oversized stream is reported instead of read.
    public static byte[] readLimited(Context context, InputStream in, long maxBytes)
            throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long total = 0;
        int n;
        // Stops as soon as the running total passes maxBytes, so an oversized stream is never
        // buffered in full; the message gives the limit in KiB, 3906 for 4000000.
        while ((n = in.read(buf)) >= 0) {
            total += n;
            if (total > maxBytes) {
                DatabaseMapper.throwIOException(TuneUtil.formatText(context, 984, maxBytes / 1024));
                return null;
            }
            bo.write(buf, 0, n);
        }
        return bo.toByteArray();
    }

    // Every bindable slot on a dashboard: each element's channel plus every
    // condition of its mood states.
    public static ArrayList<ChannelSlot> collectEntries(MediaLayout layout) {
        ArrayList<ChannelSlot> entries = new ArrayList<>();
        // distinctTracks is used here, while authFingerprint and the credit scan use allTracks.
        for (Iterator it = layout.distinctTracks().iterator(); it.hasNext();) {
            TplElement t = (TplElement) it.next();
            String bind = t.channel;
            String type = t.type;
            if (bind != null)
                entries.add(new ChannelSlot(t.id, t.label, bind, type));
            if ("mood".equals(type)) {
                ArrayList states = AlertConfig.parse(t).states;
                for (int si = 0; si < states.size(); si++) {
                    AlertState st = (AlertState) states.get(si);
                    for (int ci = 0; ci < st.conditions.length; ci++) {
                        AlertCondition c = st.conditions[ci];
                        // c.channel must not be null; empty channels are skipped.
                        if (c.channel.isEmpty()) continue;
                        // A state's slot is named by its label or "?", numbered from 1 when the
                        // state has several conditions, as in "Hot (2)".
                        String name = (st.label == null || st.label.isEmpty()) ? "?" : st.label;
                        if (st.conditions.length > 1)
                            name = name + " (" + (ci + 1) + ")";
                        entries.add(new ChannelSlot(c.key, name, c.channel, "mood"));
                    }
                }
            }
        }
        return entries;
    }

    // "drive:analog-9" -> "analog-9"; plain "analog-9" passes through.
    public static String stripSourcePrefix(String dashFile) {
        // Splits at the first colon only, so "a:b:c" gives "b:c".
        int colon = dashFile.indexOf(':');
        if (colon < 0) return dashFile;
        return dashFile.substring(colon + 1);
    }

    public static String sanitizeName(String dashName) {
        if (dashName == null) return "dash";
        // "My Dash!" becomes "my_dash": runs of other characters collapse to one underscore, then
        // leading and trailing underscores are removed.
        String clean = dashName.toLowerCase(Locale.US).replaceAll("[^a-z0-9_-]+", "_").replaceAll("^_+|_+$", "");
        return clean.isEmpty() ? "dash" : clean;
    }

    // A dashboard name's source prefix; "user" when the name has none.
    public static String sourcePrefix(String dashName) {
        // ":x" yields the empty prefix "", not "user".
        int colon = dashName.indexOf(':');
        return colon < 0 ? "user" : dashName.substring(0, colon);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
