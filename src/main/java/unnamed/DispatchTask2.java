/*
 * Carries out one of many small jobs picked by an integer kind, with two untyped slots holding
 * that job's inputs, which each branch casts to the types it expects. Most branches apply a
 * finished result to an activity or listener: they first check that the screen is still alive or
 * still current, then update fields, views, toasts or dialogs. Other branches do blocking work,
 * such as a share delete request, listing CSV files, summarizing files, a monthly download,
 * trimming tiles or reading a log. They then hand a new task to the UI thread or main handler.
 * When that task carries this instance, its branch reads the first task's fields back, as kinds 11
 * to 10 and 17 to 16 do. Passing objects of other types than a branch casts to throws
 * ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.NavActivity;
import cc.mibevo.dashforge.SettingsViewerActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.StartViewActivity;
import cc.mibevo.dashforge.StartsActivity;
import cc.mibevo.dashforge.TrackActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;
import cc.mibevo.dashforge.VeAnalyzeActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Runnable whose work is chosen by {@code kind}; {@code target} and {@code arg} carry that case's inputs. */
public final class DispatchTask2 implements Runnable {
    /**
     * Chooses the branch in run(); any value outside 0 to 28 takes the default branch, which
     * expects a VerificationCheck target.
     */
    public final int kind;
    /**
     * First input of the chosen branch, usually the owner or callback object that leads to the
     * activity being updated; kinds 10 and 16 find a chained DispatchTask2 here.
     */
    public final Object target;
    /**
     * Second input, usually the result being delivered; kind 11 puts the Activity here so that
     * kind 10 can read it back through its target.
     */
    public final Object arg;

