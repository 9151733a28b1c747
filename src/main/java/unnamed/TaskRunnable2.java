/*
 * Runs one of twenty-nine callback bodies (kinds 0 to 28), chosen by kind, with a default for any
 * other kind; each body gets its inputs by casting value and owner to the types it expects.
 * Several kinds come in pairs. A producing kind (6, 8, 10 or 22) does the download, delete, sync
 * or file read, then builds a new instance of a UI kind (5, 7, 9, 20 or 21) with itself as owner
 * and posts it to the main thread. That UI kind then reaches the original state through
 * owner.owner. Kind 17 likewise schedules kind 18 after a delay to undo its highlight. Passing a
 * value or owner of another type than a kind expects throws ClassCastException when run.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.CloudFilesActivity;
import cc.mibevo.dashforge.ColorsActivity;
import cc.mibevo.dashforge.CrankActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.DynoActivity;
import cc.mibevo.dashforge.DynoOverlayActivity;
import cc.mibevo.dashforge.FileInActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.LogViewerActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TrackActivity;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one of several small callbacks; {@code kind} selects which one.
 */
public final class TaskRunnable2 implements Runnable {
    /**
     * Selects the branch of run() and toString(); values outside 0 to 28 fall to the telemetry
     * default.
     */
    public final int kind;
    /**
     * Per-kind payload: a result, a context, a view or a callback, cast in the matching case.
     */
    public final Object value;
    /**
     * Per-kind state holder; for the UI halves of posted pairs this is the producing
     * TaskRunnable2, whose own owner holds the real state.
     */
    public final Object owner;

    public TaskRunnable2(int kind, Object value, Object owner) {
        this.kind = kind;
        this.value = value;
        this.owner = owner;
    }

