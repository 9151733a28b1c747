/*
 * Runs one of several jobs chosen by kind: saving and pruning support screenshots, finishing a
 * support-bundle share, token, refresh and unlink calls to the subscription server, tune-ownership
 * checks, update-check results, switch verification, starting a calibration, and two k2 calls. The
 * three Object fields hold different types for each kind, and each constructor fills them in its
 * own order. A task only works when it is built with a constructor and kind whose casts in run
 * match what was stored. The subscription jobs take the shared SubscriptionManager lock before
 * they reread and rewrite the saved token, and each ends by posting its ApiResult to a callback.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.CaptureProvider;
import cc.mibevo.dashforge.TuneLibraryActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the branch in run: values 0 to 9 have their own cases, and any other value falls to
     * the default k2.runAcknowledge call.
     */
    public final int kind;
    public final Object argument;
    public final Object context;
    public final Object target;

    /**
     * Builds the kind 1 task. Message is the error text, or null on success, and details is only
     * logged with the bundle size.
     */
    public BackgroundTask(TaskRunner2 taskRunner, String message, ArrayList details) {
        this.kind = 1;
        this.target = taskRunner;
        this.argument = message;
        this.context = details;
    }

    /**
     * Fetches /v1/me and merges the returned subscription into the saved token. Argument is the
     * token the request was made with, context is a Context and target is the TrackCallbacks.
     */
    private final void refreshSubscription() {
        ApiResult result = SubscriptionManager.request((Context) this.context, "GET", "/v1/me", null, true);
        if (result.isSuccess()) {
            JSONObject subscription = result.body.optJSONObject("subscription");
            Object lock = SubscriptionManager.lock;
            // Rereading under the lock and comparing with argument keeps a token that was replaced
            // or cleared during the request from being overwritten with data fetched for the
            // earlier token.
            synchronized (lock) {
                LicenseToken saved = SubscriptionManager.loadToken((Context) this.context);
                if (subscription != null) {
                    String token = saved.token;
                    if (token != null && token.equals((String) this.argument)) {
                        Context context = (Context) this.context;
                        // Status, source and plan fall back to the saved values when absent, but a
                        // missing periodEnd becomes 0. Token, expiry, device id, label, note and
                        // ended stay as saved.
                        LicenseToken licenseToken = new LicenseToken(saved.token, saved.expiry, subscription.optString("status", saved.status), subscription.optString("source", saved.source), subscription.optString("plan", saved.plan), saved.deviceId, saved.label, subscription.optLong("periodEnd", 0L), saved.note, saved.ended);
                        SubscriptionManager.saveToken(context, licenseToken);

                    }
                }
            }
        } else if (result.code == 401) {
            String errorType = result.errorType;
            // Only these three 401 error types reach applyResponse; other 401s and other failures
            // leave the saved token untouched.
            if ("device_removed".equals(errorType) || "bad_token".equals(errorType) || "wrong_device".equals(errorType)) {
                SubscriptionManager.applyResponse((Context) this.context, result, (String) this.argument);
            }
        }
        // Reached on every path, success or failure.
        SubscriptionManager.postResult((TrackCallbacks) this.target, result);
    }

    /**
     * Asks the server to unlink the device named in argument, or sends no id when argument is
     * null, then clears the local link if that device is this one.
     */
    private final void unlinkDevice() {
        ApiResult result;
        String token;
        JSONObject body = new JSONObject();
        try {
            String deviceId = (String) this.argument;
            // A null id sends an empty body; a failed put is ignored and the body is sent as built
            // so far.
            if (deviceId != null) {
                body.put("deviceId", deviceId);
            }
        } catch (Exception ignored) {
        }
        // Captured before the request, so the later clear only happens if no other token was saved
        // in the meantime.
        String previousToken = SubscriptionManager.loadToken((Context) this.context).token;
        result = SubscriptionManager.request((Context) this.context, "POST", "/v1/unlink", body, true);
        String deviceId = (String) this.argument;
        // Unlinking a device id that is not the stored one skips every local change and only posts
        // the result.
        if (deviceId == null || deviceId.equals(SubscriptionManager.loadToken((Context) this.context).deviceId)) {
            // Success, a failed result with code 0, a 404 and the three 401 types all go on to the
            // clear. Any other failure posts the result and returns early.
            if (!result.isSuccess() && result.code != 0) {
                // a revoked token still clears the local link
                boolean revoked = false;
                if (result.code == 401) {
                    String errorType = result.errorType;
                    if ("device_removed".equals(errorType) || "bad_token".equals(errorType) || "wrong_device".equals(errorType)) {
                        revoked = true;
                    }
                }
                if (!revoked && result.code != 404) {
                    SubscriptionManager.postResult((TrackCallbacks) this.target, result);
                    return;
                }
            }
            Object lock = SubscriptionManager.lock;
            synchronized (lock) {
                LicenseToken saved = SubscriptionManager.loadToken((Context) this.context);
                token = saved.token;
                if (token != null && token.equals(previousToken)) {
                    // Drops the token, expiry, device id, label and note, but keeps status,
                    // source, plan and periodEnd.
                    SubscriptionManager.saveToken((Context) this.context, new LicenseToken(null, 0L, saved.status, saved.source, saved.plan, "", "", saved.periodEnd, "", false));
                }
            }
            DiagnosticLog.log("TRACK", "unlinked this device");
        }
        SubscriptionManager.postResult((TrackCallbacks) this.target, result);
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Loop index used only by the log-folder sweep in kind 1.
        int i = 0;
        switch (this.kind) {
            case 0:
                // Target is the capture folder, argument the file name and context the Bitmap to
                // save.
                File file = (File) this.target;
                try {
                    File output = new File(file, (String) this.argument);
                    SupportBundle.savePng((Bitmap) this.context, output);
                    File[] captures = file.listFiles();
                    // Keeps the 24 files whose paths sort last; with 30 files, the first 6 in
                    // sorted order are deleted.
                    if (captures != null && captures.length > 24) {
                        Arrays.sort(captures);
                        for (int index = 0; index < captures.length - 24; index++) {
                            captures[index].delete();
                        }
                    }
                } catch (Throwable th) {
                    // Any Throwable from saving or pruning is only logged, so this case never
                    // throws out of run.
                    Utils.logWithError("capture failed: ", "SUPPORT", th);
                }
                return;
            case 1:
                TaskRunner2 runner = (TaskRunner2) this.target;
                String error = (String) this.argument;
                ArrayList details = (ArrayList) this.context;
                SupportBundleTask request = (SupportBundleTask) runner.payload;
                try {
                    // Any dismiss error is swallowed so the result handling below still runs.
                    request.progressDialog.dismiss();
                } catch (Throwable ignored) {
                }
                // Once the activity is finishing, nothing is shown and the log-folder sweep is
                // skipped too.
                if (!request.activity.isFinishing()) {
                    if (error != null) {
                        new AlertDialog.Builder(request.activity).setTitle(TuneUtil.getStringOrFallback(request.activity, 1317)).setMessage(error).setPositiveButton(TuneUtil.getStringOrFallback(request.activity, 10), null).show();
                    } else {
                        // Size is in whole kilobytes by integer division: a 2047-byte bundle logs
                        // as 1 KB.
                        DiagnosticLog.log("SUPPORT", "bundle " + request.bundleName + " (" + (request.bundleFile.length() / 1024) + " KB): " + details);
                        Pattern namePattern = SupportBundle.ipPattern;
                        // A null or empty ECU name becomes "no ECU" in the subject.
                        String subject = "DashForge help — " + (request.ecuName == null || request.ecuName.isEmpty() ? "no ECU" : request.ecuName) + " — " + request.subjectDetail;
                        String body = "What happened (please describe):\n\n\n----\n".concat(request.diagnostics);
                        EmailDraft draft = new EmailDraft("application/zip", TuneUtil.getStringOrFallback(request.activity, 1318));
                        draft.recipients = new String[]{"support@vendor.example"};
                        draft.subject = subject;
                        draft.body = body;
                        draft.addAttachment(CaptureProvider.buildContentUri("support", request.bundleName));
                        draft.requireResolvable = true;
                        boolean shareFiles = AtomicHelper.shareFiles(request.activity, draft);
                        // When sharing fails, the bundle bytes are saved through TuneStore and the
                        // dialog shows that path, or the bundle file's own path if saving threw.
                        if (!shareFiles) {
                            String savedPath;
                            try {
                                savedPath = TuneStore.saveTuneGetPath(request.activity, request.bundleName, "application/zip", "Support", FileUtil2.readFileBytes(request.bundleFile));
                            } catch (Throwable saveError) {
                                savedPath = null;
                            }
                            new AlertDialog.Builder(request.activity).setTitle(TuneUtil.getStringOrFallback(request.activity, 1319)).setMessage(TuneUtil.formatText(request.activity, 1320, savedPath != null ? savedPath : request.bundleFile.getAbsolutePath(), "support@vendor.example", subject)).setPositiveButton(TuneUtil.getStringOrFallback(request.activity, 10), null).show();
                        }
                        // drop screenshots of every log folder except the current one
                        DisplayLog displayLog = request.currentLog;
                        // A null listing skips the sweep; only .png files inside subfolders are
                        // deleted, and files at the top level are left alone.
                        File[] logDirs = DisplayLog.setupDir(request.activity).listFiles();
                        if (logDirs != null) {
                            int length = logDirs.length;
                            while (i < length) {
                                File dir = logDirs[i];
                                // With no current log, every folder is swept.
                                if (dir.isDirectory() && (displayLog == null || !dir.equals(displayLog.dir))) {
                                    File[] entries = dir.listFiles();
                                    if (entries != null) {
                                        for (File entry : entries) {
                                            if (entry.getName().endsWith(".png")) {
                                                entry.delete();
                                            }
                                        }
                                    }
                                }
                                i++;
                            }
                        }
                    }
                }
                return;
            case 2:
                // Posts an empty JSON body to /v1/token. Context is the Context, argument the
                // token string and target the ResponseCallback.
                ApiResult result = SubscriptionManager.request((Context) this.context, "POST", "/v1/token", new JSONObject(), true);
                // Code 0 sets nextRefresh to 15000 ms after now on the elapsedRealtime clock; the
                // response is applied and posted in every case.
                if (result.code == 0) {
                    Object lock = SubscriptionManager.lock;
                    synchronized (lock) {
                        SubscriptionManager.nextRefresh = SystemClock.elapsedRealtime() + 15000;
                    }
                }
                SubscriptionManager.applyResponse((Context) this.context, result, (String) this.argument);
                SubscriptionManager.postResult((ResponseCallback) this.target, result);
                return;
            case 3:
                refreshSubscription();
                return;
            case 4:
                unlinkDevice();
                return;
            case 5:
                // Maps each tune's key to the isForeignTune result, using target as the Context.
                // Entries that share a key keep the last value.
                HashMap hashMap = new HashMap();
                Iterator it = ((ArrayList) this.context).iterator();
                while (it.hasNext()) {
                    TuneEntry tuneEntry = (TuneEntry) it.next();
                    hashMap.put(TuneStore.tuneKey(tuneEntry), TuneStore.isForeignTune((Context) this.target, tuneEntry));
                }
                ((TuneLibraryActivity) this.argument).runOnUiThread(new DispatchTask2(23, this, hashMap));
                return;
            case 6:
                try {
                    // Context holds an int array, and only its first element is passed on.
                    Context context = ((BackgroundTask8) this.target).context;
                    UpdateManager.onCheckResult(((int[]) this.context)[0], context, (String) this.argument);
                } catch (Throwable th2) {
                    DiagnosticLog.log("UPDATE", "check: " + th2);
                } finally {
                    // Cleared in finally, so a throwing onCheckResult does not leave checkRunning
                    // set.
                    UpdateManager.checkRunning = false;
                }
                return;
            case 7:
                TuneController tuneController = (TuneController) this.argument;
                TextView textView = (TextView) this.context;
                CallbackHub callbacks = (CallbackHub) this.target;

                // Hands the controller's host and switches to applyFirstValidSwitch, with a kind 1
                // VerificationCheck built from the controller, callbacks and TextView.
                LapStorage.applyFirstValidSwitch(tuneController.host, tuneController.switches, new VerificationCheck(tuneController, callbacks, textView, 1));

                return;
            case 8:
                // Target is a DispatchTask2 whose own target is the VerificationCheck: its payload
                // is the Activity, its target the VehicleParams and its source the
                // CalibrationCallback.
                VerificationCheck window2 = (VerificationCheck) ((DispatchTask2) this.target).target;
                if (!((Activity) window2.payload).isFinishing()) {
                    LogFile pickedLog = (LogFile) this.context;
                    // A null log shows a long toast formatted with argument instead of starting a
                    // calibration.
                    if (pickedLog == null) {
                        Activity activity = (Activity) window2.payload;
                        Toast.makeText(activity, TuneUtil.formatText(activity, 1243, (String) this.argument), Toast.LENGTH_LONG).show();
                    } else {
                        LocationState.calibrate((Activity) window2.payload, pickedLog, (VehicleParams) window2.target, (CalibrationCallback) window2.source);
                    }
                }
                return;
            case 9:
                k2.runProductQuery((k2) this.context, (ProductBundle) this.target, (MultiCallback) this.argument);
                return;
            default:
                k2.runAcknowledge((k2) this.context, (a) this.target, (CallbackHub) this.argument);
                return;
        }
    }

    /**
     * Fills context, argument and target in that order, which matches the casts in kind 2.
     */
    public BackgroundTask(Context context, String str, ResponseCallback responseCallback, int i) {
        this.kind = i;
        this.context = context;
        this.argument = str;
        this.target = responseCallback;
    }

    /**
     * Takes context first, then target, then argument, which differs from the order used by the
     * constructors around it.
     */
    public BackgroundTask(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.context = obj;
        this.target = obj2;
        this.argument = obj3;
    }

    /**
     * Stores the Runnable in target, the second value in context and the string in argument.
     */
    public BackgroundTask(Runnable runnable, Object obj, String str, int i) {
        this.kind = i;
        this.target = runnable;
        this.context = obj;
        this.argument = str;
    }

    /**
     * Takes argument, then context, then target.
     */
    public BackgroundTask(int i, Object obj, Object obj2, Object obj3, boolean z) {
        this.kind = i;
        this.argument = obj;
        this.context = obj2;
        this.target = obj3;
    }
}
