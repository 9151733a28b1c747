/*
 * Runs one logging session as a pair of files with the same base name, a tab-separated .msl and a
 * comma-separated .csv. start finds a writable location for each file through openLogStream, picks
 * the channels that become columns, writes the header rows and hands both streams to a
 * DatalogWriter thread. Columns come from the saved selection remapped onto this dash's channels,
 * or from a default set. stop queues a sentinel for that thread, waits briefly, then closes and
 * publishes whatever is still held here. start and stop are synchronized on the instance, while
 * currentLogName and logFileStatus are static and shared by all instances.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Logging session: a tab-separated .msl (header line, names row, units row)
 *  and a .csv with a names row. Once the headers are written, rows go
 *  through a background writer thread that owns the streams. */
public final class LogWriter {

    public Context context;
    /**
     * These writers are held only while the headers are written, then set to null once the writer
     * thread takes them; stop closes them only if they are still set.
     */
    public BufferedWriter mslWriter, csvWriter;
    public Uri mslUri, csvUri;            // MediaStore entries of the open files; null for plain files
    public DatalogWriter writerThread;   // non-null while logging
    /** File name -> marker, for every log file started. */
    public static final HashMap logFileStatus = new HashMap<>();
    public DataChannel[] channels;        // in column order
    /**
     * Channels chosen as columns, kept in the order of the channel list returned by
     * ChannelRegistry.
     */
    public ArrayList selectedChannels;
    /**
     * Per column, true when the channel's visible flag is set; that same flag gives the column a C
     * or F unit in start.
     */
    public boolean[] channelEnabled;
    /**
     * Names and units for the channel columns only; Time, the GPS columns and the extra columns
     * are not included.
     */
    public String[] columnNames, columnUnits;
    /**
     * start resets these counters; stop replaces rowCount with the writer thread's recordCount and
     * only reports the rest.
     */
    public long rowCount, rpmSampleCount;
    public double lastRpm;
    public int lastBlockLen;
    public String logDir;    // log folder path, reported when logging stops
    /** Name of the .msl currently being written to; null when off. */
    public static volatile String currentLogName;
    public long startTimeMs;   // monotonic start time
    public long droppedRows;   // dropped row count, reported when logging stops

    /**
     * running is set only after the writer thread has started. useCelsius follows the coolant
     * gauge's metric setting.
     */
    public boolean running, useCelsius;

    /** Default channel set: active gauge channels that have an index, the fixed
     *  status/sensor names, and egov1 in place of egoV when {@code channels} has it. */
    public static HashSet collectLoggedNames(List channels) {
        HashSet names = new HashSet();
        Iterator it = ChannelRegistry2.channels.iterator();
        while (it.hasNext()) {
            GaugeInfo c = (GaugeInfo) it.next();
            // Gauges with a negative offset are left out of the default set.
            if (c.offset >= 0) names.add(c.key);
        }
        String[] extras = new String[]{"knock", "knockRetard", "engine", "sd_status", "status1", "status2", "status3", "status4", "status5", "status6", "status7", "status8", "status9", "cel_status", "cel_status2", "engineProtectStatus", "sensor01", "sensor02", "sensor03", "sensor04", "sensor05", "sensor06", "sensor07", "sensor08", "sensor09", "sensor10", "sensor11", "sensor12", "sensor13", "sensor14", "sensor15", "sensor16"};
        for (String e : extras) names.add(e);
        for (Iterator ci = channels.iterator(); ci.hasNext(); ) {
            DataChannel c = (DataChannel) ci.next();
            // Only the first egov1 match matters, so the loop stops there; any egoV that came from
            // the registry loop is swapped for egov1.
            if ("egov1".equals(c.name)) {
                names.remove("egoV");
                names.add("egov1");
                break;
            }
        }
        return names;
    }