    /**
     * Stores the selector and both inputs as given; nothing runs until run() is called, and this
     * is the form used for the tasks that this class chains to.
     */
    public DispatchTask2(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Ends an auto-tune run for kind 25: clears the running flag while holding the session
     * learner's monitor when a session exists, or directly when it does not, then lets
     * TuneController finish the run and redraws the screen.
     */
    private final void finishAutoTune() {
        VeAutoTuneActivity activity = (VeAutoTuneActivity) target;
        AutoTuneState state = (AutoTuneState) arg;
        int mode = VeAutoTuneActivity.DEFAULT_MODE;
        TuneController session = activity.session;
        if (session != null) {
            synchronized (session.learner) {
                state.running = false;
            }
        } else {
            state.running = false;
        }
        // Runs after the flag is cleared, so finishRun sees the run as stopped.
        TuneController.finishRun(activity, state);
        activity.refreshUi();
    }

    @Override
    public void run() {
        // Each case casts target and arg to the types that case was built with and returns at its
        // end; no case falls through to the next.
        switch (kind) {
            case 0: {
                // Route result: the fetch task's callback holds the NavActivity in its target, the
                // route label in its payload, and the quiet flag.
                ResultHandler callback = ((RouteFetchTask) target).callback;
                NavStep result = (NavStep) arg;
                NavActivity activity = (NavActivity) callback.target;
                // Cleared before the destroyed check, so a reroute can start again even when the
                // screen is gone and the route is dropped.
                activity.rerouting = false;
                if (!activity.isDestroyed()) {
                    NavActivity.setRoute(activity, result, (String) callback.payload, callback.quiet);
                }
                return;
            }
            case 1: {
                // Speed text from a geo task; the task's owner is the gesture listener that leads
                // to the NavActivity.
                NavGestureListener listener = (NavGestureListener) ((NavGeoTask) target).owner;
                String text = (String) arg;
                NavActivity activity = listener.activity;
                // Views of a destroyed activity are left untouched.
                if (!activity.isDestroyed()) {
                    activity.speedText.setText(text);
                    activity.updateInfoPanel();
                }
                return;
            }
            case 2: {
                // Shows the label as a long toast on the listener's activity.
                NavGestureListener listener = (NavGestureListener) arg;
                String label = (String) target;
                switch (listener.index) {
                    case 6:
                        Toast.makeText(listener.activity, label,
                                Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(listener.activity, label,
                                Toast.LENGTH_LONG).show();
                        break;
                }
                return;
            }
            case 3: {
                // Route failure: here target is the message and arg the callback, the reverse of
                // kind 0.
                ResultHandler callback = (ResultHandler) arg;
                String message = (String) target;
                NavActivity activity = (NavActivity) callback.target;
                // The reroute flag is cleared first, whatever happens next.
                activity.rerouting = false;
                // The message appears only when the callback's quiet flag is set and the activity
                // is alive; otherwise the failure passes without a toast.
                if (callback.quiet && !activity.isDestroyed()) {
                    Toast.makeText(activity, message,
                            Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 4: {
                WriteVerifyCallback callback = (WriteVerifyCallback) target;
                int current = callback.pageIndex;
                SettingsViewerActivity activity = callback.activity;
                // Applies the result only if its page index still equals the activity's
                // generation, so an answer for an older one is dropped; for example, index 3
                // against generation 4 does nothing.
                if (current == activity.generation) {
                    activity.renderGroupRows();
                    activity.summaryView.setTextColor(0xFF54D081);
                    activity.summaryView.setText((String) arg);
                }
                return;
            }
            case 5: {
                ScanResults result = (ScanResults) arg;
                SetupSession session = (SetupSession) target;
                SetupActivity activity = session.activity;
                // Cleared before any early return, so a new scan can be requested even when this
                // result is discarded.
                activity.scanRunning = false;
                // Results for a destroyed screen, or for a key other than the last scanned one,
                // are dropped.
                if (activity.destroyed || !session.key.equals(activity.scannedKey))
                    return;
                // A refresh requested while the scan ran wins: this result is discarded and a
                // fresh scan is started.
                if (activity.deferredRefresh) {
                    activity.deferredRefresh = false;
                    activity.requestScan(true);
                    return;
                }
                activity.scanResult = result;
                // Logs how many files were looked at, the INI, MSQ and sensor-table counts, and
                // notes when the search was capped or storage permission was missing.
                Utils.logAppend(new StringBuilder("search: ").append(result.matchCount)
                        .append(" files looked at \u00b7 ")
                        .append(result.typeTwoItems.size()).append(" INI, ")
                        .append(result.typeOneItems.size()).append(" MSQ, ")
                        .append(result.otherItems.size()).append(" sensor table(s) for this ECU")
                        .append(result.truncated ? " (capped)" : ""),
                        result.noPermission ? " (no storage permission)" : "", "SETUP");
                // Renders now only when no runner is active.
                if (activity.runner == null) {
                    activity.render();
                }
                return;
            }
            case 6: {
                try {
                    // Reads the picked items as name and byte pairs and keeps each one; a failure
                    // while reading or keeping is logged and stops the rest of the list.
                    List<Object[]> found = (List<Object[]>) ((ListReader) arg).read();
                    SetupActivity activity = (SetupActivity) target;
                    for (Object[] item : found) {
                        ByteText.keepUnassigned(activity, (String) item[0], (byte[]) item[1]);
                    }
                } catch (Throwable t) {
                    Utils.logWithError("keeping the pick failed: ", "SETUP", t);
                }
                return;
            }
            case 7: {
                PickLoader loader = (PickLoader) target;
                // Hands the staged load result to the setup screen together with the loader's tag.
                SetupActivity.applyLoadResult(loader.activity, (StageResult) arg, loader.tag);
                return;
            }
            case 8: {
                SetupSession session = (SetupSession) target;
                // A verification result applies only while its session key matches the last device
                // key and the screen is alive.
                if (!session.key.equals(session.activity.lastDeviceKey)
                        || session.activity.destroyed)
                    return;
                session.activity.lastVerify = (LogEntry3) arg;
                // The result is stored and marked checked before rendering and before tryAdvance;
                // tryAdvance runs even when an active runner skips rendering.
                session.activity.lastVerifyChecked = true;
                if (session.activity.runner == null) {
                    session.activity.render();
                }
                SetupActivity.tryAdvance(session.activity);
                return;
            }
            case 9: {
                ServiceResponse response = (ServiceResponse) arg;
                Activity activity = ((ShareFetcher) target).activity;
                // Share list response: nothing happens on a finishing activity, and a code other
                // than 200 only shows the localized error.
                if (activity.isFinishing())
                    return;
                if (response.code != 200) {
                    Toast.makeText(activity, response.getLocalizedMessage(activity),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                List<DataRecord> entries = new ArrayList<>();
                byte[] bytes = (byte[]) response.payload;
                List<DataRecord> result = new ArrayList<>();
                // Parses the UTF-8 JSON body: id goes to title, title to subtitle, url to detail,
                // expires to timestamp (0 when null), live to enabled and views to count; array
                // slots that are not objects are skipped.
                try {
                    JSONObject body = new JSONObject(new String(bytes, "UTF-8"));
                    JSONArray shares = body.optJSONArray("shares");
                    for (int i = 0; shares != null && i < shares.length(); i++) {
                        JSONObject entry = shares.optJSONObject(i);
                        if (entry == null)
                            continue;
                        DataRecord record = new DataRecord();
                        record.title = entry.optString("id");
                        record.subtitle = entry.optString("title");
                        entry.optString("kind");
                        record.detail = entry.optString("url");
                        entry.optLong("created");
                        record.timestamp = entry.isNull("expires") ? 0 : entry.optLong("expires");
                        record.enabled = entry.optBoolean("live");
                        record.count = entry.optInt("views");
                        result.add(record);
                    }
                } catch (Throwable t) {}
                // A parse failure keeps the records built before it; only live records are
                // offered.
                for (DataRecord record : result) {
                    if (record.enabled)
                        entries.add(record);
                }
                // With no live share, a short toast is shown instead of a dialog.
                if (entries.isEmpty()) {
                    Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 2560),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] options = new String[entries.size()];
                DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                for (int i = 0; i < entries.size(); i++) {
                    DataRecord record = entries.get(i);
                    // Each row is the subtitle, then either the formatted expiry date or the
                    // no-expiry text when the timestamp is 0 or less, then the plural view count;
                    // a share with 5 views and expires null gives subtitle, no-expiry text and the
                    // 5-views text, joined by dots.
                    options[i] = record.subtitle + " \u00b7 "
                            + (record.timestamp > 0
                                    ? TuneUtil.formatText(activity, 2561, dateFormat.format(new Date(record.timestamp)))
                                    : TuneUtil.getStringOrFallback(activity, 2562))
                            + " \u00b7 "
                            + TuneUtil.formatPlural(activity, 2563, record.count, record.count);
                }
                // The item listener gets this task and the live entries, so a picked index maps to
                // the record at that position.
                new AlertDialog.Builder(activity)
                        .setTitle(TuneUtil.getStringOrFallback(activity, 2564))
                        .setItems(options, new DialogClickListener2(20, this, entries))
                        .setNegativeButton(TuneUtil.getStringOrFallback(activity, 2359), null)
                        .show();
                return;
            }
            case 10: {
                // Follow-up posted by kind 11: target is that task, whose arg is the activity;
                // shows the success text on 200, otherwise the localized error.
                Activity activity = (Activity) ((DispatchTask2) target).arg;
                ServiceResponse response = (ServiceResponse) arg;
                Toast.makeText(activity,
                        response.code == 200 ? TuneUtil.getStringOrFallback(activity, 2566)
                                : response.getLocalizedMessage(activity),
                        Toast.LENGTH_LONG).show();
                return;
            }
            case 11: {
                Activity activity = (Activity) arg;
                // Sends a blocking DELETE for the share whose id is stored in the record's title,
                // then posts the response to the UI thread as kind 10 with this task as target.
                ServiceResponse response = SyncUtil.request(activity, "DELETE",
                        "/v1/share/" + ((DataRecord) target).title, null, null);
                activity.runOnUiThread(new DispatchTask2(10, this, response));
                return;
            }
            case 12: {
                TaskRunnable runnable = (TaskRunnable) target;
                // Start-chart result: the runnable's arg is the summary label, its owner the
                // StartViewActivity, and its extra the chart.
                TextView label = (TextView) runnable.arg;
                Activity activity = (StartViewActivity) runnable.owner;
                if (activity.isFinishing() || activity.isDestroyed())
                    return;
                TableData data = (TableData) arg;
                // A null table gets the empty text and leaves the chart as it was.
                if (data == null) {
                    label.setText(TuneUtil.getStringOrFallback(activity, 3342));
                    return;
                }
                ChartView4 chart = (ChartView4) runnable.extra;
                int mode = ChartView4.DEFAULT_MODE;
                // Row 0 of the values is the shared x axis; rows 1 to 3 become series, and rows 1
                // and 2 also feed the baseline table.
                float[] xs = data.values[0];
                float[] anchor = data.values[1];
                float[] threshold = data.values[2];
                List<ChartSeries> series = new ArrayList<>();
                // Three series share the x row: row 1 first, then row 3 and row 2, each with its
                // own flags and colour.
                series.add(new ChartSeries(xs, data.values[1], false, 0xFFE0E0E0, false, false));
                series.add(new ChartSeries(xs, data.values[3], true, 0xFF8A9099, true, false));
                series.add(new ChartSeries(xs, data.values[2], true, 0xFF3DDC84, false, true));
                chart.setSeries(series, new BaselineTable(xs, data, anchor, threshold, 8, false));
                Map<String, String> cache = data.cache;
                StringBuilder builder = new StringBuilder();
                builder.append(TuneUtil.formatText(activity, 3345,
                        TableFiles.formatCoolant(cache, UnitConverter.isMetric(activity, "gauge.coolant"))));
                // Coolant is always reported; crank, AFR range, flare, died and stumbles are added
                // only when caught equals the string 1, otherwise a single fixed text follows.
                if ("1".equals(TableFiles.getValue("caught", cache))) {
                    builder.append(TuneUtil.formatText(activity, 3346,
                            TableFiles.getValueOrDefault("crank", cache)));
                    String afrMin = TableFiles.getValue("afrMin", cache);
                    // A missing or NaN AFR minimum takes a fixed text and skips both the maximum
                    // and the valid value.
                    if (afrMin == null || afrMin.equals("NaN")) {
                        builder.append(TuneUtil.getStringOrFallback(activity, 3347));
                    } else {
                        builder.append(TuneUtil.formatText(activity, 3348, afrMin,
                                TableFiles.getValueOrDefault("afrMax", cache)));
                        String afrValid = TableFiles.getValue("afrValid", cache);
                        if (afrValid != null && !afrValid.equals("NaN")) {
                            builder.append(TuneUtil.formatText(activity, 3349, afrValid));
                        }
                    }
                    builder.append(TuneUtil.formatText(activity, 3350,
                            TableFiles.getValueOrDefault("flare", cache)));
                    if ("1".equals(TableFiles.getValue("died", cache))) {
                        builder.append(TuneUtil.getStringOrFallback(activity, 3351));
                    }
                    String stumbles = TableFiles.getValue("stumbles", cache);
                    // Stumbles are listed only when present and not the string 0.
                    if (stumbles != null && !"0".equals(stumbles)) {
                        builder.append(TuneUtil.formatText(activity, 3352, stumbles));
                    }
                } else {
                    builder.append(TuneUtil.getStringOrFallback(activity, 3353));
                }
                label.setText(builder.toString());
                return;
            }
            case 13: {
                StartsActivity activity = (StartsActivity) target;
                File dir = activity.dataDir;
                Object cache = TableFiles.fileCache;
                File[] children = null;
                // A null data dir or a failed listing gives an empty array rather than null.
                if (dir != null) {
                    children = dir.listFiles();
                }
                File[] recs;
                if (children == null) {
                    recs = new File[0];
                } else {
                    List<File> list = new ArrayList<>();
                    for (File f : children) {
                        // Keeps only names ending in .csv, then sorts them with the comparator
                        // held in TableFiles.fileLocks.
                        if (f.getName().endsWith(".csv"))
                            list.add(f);
                    }
                    recs = list.toArray(new File[list.size()]);
                    Arrays.sort(recs, TableFiles.fileLocks);
                }
                // Summarizes with bounds 0 and 100, where kind 17 passes 0 and the file count to
                // cover every file, then hands files and rows to the UI thread as TaskRunnable
                // kind 29.
                String[] rows = StartsActivity.summarizeFiles(activity, recs, 0, 100);
                activity.runOnUiThread(new TaskRunnable(29, this, recs, rows, false));
                return;
            }
            case 14: {
                File[] toDelete = (File[]) arg;
                if (toDelete != null) {
                    // Deletes each file, ignoring delete's result.
                    for (File file : toDelete) {
                        file.delete();
                    }
                }
                // The generation bump and the clearing of cached runs and path happen in one block
                // under cacheLock, so code taking the same lock never sees a new generation with
                // old cached values.
                synchronized (CacheState.cacheLock) {
                    CacheState.cacheGeneration++;
                    CacheState.cachedRuns = null;
                    CacheState.cachedPath = null;
                }
                // After the disk and file caches are cleared, the screen is recreated.
                TableFiles.clearCache();
                ((StartsClickListener) target).activity.recreate();
                return;
            }
            case 15: {
                BackgroundTask4 task = (BackgroundTask4) target;
                StartsActivity activity = ((StartsClickListener) task.payload).activity;
                // Rows are appended only while the activity is alive and the task's file array is
                // the same instance as its current logFiles, so rows for a replaced list are
                // dropped.
                if (!activity.destroyed && (File[]) task.contextOrData == activity.logFiles) {
                    activity.appendRows((String[]) arg);
                }
                return;
            }
            case 16: {
                // Follow-up posted by kind 17: its target holds the activity and its arg the
                // files, while this task's arg holds the labels built there.
                DispatchTask2 task = (DispatchTask2) target;
                StartsActivity activity = (StartsActivity) task.target;
                if (activity.destroyed || activity.isFinishing())
                    return;
                File[] toDelete = (File[]) task.arg;
                String[] choices = (String[]) arg;
                // The listener gets the labels and the same file array, so a picked index maps to
                // the file at that index.
                new AlertDialog.Builder(activity)
                        .setTitle(TuneUtil.getStringOrFallback(activity, 3323))
                        .setItems(choices, new DialogButtonListener(activity, choices, toDelete, 19))
                        .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                        .show();
                return;
            }
            case 17: {
                StartsActivity activity = (StartsActivity) target;
                File[] files = (File[]) arg;
                // One label per file: display name, a bullet, then that file's summary; an empty
                // array gives an empty dialog list.
                String[] base = StartsActivity.summarizeFiles(activity, files, 0, files.length);
                String[] options = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    options[i] = DashForgeUtils.displayName(files[i].getName()) + "  \u2022  " + base[i];
                }
                // Posts kind 16 with this task as target, so the dialog can recover the activity
                // and files from it.
                activity.runOnUiThread(new DispatchTask2(16, this, options));
                return;
            }
            case 18: {
                try {
                    // Lowers this thread's priority; failing to do so is ignored.
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                } catch (Throwable t) {}
                // Removes the old directory when one is given, then trims the target directory;
                // errors are swallowed.
                try {
                    File old = (File) arg;
                    if (old != null) {
                        TileCache.deleteRecursive(old);
                    }
                    TileCache.trimDirectory((File) target);
                } catch (Throwable t) {
                } finally {
                    // The started flag is reset on every path, so a later trim can start even
                    // after a failure.
                    TileCache.trimStarted.set(false);
                }
                return;
            }
            case 19: {
                Context ctx = (Context) arg;
                File out = null;
                // http stays 0 when no response code was read, for example when connecting fails;
                // err starts as a generic message.
                int http = 0;
                String err = TuneUtil.getStringOrFallback(ctx, 2521);
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL("https://api.service.example/v1/monthly/current")
                            .openConnection();
                    con.setConnectTimeout(8000);
                    con.setReadTimeout(20000);
                    con.setRequestProperty("User-Agent", TileCache.buildUserAgent(ctx));
                    // The bearer header is added only when a token is stored; the install id is
                    // always sent.
                    String tok = SubscriptionManager.loadToken(ctx).token;
                    if (tok != null)
                        con.setRequestProperty("Authorization", "Bearer " + tok);
                    con.setRequestProperty("X-Install-Id", InstallIds.installId(ctx));
                    http = con.getResponseCode();
                    if (http == 200) {
                        String month = con.getHeaderField("x-dashforge-month");
                        // The month header is used only when it is four digits starting with 20, a
                        // dash and two digits; anything else gives the generic file name.
                        String mh = (month != null && month.matches("20\\d\\d-\\d\\d")) ? month : "";
                        File cacheFile = new File(ctx.getCacheDir(), "DashForge "
                                + (mh.isEmpty() ? "monthly" : mh) + ".msdash");
                        InputStream in = con.getInputStream();
                        OutputStream os = new FileOutputStream(cacheFile);
                        try {
                            byte[] buf = new byte[16384];
                            int n;
                            long total = 0;
                            // Copies in 16 KiB chunks and aborts once more than 5337432 bytes have
                            // arrived; the catch below reports that as a failure.
                            while ((n = in.read(buf)) > 0) {
                                total += n;
                                if (total > 5337432L)
                                    throw new IOException("too big");
                                os.write(buf, 0, n);
                            }
                        } finally {
                            // Both streams are closed even when the size check throws.
                            os.close();
                            in.close();
                        }
                        out = cacheFile;
                    } else {
                        InputStream es = con.getErrorStream();
                        JSONObject o = null;
                        if (es != null) {
                            try {
                                o = new JSONObject(new String(TileCache.readAll(es), "UTF-8"));
                            } catch (Exception ignore) {}
                        }
                        // Uses the JSON message from the error body when it is present and
                        // non-empty, otherwise formats the status code into the fallback text.
                        err = (o != null && !o.optString("message", "").isEmpty())
                                ? o.optString("message")
                                : TuneUtil.formatText(ctx, 2522, http);
                    }
                } catch (Throwable t) {
                    DiagnosticLog.log("TRACK", "monthly design failed: " + t.getClass().getSimpleName());
                    // a failure after a 200 reply is reported with code -1
                    if (http == 200) {
                        err = TuneUtil.formatText(ctx, 2522, http);
                        http = -1;
                    }
                } finally {
                    // The connection is released on every path.
                    if (con != null)
                        con.disconnect();
                }
                final File outF = out;
                final String errF = err;
                final int httpF = http;
                // Delivers the code, the file (null unless the whole body was saved) and the error
                // text, which keeps its initial value on success, through the main handler.
                SubscriptionManager.mainHandler.post(new PostAction(this, httpF, outF, errF, 2));
                return;
            }
            case 20: {
                ResponseCallback callback = (ResponseCallback) arg;
                // Hands the API result to the callback on whatever thread runs this task.
                callback.onResult((ApiResult) target);
                return;
            }
            case 21: {
                // The click listener sits two payload levels down: the target's payload is another
                // runner, whose payload is the listener.
                TaskRunner2 call = (TaskRunner2) ((TaskRunner2) target).payload;
                if (((TrackClickListener) call.payload).activity.isFinishing())
                    return;
                ForgeBaseActivity activity = ((TrackClickListener) call.payload).activity;
                ServiceResponse response = (ServiceResponse) arg;
                // Shows the success text on 200, otherwise the localized error, then clears the
                // track message and rebuilds the views.
                activity.showLongToast(response.code == 200
                        ? TuneUtil.getStringOrFallback(activity, 2352)
                        : response.getLocalizedMessage(activity));
                TrackActivity track = ((TrackClickListener) call.payload).activity;
                track.message = null;
                track.rebuildViews();
                return;
            }
            case 22: {
                TuneLibraryActivity activity = (TuneLibraryActivity) target;
                String path = (String) arg;
                int mode = TuneLibraryActivity.DEFAULT_MODE;
                // A non-cancelable progress dialog is shown before the upload starts; the dialog
                // and the path go to the completion holder.
                ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setTitle(TuneUtil.getStringOrFallback(activity, 3392));
                dialog.setCancelable(false);
                dialog.setMessage(TuneUtil.getStringOrFallback(activity, 3393));
                dialog.show();
                TuneTransfer.upload(activity, path, false,
                        null, new CrankingSettingsHolder(28, activity, dialog,
                                path, false));
                return;
            }
            case 23: {
                Map<String, Boolean> states = (HashMap<String, Boolean>) arg;
                BackgroundTask task = (BackgroundTask) target;
                TuneLibraryActivity activity = (TuneLibraryActivity) task.argument;
                // Cleared even for a destroyed activity, so another lock scan can be started.
                activity.lockThreadStarted = false;
                if (!activity.isDestroyed()) {
                    // Compared before copying, since the copy makes the maps equal; the list
                    // refreshes when the states changed or a refresh was pending.
                    boolean changed = !states.equals(activity.lockStates);
                    activity.lockStates.clear();
                    activity.lockStates.putAll(states);
                    if (changed || activity.pendingLockRefresh) {
                        activity.pendingLockRefresh = false;
                        activity.refreshTuneList();
                    }
                }
                return;
            }
            case 24: {
                VeAnalyzeActivity activity = ((AnalyzeTask) target).activity;
                LogFile log = (LogFile) arg;
                // No log, or fewer than 2 rows, is shown as an error and everything below is
                // skipped.
                if (log == null || log.rowCount < 2) {
                    VeAnalyzeActivity.showError(activity, 3134);
                    return;
                }
                activity.cachedResult = log;
                // Builds the correction table from the log and the activity's axes, table, cell
                // size, sample threshold and mask.
                activity.result = FuelTrimTable.build(log, activity.rowValues,
                        activity.colValues, activity.tableValues,
                        activity.cellSize, activity.sampleThreshold, activity.veMask);
                activity.tableView.setData(activity.result, activity.rowValues, activity.colValues);
                activity.tableView.mask = activity.veMask;
                activity.tableView.invalidate();
                // Buttons are enabled again only after a usable log.
                activity.busy = false;
                activity.setButtonsEnabled(true);
                activity.updateStatusText();
                TableSetting egoAlg = TableSetting.forSetting(activity, "egoAlgorithm");
                if (egoAlg != null) {
                    // If egoAlgorithm has a "No correction" option, its table is scanned with that
                    // index; if not, egoType is scanned when present; neither happens when
                    // egoAlgorithm is missing.
                    int none = egoAlg.indexOfOption("No correction");
                    TableSetting egoType = TableSetting.forSetting(activity, "egoType");
                    if (none < 0) {
                        if (egoType != null) {
                            egoType.scanTable(new MultiCallback3(13, activity, egoType));
                        }
                    } else {
                        egoAlg.scanTable(new ExportResult(activity, egoAlg, none, 8));
                    }
                }
                return;
            }
            case 25: {
                finishAutoTune();
                return;
            }
            case 26: {
                VeAutoTuneActivity activity = ((ActionRunnable) target).activity;
                int mode = VeAutoTuneActivity.DEFAULT_MODE;
                // Status is cleared and the UI refreshed before the finishing check.
                activity.showStatus(null);
                activity.refreshUi();
                if (activity.isFinishing())
                    return;
                List<LogEntry> logs = (ArrayList<LogEntry>) arg;
                // An empty list shows an info dialog instead of the picker.
                if (logs.isEmpty()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(TuneUtil.getStringOrFallback(activity, 372))
                            .setMessage(TuneUtil.getStringOrFallback(activity, 373))
                            .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null)
                            .show();
                    return;
                }
                // Only the first 40 logs are listed; 55 logs give 40 rows.
                if (logs.size() > 40) {
                    logs = logs.subList(0, 40);
                }
                String[] labels = new String[logs.size()];
                DateFormat date = android.text.format.DateFormat.getMediumDateFormat(activity);
                DateFormat time = android.text.format.DateFormat.getTimeFormat(activity);
                for (int i = 0; i < logs.size(); i++) {
                    LogEntry log = logs.get(i);
                    // Each label is the name without extension, then date, time and size in MB
                    // with one decimal; 3145728 bytes gives 3.0 MB.
                    labels[i] = LogFile.stripExtension(log.name) + "\n"
                            + date.format(new Date(LogFile.logTimestamp(log))) + " "
                            + time.format(new Date(LogFile.logTimestamp(log))) + " \u00b7 "
                            + AtomicHelper.formatFixed(log.size / (1024.0 * 1024.0), 1) + " MB";
                }
                // The same checked array goes to the multi-choice listener and to the OK button
                // listener, so ticks made in the list reach the button handler.
                boolean[] checked = new boolean[logs.size()];
                new AlertDialog.Builder(activity)
                        .setTitle(TuneUtil.getStringOrFallback(activity, 374))
                        .setMultiChoiceItems(labels, checked,
                                new MultiChoiceListener(checked, 3))
                        .setPositiveButton(TuneUtil.getStringOrFallback(activity, 375),
                                new DialogButtonListener(activity, checked, logs, 23))
                        .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                        .show();
                return;
            }
            case 27: {
                LogSummary summary = (LogSummary) arg;
                VeAutoTuneActivity activity = (VeAutoTuneActivity) target;
                TuneController session = activity.session;
                // An unloaded session first saves a backup of the tune stamped with the current
                // time; a null result shows a failure and analysis does not start.
                if (!session.loaded) {
                    if (TuneUtils.saveBackup(activity, session.tuneName,
                            session.tuneBytes, System.currentTimeMillis()) == null) {
                        activity.showFailure(TuneUtil.getStringOrFallback(activity, 277));
                        return;
                    }
                    activity.session.loaded = true;
                }
                // The status shows the entry count before analysis starts; the result comes back
                // through CallbackHub kind 23.
                activity.showStatus(TuneUtil.formatText(activity, 419, summary.entries.size()));
                activity.refreshUi();
                activity.session.analyze(summary.entries, summary.filter, new CallbackHub(23, this));
                return;
            }
            case 28: {
                TuneController session = (TuneController) target;
                MultiCallback3 table = (MultiCallback3) arg;
                // Gathers the session's tune bytes, both tables and the learner, then scans the
                // setting with a LogFile worker whose completion is an ExportResult wrapping the
                // session and the table callback.
                TableSetting setting = session.setting;
                int mode = setting.setting.unusedInt;
                byte[] tune = session.tuneBytes;
                double[][] a = session.tableA;
                double[][] b = session.tableB;
                VeTableLearner lrn = session.learner;
                ExportResult done = new ExportResult(session, table, mode, 9);
                setting.scanTable(new LogFile(session, tune, done, setting, a, lrn, 256, b));
                return;
            }
            default: {
                // Reads the log named by the entry: on success error is null, on failure loaded
                // stays null and error holds a description.
                Activity activity = (Activity) ((VerificationCheck) target).payload;
                Object loaded = null;
                String error;
                try {
                    loaded = LogFile.loadFromPath(activity, LogFile.sourceName((LogEntry) arg));
                    error = null;
                } catch (Throwable t) {
                    DiagnosticLog.log("COAST", "log read failed: " + t);
                    error = DiagnosticLog.describeError(activity, t);
                }
                // The loaded log and the error go to the UI thread together in a BackgroundTask.
                activity.runOnUiThread(new BackgroundTask(this, loaded, error, 8));
                return;
            }
        }
    }

    /**
     * Takes arg before target in its parameter list but stores the same fields as the
     * three-argument form; the boolean is not stored.
     */
    public DispatchTask2(int kind, Object arg, Object target, boolean argFirst) {
        this.kind = kind;
        this.arg = arg;
        this.target = target;
    }
}
