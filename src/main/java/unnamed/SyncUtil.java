/*
 * Two-way synchronisation of local dashboards, tunes, logs and lap files with a cloud file
 * service, plus helpers for user firmware bundles, hashing, bounded stream copying and small
 * numeric lookups. pullFromServer fetches the server manifest, collects local items through
 * collectSyncItems, and passes each to syncItem. syncItem compares both sides against the cached
 * state in SyncStateStore and calls uploadItem or downloadItem. Every HTTP call goes through
 * openApiConnection, so each request carries the same base URL, timeouts and headers. startSync
 * guards the shared syncRunning flag so that only one background sync thread starts at a time.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cc.mibevo.dashforge.InstallIds;

public abstract class SyncUtil {

    /**
     * Counter shared across threads; volatile only makes each read and write visible, so an
     * increment from two threads at once can be lost.
     */
    public static volatile long pollCount = 0;
    /**
     * Set under the class lock in startSync, so two concurrent callers cannot both see it as
     * false.
     */
    public static volatile boolean syncRunning;
    public static long lastSyncAt;    // elapsedRealtime of the last automatic sync attempt

    /**
     * NaN until the first sample is stored; shouldSampleLoad treats NaN as "sample now".
     */
    public static volatile double cpuLoad = Double.NaN;
    /**
     * Compared against SystemClock.elapsedRealtime in shouldSampleLoad, so it must hold a value
     * from that clock and not from wall time.
     */
    public static volatile long lastLoadSample;

    /**
     * Shared by appendLogLine, which calls init with a Context before every append.
     */
    public static final RotatingLog logFile = new RotatingLog("", "autotune.log", 262144L);
    /**
     * Each entry pairs two integers with a label; the second integer is -1 for four of the
     * entries.
     */
    public static final MenuItem2[] menuEntries = {
            new MenuItem2(856, 2168, "Dashboards"),
            new MenuItem2(857, 2169, "Assign channels"),
            new MenuItem2(858, 2170, "Colours & theme"),
            new MenuItem2(859, 2171, "Units"),
            new MenuItem2(860, 2174, "Warning banners"),
            new MenuItem2(861, 2175, "Notifications"),
            new MenuItem2(862, 2176, "Start & warm-up banner"),
            new MenuItem2(863, 2216, "VE auto-tune"),
            new MenuItem2(864, 2182, "HUD & display"),
            new MenuItem2(865, 2183, "Screen rotation"),
            new MenuItem2(866, 2181, "Night / illumination signal"),
            new MenuItem2(867, 2233, "Start datalog"),
            new MenuItem2(868, 2187, "Road speed from"),
            new MenuItem2(869, 2257, "Connect"),
            new MenuItem2(870, 2260, "Detect firmware"),
            new MenuItem2(871, 2225, "Closed-loop EGO"),
            new MenuItem2(872, -1, "Timing table"),
            new MenuItem2(872, -1, "Ignition"),
            new MenuItem2(873, -1, "Boost"),
            new MenuItem2(874, -1, "Launch"),
            new MenuItem2(875, 2249, "Calibrate TPS"),
            new MenuItem2(876, 2247, "Vehicle profile"),
            new MenuItem2(877, 2203, "Quick-tune swaps above 2000 rpm"),
            new MenuItem2(878, 2280, "Experimental features"),
            new MenuItem2(879, 2282, "About"),
    };

    /**
     * Decides one item's direction from three facts: whether the server has it (remote), whether
     * the local label differs from the cached one (named is false), and whether the server's
     * version or hash moved past the cache (advanced). Both sides unchanged refreshes only the
     * time window. A local change alone uploads. A server change alone downloads with overwrite. A
     * change on both sides downloads a copy first and then uploads. Errors propagate to
     * pullFromServer, which counts them as failures.
     */
    public static void syncItem(Context ctx, ExportTarget target,
                                  JSONObject remote, SyncStateStore store,
                                  File scratch, TransferSummary summary)
            throws IOException, NoSuchAlgorithmException, JSONException {
        String path = target.getPath();
        CacheEntry entry = ((Map<String, CacheEntry>) store.entries).get(path);
        // While the recorded time window still matches, the cached label is
        // reused instead of being computed again.
        long st = target.startTime;
        // A stored start time of -1, as written after downloads, fails the st >= 0 test and forces
        // getLabel to run again. For example, entry window (100, 200) and target window (100, 200)
        // reuses entry.label, while target end 250 recomputes it.
        String label = (entry != null && st >= 0 && st == entry.startTime && target.endTime == entry.endTime)
                ? entry.label
                : target.getLabel(ctx);
        if (label == null) {
            return;
        }
        // True means the local content is unchanged since the last recorded sync.
        boolean named = entry != null && label.equals(entry.label);

        if (remote == null) {
            // Nothing on the server: upload if it changed locally.
            if (!named) {
                // Base version 0 tells the server the upload is not based on any version it holds.
                uploadItem(ctx, target, label, 0, store, scratch, summary);
            }
            return;
        }

        int ver = remote.optInt("version");
        String svrHash = remote.optString("hash");
        // A missing cache entry counts as advanced, so an item first seen on both sides goes
        // through the conflict path when its label is not cached.
        boolean advanced = entry == null || ver != entry.version || !svrHash.equals(entry.hash);
        if (!advanced && named) {
            // Unchanged on both sides: only refresh the recorded time window.
            CacheEntry e2 = ((Map<String, CacheEntry>) store.entries).get(target.getPath());
            if (e2 != null && (e2.startTime != st || e2.endTime != target.endTime)) {
                // Rewritten only when the window differs, so an unchanged item does not dirty the
                // store.
                store.put2(target.getPath(), e2.version, e2.hash, e2.label, st, target.endTime);
            }
            return;
        }

        if (!advanced) {
            // Changed locally only: push.
            uploadItem(ctx, target, label, ver, store, scratch, summary);
            return;
        }

        String kind = target.folder;
        String name = target.fileName;
        // overwrite is false here, so the import keeps the server copy beside the local one; a
        // non-null result counts as a kept copy.
        if (!named) {
            // Changed on both sides: fetch the server's version, then push ours.
            if (downloadItem(ctx, kind, name, remote, false) != null) {
                summary.keptAsCopies++;
            }
            uploadItem(ctx, target, label, ver, store, scratch, summary);
        } else {
            // Changed on the server only: take its version.
            String flat = downloadItem(ctx, kind, name, remote, true);
            if (flat != null) {
                // The local time window is kept only when the imported label equals the local
                // label; otherwise -1 forces getLabel to recompute on the next pass.
                store.put2(target.getPath(), ver, svrHash, flat,
                        flat.equals(label) ? st : -1,
                        flat.equals(label) ? target.endTime : -1);
                summary.downloaded++;
            }
        }
    }

    // The "syncApi" setting points the cloud file service elsewhere, such as a stand-in on this machine.
    public static HttpURLConnection openApiConnection(Context ctx, String method, String path) throws IOException {
        // Base URL comes from the "syncApi" preference with a built-in default, and path is
        // appended verbatim, so it must start with "/" and already be URL-encoded.
        HttpURLConnection conn = (HttpURLConnection)new URL(ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("syncApi", "https://api.sync.example").concat(path)).openConnection();
        // Connect timeout 10 s, read timeout 60 s.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod(method);
        String tok = SubscriptionManager.loadToken(ctx).token;
        // No Authorization header is sent when no token is stored.
        if (tok != null) conn.setRequestProperty("Authorization", "Bearer " + tok);
        conn.setRequestProperty("X-Install-Id", InstallIds.getInstallId(ctx));
        conn.setRequestProperty("User-Agent", TileCache.buildUserAgent(ctx));
        return conn;
    }

    // Downloads one cloud item into a scratch file and hands it to the
    // importer; returns null on an HTTP error.
    public static String downloadItem(Context ctx, String kind, String name,
                                       JSONObject meta, boolean overwrite)
            throws IOException, NoSuchAlgorithmException, JSONException {
        // Fixed file name in the cache dir; the finally block deletes it whether the import
        // succeeds, fails or throws.
        File tmp = new File(ctx.getCacheDir(), "sync.dl");
        try {
            // downloadToFile returns 0 on any exception, which fails this test like an HTTP error
            // does.
            int code = downloadToFile(ctx, tmp, "/v1/sync/item/" + kind + "/" + urlEncode(name));
            if (code != 200) {
                DiagnosticLog.log("SYNC", "download " + kind + "/" + name + ": HTTP "
                        + code);
                return null;
            }
            String device = meta.optString("device", "");
            // The device name from the metadata is reduced to letters, digits, space, dot,
            // underscore and hyphen; for example "Car tablet #2" becomes "Car tablet 2". Missing,
            // literal "null" or fully stripped names fall back to "another device".
            String from = device.isEmpty() || "null".equals(device)
                    ? "another device"
                    : device.replaceAll("[^A-Za-z0-9 ._-]", "").trim();
            if (from.isEmpty()) from = "another device";
            // Capped at 30 characters, with trailing spaces trimmed after the cut.
            if (from.length() > 30) from = from.substring(0, 30).trim();
            return FileImporter.importFile(ctx, kind, name, tmp, overwrite, from);
        } finally {
            tmp.delete();
        }
    }

    // Reads a file from the fw directory as UTF-8, or null.
    public static String readUserFile(Context ctx, String name) {
        // Any failure, including an unreadable file or bad encoding, falls through to return null,
        // the same as a missing file.
        try {
            File f = new File(fwDir(ctx), name);
            if (f.isFile()) {
                return new String(FileUtil2.readFileBytes(f), "UTF-8");
            }
        } catch (Throwable e) { /* missing, không đọc được */ }
        return null;
    }

    /**
     * Reads until read returns 0 or -1 and throws once the running total exceeds maxBytes, so a
     * body of exactly maxBytes is accepted. The stream is closed in every case, including the
     * throw.
     */
    public static byte[] readAllLimited(InputStream in, long maxBytes) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[65536];
            int n;
            long total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                if (total > maxBytes) { throw new IOException("too large"); }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Removes every trace of a bundle: files named base.* in both the fw and onboard directories,
     * its descriptor in user_index.json, its three preference flags and its verify record. The
     * signature cache is cleared last. Any exception is logged and the remaining steps are
     * skipped.
     */
    public static void removeUserBundle(Context ctx, String base) {
        try {
            File fw = fwDir(ctx);
            File[] fs = fw.listFiles();
            if (fs != null) {
                for (File f : fs) {
                    String n = f.getName();
                    // Matching "base." rather than "base" keeps a bundle such as "boost2" when
                    // removing "boost".
                    if (n.startsWith(base + ".")) {
                        f.delete();
                    }
                }
            }
            File ob = onboardDir(ctx);
            File[] obs = ob.listFiles();
            if (obs != null) {
                for (File f : obs) {
                    if (f.getName().startsWith(base + ".")) f.delete();
                }
            }
            JSONObject index = loadUserIndex(ctx);
            JSONArray descs = index.optJSONArray("descriptors");
            JSONArray kept = new JSONArray();
            for (int i = 0; descs != null && i < descs.length(); i++) {
                JSONObject d = descs.optJSONObject(i);
                // Descriptors whose "base" differs are kept; null entries are dropped.
                if (d != null && !base.equals(d.optString("base"))) kept.put(d);
            }
            index.put("descriptors", kept);
            // The filtered index replaces the old one in a single atomic write.
            TuneUtils.writeFileAtomically(new File(fwDir(ctx), "user_index.json"), index.toString().getBytes("UTF-8"));
            userPrefs(ctx).edit()
                    .remove("enabled:" + base)
                    .remove("burned:" + base)
                    .remove("iniShared:" + base)
                    .apply();
            VerifyRecords.deleteRecord(ctx, base);
            SignatureVerifier.clearCache();
            DiagnosticLog.log("ONBOARD", "removed " + base);
        } catch (Throwable t) {
            Utils.logWithError("remove failed: ", "ONBOARD", t);
        }
    }

    // Writes every part of a bundle as base.key, each to a .new file first,
    // then renames them all into place.
    public static void writeBundleFiles(File dir, String base,
                                 CrankingSettingsHolder parts)
            throws IOException {
        // Two-phase write: every part goes to a .new file first, and renames start only after all
        // writes succeeded.
        ArrayList<File[]> pairs = new ArrayList<File[]>();
        try {
            for (Map.Entry<String, String> e : ((Map<String, String>) parts.secondary).entrySet()) {
                // Keys starting with "full" are never written.
                if (e.getKey().startsWith("full")) continue;
                File dst = new File(dir, base + "." + e.getKey());
                File tmp = new File(dir, base + "." + e.getKey() + ".new");
                FileOutputStream fos = new FileOutputStream(tmp);
                // The pair is recorded before writing, so a failed write still has its partial
                // .new file deleted in the catch below.
                pairs.add(new File[]{tmp, dst});
                try {
                    fos.write(e.getValue().getBytes("UTF-8"));
                    fos.flush();
                    // getFD().sync() forces the bytes to storage before the rename, so a rename
                    // never exposes a file whose contents are not yet on disk.
                    fos.getFD().sync();
                } finally {
                    fos.close();
                }
            }
        } catch (IOException e) {
            // On a write failure no target file has been touched yet; only the temporary files are
            // removed before rethrowing.
            for (File[] p : pairs) p[0].delete();
            throw e;
        }
        for (File[] p : pairs) {
            // A rename failure stops the loop, leaving earlier parts replaced and later .new files
            // in place, as the message says.
            if (!p[0].renameTo(p[1])) {
                throw new IOException("couldn't replace "
                        + p[1].getName() + " (the files written before it are the new ones)");
            }
        }
    }

    public static String cleanName(String row) {
        // A row reads "name: value"; keep only the name.
        int c = row.indexOf(": ");
        // c > 0 means a row that begins with ": " is kept whole. For example, "Boost: 12 psi"
        // yields "Boost".
        String name = c > 0 ? row.substring(0, c) : row;
        name = TuneUtil.stripMarkers(name);
        // Strips leading non-letter, non-digit characters one at a time, trimming after each,
        // until a letter or digit leads or the string is empty.
        while (!name.isEmpty() && !Character.isLetterOrDigit(name.charAt(0))) {
            name = name.substring(1).trim();
        } // a marker can sit in front of it
        return name;
    }

    /**
     * Full sync pass. It checks the token, fetches the manifest, reconciles every local item, then
     * imports server items that have no local or cached counterpart. The result carries counts,
     * usage figures and a message on early exit.
     */
    public static TransferSummary pullFromServer(Context ctx) throws UnsupportedEncodingException, JSONException {
        TransferSummary report = new TransferSummary();
        if (!SubscriptionManager.hasToken(ctx)) {
            // Without a stored token nothing is contacted; the report carries only string 2531 as
            // its message.
            report.message = TuneUtil.getStringOrFallback(ctx, 2531);
            return report;
        }
        if (!SubscriptionManager.isActive(ctx)) SubscriptionManager.fetchToken(ctx);

        ServiceResponse m = request(ctx, "GET",
                "/v1/sync/manifest?kinds=dash,tune,msq,log,start,laptrack,lapsession,lapbest", null, null);
        if (m.code != 200) {
            report.message = m.getLocalizedMessage(ctx);
            return report;
        }

        // The manifest body must be JSON; a parse error propagates out of this method as
        // JSONException.
        JSONObject root = new JSONObject(new String((byte[])m.payload, "UTF-8"));
        // Items by kind/name.
        LinkedHashMap<String, JSONObject> serverItems = new LinkedHashMap<String, JSONObject>();
        JSONArray items = root.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // Keys are "kind/name", the same form as ExportTarget.getPath, which is how local
            // items find their server entry below. A duplicate key keeps the later item.
            if (o != null) serverItems.put(o.optString("kind") + "/" + o.optString("name"), o);
        }
        JSONObject usage = root.optJSONObject("usage");
        // Missing usage fields are stored as -1 in the report's startTime and endTime.
        if (usage != null) { report.startTime = usage.optLong("bytes", -1); report.endTime = usage.optLong("allowance", -1); }

        SyncStateStore st = SyncStateStore.load(ctx);
        File scratch = new File(ctx.getCacheDir(), "sync.part");
        LinkedHashMap<String, ExportTarget> locEntries = new LinkedHashMap();
        for (ExportTarget it : collectSyncItems(ctx)) {
            locEntries.put(it.getPath(), it);
        }

        // Existing local items first.
        for (ExportTarget local : locEntries.values()) {
            try {
                // A null from serverItems.get means the server does not have this item, which
                // syncItem treats as upload-if-changed.
                syncItem(ctx, local, serverItems.get(local.getPath()), st, scratch, report);
            } catch (Throwable t) {
                report.failed++;
                DiagnosticLog.log("SYNC", local.getPath() + ": "
                        + t.getClass().getSimpleName() + " " + t.getMessage());
            }
            // State is saved after every item, so progress made before a crash or a later failure
            // is kept.
            st.save(ctx);
        }
        // New server items not present locally.
        for (Map.Entry<String, JSONObject> e : serverItems.entrySet()) {
            // Skips items already handled above and items the state store already knows, so an
            // item present in the store but absent locally is not fetched again.
            if (locEntries.containsKey(e.getKey()) || ((Map) st.entries).containsKey(e.getKey()))
                continue;
            JSONObject meta = e.getValue();
            if (!FileImporter.isKnownType(meta.optString("kind")))
                continue;
            // Logs and lap sessions are not pulled here.
            if ("log".equals(meta.optString("kind")) || "lapsession".equals(
                    meta.optString("kind")))
                continue;
            try {
                String flat = downloadItem(ctx, meta.optString("kind"), meta.optString("name"), meta, false);
                if (flat != null) {
                    // Window -1/-1 makes the next syncItem compute the label afresh instead of
                    // reusing the cached one.
                    st.put2(e.getKey(), meta.optInt("version"),
                            meta.optString("hash"), flat, -1, -1);
                    // An empty import result is still recorded in state but not counted as
                    // downloaded.
                    if (!flat.isEmpty()) {
                        report.downloaded++;
                    }
                }
            } catch (Throwable t) {
                report.failed++;
                DiagnosticLog.log("SYNC", "pull " + e.getKey() + ": "
                        + t.getMessage());
            }
            st.save(ctx);
        }

        // Removes the scratch file shared by every uploadItem call of this pass.
        scratch.delete();
        DiagnosticLog.log("SYNC", report.describe());
        return report;
    }

    public static void markIniShared(Context ctx, String base) {
        userPrefs(ctx).edit().putBoolean("iniShared:" + base, true).apply();
    }

    public static void setOverride(Context ctx, String tag, boolean v) {
        // The tag is trimmed, so " x " and "x" write the same key. The verifier cache is cleared
        // so its next check reads the new value.
        userPrefs(ctx).edit().putBoolean("override:" + tag.trim(), v).apply();
        SignatureVerifier.clearCache();
    }

    public static String hashName(byte[] data) {
        String s256 = TuneUtils.sha256Hex(32, data);
        // When sha256Hex returns null, the fallback is the hex of Arrays.hashCode followed by
        // eight zeros, which is much shorter than a SHA-256 digest.
        return s256 != null ? s256 : Integer.toHexString(Arrays.hashCode(data)) + "00000000";
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex characters.
     * Checked exceptions such as a missing file are rethrown unwrapped by sneakyThrow, although
     * the method declares none.
     */
    public static String sha256File(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            } finally {
                in.close();
            }
            return toHex(md.digest());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Same digest as sha256File but for an open stream, which is always closed here, even on
     * error.
     */
    public static String sha256Stream(InputStream in) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            } finally {
                in.close();
            }
            return toHex(md.digest());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static String sha256Bytes(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        return toHex(md.digest(data));
    }

    public static SharedPreferences userPrefs(Context ctx)
                { return ctx.getSharedPreferences("fw_user", Context.MODE_PRIVATE); }

    /**
     * Returns false without starting anything when a sync is already marked running. The check and
     * set happen under the class lock so exactly one caller wins. The application context is
     * handed to the thread so it holds no reference to the caller's Context.
     */
    public static boolean startSync(Context ctx, CallbackHub cb) {
        synchronized (SyncUtil.class) {
            if (syncRunning) return false;
            syncRunning = true;
        }
        new Thread(new TaskRunnable2(10, ctx.getApplicationContext(), cb),
                "cloud-sync").start();
        return true;
    }

    /**
     * Uploads one item as a raw PUT. base is the server version the local edit started from, 0 for
     * new items. On HTTP 200 the server's version and hash are recorded; other outcomes go into
     * the report's counts or entries.
     */
    public static void uploadItem(Context ctx, ExportTarget target, String label, int base,
                                    SyncStateStore st, File scratch, TransferSummary report)
            throws IOException, JSONException {
        ArrayList<String> skipped = report.entries;
        File src = target.prepareFile(ctx, scratch);
        String label2 = target.fileName;
        // prepareFile returning null means there is nothing to send; no request is made and
        // nothing is counted.
        if (src == null) {
            return;
        }
        String hash = sha256File(src);

        HttpURLConnection conn = null;
        ServiceResponse r;
        try {
            String path = "/v1/sync/item/" + target.folder + "/"
                    + urlEncode(label2) + "?base=" + base;
            conn = openApiConnection(ctx, "PUT", path);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/octet-stream");
            conn.setRequestProperty("X-Content-SHA256", hash);
            // A fixed-length stream avoids buffering the whole file in memory and lets the server
            // know the exact size up front.
            conn.setFixedLengthStreamingMode(src.length());
            OutputStream out = conn.getOutputStream();
            InputStream in = new FileInputStream(src);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                in.close();
                out.close();
            }
            r = readResponse(conn);
        } catch (Throwable t) {
            DiagnosticLog.log("SYNC", "upload failed: "
                    + t.getClass().getSimpleName());
            // Any exception, network or I/O, becomes code 0 and falls into the failed branch
            // below.
            r = new ServiceResponse(0, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (r.code == 200) {
            JSONObject o = new JSONObject(new String((byte[])r.payload, "UTF-8"));
            // If the server omits "hash", the local SHA-256 is stored instead.
            st.put2(target.getPath(), o.optInt("version"),
                    o.optString("hash", hash), label,
                    target.startTime, target.endTime);
            report.uploaded++;
            JSONArray pruned = o.optJSONArray("pruned");
            // Names listed under "pruned" are added to the report's entries as messages from
            // string 2532.
            for (int i = 0; pruned != null && i < pruned.length(); i++) {
                JSONObject p = pruned.optJSONObject(i);
                if (p != null) {
                    skipped.add(TuneUtil.formatText(ctx, 2532, p.optString("name")));
                }
            }
        } else if (r.code == 409) { // HTTP 409 Conflict: leave the entry as it is
        } else if (r.code == 413) {
            // HTTP 413 puts the item name and the server message in entries without counting a
            // failure.
            skipped.add(Utils.newBuilderPair(label2, ": ").append(r.getLocalizedMessage(ctx)).toString());
        } else {
            report.failed++;
            DiagnosticLog.log("SYNC", "upload " + target.getPath() + ": HTTP "
                    + r.code);
        }
    }

    /**
     * Walks the menu tree depth-first from level argv and adds one ActionTarget for every visible
     * item. Each target carries a breadcrumb string plus the level ids and labels that lead to it.
     * path and argv0 hold the ancestors and are copied before each descent, so sibling branches
     * never see each other's additions.
     */
    public static void collectMenu(MenuBuilder av, int argv, ArrayList<Integer> path, ArrayList<String> argv0,
                                   PairedList out) {
        ArrayList<MenuItem> items;
        try {
            items = av.buildMenu(argv);
        } catch (Throwable t) {
            DiagnosticLog.log("FIND", "level " + argv + ": " + t);
            return;
        }
        StringBuilder location = new StringBuilder(TuneUtil.stripMarkers(
                TuneUtil.getStringOrFallback(av.activity, 2142)));
        // The arrow points left in right-to-left layouts and right otherwise.
        for (String p : argv0) location.append(LocaleManager.rtl
                ? " \u25c2 " : " \u25b8 ").append(TuneUtil.stripMarkers(p));

        int[] pathIds = new int[path.size()];
        for (int i = 0; i < pathIds.length; i++) pathIds[i] = path.get(i);
        String[] pathLabels = argv0.toArray(new String[0]);

        for (MenuItem item : items) {
            if (item.type == 3) continue;
            // Labels that start with this character, once markers are stripped, are left out of
            // the results.
            if (TuneUtil.stripMarkers(item.label).startsWith("\uD83D\uDD0D")) {
                continue;
            }
            out.add(new ActionTarget(item.label, TuneUtil.wrapBidi(location.toString(),
                    location.toString()), "", argv, pathIds, pathLabels, null));
            // Type 2 items are added themselves and then expanded, with the current level appended
            // to the id path.
            if (item.type == 2) { // submenu
                ArrayList<Integer> ids = new ArrayList<Integer>(path);
                ids.add(argv);
                ArrayList<String> labels = new ArrayList<String>(argv0);
                String stripped = TuneUtil.stripMarkers(item.label);
                labels.add(TuneUtil.wrapBidi(stripped, stripped));
                collectMenu(av, item.level, ids, labels, out);
            }
        }
    }

    // The wall clock is trusted while it is not behind the latest time seen (a minute's slack).
    public static boolean clockTrusted() {
        // For example, with a latest-seen time two minutes ahead of the wall clock this returns
        // false; one minute behind is still accepted.
        return System.currentTimeMillis() + 60000L >= InstallIds.currentTime();
    }

    public static boolean isExpired() {
        // Compares the wall clock against a fixed epoch-millisecond constant.
        return System.currentTimeMillis() >= 1794115811000L;
    }

    public static void writeBytes(File f, byte[] data) throws IOException {
        FileOutputStream fos = new FileOutputStream(f);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }
    }

    public static void writeBytesMkdirs(File f, byte[] data) throws IOException {
        File parent = f.getParentFile();
        parent.mkdirs();
        InstallIds.writeFile(f, data);
    }

    public static double lonToTileX(double lon) {
        // Normalised longitude in [0, 1] for -180..180; for example 0° gives 0.5.
        return (lon + 180.0) / 360.0;
    }

    public static double latToTileY(double lat) {
        double r = Math.toRadians(lat);
        // Normalised Mercator y: the equator gives 0.5, northern latitudes go toward 0 and
        // southern toward 1.
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0;
    }

    public static String concatIntString(int n, String s) {
        // The string comes first: (3, "a") gives "a3".
        return s + n;
    }

    /**
     * Returns a with b's entries added. If b is empty, a itself comes back. A frozen a is never
     * modified: a non-empty one is copied into a new map marked mutable, and an empty one is
     * replaced by a fresh map.
     */
    public static final FreezableMap mergeMaps(Object a, Object b) {
        FreezableMap r = (FreezableMap) a;
        FreezableMap m = (FreezableMap) b;
        if (!m.isEmpty()) {
            if (!r.mutable) {
                if (!r.isEmpty()) {
                    r = new FreezableMap(r);
                    r.mutable = true;
                } else {
                    r = new FreezableMap();
                }
            }
            r.checkMutable();
            if (!m.isEmpty()) {
                r.putAll(m);
            }
        }
        return r;
    }

    public static boolean isBurned(Context ctx, String base)
                { return userPrefs(ctx).getBoolean("burned:" + base, false); }

    // Set by markIniShared once the user's own INI has gone to support.
    public static boolean isSynced(Context ctx, String base)
                { return userPrefs(ctx).getBoolean("iniShared:" + base, false); }

    public static float clamp01(float v) {
        // NaN fails both comparisons and is returned unchanged.
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    /**
     * Unlike readAllLimited, this never closes either stream; callers close them. Exceeding
     * maxBytes stops the copy before that chunk is written.
     */
    public static void copyLimited(InputStream in, OutputStream out,
                                    long maxBytes) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        long total = 0;
        while ((n = in.read(buf)) > 0) {
            total += n;
            if (total > maxBytes) {
                DatabaseMapper.throwIOException("too large");
                return;
            }
            out.write(buf, 0, n);
        }
    }

    /**
     * Refreshes the token when the subscription is not active, then sends the DELETE. Failures
     * come back as a ServiceResponse with code 0 and are not thrown.
     */
    public static ServiceResponse deleteItem(Context ctx, String kind, String name) {
        ensureAuth(ctx);
        return request(ctx, "DELETE", "/v1/sync/item/" + kind
                + "/" + urlEncode(name), null, null);
    }

    public static File fwDir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "fw");
        if (!d.exists()) {
            d.mkdirs();
        }
        return d;
    }

    /**
     * Writes the body to out only on HTTP 200, capped at 120 MiB, and returns the status code. Any
     * exception, including the size cap, gives 0, and a partly written file is left for the caller
     * to delete.
     */
    public static int downloadToFile(Context ctx, File out, String path) {
        HttpURLConnection conn = null;
        try {
            conn = openApiConnection(ctx, "GET", path);
            int code = conn.getResponseCode();
            if (code == 200) {
                InputStream in = conn.getInputStream();
                FileOutputStream fos = new FileOutputStream(out);
                try {
                    copyLimited(in, fos, 120L * 1024 * 1024);
                } finally {
                    in.close();
                    fos.close();
                }
            }
            return code;
        } catch (Throwable t) {
            DiagnosticLog.log("SYNC", "download failed: "
                    + t.getClass().getSimpleName());
            return 0;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    public static boolean isEnabled(Context ctx, String base)
                { return userPrefs(ctx).getBoolean("enabled:" + base, false); }

    // Names can contain spaces and colons; encode them for the path, with
    // spaces as %20.
    public static String urlEncode(String s) {
        try {
            // URLEncoder writes spaces as "+", which a path does not decode as a space. For
            // example, "Track day: 1" becomes "Track%20day%3A%201". On failure the raw string is
            // returned unencoded.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    public static boolean shouldSampleLoad() {
        // Sampling is due when no sample exists yet, when the last one is older than 3 s, or while
        // the load stays above 50.
        return Double.isNaN(cpuLoad)
                || SystemClock.elapsedRealtime() - lastLoadSample > 3000
                || cpuLoad > 50;
    }

    // "user_name" → "name"; other names are returned unchanged (null as "").
    public static String stripUserPrefix(String name) {
        if (!isUserPrefixed(name)) return name == null ? "" : name;
        // "user_" is 5 characters. A remainder ending in "_" plus eight lowercase hex digits goes
        // through Utils.trimRange with 9, the length of that suffix.
        String rest = name.substring(5);
        return rest.matches(".*_[0-9a-f]{8}$")
                ? Utils.trimRange(9, 0, rest) : rest;
    }

    public static ServiceResponse readResponse(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // Codes of 400 and above read the error stream, which can be null; a null stream gives a
        // null body rather than an error.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        byte[] body = in == null ? null : readAllLimited(in, 120L * 1024 * 1024);
        return new ServiceResponse(code, body);
    }

    public static void ensureAuth(Context ctx) {
        if (!SubscriptionManager.isActive(ctx)) SubscriptionManager.fetchToken(ctx);
    }

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte value : b) {
            // Two lowercase hex digits per byte: {0x0f, (byte) 0xa0} gives "0fa0". Masking with
            // 0xFF keeps negative bytes from printing as eight digits.
            sb.append(String.format("%02x", value & 0xFF));
        }
        return sb.toString();
    }

    public static ServiceResponse request(Context ctx, String method, String path,
                                    String ct, byte[] body) {
        HttpURLConnection conn = null;
        try {
            conn = openApiConnection(ctx, method, path);
            // A body is sent only when given, with JSON as the default content type.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type",
                        ct == null ? "application/json" : ct);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(body);
                } finally {
                    os.close();
                }
            }
            return readResponse(conn);
        } catch (Throwable t) {
            DiagnosticLog.log("SYNC", method + " failed: "
                    + t.getClass().getSimpleName());
            // Every failure is logged by exception class only and returned as code 0, so callers
            // handle network errors and HTTP errors in one place.
            return new ServiceResponse(0, null);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Installed firmware index, or an empty one.
    public static JSONObject loadUserIndex(Context ctx) {
        // A missing file and invalid JSON both yield {"descriptors": []}, so callers can read that
        // key without a null check on the object.
        String s = readUserFile(ctx, "user_index.json");
        try {
            return s != null
                    ? new JSONObject(s)
                    : new JSONObject().put("descriptors", new JSONArray());
        } catch (Throwable t) {
            try {
                return new JSONObject().put("descriptors", new JSONArray());
            } catch (Throwable x) {
                return new JSONObject();
            }
        }
    }

    public static boolean isUserPrefixed(String base) {
        return base != null && base.startsWith("user_");
    }

    /**
     * Each source is added in its own try block, so one that throws is logged and the others still
     * contribute; the result can be partial or empty but is never null.
     */
    public static ArrayList<ExportTarget> collectSyncItems(Context ctx) {
        ArrayList<ExportTarget> out = new ArrayList<ExportTarget>();
        try {
            FileImporter.addDashes(ctx, out);
        } catch (Throwable t) {
            Utils.logThrowable(t, new StringBuilder("dashboards: "), "SYNC");
        }
        try {
            FileImporter.addMstFiles(ctx, out);
        } catch (Throwable t) {
            Utils.logThrowable(t, new StringBuilder("tunes: "), "SYNC");
        }
        try {
            FileImporter.addTunes(ctx, out);
        } catch (Throwable t) {
            Utils.logThrowable(t, new StringBuilder("msqs: "), "SYNC");
        }
        try {
            FileImporter.addLogs(ctx, out);
        } catch (Throwable t) {
            Utils.logThrowable(t, new StringBuilder("logs: "), "SYNC");
        }
        try {
            FileImporter.addStartFiles(ctx, out);
        } catch (Throwable t) {
            Utils.logThrowable(t, new StringBuilder("starts: "), "SYNC");
        }
        try {
            FileImporter.addLapFiles(ctx, out);
        } catch (Throwable t) {
            Utils.logThrowable(t, new StringBuilder("laps: "), "SYNC");
        }
        return out;
    }

    public static void recordEvent(Context ctx, long epochMillis, String category, String message) { appendLogLine(ctx, epochMillis, category, message); }

    /**
     * One diagnostic event: {@code epochMillis<TAB>category<TAB>message}.
     */
    public static void appendLogLine(Context ctx, long epochMillis, String argv, String line) {
        // init runs before every append, so the log can be written before anything else has
        // initialised it.
        logFile.init(ctx);
        logFile.appendLine(epochMillis + "\t" + (argv == null ? "" : argv) + "\t" + line);
    }

    /**
     * a must be as long as b or one character longer, or DatabaseMapper.throwIllegalArgument is
     * called. Characters alternate starting with a: "abc" and "de" give "adbec".
     */
    public static String interleaveChars(String a, String b) {
        int delta = a.length() - b.length();
        if (delta < 0 || delta > 1) {
            DatabaseMapper.throwIllegalArgument("Invalid input received");
            return null;
        } else {
            int inputLen = a.length();
            StringBuilder buffer = new StringBuilder(inputLen + b.length());
            for (int i = 0; i < a.length(); i++) {
                buffer.append(a.charAt(i));
                if (b.length() > i) {
                    buffer.append(b.charAt(i));
                }
            }
            return buffer.toString();
        }
    }

    /**
     * Linear scan for the element closest to v. The strict < keeps the first index on ties. An
     * empty array returns -1.
     */
    public static int nearestIndexD(double[] xs, double v) {
        if (xs == null) return -1;
        int best = -1;
        double bd = Double.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            double d = Math.abs(xs[i] - v);
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    public static int nearestIndexFD(float[] a, double target) {
        if (a == null) return -1;
        int bestIdx = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < a.length; i++) {
            // Each float is widened to double before subtracting, so the comparison runs in double
            // precision.
            double dist = Math.abs((double)a[i] - target);
            if (dist < bestDist) {
                bestDist = dist;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    public static int nearestIndexF(float[] a, float target) {
        if (a == null) return -1;
        int bestIdx = -1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < a.length; i++) {
            float dist = Math.abs(a[i] - target);
            if (dist < bestDist) {
                bestDist = dist;
                bestIdx = i;
            }
        }
        return bestIdx;
    }

    /**
     * Assumes a is sorted ascending within its first n elements and returns the nearest index, not
     * the floor. The search finds the first element not below key, then steps back one when the
     * previous element is at least as close. With {1, 3, 5}, key 4 lands on 5 and steps back to
     * index 1 (tie), key 6 gives 2, and key 0 gives 0.
     */
    public static int binarySearchFloor(float[] a, int n, float key) {
        if (a == null || n <= 0) return -1;
        int hi = Math.min(n, a.length);
        int lo = 0, mid;
        --hi;
        while (lo < hi) {
            mid = (lo + hi) >>> 1;
            if (a[mid] < key) lo = mid + 1;
            else hi = mid;
        }
        if (lo > 0 && Math.abs(a[lo - 1] - key) <= Math.abs(a[lo] - key)) {
            lo--;
        }
        return lo;
    }

    public static double niceStep(double range) {
        // Zero, negative and NaN ranges all give 1.0.
        if (!(range > 0)) return 1.0;
        double raw = range / 6.0;
        double mag = Math.pow(10.0,
                Math.floor(Math.log10(raw)));
        double f = raw / mag;
        // Aims at about six intervals, rounded to 1, 2, 5 or 10 times a power of ten and never
        // below 1. Range 100 gives raw 16.7 and f 1.67, so the step is 20. Range 3 gives 0.5,
        // raised to 1.
        return Math.max(1.0,
                (f < 1.5 ? 1 : f < 3 ? 2 : f < 7 ? 5 : 10) * mag);
    }

    public static String normalizeKey(String s) {
        // Locale.US keeps lowercasing the same on every device locale. For example,
        // "Fuel-Press/Temp" becomes "fuel press temp".
        return s.toLowerCase(Locale.US).replace('-', ' ').replace('/', ' ');
    }

    public static File onboardDir(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "onboard");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    // Rethrows any throwable, checked ones included, without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast lets a checked exception pass through callers that do not declare it.
        // The return type lets callers write "throw sneakyThrow(t)" to satisfy the compiler,
        // although this method never returns.
        throw (T) t;
    }
}