    /** Clears the MediaStore pending flag so the file becomes visible (API 29+). */
    public static void clearPendingFlag(Context ctx, Uri uri) {
        // Nothing is done for plain files (null uri), without a context or below API 29. Update
        // failures are swallowed so that publishing a file never throws.
        if (uri == null || ctx == null || Build.VERSION.SDK_INT < 29) return;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.IS_PENDING, 0);
            ctx.getContentResolver().update(uri, cv, null, null);
        } catch (Throwable ignored) {}
    }

    /** Maps a saved channel selection onto {@code channels}: names present there are kept, the others are
     *  looked up in the alias table that fits the ECU's dialect and kept when their alias is present. */
    public static HashSet resolveChannels(Context ctx, String configText, Set selected, List channels) {
        HashSet available = new HashSet();
        Iterator ai = channels.iterator();
        while (ai.hasNext()) available.add(((DataChannel) ai.next()).name);
        // Both flags stay false if the descriptor can't be resolved, in which case the legacy
        // table is used.
        boolean msd = false; boolean altMs1 = false;
        try {
            EcuConfig wrapped = SignatureVerifier.resolveDescriptor(ctx, configText).database;
            if (wrapped != null) { msd = wrapped.isLittleEndian(); altMs1 = wrapped.isMs1Dialect(); }
        } catch (Throwable ignored) {}
        HashSet out = new HashSet();
        Iterator si = selected.iterator();
        while (si.hasNext()) {
            String name = (String) si.next();
            if (available.contains(name)) { out.add(name); continue; }
            // Little-endian databases use standardAliases, otherwise the MS1 dialect uses
            // altFieldNames, otherwise legacyFieldNames.
            String mapped = (String) (msd ? ChannelRegistry2.standardAliases : altMs1 ? ChannelRegistry2.altFieldNames : ChannelRegistry2.legacyFieldNames).get(name);
            // A "-" entry in the table means the name has no counterpart, so the name is dropped.
            if (mapped != null && "-".equals(mapped)) mapped = null;
            // A mapped name that this dash doesn't have is dropped too, so the result can be
            // smaller than the selection; start logs that difference.
            if (mapped != null && available.contains(mapped)) out.add(mapped);
        }
        return out;
    }

    /**
     * Creates dir if needed and opens a new FileOutputStream for name. The returned holder has the
     * stream in primary and the absolute path in tertiary; secondary isn't set here, and start
     * treats that as a plain file. Any failure is logged and gives null.
     */
    public static CrankingSettingsHolder openFile(File dir, String name, String label) {
        try {
            if (!dir.exists() && !dir.mkdirs()) { DiagnosticLog.log("LOG", "dir not creatable: " + dir.getAbsolutePath()); return null; }
            File f = new File(dir, name);
            CrankingSettingsHolder h = new CrankingSettingsHolder(14);
            h.primary = new FileOutputStream(f);
            h.tertiary = f.getAbsolutePath();
            DiagnosticLog.log("LOG", "open OK file " + label + " -> " + f.getAbsolutePath());
            return h;
        } catch (Throwable t) { DiagnosticLog.log("LOG", "file " + label + " failed: " + t); return null; }
    }

    /**
     * Tries locations in order and returns the first that opens, or null. With legacy write
     * permission below API 30, the Documents and storage-root DashForge folders come first. Next,
     * on API 29+, a MediaStore Downloads entry on each volume. Then those two folders if they
     * weren't tried yet, and finally dir. A MediaStore result carries its Uri in secondary and a
     * relative path in tertiary.
     */
    public final CrankingSettingsHolder openLogStream(File dir, String name) {
        boolean preLegacy = Build.VERSION.SDK_INT < 30
                && context.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // with legacy write permission, public folders are tried before MediaStore
        if (preLegacy) {
            CrankingSettingsHolder fr = openFile(DashForgeUtils.getDocumentsFolder(), name, "Documents/DashForge");
            if (fr != null) return fr;
            fr = openFile(DashForgeUtils.getDashForgeFolder(), name, "DashForge (storage root)");
            if (fr != null) return fr;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            String[] volumes = {"external", "external_primary"};
            for (String volume : volumes) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    cv.put(MediaStore.Downloads.MIME_TYPE, "application/octet-stream");
                    // On API 30+ the entry goes under Documents/DashForge and on API 29 under
                    // Download/DashForge; the same choice is repeated for the log line and for
                    // tertiary.
                    if (Build.VERSION.SDK_INT >= 30)
                        cv.put(MediaStore.Downloads.RELATIVE_PATH, "Documents/DashForge");
                    else cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/DashForge");
                    // The entry stays pending, and so hidden, until clearPendingFlag resets the
                    // flag.
                    cv.put(MediaStore.Downloads.IS_PENDING, 1);
                    Uri uri = context.getContentResolver().insert(DashForgeUtils.getDownloadsUri(volume), cv);
                    if (uri == null) { DiagnosticLog.log("LOG", "mediastore " + volume + " insert returned null/unwritable"); continue; }
                    OutputStream stream = context.getContentResolver().openOutputStream(uri);
                    if (stream != null) {
                        DiagnosticLog.log("LOG", "open OK mediastore " + volume + " -> " + (Build.VERSION.SDK_INT >= 30 ? "Documents/DashForge" : "Download/DashForge") + "/" + name);
                        CrankingSettingsHolder r = new CrankingSettingsHolder(14);
                        r.primary = stream;
                        r.secondary = uri;
                        r.tertiary = (Build.VERSION.SDK_INT >= 30 ? "Documents/DashForge" : "Download/DashForge") + "/" + name;
                        return r;
                    }
                    // no stream: drop the pending entry
                    try { context.getContentResolver().delete(uri, null, null); } catch (Throwable ignored) {}
                    DiagnosticLog.log("LOG", "mediastore " + volume + " insert returned null/unwritable");
                } catch (Throwable t) { DiagnosticLog.log("LOG", "mediastore " + volume + " failed: " + t); }
            }
        }
        if (!preLegacy) {
            CrankingSettingsHolder fr = openFile(DashForgeUtils.getDocumentsFolder(), name, "Documents/DashForge");
            if (fr != null) return fr;
            fr = openFile(DashForgeUtils.getDashForgeFolder(), name, "DashForge (storage root)");
            if (fr != null) return fr;
        }
        // Last resort is the caller's directory, which start passes in as projectDir.
        CrankingSettingsHolder fr = openFile(dir, name, "app-private");
        if (fr != null) return fr;
        DiagnosticLog.log("LOG", "open FAILED for " + name + " — no writable location");
        return null;
    }

    /**
     * Returns true only once both files are open, the headers are written and the writer thread is
     * running. Any exception goes through stop and returns false. The application context stored
     * here is what later calls and the writer thread use.
     */
    public final synchronized boolean start(Context ctx, File projectDir, String configPath) {
        this.context = ctx.getApplicationContext();
        // Both files share this base name, so the .msl and .csv of one session pair up by name.
        String base = "dashforge_" + DashForgeUtils.timestampNow();
        try {
            CrankingSettingsHolder mslHandle = openLogStream(projectDir, base + ".msl");
            CrankingSettingsHolder csvHandle = openLogStream(projectDir, base + ".csv");
            if (mslHandle == null || csvHandle == null) {
                // no writable location: close whatever did open and do not consider it running
                if (mslHandle != null && mslHandle.primary != null) try { ((OutputStream) mslHandle.primary).close(); } catch (Throwable ignored) {}
                if (csvHandle != null && csvHandle.primary != null) try { ((OutputStream) csvHandle.primary).close(); } catch (Throwable ignored) {}
                return false;
            }
            // These are null for plain files, which makes clearPendingFlag do nothing for them.
            mslUri = (Uri) mslHandle.secondary;
            csvUri = (Uri) csvHandle.secondary;
            // Locked on the map itself because it is static and shared by every instance.
            synchronized (logFileStatus) {
                logFileStatus.put(base + ".msl", EcuConnection.MARKER);
                logFileStatus.put(base + ".csv", EcuConnection.MARKER);
            }
            String resolved = mslHandle.tertiary != null ? (String) mslHandle.tertiary : "";
            {
                // tertiary holds a path, and its folder part becomes logDir; for example
                // Documents/DashForge/ plus the .msl name gives Documents/DashForge. A path with
                // no slash after its first character is kept whole.
                int slash = resolved.lastIndexOf('/');
                if (slash > 0) resolved = resolved.substring(0, slash);
            }
            logDir = resolved;
            currentLogName = base + ".msl";
            mslWriter = new BufferedWriter(new OutputStreamWriter((OutputStream) mslHandle.primary));
            csvWriter = new BufferedWriter(new OutputStreamWriter((OutputStream) csvHandle.primary));

            selectedChannels = new ArrayList();
            List channels = ChannelRegistry.getChannelList(ctx, configPath);
            // the user's saved selection, remapped onto this dash's channels; the default set when none is saved
            Set savedLogSel = DashPrefs.dashPrefs(ctx).getStringSet("logSel", new HashSet<>()); boolean hasSavedSel = savedLogSel != null && !savedLogSel.isEmpty();
            HashSet selectedWanted = resolveChannels(ctx, configPath, hasSavedSel ? savedLogSel : collectLoggedNames(channels), channels);
            for (Iterator<DataChannel> it = channels.iterator(); it.hasNext(); ) { DataChannel c = it.next(); if (selectedWanted.contains(c.name)) selectedChannels.add(c); }
            // Counts saved names that didn't resolve; for example, 10 saved names with 7 resolved
            // logs "3 of 10".
            if (hasSavedSel && selectedWanted.size() < savedLogSel.size()) DiagnosticLog.log("LOG", (savedLogSel.size() - selectedWanted.size()) + " of " + savedLogSel.size() + " saved channels aren't on " + configPath);
            // a saved selection that matches nothing here falls back to the default set
            if (selectedChannels.isEmpty() && hasSavedSel) {
                selectedWanted = resolveChannels(ctx, configPath, collectLoggedNames(channels), channels);
                for (Iterator<DataChannel> it = channels.iterator(); it.hasNext(); ) { DataChannel c = it.next(); if (selectedWanted.contains(c.name)) selectedChannels.add(c); }
                DiagnosticLog.log("LOG", "saved channel selection matches nothing on " + configPath + " — logging the default set");
            }
            // with event logging on (default), the supported status fields are always logged
            if (!selectedChannels.isEmpty() && ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("logEvents", true)) {
                String sigFull = SignatureVerifier.getBaseName(ctx, configPath);
                String sig = sigFull == null ? null : SyncUtil.stripUserPrefix(sigFull);
                // The status fields depend on the signature with any user prefix removed and on
                // this config's channel map.
                LinkedHashSet statusBits = CacheState.supportedStatusFields(sig, ChannelRegistry.getChannelMap(ctx, configPath));
                // The list is rebuilt from channels so the added fields keep channel-list order
                // instead of being appended at the end.
                if (!selectedWanted.containsAll(statusBits)) {
                    HashSet merged = new HashSet(selectedWanted);
                    merged.addAll(statusBits);
                    selectedChannels.clear();
                    for (Iterator<DataChannel> it = channels.iterator(); it.hasNext(); ) {
                        DataChannel c = it.next();
                        if (merged.contains(c.name)) selectedChannels.add(c);
                    }
                }
            }
            // If every path above yields nothing, every channel on the dash is logged.
            if (selectedChannels.isEmpty()) selectedChannels.addAll(channels);

            // The first line of the .msl is the config path, or MS3 when there is none.
            mslWriter.write(configPath != null ? configPath : "MS3");
            mslWriter.write("\n");

            StringBuilder mslNames = new StringBuilder("Time");
            StringBuilder mslUnits = new StringBuilder("s");
            StringBuilder csvNames = new StringBuilder("Time(s)");
            ArrayList names = new ArrayList(), units = new ArrayList();
            useCelsius = UnitConverter.isMetric(this.context, "gauge.coolant");
            boolean stdNames = DashPrefs.dashPrefs(this.context).getBoolean("logStdNames", false);
            // Names are compared lower-cased under Locale.US, so RPM and rpm collide.
            HashSet usedNames = new HashSet(); usedNames.add("time");
            // GPS column names are reserved before any channel is named
            usedNames.add("gpsspeed"); usedNames.add("gpsage");
            for (Iterator it = selectedChannels.iterator(); it.hasNext(); ) {
                DataChannel c = (DataChannel) it.next();
                boolean textCh = c != null && c.visible;
                // Channels with the visible flag get a temperature unit based on useCelsius; all
                // others use their group as the unit.
                String u = textCh ? (useCelsius ? "C" : "F") : c.group;
                // The short name is used only when logStdNames is on, it contains no tab or comma
                // (either would break the row format) and it isn't taken yet; otherwise the full
                // name is used.
                String colName = stdNames && c.shortName != null && !c.shortName.contains("\t") && !c.shortName.contains(",") && !usedNames.contains(c.shortName.toLowerCase(Locale.US)) ? c.shortName : c.name;
                // If the chosen name collides with an earlier column, the full name is used
                // instead, with a numeric suffix when the full name is taken too.
                if (!usedNames.add(colName.toLowerCase(Locale.US))) {
                    colName = c.name;
                    // For example, if map and map_2 are already used, the full name map fails,
                    // then map_2 fails, and the column becomes map_3.
                    for (int n = 2; !usedNames.add(colName.toLowerCase(Locale.US)); n++) colName = c.name + "_" + n;
                }
                // The full name is reserved as well, so a later channel's short name can't take
                // it.
                usedNames.add(c.name.toLowerCase(Locale.US));
                mslNames.append('\t').append(colName);
                names.add(colName);
                units.add(u != null ? u : "");
                mslUnits.append('\t').append(u != null ? u : "");
                csvNames.append(',').append(colName);
            }
            // GPS and extra columns follow the channel columns in both headers; the csv has a
            // names row only, with no units row.
            mslNames.append('\t').append("gpsspeed"); mslUnits.append('\t').append("m/s"); csvNames.append(',').append("gpsspeed");
            mslNames.append('\t').append("gpsage"); mslUnits.append('\t').append("ms"); csvNames.append(',').append("gpsage");
            // extra columns, always appended (see EXTRA_COLUMNS)
            for (int i = 0; i < EXTRA_COLUMNS.length; i++) {
                mslNames.append('\t').append(EXTRA_COLUMNS[i][0]); mslUnits.append('\t').append(EXTRA_COLUMNS[i][1]); csvNames.append(',').append(EXTRA_COLUMNS[i][0]);
            }
            mslWriter.write(mslNames.toString());
            mslWriter.write("\n");
            mslWriter.write(mslUnits.toString());
            mslWriter.write("\n");
            csvWriter.write(csvNames.toString());
            csvWriter.write("\n");
            // The headers are flushed before the pending flags are cleared, so a file is never
            // visible without its headers.
            mslWriter.flush();
            csvWriter.flush();
            clearPendingFlag(context, mslUri);
            clearPendingFlag(context, csvUri);

            // All column arrays are built from selectedChannels, so index i in channels,
            // columnNames, columnUnits and channelEnabled describes the same column.
            this.channels = (DataChannel[]) selectedChannels.toArray(new DataChannel[0]);
            columnNames = (String[]) names.toArray(new String[0]);
            columnUnits = (String[]) units.toArray(new String[0]);
            channelEnabled = new boolean[this.channels.length];
            for (int i = 0; i < this.channels.length; i++) channelEnabled[i] = this.channels[i] != null && this.channels[i].visible;

            // elapsedRealtime is monotonic, so wall-clock changes during a session don't shift the
            // start time.
            startTimeMs = SystemClock.elapsedRealtime();
            rowCount = 0; rpmSampleCount = 0; lastRpm = Double.NaN; lastBlockLen = 0; droppedRows = 0;
            // the writer thread takes over the streams from here
            writerThread = new DatalogWriter(this.context, mslWriter, csvWriter, (OutputStream) mslHandle.primary, (OutputStream) csvHandle.primary, mslUri, csvUri);
            // From here on the writer thread owns the streams and Uris, and these fields are
            // cleared so that stop neither closes the streams nor clears the pending flags itself.
            mslWriter = null; csvWriter = null; mslUri = null; csvUri = null;
            writerThread.start();
            running = true;
            stopping = false;
            DiagnosticLog.log("LOG", "logging started -> " + (mslHandle.secondary != null ? "[MediaStore] " : "[file] ") + mslHandle.tertiary);
            return true;
        } catch (Throwable t) {
            // stop closes any writers and Uris still held here; since running is still false, it
            // logs no session stats.
            stop();
            return false;
        }
    }

    /**
     * Volatile so that start's reset is seen by other threads without locking.
     */
    public volatile boolean stopping;

    /** Extra columns appended after the GPS columns: [name, units]. */
    public static final String[][] EXTRA_COLUMNS = {
        {"lat", "deg"}, {"lon", "deg"}, {"longg", "g"}, {"latg", "g"}, {"lap", ""}
    };
    /**
     * A single shared instance that stop queues to tell the writer thread to finish.
     */
    public static final CurveFit stopSentinel = new CurveFit(0.0, (double[]) null, 0.0, 0.0);

    /** Stops logging: hands the stop sentinel to the writer thread, waits briefly for it,
     *  closes any writers still held here and logs the session's stats. */
    public final synchronized void stop() {
        // Cleared first so anything reading currentLogName sees logging as off before the slower
        // shutdown steps run.
        currentLogName = null;
        boolean wasRunning = running;
        running = false;
        DatalogWriter w = writerThread;
        // The writer is taken and the field cleared under the lock, so a second stop finds no
        // writer to signal.
        writerThread = null;
        // if the queue stays full, clear it so the sentinel gets in
        if (w != null) {
            ArrayBlockingQueue q = w.queue;
            try {
                // Waits up to 500 ms for room in the queue; if the queue is still full, its
                // unwritten rows are discarded so the sentinel can be queued.
                if (!q.offer(stopSentinel, 500, TimeUnit.MILLISECONDS)) { q.clear(); q.offer(stopSentinel); }
                // Waits at most 2 s for the thread; stop then carries on whether or not it has
                // finished, and logs when it is still alive.
                w.join(2000);
            } catch (InterruptedException ignored) {}
            if (w.isAlive()) DiagnosticLog.log("LOG", "the log's writer is still closing (slow storage)");
            // The reported row count comes from the writer thread, not from this object.
            rowCount = w.recordCount;
        }
        // These are non-null only when start failed before handing the streams over.
        try { if (mslWriter != null) mslWriter.close(); } catch (Throwable ignored) {}
        try { if (csvWriter != null) csvWriter.close(); } catch (Throwable ignored) {}
        mslWriter = null; csvWriter = null;
        clearPendingFlag(context, mslUri);
        clearPendingFlag(context, csvUri);
        mslUri = null; csvUri = null;
        // Stats are logged only if a session was running, so a failed start stays quiet.
        if (wasRunning) {
            DiagnosticLog.log("LOG", "logging stopped, rows=" + rowCount + " rpmSamples=" + rpmSampleCount + " lastRpm=" + lastRpm + " lastBlockLen=" + lastBlockLen + (droppedRows > 0 ? " dropped=" + droppedRows : "") + " at " + logDir);
        }
    }

}
