/*
 * Places files received by kind and lists local files to send. importFile and importVersion route
 * a temp file by its type string to a destination, read it under a byte limit, and return a
 * SHA-256 hash on success, "" when the content is declined, or null when it can't be placed. The
 * add* methods fill an ExportTarget list with local tunes, logs, dashes, lap files and start files
 * whose names pass isValidName. The two sides share naming rules: logs leave as name + ".gz" and
 * arrive as ".msl.gz", and start files travel as "ecu_file" in both directions.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/** Lists local files to share and places received ones, by kind. */
public abstract class FileImporter {
    /**
     * Accepts 1 to 120 characters, the first a letter or digit; no slash or backslash can appear,
     * and ".." is rejected separately in isValidName.
     */
    public static final Pattern NAME_PATTERN =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9 _.()+,=-]{0,119}");

    /**
     * Null gives false; "a..b" matches the pattern but fails the ".." check.
     */
    public static boolean isValidName(String n) {
        return n != null && NAME_PATTERN.matcher(n).matches() && !n.contains("..");
    }

    public static boolean isKnownType(String type) {
        // Both the list and the type are wrapped in commas so only whole entries match: "lap"
        // becomes ",lap," and is not found, while "lapbest" is found.
        return type != null && !type.isEmpty()
                && ("," + "dash,tune,msq,log,start,laptrack,lapsession,lapbest" + ",").contains(","+type+",");
    }

    /** Places a received file according to its kind. Returns the content's hash,
     *  "" when the file is declined, or null when it can't be placed. */
    public static String importFile(Context ctx, String type, String name,
                                    File tmp, boolean overwrite, String from)
            throws IOException, NoSuchAlgorithmException,
                   JSONException {
        // Names are checked before any bytes are read, so a bad name returns null with nothing
        // written.
        if (!isValidName(name)) return null;
        if ("dash".equals(type) && name.endsWith(".signed.msdash")) {
            byte[] signed = SyncUtil.readAllLimited(new FileInputStream(tmp), 4194304L);
            // Strips the 14-character suffix, so "my_dash.signed.msdash" gives "my_dash", which
            // must then be lowercase letters, digits, underscore or hyphen.
            String bare = name.substring(0, name.length() - ".signed.msdash".length());
            if (!bare.matches("[a-z0-9_-]{1,120}")) return "";
            byte[] body;
            // A verification exception and a null body both decline the file with "".
            try { body = LocationState.verifySignedPayload(signed); }
            catch (SignedPayloadException e) {
                DiagnosticLog.log("SYNC", name + ": signature doesn't check out");
                return "";
            }
            if (body == null) return "";
            // The body is parsed before any write, so an exception thrown here propagates and
            // nothing is stored.
            DashboardImporter.parseDashboard(null, new String(body, "UTF-8"));
            String dashboardName = DashStore.qualifyName("df", bare);
            File dest = DashStore.fileFor(ctx, dashboardName);
            // When new or overwriting, the whole signed bytes are stored rather than just the
            // body, and their hash is returned; otherwise the body is imported as a separate
            // dashboard titled with the sender, and the existing file's hash is returned.
            if (overwrite || !dest.exists()) {
                if (!dest.getParentFile().isDirectory()) dest.getParentFile().mkdirs();
                SyncUtil.writeBytesMkdirs(dest, signed);
                return SyncUtil.sha256Bytes(signed);
            }
            DashStore.importSignedDashboard(ctx, body, signed, bare + " (from " + from + ")");
            return SyncUtil.sha256File(dest);
        }
        if ("dash".equals(type)) {
            byte[] raw = SyncUtil.readAllLimited(new FileInputStream(tmp), 4194304L);
            DashboardImporter.parseDashboard(null, new String(raw, "UTF-8"));
            // Finds the user dashboard folder as the parent of the file for a placeholder name
            // "x".
            File userDir = DashStore.fileFor(ctx, DashStore.qualifyName("user", "x")).getParentFile();
            File dest = new File(userDir, name);
            // On a conflict the incoming content is saved as a new dashboard titled "name (from
            // sender)", leaving the existing file untouched; readLimited is given 4000000 bytes.
            if (!overwrite && dest.exists()) {
                DashStore.saveDashboard(ctx, DashStore.readLimited(ctx, new ByteArrayInputStream(raw),
                        4000000L), null,
                        stripExtension(name) + " (from " + from + ")");
                return SyncUtil.sha256File(dest);
            }
            SyncUtil.writeBytesMkdirs(dest, raw);
            return SyncUtil.sha256Bytes(raw);
        }
        if ("tune".equals(type)) {
            byte[] raw = SyncUtil.readAllLimited(new FileInputStream(tmp), 4194304L);
            OfflineResult incoming = OfflineResult.parse(new String(raw, "UTF-8"), false);
            // Any page that failed to read declines the whole tune.
            if (!incoming.failedPages.isEmpty()) {
                DiagnosticLog.log("SYNC", name
                        + ": damaged tune (a page didn't read), not placed");
                return "";
            }
            String want = stripExtension(name);
            TuneEntry existing = findTuneByName(ctx, want);
            // A tune with the same name (case-insensitive) is kept; the incoming one is written
            // under a unique "(from sender)" label and the existing tune's hash is returned.
            if (existing != null) {
                incoming.label = TuneStore.uniqueName(ctx, want + " (from " + from + ")");
                TuneStore.writeTune(ctx, incoming, incoming.label);
                return SyncUtil.sha256Stream(openTuneStream(ctx, existing));
            }
            // A tune with no label of its own takes the file name without extension.
            if (incoming.label == null || incoming.label.isEmpty()) incoming.label = want;
            if (TuneStore.writeTune(ctx, incoming, want) == null) return null;
            // Looked up again after writing so the hash covers the stored form, which may differ
            // from the received bytes.
            TuneEntry now = findTuneByName(ctx, want);
            if (now == null) return null;
            return SyncUtil.sha256Stream(openTuneStream(ctx, now));
        }
        if ("msq".equals(type)) {
            if (!name.toLowerCase(Locale.US).endsWith(".msq")) return null;
            byte[] raw = SyncUtil.readAllLimited(new FileInputStream(tmp), 8388608L);
            // Content without an "<msq" element near the start is declined.
            if (!isMsqXml(raw)) return "";
            String want = stripExtension(name);
            TuneEntry existing = findMsqByName(ctx, want);
            if (existing != null) {
                String have = SyncUtil.sha256Stream(openTuneStream(ctx, existing));
                // Identical content is not saved again; only differing content gets a "(from
                // sender)" copy, and both cases return the existing file's hash.
                if (!have.equals(SyncUtil.sha256Bytes(raw))) {
                    // The base is cut to 54 characters, then " (from X)", " (from X 2)" and so on
                    // are tried up to n = 999; if all are taken, the last candidate is used.
                    if (want.length() > 54) want = want.substring(0, 54).trim();
                    String base = want;
                    want = base + " (from " + from + ")";
                    for (int n = 2; findMsqByName(ctx, want) != null && n < 1000; n++) {
                        want = base + " (from " + from + " " + n + ")";
                    }
                    String saved = TuneStore.saveTuneGetPath(ctx, want + ".msq",
                            "application/octet-stream", "Tunes", raw);
                    if (saved == null) return null;
                }
                return have;
            }
            String saved = TuneStore.saveTuneGetPath(ctx, name,
                    "application/octet-stream", "Tunes", raw);
            if (saved == null) return null;
            return SyncUtil.sha256Bytes(raw);
        }
        if ("log".equals(type)) {
            if (!name.endsWith(".msl.gz")) return null;
            // Removes ".gz" only: "run1.msl.gz" is checked and stored as "run1.msl".
            String log = name.substring(0, name.length() - 3);
            // A log already present by name is not written again; the local copy's hash is
            // returned.
            for (LogEntry e : LogFile.listLogs(ctx)) if (e.name.equals(log)) {
                return SyncUtil.sha256Stream(openLogStream(ctx, e));
            }
            File dest = new File(new File(ctx.getExternalFilesDir(null), "logs"), log);
            dest.getParentFile().mkdirs();
            // Decompresses into a ".part" file and renames it, so the final name only appears once
            // the copy has finished; a failed rename deletes the part and returns null.
            File part = new File(dest.getPath() + ".part");
            try (InputStream fin = new FileInputStream(tmp);
                 InputStream in = new GZIPInputStream(fin);
                 OutputStream out = new FileOutputStream(part)) {
                // 2L << 30 is 2147483648 bytes, the limit given for the decompressed output.
                SyncUtil.copyLimited(in, out, 2L << 30);
            }
            if (!part.renameTo(dest)) { part.delete(); return null; }
            // The hash is of the decompressed log, not of the gzip bytes received.
            return SyncUtil.sha256File(dest);
        }
        if ("start".equals(type)) {
            // Splits at the first underscore, so "ms2_base_v2.msq" gives ecu "ms2" and child
            // "base_v2.msq"; u <= 0 rejects names with no underscore or a leading one.
            int u = name.indexOf('_');
            if (u <= 0) return null;
            String ecu = name.substring(0, u), child = name.substring(u + 1);
            File ext = ctx.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable, and then
            // nothing is placed.
            if (!ECU_TYPES.contains(ecu) || ext == null || !isValidName(child)) return null;
            File dest = new File(FileScanHelper.startsFolderFor(ext, ecu), child);
            // The returned hash is of whatever file is at dest afterwards, whether or not it was
            // replaced.
            if (!dest.exists() || overwrite) {
                SyncUtil.writeBytesMkdirs(dest, SyncUtil.readAllLimited(new FileInputStream(tmp), 2097152L));
            }
            return SyncUtil.sha256File(dest);
        }
        if ("laptrack".equals(type) || "lapsession".equals(type) || "lapbest".equals(type)) {
            String sub = "laptrack".equals(type) ? "tracks"
                       : "lapsession".equals(type) ? "sessions" : "best";
            byte[] raw = SyncUtil.readAllLimited(new FileInputStream(tmp), 41943040L);
            File dest = new File(new File(LapStorage.getLapsDir(ctx), sub), name);
            if ("laptrack".equals(type)) {
                JSONObject incoming = new JSONObject(new String(raw, "UTF-8"));
                // A deletion marker is stored as the track file, removes that track's best lap,
                // and clears the selected lap track in preferences if it was this one.
                if (incoming.optBoolean("deleted", false)) {
                    // Deletion marker from the sender.
                    if (dest.exists() && !overwrite) return SyncUtil.sha256File(dest);
                    SyncUtil.writeBytesMkdirs(dest, raw);
                    String id = stripExtension(name);
                    LapStorage.deleteBestLap(ctx, id);
                    if (id.equals(DashPrefs.dashPrefs(ctx)
                            .getString("lapTrack", ""))) {
                        DashPrefs.setLapTrack(ctx, "");
                    }
                    return SyncUtil.sha256File(dest);
                }
                Track t = Track.fromJson(incoming);
                if (t == null) return null;
                // On a conflict the track is saved as a copy under a new id and "(from sender)"
                // name; the hash at the end is still that of the existing file.
                if (dest.exists() && !overwrite) {
                    String id = LapStorage.newId();
                    incoming.put("id", id).put("name", incoming.optString("name", "Track")
                            + " (from " + from + ")");
                    SyncUtil.writeBytesMkdirs(new File(dest.getParentFile(), id + ".json"),
                                     incoming.toString().getBytes("UTF-8"));
                } else SyncUtil.writeBytesMkdirs(dest, raw);
            } else if ("lapbest".equals(type) && dest.exists()) {
                // Never clobber a faster best time with a slower one.
                SampleBuffer mine = LapStorage.loadBestLap(ctx, name.replace(".json.gz", ""));
                // Best-lap files are gzip JSON, so the incoming one is unpacked to compare times;
                // the overwrite flag plays no part here.
                SampleBuffer theirs = LapStorage.lapFromJson(
                        new JSONObject(LapStorage.gunzipToString(raw)));
                // Writes when the local lap is missing or has no positive time, or the incoming
                // time is positive and lower: mine 92.4 against theirs 91.8 replaces it, while
                // theirs 0 keeps mine.
                if (mine == null || mine.lastTime <= 0
                        || (theirs.lastTime > 0 && theirs.lastTime < mine.lastTime)) {
                    SyncUtil.writeBytesMkdirs(dest, raw);
                }
            } else {
                // Sessions, and best laps with no local file, are written only when new or
                // overwriting.
                if (!dest.exists() || overwrite) {
                    SyncUtil.writeBytesMkdirs(dest, raw);
                    if ("lapsession".equals(type)) {
                        // Drop the cached summary of the replaced session.
                        new File(new File(LapStorage.getLapsDir(ctx), "summaries"),
                                stripExtension(name) + ".json").delete();
                    }
                }
            }
            // When the local file was kept, its own hash is returned.
            return SyncUtil.sha256File(dest);
        }
        // Unknown types are not placed.
        return null;
    }

    /** Saves a received tune or .msq as a numbered version; returns its name, or null. */
    public static String importVersion(int version, Context ctx, File tmp, String type, String name)
            throws IOException {
        // An invalid name, an unhandled type or a failed save all fall through to null.
        if (isValidName(name)) {
            if ("tune".equals(type)) {
                OfflineResult incoming = OfflineResult.parse(new String(
                        SyncUtil.readAllLimited(new FileInputStream(tmp), 4194304L), "UTF-8"), false);
                if (!incoming.failedPages.isEmpty()) {
                    DiagnosticLog.log("SYNC", name + " v" + version
                            + ": damaged tune (a page didn't read), not saved");
                    return null;
                }
                // The label is made unique before writing, so an earlier copy of the same version
                // is never replaced.
                String label = TuneStore.uniqueName(ctx, versionedName(version, name));
                incoming.label = label;
                if (TuneStore.writeTune(ctx, incoming, label) != null) return label;
            } else if ("msq".equals(type) && name.toLowerCase(Locale.US).endsWith(".msq")) {
                byte[] raw = SyncUtil.readAllLimited(new FileInputStream(tmp), 8388608L);
                if (isMsqXml(raw)) {
                    String base = versionedName(version, name);
                    String want = base;
                    // Tries "base", "base 2", "base 3" up to 999; the returned name has no ".msq".
                    for (int n = 2; findMsqByName(ctx, want) != null && n < 1000; n++) {
                        want = base + " " + n;
                    }
                    if (TuneStore.saveTuneGetPath(ctx, want + ".msq",
                            "application/octet-stream", "Tunes", raw) != null) {
                        return want;
                    }
                }
            }
        }
        return null;
    }

    /** The name without extension, cut to fit 54 characters with its version suffix. */
    public static String versionedName(int version, String name) {
        // For version 3 the suffix " - version 3" is 12 characters, leaving 42; a 50-character
        // base is cut to 42, trimmed, and suffixed, so the result is at most 54.
        String base = stripExtension(name);
        String suffix = " - version " + version;
        int room = 54 - suffix.length();
        return (base.length() > room ? base.substring(0, room).trim() : base) + suffix;
    }

    /**
     * addStartFiles scans start folders in this order.
     */
    public static final List<String> ECU_TYPES = Arrays.asList("ms3", "ms2", "speeduino", "ms1");

    public static boolean isMsqXml(byte[] b) {
        // An .msq is XML with an <msq element near the start.
        String head = new String(b, 0, Math.min(b.length, 4096),
                Charset.forName("ISO-8859-1"));
        return head.contains("<msq");
    }

    /** The saved .msq with this name, or null if there isn't one. */
    public static TuneEntry findMsqByName(Context ctx, String want) {
        // Case-insensitive; the first match in listing order wins.
        for (TuneEntry e : TuneStore.listTunes(ctx, ".msq")) {
            if (e.name.equalsIgnoreCase(want)) return e;
        }
        return null;
    }

    public static String stripExtension(String n) {
        // ".json.gz" is removed as one 8-character unit; otherwise the last dot is cut unless it
        // is at index 0, so "a.b.msq" gives "a.b" and ".hidden" is unchanged.
        if (n.endsWith(".json.gz")) return n.substring(0, n.length() - 8);
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    /** The saved tune with this name, or null if there isn't one. */
    public static TuneEntry findTuneByName(Context ctx, String want) {
        // A null filter lists all tunes, where findMsqByName passes ".msq".
        for (TuneEntry e : TuneStore.listTunes(ctx, null)) {
            if (e.name.equalsIgnoreCase(want)) return e;
        }
        return null;
    }

    public static void addMstFiles(Context ctx, ArrayList<ExportTarget> out) {
        HashSet<String> placed = new HashSet<>();
        for (TuneEntry e : TuneStore.listTunes(ctx, null)) {
            String name = e.name + ".mst";
            // Names are deduplicated case-insensitively, the first listed winning; a name is
            // claimed before the foreign check.
            if (!isValidName(name) || !placed.add(name.toLowerCase(Locale.US))) continue;
            if (TuneStore.isForeignTune(ctx, e)) continue;
            ExportTarget t = new TunedFileSource(name, e, 0);
            t.size = e.size;
            t.lastModified = e.modified;
            out.add(t);
        }
    }

    public static InputStream openTuneStream(Context ctx, TuneEntry e) throws IOException {
        // Reads a content URI through the resolver when present, otherwise the file; a null stream
        // is reported and null returned, where openLogStream throws instead.
        InputStream in = e.uri != null
                ? ctx.getContentResolver().openInputStream(e.uri)
                : new FileInputStream(e.file);
        if (in != null) return in;
        ErrorLog.report("can't read " + e.name);
        return null;
    }

    public static InputStream openLogStream(Context ctx, LogEntry e) throws IOException {
        InputStream in = e.uri != null
                ? ctx.getContentResolver().openInputStream(e.uri)
                : new FileInputStream(e.file);
        if (in == null) throw new IOException("can't read " + e.name);
        return in;
    }

    public static void addTunes(Context ctx, ArrayList<ExportTarget> out) {
        HashSet<String> placed = new HashSet<>();
        for (TuneEntry e : TuneStore.listTunes(ctx, ".msq")) {
            String name = e.name + ".msq";
            // The 8388608-byte cap matches the read limit importFile uses for .msq files.
            if (!isValidName(name) || e.size > 8388608L) continue;
            if (!placed.add(name.toLowerCase(Locale.US))) continue;
            if (TuneStore.isForeignTune(ctx, e)) continue;
            ExportTarget t = new TunedFileSource(name, e, 1);
            t.size = e.size;
            t.lastModified = e.modified;
            out.add(t);
        }
    }

    public static void addLogs(Context ctx, ArrayList<ExportTarget> out) {
        List<LogEntry> logs;
        // Any failure while listing leaves the output unchanged.
        try { logs = LogFile.listLogs(ctx); } catch (Throwable t) { return; }
        // Sorts a copy, leaving the listed collection as it was.
        logs = new ArrayList<>(logs);
        Collections.sort(logs, new EntryComparator(2));
        String current = LogWriter.currentLogName;
        for (LogEntry e : logs) {
            if (!e.name.toLowerCase(Locale.US).endsWith(".msl")) continue;
            if (e.name.equals(current)) continue;
            // Logs are offered with ".gz" added, the form importFile's log branch requires.
            String name = e.name + ".gz";
            if (!isValidName(name)) continue;
            ExportTarget s = new FileLogSource(name, e);
            s.size = e.size;
            s.lastModified = e.modified;
            out.add(s);
        }
    }

    public static void addDashes(Context ctx, ArrayList<ExportTarget> out) {
        String[] builtins = DashStore.BUILTIN_NAMES;
        for (DashEntry e : (List<DashEntry>) DashStore.listDashFiles(
                new File(ctx.getFilesDir(), "dashes"), "user")) {
            File f = DashStore.fileFor(ctx, e.id);
            String name = f != null ? f.getName() : null;
            if (f == null || !f.isFile() || !isValidName(name)) continue;
            // User dashes are offered under their file name, which importFile takes through the
            // plain dash branch.
            out.add(new FileLogSource(f, "dash", name));
        }
        for (DashEntry e : (List<DashEntry>) DashStore.listDashFiles(
                new File(ctx.getFilesDir(), "dashes_df"), "df")) {
            File f = DashStore.fileFor(ctx, e.id);
            // These dashes are offered with ".signed.msdash", routing them to importFile's signed
            // branch; the 4194304-byte cap matches its read limit.
            String name = e.name + ".signed.msdash";
            if (f == null || !f.isFile() || f.length() > 4194304L
                    || !isValidName(name)) continue;
            out.add(new FileLogSource(f, "dash", name));
        }
    }

    public static void addLapFiles(Context ctx, ArrayList<ExportTarget> out) {
        File dir = LapStorage.getLapsDir(ctx);
        // Each folder and extension pairs with one lap type that importFile maps back to the same
        // folder.
        scanDirectory(out, "laptrack", new File(dir, "tracks"), ".json");
        scanDirectory(out, "lapsession", new File(dir, "sessions"), ".json.gz");
        scanDirectory(out, "lapbest", new File(dir, "best"), ".json.gz");
    }

    public static void scanDirectory(ArrayList<ExportTarget> out,
                            String type, File dir, String ext) {
        // listFiles gives null when the folder is missing or can't be read.
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.isFile() || !f.getName().endsWith(ext) || !isValidName(f.getName())) continue;
            out.add(new FileLogSource(f, type, f.getName()));
        }
    }

    public static void addStartFiles(Context ctx, ArrayList<ExportTarget> out) {
        File ext = ctx.getExternalFilesDir(null);
        if (ext == null) return;
        for (String ecu : ECU_TYPES) {
            File[] files = FileScanHelper.startsFolderFor(ext, ecu).listFiles();
            if (files == null) continue;
            for (File f : files) {
                // Offered as "ecu_file", which importFile splits back at the first underscore;
                // ".tmp" files are skipped.
                String name = ecu + "_" + f.getName();
                if (!f.isFile() || f.getName().endsWith(".tmp") || !isValidName(name)) continue;
                out.add(new FileLogSource(f, "start", name));
            }
        }
    }
}