    /**
     * Each case returns right after its work, so no case falls through into the next.
     */
    @Override
    public final void run() {
        switch(kind) {
            case 0: {
                // The future must already be complete; run() never blocks waiting for a result
                // that is still pending.
                OverrideCallback callback = (OverrideCallback)this.owner;
                Future future = (ExecutableFuture)this.value;
                // A failure recorded directly on the future is reported without calling get(),
                // which skips the exception unwrapping below.
                if(future instanceof FutureState) {
                    Throwable failure = ((FutureState)future).failureOrNull();
                    if(failure != null) {
                        callback.onFailure(failure);
                        return;
                    }
                }
                Object result;
                try {
                    // A future that is not done at this point breaks the contract, and the
                    // IllegalStateException is routed to onFailure by the Throwable catch.
                    if(!future.isDone()) {
                        String message = PermissionHelper.format("Future was expected to be done: %s", future);
                        throw new IllegalStateException(message);
                    }
                    // Wait without giving up on interrupts, then restore the interrupt flag.
                    boolean interrupted = false;
                    try {
                        while(true) {
                            try {
                                // Retries get() after each interrupt until it returns, so an
                                // interrupt cannot lose the result.
                                result = future.get();
                                break;
                            }
                            catch(InterruptedException e) {
                                interrupted = true;
                            }
                        }
                    }
                    finally {
                        if(interrupted) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
                catch(ExecutionException e) {
                    // Unwraps the ExecutionException so the callback sees the task's own
                    // exception.
                    callback.onFailure(e.getCause());
                    return;
                }
                catch(Throwable e) {
                    callback.onFailure(e);
                    return;
                }
                Integer overrideValue = (Integer)result;
                int override = overrideValue;
                k2 logger = (k2)callback.logger;
                // Only a positive value counts as an override. For example 3 yields a status built
                // from 3 that is recorded and dispatched, while 0 or a negative value runs
                // onNoOverride with nothing logged here.
                if(override > 0) {
                    int operation = callback.operation;
                    ApiResponse status = BillingResults.create(overrideValue, "Billing override value was set by a license tester.");
                    logger.recordResult(operation, status, UpdateStatus.LICENSE_TESTER_BILLING_OVERRIDE);
                    ResultDispatcher dispatcher = (ResultDispatcher)callback.listener;
                    // Dispatcher kind 9 hands the status to a MultiCallback together with a new
                    // CallbackHub around an empty list; every other kind enqueues the status on
                    // the target hub.
                    switch(dispatcher.kind) {
                        case 9: {
                            ArrayList list = new ArrayList<>();
                            new ArrayList<>();
                            CallbackHub listener = new CallbackHub(3, list);
                            ((MultiCallback)dispatcher.target).dispatch(status, listener);
                            break;
                        }
                        default:
                            ((CallbackHub)dispatcher.target).enqueue(status);
                            break;
                    }
                }
                else {
                    ((Runnable)callback.onNoOverride).run();
                }
                return;
            }
            case 1: {
                TaskRunnable state = (TaskRunnable)this.owner;
                Dialog dialog = (AlertDialog)state.extra;
                Activity activity = (Activity)state.arg;
                // Skipped entirely if the activity is finishing or the progress dialog was already
                // closed, so a late response leaves no dialog behind.
                if(!activity.isFinishing() && dialog.isShowing()) {
                    dialog.dismiss();
                    String response = (String)this.value;
                    // A null response and an empty parsed list each get their own alert text.
                    if(response == null) {
                        LocaleManager.showAlert(activity, TuneUtil.get(activity, 4));
                    }
                    else {
                        ArrayList languages = LocaleManager.parseLanguageList(response);
                        BackgroundTask5 languageCallback = (BackgroundTask5)state.owner;
                        if(languages.isEmpty()) {
                            LocaleManager.showAlert(activity, TuneUtil.get(activity, 5));
                        }
                        else {
                            String currentCode = LocaleManager.getSavedLanguage(activity);
                            // One extra slot at index 0 holds the default entry, so language i
                            // sits at item i + 1.
                            String[] items = new String[languages.size() + 1];
                            items[0] = TuneUtil.get(activity, 2);
                            // An empty saved code preselects the default row; otherwise nothing is
                            // checked unless a title matches. Example: languages en and de with
                            // saved code de gives items of length 3 and checked 2.
                            int checked = currentCode.isEmpty() ? 0 : -1;
                            for(int index = 0; index < languages.size(); ++index) {
                                items[index + 1] = ((LabelInfo)languages.get(index)).subtitle;
                                if(((LabelInfo)languages.get(index)).title.equals(currentCode)) {
                                    checked = index + 1;
                                }
                            }
                            new AlertDialog.Builder(activity).setTitle(TuneUtil.get(activity, 1)).setSingleChoiceItems(items, checked, new DialogClickHandler(activity, items, languageCallback, languages, 0)).setNegativeButton(TuneUtil.get(activity, 11), null).show();
                        }
                    }
                }
                return;
            }
            case 2: {
                ActionTask state = (ActionTask)this.owner;
                LogFileEntry item = (LogFileEntry)state.context;
                CloudFilesActivity activity = (CloudFilesActivity)state.source;
                // Cleared before the isFinishing check so the loading flag resets even when the
                // screen is closing.
                activity.loading = false;
                if(!activity.isFinishing()) {
                    String error = (String)this.value;
                    // A non-null value is an error text; null means the download succeeded.
                    if(error != null) {
                        activity.showStatus(error);
                    }
                    else {
                        item.complete = true;
                        activity.refreshViews();
                        // force opens the file right away; without it the user only gets a toast.
                        if(state.force) {
                            CloudFilesActivity.openFile(activity, item);
                        }
                        else {
                            activity.showToast(TuneUtil.get(activity, 2393));
                        }
                    }
                }
                return;
            }
            case 3: {
                CloudFilesActivity activity = (CloudFilesActivity)((TaskRunnable)this.owner).owner;
                if(!activity.isFinishing()) {
                    Intent intent = new Intent(activity, LogViewerActivity.class);
                    String path = (String)this.value;
                    // The viewer is started in both branches; without a path it opens with no open
                    // extra after a toast.
                    if(path != null) {
                        intent.putExtra("open", path);
                    }
                    else {
                        activity.showToast(TuneUtil.get(activity, 2394));
                    }
                    activity.startActivity(intent);
                }
                return;
            }
            case 4: {
                ServiceResponse response = (ServiceResponse)this.value;
                TaskRunnable state = (TaskRunnable)this.owner;
                CloudFilesActivity activity = (CloudFilesActivity)state.owner;
                activity.loading = false;
                if(!activity.isFinishing()) {
                    // Any code other than 200 shows the response's localized message instead of a
                    // list.
                    if(response.code != 200) {
                        activity.showStatus(response.getLocalizedMessage(activity));
                    }
                    else {
                        ArrayList versions = new ArrayList<>();
                        ArrayList labels = new ArrayList<>();
                        DateFormat dateFormat = DateFormat.getDateTimeInstance(2, 3);
                        try {
                            // The payload is decoded as UTF-8 JSON and read from its versions
                            // array; a missing array yields no rows.
                            JSONArray array = new JSONObject(new String((byte[])response.payload, "UTF-8")).optJSONArray("versions");
                            for(int index = 0; array != null && index < array.length(); ++index) {
                                JSONObject object = array.optJSONObject(index);
                                if(object != null) {
                                    // Each version is wrapped in a one-element int array, kept
                                    // parallel to labels so the chosen row index finds its
                                    // version.
                                    versions.add(new int[]{object.optInt("version")});
                                    Integer version = object.optInt("version");
                                    // Only the first array entry gets the extra latest text; later
                                    // rows get an empty string.
                                    String latest = index == 0 ? TuneUtil.get(activity, 2399) : "";
                                    labels.add(TuneUtil.format(activity, 2398, version, latest, dateFormat.format(new Date(object.optLong("updated"))), ByteText.formatSize((int) object.optLong("size"))));
                                }
                            }
                        }
                        catch(Throwable ignored) {
                        }
                        if(labels.isEmpty()) {
                            activity.showToast(TuneUtil.get(activity, 2400));
                        }
                        else {
                            // The picker gets this runnable and the versions list so a tap can act
                            // on the matching version.
                            new AlertDialog.Builder(activity).setTitle(((LogFileEntry)state.extra).title).setItems((CharSequence[])labels.toArray(new String[0]), new DialogClickListener2(2, this, versions)).setNegativeButton(TuneUtil.get(activity, 2359), null).show();
                        }
                    }
                }
                return;
            }
            case 5: {
                // this.owner is the kind 6 instance that posted this one; its owner is the restore
                // task.
                BackgroundTask4 task = (BackgroundTask4)((TaskRunnable2)this.owner).owner;
                CloudFilesActivity activity = (CloudFilesActivity)task.payload;
                activity.loading = false;
                if(!activity.isFinishing()) {
                    CloudFilesActivity screen = (CloudFilesActivity)task.payload;
                    String message = (String)this.value;
                    // A non-null message is placed into template 2405; null shows fixed text 2406.
                    screen.showStatus(message != null ? TuneUtil.format(screen, 2405, message) : TuneUtil.get(screen, 2406));
                }
                return;
            }
            case 6: {
                Context context = (Context)this.value;
                BackgroundTask4 task = (BackgroundTask4)this.owner;
                LogFileEntry item = (LogFileEntry)task.contextOrData;
                String category = item.kind;
                String name = item.name;
                int version = task.intValue;
                // A fixed name in the cache directory is reused for every restore and removed in
                // the finally block, on success or failure.
                File file = new File(context.getCacheDir(), "restore.dl");
                String message;
                try {
                    SyncUtil.ensureAuth(context);
                    // Downloads the given version of the item, with the name URL-encoded, into the
                    // temporary file.
                    int status = SyncUtil.downloadToFile(context, file, "/v1/sync/item/" + category + "/" + SyncUtil.urlEncode(name) + "?version=" + version);
                    // Only HTTP 200 leads to an import; importVersion's return value becomes the
                    // message.
                    if(status == 200) {
                        message = FileImporter.importVersion(version, context, file, category, name);
                    }
                    else {
                        DiagnosticLog.log("SYNC", "restore " + category + "/" + name + " v" + version + ": HTTP " + status);
                        message = null;
                    }
                }
                catch(Throwable e) {
                    DiagnosticLog.log("SYNC", "restore: " + e.getMessage());
                    message = null;
                }
                finally {
                    file.delete();
                }
                ((CloudFilesActivity)task.payload).runOnUiThread(new TaskRunnable2(5, this, message, false));
                return;
            }
            case 7: {
                CloudFilesTask action = (CloudFilesTask)((TaskRunnable2)this.owner).owner;
                CloudFilesActivity activity = action.activity;
                activity.loading = false;
                if(!activity.isFinishing()) {
                    ServiceResponse response = (ServiceResponse)this.value;
                    // Only 200 counts as a deleted item; then a toast shows and the file list
                    // reloads.
                    if(response.code != 200) {
                        CloudFilesActivity screen = action.activity;
                        screen.showStatus(response.getLocalizedMessage(screen));
                    }
                    else {
                        CloudFilesActivity screen = action.activity;
                        screen.showToast(TuneUtil.get(screen, 2412));
                        action.activity.loadFiles();
                    }
                }
                return;
            }
            case 8: {
                Context context = (Context)this.value;
                CloudFilesTask action = (CloudFilesTask)this.owner;
                LogFileEntry item = action.item;
                // Runs the delete request, then posts the response to kind 7 on the UI thread.
                ServiceResponse response = SyncUtil.deleteItem(context, item.kind, item.name);
                action.activity.runOnUiThread(new TaskRunnable2(7, this, response, false));
                return;
            }
            case 9: {
                // Follows the chain from the posting kind 10 instance to its listener, then to the
                // track screen's click listener and its activity.
                ResultListener2 listener = (ResultListener2)((TaskRunnable2)this.owner).owner;
                TransferSummary result = (TransferSummary)this.value;
                TrackActivity activity = ((TrackClickListener)((CallbackHub)listener).owner).activity;
                if(!activity.isFinishing()) {
                    long quota = result.endTime;
                    ArrayList messages = result.entries;
                    // Usage text is rebuilt only when endTime is positive; both numbers are
                    // divided by 1,048,576 (2^20) before formatting.
                    if(quota > 0L) {
                        activity.usageText = TuneUtil.format(activity, 2343, result.startTime / 1.048576E06, result.endTime / 1.048576E06);
                    }
                    StringBuilder builder = new StringBuilder();
                    String summary;
                    // A non-empty message replaces the counts. Otherwise, uploaded 2, downloaded
                    // 1, keptAsCopies 1 and failed 0 gives template 2527 followed by template 2528
                    // only.
                    if(!result.message.isEmpty()) {
                        summary = result.message;
                    }
                    else {
                        StringBuilder counts = new StringBuilder(TuneUtil.format(activity, 2527, result.uploaded, result.downloaded));
                        int conflicts = result.keptAsCopies;
                        if(conflicts > 0) {
                            counts.append(TuneUtil.format(activity, 2528, Integer.valueOf(conflicts)));
                        }
                        int errors = result.failed;
                        if(errors > 0) {
                            counts.append(TuneUtil.format(activity, 2529, Integer.valueOf(errors)));
                        }
                        summary = counts.toString();
                    }
                    // The first entry, if there is one, goes on a second line under the summary.
                    activity.message = builder.append(summary).append(messages.isEmpty() ? "" : "\n" + (String)messages.get(0)).toString();
                    activity.rebuildViews();
                }
                return;
            }
            case 10: {
                Context context = (Context)this.value;
                TransferSummary result;
                try {
                    // Any exception becomes a summary whose message is template 2530 with a
                    // user-facing description of the error.
                    result = SyncUtil.pullFromServer(context);
                }
                catch(Throwable e) {
                    result = new TransferSummary();
                    result.message = TuneUtil.format(context, 2530, DiagnosticLog.userMessageFor(e));
                    DiagnosticLog.log("SYNC", "run: " + e);
                }
                finally {
                    // Clears the running flag under the SyncUtil class lock in every case, so a
                    // new sync can start after this one.
                    synchronized(SyncUtil.class) {
                        SyncUtil.syncRunning = false;
                    }
                }
                // An empty message stamps the current time as the last sync; with a message the
                // stored time is written back unchanged and only the summary line is replaced.
                if(result.message.isEmpty()) {
                    long now = System.currentTimeMillis();
                    String line = result.describe();
                    // A null describe() result is stored as an empty string.
                    DashPrefs.dashPrefs(context).edit().putLong("lastSyncWall", now).putString("lastSyncLine", line == null ? "" : line).apply();
                }
                else {
                    long lastWall = DashPrefs.dashPrefs(context).getLong("lastSyncWall", 0L);
                    String line = result.describe();
                    DashPrefs.dashPrefs(context).edit().putLong("lastSyncWall", lastWall).putString("lastSyncLine", line == null ? "" : line).apply();
                }
                // With no owner the sync runs without reporting to a screen; otherwise kind 9 is
                // posted to the main looper.
                if(this.owner != null) {
                    new Handler(Looper.getMainLooper()).post(new TaskRunnable2(9, this, result, false));
                }
                return;
            }
            case 11: {
                TextView label = (TextView)this.value;
                ColorsActivity activity = (ColorsActivity)this.owner;
                // Maps the 0 to 255 opacity to a rounded percentage; for example 128 gives 128 *
                // 100 / 255 = 50.2, shown as 50.
                label.setText(TuneUtil.format(activity, 1024, Integer.valueOf(Math.round(activity.colorSettings.fillOpacity * 100.0F / 255.0F))));
                return;
            }
            case 12: {
                Runnable action = (Runnable)this.value;
                CrankActivity activity = (CrankActivity)this.owner;
                // Shows the prompt first when needed and runs the action through it; otherwise
                // runs the action at once.
                if(activity.needsPrompt()) {
                    CrankActivity.promptThenRun(activity, action);
                }
                else {
                    action.run();
                }
                return;
            }
            case 13: {
                Runnable action = (Runnable)this.value;
                CrankActivity activity = (CrankActivity)this.owner;
                // Same pattern as kind 12, gated by needsWarning and warnThenRun instead.
                if(activity.needsWarning()) {
                    CrankActivity.warnThenRun(activity, action);
                }
                else {
                    action.run();
                }
                return;
            }
            case 14: {
                // A stopped controller drops the loaded bins and leaves loadTask unchanged.
                if(!((AutoTuneController)((TaskRunnable)this.owner).owner).stopped) {
                    TaskRunnable state = (TaskRunnable)this.owner;
                    AutoTuneController controller = (AutoTuneController)state.owner;
                    controller.candidateBins = (List)this.value;
                    // Cleared after the bins are stored, which marks the load as finished.
                    controller.loadTask = null;
                    // The optional completion callback runs last, after the bins are visible on
                    // the controller.
                    Runnable done = (Runnable)state.extra;
                    if(done != null) {
                        done.run();
                    }
                }
                return;
            }
            case 15: {
                LapTimer2 host = (LapTimer2)this.value;
                // Runs once the user confirms stopping a running lap timer. host.active is read
                // before stop() and picks the toast: 650 when set, otherwise 651.
                boolean wasActive = host.active;
                DashActivity activity = (DashActivity)this.owner;
                host.stop();
                Toast.makeText(activity, TuneUtil.get(activity, wasActive ? 650 : 651), Toast.LENGTH_SHORT).show();
                activity.updateLapButton();
                return;
            }
            case 16: {
                NavMapController controller = (NavMapController)this.owner;
                // Ignored while an update is in progress or after release; otherwise marks the map
                // dirty and asks the dashboard to redraw on the next animation frame.
                if(!controller.updating && !controller.released) {
                    controller.dirty = true;
                    ((Dashboard)this.value).postInvalidateOnAnimation();
                }
                return;
            }
            case 17: {
                MenuController page = (MenuController)this.owner;
                View button = (Button)this.value;
                // Sum the offsets of the parents up to the page root.
                int top = button.getTop();
                ViewParent parent = button.getParent();
                while(true) {
                    View view = (View)parent;
                    // Stops at a null parent, at the page's item container, or at a view whose
                    // parent is not a View, so offsets above the container are not added.
                    if(view == null || view == page.itemContainer || !(view.getParent() instanceof View)) {
                        break;
                    }
                    top += view.getTop();
                    parent = view.getParent();
                }
                page.scroller.smoothScrollTo(0, top);
                // Saves the current background before the highlight color replaces it, so kind 18
                // can put it back.
                Drawable background = button.getBackground();
                button.setBackgroundColor(1430096895);
                // After 1200 ms, kind 18 gets the saved background as value and the button as
                // owner.
                page.handler.postDelayed(new TaskRunnable2(18, background, button), 1200L);
                return;
            }
            case 18: {
                Drawable background = (Drawable)this.value;
                View view = (View)this.owner;
                // A view that had no background gets color 0 rather than a null drawable.
                if(background != null) {
                    view.setBackground(background);
                }
                else {
                    view.setBackgroundColor(0);
                }
                return;
            }
            case 19: {
                ((cc.mibevo.dashforge.SettingsViewerActivity)this.owner).showMessage((String)this.value);
                return;
            }
            case 20: {
                DynoActivity activity = (DynoActivity)((TaskRunnable2)this.owner).owner;
                // Places a description of the load error into template 1903 as the status line.
                activity.showStatus(TuneUtil.format(activity, 1903, DiagnosticLog.describeError(activity, (Throwable)this.value)));
                return;
            }
            case 21: {
                DynoActivity activity = (DynoActivity)((TaskRunnable2)this.owner).owner;
                // Stores the loaded log on the activity before analyzePull runs, which reads it
                // from there.
                activity.logData = (LogFile)this.value;
                DynoActivity.analyzePull(activity);
                return;
            }
            case 22: {
                Activity activity = (DynoActivity)this.owner;
                LogFile logData;
                try {
                    // Reads the log from the path in value; a failure posts kind 20 with the
                    // exception and returns before kind 21 is built.
                    logData = LogFile.loadFromPath(activity, (String)this.value);
                }
                catch(Throwable e) {
                    DiagnosticLog.log("DYNO", "log read failed: " + e);
                    TaskRunnable2 failure = new TaskRunnable2(20, this, e, false);
                    activity.runOnUiThread(failure);
                    return;
                }
                TaskRunnable2 loaded = new TaskRunnable2(21, this, logData, false);
                activity.runOnUiThread(loaded);
                return;
            }
            case 23: {
                DynoActivity.startRun((DynoActivity)this.owner, (DynoRun)this.value);
                return;
            }
            case 24: {
                try {
                    // Any exception thrown while showing the toast is swallowed.
                    Toast.makeText(((DynoRecorder)this.owner).context, (String)this.value, Toast.LENGTH_LONG).show();
                }
                catch(Throwable ignored) {
                }
                return;
            }
            case 25: {
                CrankingSettingsHolder picker = (CrankingSettingsHolder)this.owner;
                DynoOverlayActivity activity = (DynoOverlayActivity)picker.tertiary;
                OfflineResult baseline = (OfflineResult)picker.secondary;
                OfflineResult selected = (OfflineResult)this.value;
                // The dialog cannot be cancelled; it is passed to the BaselineTable callback along
                // with both results, so it stays up until that callback acts.
                ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle(TuneUtil.get(activity, 1867));
                progressDialog.setMessage(TuneUtil.get(activity, 1870));
                progressDialog.setCancelable(false);
                progressDialog.show();
                TuneTransfer.restore(activity, baseline, new BaselineTable(activity, progressDialog, baseline, selected, 2));
                return;
            }
            case 26: {
                // Nothing happens once the receiving activity is destroyed, including the finish()
                // below.
                if(!((FileInActivity)((ImportWorker)this.owner).activity).isDestroyed()) {
                    ArrayList messages = (ArrayList)this.value;
                    // Each collected message is shown as its own long toast, in list order.
                    int size = messages.size();
                    for(int index = 0; index < size; ++index) {
                        String message = (String)messages.get(index);
                        Toast.makeText((FileInActivity)((ImportWorker)this.owner).activity, message, Toast.LENGTH_LONG).show();
                    }
                    ImportWorker helper = (ImportWorker)this.owner;
                    if(helper.tuneImported) {
                        InstallIds.noteFeature((FileInActivity)helper.activity, DashFeature.TUNE_IMPORT, null);
                    }
                    if(!((ArrayList)helper.setupFiles).isEmpty()) {
                        Context context = (FileInActivity)helper.activity;
                        int count = ((ArrayList)helper.setupFiles).size();
                        String firstName = ((FileAttachment)((ArrayList)helper.setupFiles).get(0)).title;
                        DiagnosticLog.log("FILES", count + " received file(s) to setup");
                        // One setup file shows its title; more show the count in template 1596, so
                        // 3 files give template 1596 with 3.
                        String label = count != 1 ? TuneUtil.format(context, 1596, Integer.valueOf(count)) : firstName;
                        // Template 1598 is used when a signature is set and non-empty, 1597
                        // otherwise.
                        Toast.makeText(context, TuneUtil.format(context, TuneUtil.signature != null && !TuneUtil.signature.isEmpty() ? 1598 : 1597, label), Toast.LENGTH_LONG).show();
                        // Without a current dash screen the dash activity is started with
                        // setupFiles; otherwise the setup screen opens at step 1 marked as
                        // incoming.
                        if(DashActivity.current() == null) {
                            context.startActivity(new Intent(context, DashActivity.class).putExtra("setupFiles", true).addFlags(268435456));
                        }
                        else {
                            context.startActivity(new Intent(context, SetupActivity.class).putExtra("step", 1).putExtra("incoming", true).addFlags(872415232));
                        }
                    }
                    Activity activity = (FileInActivity)helper.activity;
                    // Only the first file to open is imported, and the activity is left running
                    // for that import; with none it finishes here.
                    if(!((ArrayList)helper.openFiles).isEmpty()) {
                        ImportHelper.importUri(activity, ((FileAttachment)((ArrayList)helper.openFiles).get(0)).uri, true, new TaskRunnable3(23, this));
                    }
                    else {
                        activity.finish();
                    }
                }
                return;
            }
            case 27: {
                TaskRunner3 binding = (TaskRunner3)this.owner;
                ((Toast)binding.fifth).cancel();
                Activity activity = (Activity)binding.first;
                if(!activity.isFinishing() && !activity.isDestroyed()) {
                    String title = (String)binding.third;
                    String[] extensions = (String[])binding.fourth;
                    ArrayList files = (ArrayList)this.value;
                    FileCallback resultCallback = (FileCallback)binding.sixth;
                    // No matches shows an alert naming the extensions; its message depends on
                    // whether storage access is granted.
                    if(files.isEmpty()) {
                        new AlertDialog.Builder(activity).setTitle(TuneUtil.format(activity, 1606, FileScanHelper.joinWithSlashes(extensions))).setMessage(DashForgeUtils.hasStorageAccess() ? TuneUtil.format(activity, 1607, FileScanHelper.joinWithSlashes(extensions)) : TuneUtil.get(activity, 1608)).setPositiveButton(TuneUtil.get(activity, 10), null).show();
                    }
                    else {
                        String[] items = new String[files.size()];
                        for(int index = 0; index < files.size(); ++index) {
                            // Each row shows the file name with its parent folder on a second
                            // line, in the same order as files, so a tapped index picks the
                            // matching file.
                            items[index] = ((File)files.get(index)).getName() + "\n" + ((File)files.get(index)).getParent();
                        }
                        new AlertDialog.Builder(activity).setTitle(title).setItems(items, new DialogClickListener2(10, resultCallback, files, false)).setNegativeButton(TuneUtil.get(activity, 11), null).show();
                    }
                }
                return;
            }
            case 28: {
                Context context = (Context)this.value;
                String id = (String)this.owner;
                // Loading needs a context, a non-empty id, and a session that SignatureVerifier finds
                // for that id.
                if(context != null && id != null && !id.isEmpty() && SignatureVerifier.findDescriptor(context, id) != null) {
                    long start = SystemClock.elapsedRealtime();
                    try {
                        // The loads run in this order; the first exception skips the rest without
                        // reporting it, and the elapsed time is still logged.
                        ChannelRegistry.load(context, id);
                        ConfigValues.getTableList(context, id);
                        ResourceCache.load(context, id);
                        WarmupTableSource.load(context, id);
                        SettingsValueFormatter.load(context, id);
                        MenuParser.localizer.loadFirmware(context, id);
                        FirmwareHolder.loader.loadFirmware(context, id);
                    }
                    catch(Throwable ignored) {
                    }
                    DiagnosticLog.log("FW", "definition files loaded for " + id + " in " + (SystemClock.elapsedRealtime() - start) + " ms");
                }
                return;
            }
            // Any kind not matched above sends event 0 to the telemetry listener, with owner as
            // the text.
            default: {
                ((TelemetryListener)this.value).onEvent(0, (String)this.owner);
                return;
            }
        }
    }

    @Override
    public String toString() {
        switch(kind) {
            case 0: {
                // Only kind 0 gets a custom description: the class name with one entry linked
                // after the builder's tail that holds the callback.
                DescriptionBuilder builder = new DescriptionBuilder(TaskRunnable2.class.getSimpleName());
                OverrideCallback callback = (OverrideCallback)this.owner;
                DescriptionEntry entry = new DescriptionEntry();
                ((DescriptionEntry)builder.tail).next = entry;
                builder.tail = entry;
                entry.value = callback;
                return builder.toString();
            }
            default:
                // All other kinds use the default Object description.
                return super.toString();
        }
    }

    /** Same as the three-argument form, but takes the owner before the value. */
    public TaskRunnable2(int kind, Object owner, Object value, boolean ownerFirst) {
        // Used by the posted UI halves above, which pass the producing runnable as owner and its
        // result as value.
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }
}
