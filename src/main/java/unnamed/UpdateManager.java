/*
 * Checks for a newer app version and offers it through the channel that installed the app. A
 * thread started by scheduleBackgroundCheck hands its HTTP result to onCheckResult. That method
 * parses the manifest, stores the raw body for loadCachedUpdate in the next run and, for Play
 * installs, asks Google Play through requestPlayUpdateInfo, whose answers reach onPlayStatus. Both
 * paths queue checkRunnable on the main thread via scheduleDelayedCheck, and promptUpdate applies
 * the foreground, snooze and once-a-day rules before showing a toast or the dialog of
 * showUpdateDialog. All state is static and shared between the check thread and the main thread:
 * offer, Play state and uptime gates live in volatile fields, while daily, snooze and seen-version
 * limits live in SharedPreferences.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONObject;

public abstract class UpdateManager {
    private static final String TAG_UPDATE = "UPDATE";
    private static final String PREFS_NAME = "dashforge";
    private static final int INSTALL_APK = 0;               // a package installer
    private static final int INSTALL_PLAY = 1;              // Google Play
    private static final int INSTALL_UNKNOWN = 2;           // anything else or not known

    public static WeakReference activityRef = new WeakReference<>(null);
    /**
     * Starts far below any elapsedRealtime value, so the first call of scheduleBackgroundCheck in
     * a run is never held back here; afterwards it holds the earliest uptime for the next check.
     */
    public static volatile long nextCheckAt = -2305843009213693952L; // SystemClock gate for the background check
    public static volatile int installedVersionCode = -1;  // PackageManager only asked once per run
    public static volatile int installSource = -1;         // -1 not known yet, 0/1/2 APK/Play/other
    public static volatile UpdateInfo pendingUpdate;       // the newest offer
    public static boolean restartPromptShown;              // once per app run
    public static volatile boolean checkRunning;
    public static volatile boolean loadedFromPrefs;        // cached offer restored at most once

    /**
     * Wait times are a full day after any answer, six hours after a timeout, fifteen minutes after
     * no connection or a just-started check, and three days for a persisted snooze.
     */
    private static final long CHECK_INTERVAL_MS = 24L * 3600L * 1000L;
    private static final long CHECK_RETRY_MS = 6L * 3600L * 1000L;
    private static final long OFFLINE_RETRY_MS = 15L * 60L * 1000L;
    private static final long SNOOZE_MS = 3L * 24L * 3600L * 1000L;
    /**
     * Starts with the same far-negative value as nextCheckAt, but it is only compared once
     * playRequested is set.
     */
    public static volatile long lastPlayCheckAt = -2305843009213693952L; // SystemClock of last Play info request
    /**
     * Minimum spacing between Play requests made without the user flag; requests with it set
     * ignore this.
     */
    private static final long PLAY_STALE_MS = 30L * 60L * 1000L;

    public static volatile int playState = -1;             // what Google Play answered last
    private static final int PLAY_NONE = -1;               // not asked yet
    private static final int PLAY_NO_ANSWER = 0;           // asking failed
    private static final int PLAY_NO_OFFER = 1;            // no update waiting there
    private static final int PLAY_OFFERED = 2;             // a newer version is waiting
    private static final int PLAY_DOWNLOADING = 3;         // Play is fetching it in the background
    private static final int PLAY_DOWNLOADED = 4;          // sitting there, waiting for the restart

    // versionCode -> text of its release notes
    public static final int[][] WHATS_NEW_RES = {
        {531, 3898},
        {532, 3897},
        {533, 3896},
        {535, 3895},
        {536, 3894},
        {537, 3893},
        {538, 3892},
        {539, 3891}
    };

    /**
     * Version declined with Later in this run, checked by promptUpdate even without a persisted
     * snooze; 0 means none, since parseManifest never yields a code below 1.
     */
    public static volatile int snoozedVersion;
    /**
     * Last dialog shown by showUpdateDialog or showWhatsNew; promptUpdate holds back while it is
     * still showing. The reference is weak, so a closed activity's dialog can be collected.
     */
    public static WeakReference dialogRef = new WeakReference<>(null);

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Read by scheduleDelayedCheck to space posts 4 s apart; its far-negative start gives the
     * first post no delay, and this class never assigns it.
     */
    public static long lastScheduleAt = -2305843009213693952L;
    /**
     * One shared instance, so removeCallbacks in scheduleDelayedCheck finds and drops an earlier
     * post of it.
     */
    public static final BackgroundTask6 checkRunnable = new BackgroundTask6(13);

    /**
     * Called when Play has an answer about the update's state.
     */
    public static void onPlayStatus(Context actx, int status, int availableCode) {
        // The volatile fields are read once, so the checks below work on one consistent snapshot.
        UpdateInfo info = pendingUpdate;
        int before = playState;
        int next = status;
        // Example: the known offer is 539 and Play reports 538, so this counts as no offer,
        // because only an update at least as new as the manifest's counts. With no known offer,
        // Play's offer is also downgraded this way.
        if (status == PLAY_OFFERED && (info == null || availableCode < info.versionCode)) {
            next = PLAY_NO_OFFER; // nothing newer than the known offer
        }
        // a later "no answer" never deletes an earlier answer mid-download
        if (next == PLAY_NO_ANSWER && (before == PLAY_DOWNLOADED || before == PLAY_DOWNLOADING)) {
            return;
        }
        playState = next;
        // Only transitions are logged, so repeated identical answers don't fill the log.
        if (next != before) {
            String describe;
            switch (next) {
                case PLAY_OFFERED: describe = "offered"; break;
                case PLAY_DOWNLOADING: describe = "downloading"; break;
                case PLAY_DOWNLOADED: describe = "downloaded, waiting for restart to finish"; break;
                case PLAY_NO_OFFER: describe = "no newer version offered"; break;
                default: describe = "no answer";
            }
            DiagnosticLog.log(TAG_UPDATE, "Google Play: " + describe
              + (availableCode > 0 ? " (" + availableCode + ")" : ""));
        }
        // Following starts only on entering the downloading state, so repeated progress answers
        // don't replace the listener each time.
        if (next == PLAY_DOWNLOADING && before != PLAY_DOWNLOADING) {
            // follow the download's progress
            followPlayDownload(actx);
        }
        // A new offer may now pass isUpdateAvailable, so the offer check is queued.
        if (next == PLAY_OFFERED && before != PLAY_OFFERED) {
            scheduleDelayedCheck();
        }
    }

    public static int getInstalledVersionCode(Context actx) {
        // Cached after the first call. A failed lookup caches 0, so later calls return 0 without
        // asking again, and every valid manifest then counts as newer.
        int code = installedVersionCode;
        if (code >= 0) {
            return code;
        }
        try {
            PackageInfo pi = actx.getPackageManager().getPackageInfo(actx.getPackageName(), 0);
            // From API 28 the long code is cast to int, keeping its low 32 bits; older releases
            // use the int field.
            code = Build.VERSION.SDK_INT >= 28 ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Throwable t) {
            code = 0;
        }
        installedVersionCode = code;
        return code;
    }

    public static String getInstallerPackage(Context actx) {
        try {
            // Uses getInstallSourceInfo from API 30 and the older per-package call below that; any
            // exception, such as an unknown package name, gives null.
            if (Build.VERSION.SDK_INT >= 30) {
                return actx.getPackageManager().getInstallSourceInfo(actx.getPackageName())
                  .getInstallingPackageName();
            }
            return actx.getPackageManager().getInstallerPackageName(actx.getPackageName());
        } catch (Throwable t) {
            return null;
        }
    }

    /** Which channel installed this app - decided once per run. */
    public static int getInstallSource(Context actx) {
        int source = installSource;
        // Concurrent first calls may both compute the source, but they reach the same answer from
        // the same installer name.
        if (source < 0) {
            String installer = getInstallerPackage(actx);
            String trimmed = installer == null ? "" : installer.trim();
            if (trimmed.isEmpty()) {
                // adb install and the like: installer not known
                source = INSTALL_UNKNOWN;
            } else if ("com.android.vending".equals(trimmed)) {
                source = INSTALL_PLAY;
            } else if (trimmed.endsWith(".packageinstaller")) {
                source = INSTALL_APK;
            } else {
                source = INSTALL_UNKNOWN;
            }
            installSource = source;
        }
        return source;
    }

    /**
     * Checks at most once a day. Runs in its own thread.
     */
    public static void scheduleBackgroundCheck(Context actx) {
        // Only one check thread runs at a time; this method clears the flag only when the thread
        // cannot be started.
        if (checkRunning) {
            return;
        }
        // The application context outlives activities, and it is what the check thread's task
        // receives.
        Context app = actx.getApplicationContext() != null ? actx.getApplicationContext() : actx;
        if (!isUpdateCheckEnabled(app)) {
            return;
        }
        // The in-memory gate uses uptime, which never jumps when the wall clock is changed.
        long now = SystemClock.elapsedRealtime();
        if (now < nextCheckAt) {
            return;
        }
        // the last answer is younger than a day: wait for the rest of that day
        long prevCheck = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("updLast", 0);
        long now0 = System.currentTimeMillis();
        // The third condition rejects a stored time more than a day in the future, as after a
        // clock set back, and the check then runs. Example: last answer 20 h ago leaves 4 h to
        // wait; 23 h 50 min ago leaves 10 min, which is raised to the 15-minute floor.
        if (prevCheck > 0 && now0 - prevCheck < CHECK_INTERVAL_MS
          && now0 >= prevCheck - CHECK_INTERVAL_MS) {
            long remaining = Math.min(CHECK_INTERVAL_MS,
              prevCheck + CHECK_INTERVAL_MS - now0);
            nextCheckAt = now + Math.max(OFFLINE_RETRY_MS, remaining);
            return;
        }
        checkRunning = true;
        // A provisional 15-minute gate; onCheckResult overwrites it with the interval that fits
        // the answer.
        nextCheckAt = now + OFFLINE_RETRY_MS;
        try {
            new Thread(new BackgroundTask8(app, 12), "update-check").start();
        } catch (Throwable t) {
            checkRunning = false;
        }
    }

    /** Handles the answer of the background check: status 0 = no connection, -1 = timed out, else HTTP. */
    public static void onCheckResult(int status, Context actx, String body) {
        // Statuses 0 and -1 leave updLast untouched, so the persisted one-day gate does not start.
        if (status == 0) {
            nextCheckAt = SystemClock.elapsedRealtime() + OFFLINE_RETRY_MS;
            DiagnosticLog.log(TAG_UPDATE, "check: no connection");
            return;
        }
        if (status == -1) {
            nextCheckAt = SystemClock.elapsedRealtime() + CHECK_RETRY_MS;
            DiagnosticLog.log(TAG_UPDATE, "check: timed out, again in 6 h");
            return;
        }
        // Any HTTP status counts as an answer: the next check waits a day and updLast is stamped
        // even when the body turns out unusable.
        nextCheckAt = SystemClock.elapsedRealtime() + CHECK_INTERVAL_MS;
        actx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("updLast", System.currentTimeMillis()).apply();
        UpdateInfo info;
        // Only a 200 body is parsed; other codes end in the no-usable-answer log below.
        if (status == 200) {
            info = parseManifest(body);
        } else {
            info = null;
        }
        if (info == null) {
            DiagnosticLog.log(TAG_UPDATE, "check: no usable answer (HTTP " + status + ")");
            return;
        }
        // The offer is not newer than the installed version, so both the in-memory offer and the
        // stored body are dropped, leaving loadCachedUpdate nothing to restore.
        if (info.versionCode <= getInstalledVersionCode(actx)) {
            DiagnosticLog.log(TAG_UPDATE, "check: up to date (" + info.versionName + " is the newest)");
            pendingUpdate = null;
            actx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove("updLatest").apply();
            return;
        }
        UpdateInfo previous = pendingUpdate;
        pendingUpdate = info;
        // The raw body is kept, not the parsed object; loadCachedUpdate parses it again in the
        // next run.
        actx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("updLatest", body).apply();
        DiagnosticLog.log(TAG_UPDATE, "check: " + info.versionName + " (" + info.versionCode + ") is out"
          + (getInstallSource(actx) == INSTALL_PLAY ? "; asking Google Play" : ""));
        // another version: Play's earlier answer no longer counts, unless it is downloading
        if ((previous == null || previous.versionCode != info.versionCode)
          && playState != PLAY_DOWNLOADED && playState != PLAY_DOWNLOADING) {
            playState = PLAY_NONE;
        }
        // user=true skips the 30-minute spacing, so Play is asked about this result at once.
        requestPlayUpdateInfo(actx, true);
        scheduleDelayedCheck();
    }

    /**
     * Asks whether the downloaded update should be installed now by a restart.
     */
    public static void showRestartDialog(Activity activity) {
        // The dialog only makes sense once Play reports the update as downloaded, and a finishing
        // activity cannot host it.
        if (activity.isFinishing() || !isDownloaded()) {
            return;
        }
        try {
            // The negative button has no listener and only closes the dialog; a failure to show it
            // is logged, not thrown.
            new AlertDialog.Builder(activity)
              .setTitle(TuneUtil.getStringOrFallback(activity, 3764))
              .setMessage(TuneUtil.getStringOrFallback(activity, 3765))
              .setPositiveButton(TuneUtil.getStringOrFallback(activity, 3766),
                new DialogClickHandler6(activity, 3))
              .setNegativeButton(TuneUtil.getStringOrFallback(activity, 3767), null)
              .show();
        } catch (Throwable t) {
            DiagnosticLog.log(TAG_UPDATE, "restart question not shown: " + t.getClass().getSimpleName());
        }
    }

    /** Starts the update: Google Play's flow, or the APK's address in the browser. */
    public static void startUpdateFlow(Activity activity) {
        UpdateInfo info = pendingUpdate;
        // isUpdateAvailable is false for an unknown install source, so that case always returns
        // here.
        if (info == null || !isUpdateAvailable(activity)) {
            return;
        }
        if (getInstallSource(activity) == INSTALL_PLAY) {
            DiagnosticLog.log(TAG_UPDATE, info.versionName + ": starting Google Play's update");
            // The progress listener is registered before the flow starts, so the download the flow
            // triggers is followed.
            followPlayDownload(activity.getApplicationContext() != null
              ? activity.getApplicationContext() : activity);
            CallbackHub cancel = new CallbackHub(20, activity);
            try {
                InAppUpdateHelper man = PermissionHelper.getInstance(activity);
                Task2 task = man.requestUpdateInfo2();
                TaggedCallback starter = new TaggedCallback(activity, man, cancel);
                // success and failure listeners on Play's answer, run on the main thread
                Executor mainThread = MainThread.mainHandler::post;
                CallbackDispatcher successListener = new CallbackDispatcher(mainThread, starter);
                task.handler.addListener(successListener);
                if (task.isComplete()) task.handler.notifyListeners(task);
                CallbackHub onFailure = new CallbackHub(2, cancel);
                CallbackDispatcher failureListener = new CallbackDispatcher(mainThread, onFailure);
                task.handler.addListener(failureListener);
                if (task.isComplete()) task.handler.notifyListeners(task);
            } catch (Throwable t) {
                DiagnosticLog.log(TAG_UPDATE, "Play: flow not started (" + t.getClass().getSimpleName() + ")");
                // An exception while building the request is logged and reported through the same
                // cancel object that the failure listener wraps.
                cancel.postRefresh(0, 0);
            }
        } else if (getInstallSource(activity) == INSTALL_APK
          && info.apkUrl != null
          && isValidApkUrl((String) info.apkUrl, (String) info.versionName)) {
            DiagnosticLog.log(TAG_UPDATE, info.versionName + ": opening the APK's address in the browser");
            // only an address on the official release host and only together with
            // its version, so a manipulated manifest cannot point the user's browser
            // anywhere
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse((String) info.apkUrl));
                // BROWSABLE limits resolution to activities that declare they can be opened from a
                // web link.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(intent);
            } catch (Throwable t) {
                // If no activity can handle the address, a toast appears instead of the exception
                // escaping.
                Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 3761), Toast.LENGTH_LONG).show();
            }
        }
    }

    public static boolean isValidApkUrl(String url, String versionName) {
        // Requires an exact match with the fixed release address built from versionName. Example:
        // for versionName 5.4 it must end in App-5.4.apk, and a different host, path or version
        // fails, as does null.
        return url != null && url.equals("https://releases.example/download/App-" + versionName + ".apk");
    }

    public static String describeUpdateState(Context actx) {
        UpdateInfo info = pendingUpdate;
        long last = DashPrefs.dashPrefs(actx).getLong("updLast", 0);
        // getInstallerPackage is printed raw, so an unknown installer appears as null.
        String head = "Updates: installed by " + getInstallerPackage(actx)
          + (getInstallSource(actx) == INSTALL_PLAY ? " (Google Play's in-app updates)" : "")
          + " \u00b7 check " + (actx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("updCheck", true) ? "on" : "off")
          + " \u00b7 last answer " + (last > 0 ? new Date(last).toString() : "never")
          + " \u00b7 newer: " + (info == null ? "none known" : info.versionName + " (" + info.versionCode + ")")
          + " \u00b7 Play: ";
        int state = playState;
        return head + (state == PLAY_DOWNLOADED ? "downloaded, waiting for restart to finish"
                : state == PLAY_DOWNLOADING ? "downloading"
                : state == PLAY_OFFERED ? "offered"
                : state == PLAY_NO_OFFER ? "no newer version offered"
                : "no answer");
    }

    public static Activity getForegroundActivity() {
        // A cleared reference or a finishing activity both give null, so callers never receive an
        // activity that is closing.
        Activity activity = (Activity) activityRef.get();
        return (activity != null && !activity.isFinishing()) ? activity : null;
    }

    /**
     * Asks Google Play for the update's state; the answer arrives on the main
     * thread. Once asked, Play is asked again only while an offer or a download
     * is known, and then at most every 30 minutes unless {@code user} is set.
     */
    public static void requestPlayUpdateInfo(Context actx, boolean user) {
        if (getInstallSource(actx) != INSTALL_PLAY) {
            return;
        }
        if (playRequested && pendingUpdate == null && playState != PLAY_DOWNLOADING) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Example: a call without the user flag 10 min after the last request is skipped; after 31
        // min Play is asked again.
        if (!user && playRequested && now - lastPlayCheckAt < PLAY_STALE_MS) {
            return;
        }
        // Stamped before asking, so a request that fails still counts for both the spacing and the
        // first-request rule.
        lastPlayCheckAt = now;
        playRequested = true;
        // One messenger serves both listeners and the exception path, which reports PLAY_NO_ANSWER
        // through it.
        ToastMessenger status = new ToastMessenger(actx, 2);
        try {
            Task2 task = PermissionHelper.getInstance(actx).requestUpdateInfo2();
            UpdateResultHandler onSuccess = new UpdateResultHandler(status);
            Executor mainThread = MainThread.mainHandler::post;
            CallbackDispatcher successListener = new CallbackDispatcher(mainThread, (Callback2) onSuccess);
            task.handler.addListener(successListener);
            if (task.isComplete()) task.handler.notifyListeners(task);
            UpdateResultHandler onFailure = new UpdateResultHandler(status);
            CallbackDispatcher failureListener = new CallbackDispatcher(mainThread, (ErrorCallback) onFailure);
            task.handler.addListener(failureListener);
            if (task.isComplete()) task.handler.notifyListeners(task);
        } catch (Throwable t) {
            DiagnosticLog.log(TAG_UPDATE, "Play: no update info (" + t.getClass().getSimpleName() + ")");
            status.postUpdate(PLAY_NO_ANSWER, 0);
        }
    }

    public static boolean isUpdateCheckEnabled(Context actx) {
        // The check stays on while the key has never been written.
        return DashPrefs.dashPrefs(actx).getBoolean("updCheck", true);
    }

    /** Whether a newer version can be offered on this device's channel. */
    public static boolean isUpdateAvailable(Context actx) {
        UpdateInfo info = pendingUpdate;
        if (info == null || !DashPrefs.dashPrefs(actx).getBoolean("updCheck", true)
          || info.versionCode <= getInstalledVersionCode(actx)) {
            return false;
        }
        int src = getInstallSource(actx);
        // Play installs need Play's own confirmation in PLAY_OFFERED, so a running or finished
        // download makes this false. APK installs need the validated address, and unknown installs
        // never qualify.
        if (src == INSTALL_PLAY ? playState == PLAY_OFFERED
          : src == INSTALL_APK && info.apkUrl != null) {
            return true;
        }
        return false;
    }

    /** Loads the offer remembered from the last check, once per run. */
    public static void loadCachedUpdate(Context actx) {
        // The flag is set before reading, so a failed or stale load is not retried in this run.
        if (loadedFromPrefs) {
            return;
        }
        loadedFromPrefs = true;
        UpdateInfo info = parseManifest(DashPrefs.dashPrefs(actx).getString("updLatest", null));
        if (info != null && info.versionCode > getInstalledVersionCode(actx)) {
            pendingUpdate = info;
            return;
        }
        // A missing, invalid or no-longer-newer body is removed, so later runs skip it.
        DashPrefs.dashPrefs(actx).edit().remove("updLatest").apply();
    }

    /** Reads the update manifest; null if it is missing or not valid. */
    public static UpdateInfo parseManifest(String json) {
        // Null and bodies longer than 65536 characters give null without being parsed.
        if (json != null && json.length() <= 65536) {
            try {
                JSONObject root = new JSONObject(json);
                Object nameValue = root.opt("versionName");
                Object codeValue = root.opt("versionCode");
                if (nameValue instanceof String) {
                    String versionName = ((String) nameValue).trim();
                    // versionCode must be a JSON integer: 540 passes, while 540.0 or the string
                    // "540" fail.
                    if (codeValue instanceof Integer || codeValue instanceof Long) {
                        long code = ((Number) codeValue).longValue();
                        // versionName must start with a digit and have at most 32 letters, digits,
                        // dots and hyphens, and the code must fit a positive int. Example:
                        // {versionName 5.4, versionCode 540} alone gives empty notes and no apk
                        // address.
                        if (versionName.matches("[0-9][0-9A-Za-z.\\-]{0,31}") && code > 0L && code <= 2147483647L) {
                            Map notes = new LinkedHashMap<>();
                            JSONObject notesJson = root.optJSONObject("notes");
                            if (notesJson != null) {
                                Iterator<String> keys = notesJson.keys();
                                while (keys.hasNext()) {
                                    String lang = keys.next();
                                    Object text = notesJson.opt(lang);
                                    // Language keys such as en or de-AT are accepted. Other keys,
                                    // non-string texts and texts empty after trimming are skipped,
                                    // and longer texts are cut to 4000 characters plus an
                                    // ellipsis.
                                    if (text instanceof String && lang.matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*")) {
                                        String trimmed = ((String) text).trim();
                                        if (trimmed.length() > 4000) {
                                            trimmed = trimmed.substring(0, 4000) + "\u2026";
                                        }
                                        if (!trimmed.isEmpty()) {
                                            notes.put(lang, trimmed);
                                        }
                                    }
                                }
                            }
                            String apk = root.optString("apk", "").trim();
                            // The address is kept only if it matches the release address for this
                            // very versionName; otherwise it is null, which shuts the APK channel
                            // in isUpdateAvailable.
                            String apkUrl = !isValidApkUrl(apk, versionName) ? null : apk;
                            // validated, the results are not kept
                            root.optString("apkSha256", "").trim().toLowerCase(Locale.US).matches("[0-9a-f]{64}");
                            root.optString("released", "").trim().matches("\\d{4}-\\d{2}-\\d{2}");
                            UpdateInfo info = new UpdateInfo();
                            info.versionName = versionName;
                            info.versionCode = (int) code;
                            info.notes = notes;
                            info.apkUrl = apkUrl;
                            return info;
                        }
                    }
                }
            } catch (Throwable t) {
            }
        }
        // Every rejected field and any JSON error end here.
        return null;
    }

    /**
     * Offers the known update in the foreground activity, unless it is snoozed
     * or was already offered today.
     */
    public static void promptUpdate() {
        Activity activity = getForegroundActivity();
        UpdateInfo info = pendingUpdate;
        if (activity == null || info == null) {
            return;
        }
        // A dialog still on screen blocks a second one.
        Dialog open = (Dialog) dialogRef.get();
        if (open != null && open.isShowing()) {
            return;
        }
        // SyncUtil.isExpired() is the same gate snoozeUpdate checks before it persists a snooze,
        // and while it is false no offer appears. snoozedVersion covers a Later pressed in this
        // run.
        if (!isUpdateAvailable(activity) || !SyncUtil.isExpired()
          || info.versionCode == snoozedVersion) {
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // A persisted snooze counts only for the same version while its end is still ahead and at
        // most 3 days away; a larger gap, as after a clock set back, is ignored.
        if (info.versionCode == prefs.getInt("updSnoozeVc", 0)
          && now < prefs.getLong("updSnoozeUntil", 0)
          && prefs.getLong("updSnoozeUntil", 0) - now <= SNOOZE_MS) {
            return;
        }
        // at most one appearance per version and day
        if (info.versionCode == prefs.getInt("updPromptVc", 0)
          && now - prefs.getLong("updPromptAt", 0) < CHECK_INTERVAL_MS
          && now >= prefs.getLong("updPromptAt", 0) - CHECK_INTERVAL_MS) {
            return;
        }
        // The stamp is written before showing, so an offer that then fails to appear still uses up
        // the day. Example: offered at 09:00, the same version is held back until 09:00 the next
        // day; a stamp more than a day ahead is ignored.
        prefs.edit().putInt("updPromptVc", info.versionCode).putLong("updPromptAt", now).apply();
        // role 2 or a busy device: a toast instead of a dialog
        boolean asToast = DashPrefs.dashPrefs(activity).getInt("role", 0) == 2
          || SyncUtil.shouldSampleLoad();
        if (asToast) {
            DiagnosticLog.log(TAG_UPDATE, info.versionName + " offered as a toast (engine may be running / HUD device)");
            Toast.makeText(activity, TuneUtil.formatText(activity, 3760, (String) info.versionName),
              Toast.LENGTH_LONG).show();
            return;
        }
        DiagnosticLog.log(TAG_UPDATE, info.versionName + " offered");
        showUpdateDialog(activity);
    }

    /** Posts the offer check, at most every 4 seconds. */
    public static void scheduleDelayedCheck() {
        // Removing the earlier post first collapses repeated calls into one pending run. Example:
        // lastScheduleAt 1 s back gives a 3 s delay, and 4 s or more gives none.
        Handler handler = mainHandler;
        BackgroundTask6 task = checkRunnable;
        handler.removeCallbacks(task);
        handler.postDelayed(task, Math.max(0L, 4000L - (SystemClock.elapsedRealtime() - lastScheduleAt)));
    }

    public static boolean isDownloaded() {
        return playState == PLAY_DOWNLOADED;
    }

    /**
     * Offer dialog: the release notes in the app's language, in English or a
     * general text otherwise.
     */
    public static void showUpdateDialog(Activity activity) {
        UpdateInfo info = pendingUpdate;
        if (activity.isFinishing() || info == null) {
            return;
        }
        boolean play = getInstallSource(activity) == INSTALL_PLAY;
        boolean available = isUpdateAvailable(activity);
        String lang = LocaleManager.getSavedLanguage(activity);
        LinkedHashMap notesByLanguage = (LinkedHashMap) info.notes;
        if (lang == null) {
            lang = "";
        }
        // Notes are looked up by the exact tag, then the part before the first hyphen, then en,
        // then a generic text. Example: de-AT tries de-AT, de and en. An empty language skips the
        // exact lookup.
        String notes = lang.isEmpty()
          ? null : (String) notesByLanguage.get(lang);
        int baseEnd = lang.indexOf('-');
        if (notes == null && baseEnd > 0) {
            notes = (String) notesByLanguage.get(lang.substring(0, baseEnd));
        }
        if (notes == null) {
            notes = (String) notesByLanguage.get("en");
        }
        if (notes == null) {
            notes = "";
        }
        StringBuilder body = new StringBuilder(
          notes.isEmpty() ? TuneUtil.getStringOrFallback(activity, 3753) : notes);
        // An available update adds a hint chosen by channel, Play or not. A running Play download
        // adds a note with the version name instead.
        if (available) {
            body.append("\n\n").append(TuneUtil.getStringOrFallback(activity,
              play ? 3754 : 3755));
        } else if (playState == PLAY_DOWNLOADING) {
            body.append("\n\n").append(TuneUtil.formatText(activity, 3769, (String) info.versionName));
        }
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
              .setTitle(TuneUtil.formatText(activity, 3752, (String) info.versionName))
              .setMessage(body.toString());
            // Action, Later and cancel handling are attached only when an update can be started;
            // otherwise there is a single close button.
            if (available) {
                dialog.setPositiveButton(TuneUtil.getStringOrFallback(activity,
                    getInstallSource(activity) == INSTALL_PLAY ? 3756 : 3757),
                  new DialogClickHandler6(activity, 2));
                dialog.setNegativeButton(TuneUtil.getStringOrFallback(activity, 3758), new DialogClickListener2(26, activity, info, false));
                dialog.setOnCancelListener(new UpdateCancelListener(activity, info));
            } else {
                dialog.setPositiveButton(TuneUtil.getStringOrFallback(activity, 3759), null);
            }
            Dialog realdialog = dialog.show();
            // Stored so promptUpdate does not stack a second dialog on this one.
            dialogRef = new WeakReference(realdialog);
            TextView message = realdialog == null ? null : (TextView) realdialog.findViewById(android.R.id.message);
            if (message != null) {
                // plain, selectable text without links
                message.setAutoLinkMask(0);
                message.setLinksClickable(false);
                message.setTextIsSelectable(true);
                if (Build.VERSION.SDK_INT >= 26) {
                    ReceiverUtils.disableTextClassifier(message);
                }
            }
        } catch (Throwable t) {
            DiagnosticLog.log(TAG_UPDATE, "offer not shown: " + t.getClass().getSimpleName());
        }
    }

    /** "Later": remembers the version for 3 days and writes it to the log. */
    public static void snoozeUpdate(Context actx, UpdateInfo info) {
        // Set before the clock check, so Later always holds for the rest of this run.
        snoozedVersion = info.versionCode;
        if (!SyncUtil.isExpired()) {
            // no trusted clock yet: snoozed for this run only
            DiagnosticLog.log(TAG_UPDATE, info.versionName + ": later (no clock yet: this run)");
            return;
        }
        // The snooze ends at now plus 3 days; promptUpdate ignores it once that time has passed,
        // or if it lies more than 3 days ahead.
        actx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
          .putInt("updSnoozeVc", info.versionCode)
          .putLong("updSnoozeUntil", System.currentTimeMillis() + SNOOZE_MS)
          .apply();
        DiagnosticLog.log(TAG_UPDATE, info.versionName + ": later (3 days)");
    }

    /** After an upgrade: shows what's new once per version, two seconds later.
     * A first install only records the version. */
    public static void showWhatsNewIfUpgraded(DashActivity activity) {
        // One attempt per run, whether or not anything is shown.
        if (restartPromptShown) {
            return;
        }
        restartPromptShown = true;
        Context actx = activity.getApplicationContext() != null
          ? activity.getApplicationContext() : activity;
        int current = getInstalledVersionCode(actx);
        // Both stay 0 if the package lookup fails, and the condition below then treats the run as
        // an upgrade.
        long firstInstall = 0, lastUpdate = 0;
        try {
            android.content.pm.PackageInfo pi = actx.getPackageManager()
              .getPackageInfo(actx.getPackageName(), 0);
            firstInstall = pi.firstInstallTime;
            lastUpdate = pi.lastUpdateTime;
        } catch (Throwable t) {
        }

        int lastSeen = DashPrefs.dashPrefs(actx).getInt("updSeenVc", 0);
        // an upgrade (not the first install) whose notes were not shown yet
        int showNum = 0;
        // Example: seen 538, installed 539 and install and update times differ, so the notes are
        // shown. A fresh install has equal times and only records 539. After a downgrade, lastSeen
        // exceeds current, so nothing is shown and current is recorded.
        if (current > 0 && lastSeen != current
          && lastSeen <= current
          && (firstInstall <= 0 || firstInstall != lastUpdate)) {
            showNum = current;
        }
        if (showNum != 0) {
            // This path does not write updSeenVc itself; the delayed task receives the version
            // whose notes it shows.
            UiTask r = new UiTask(actx, showNum, 5);
            mainHandler.postDelayed(r, 2000);
        } else if (lastSeen != current && current > 0) {
            actx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
              .putInt("updSeenVc", current).apply();
        }
    }

    /** versionCode -> text id of its release notes, -1 if there is none. */
    public static int lookupResourceId(int versionCode) {
        // A linear scan of the small table; the first matching row wins.
        for (int i = 0; i < WHATS_NEW_RES.length; i++) {
            if (WHATS_NEW_RES[i][0] == versionCode) {
                return WHATS_NEW_RES[i][1];
            }
        }
        return -1;
    }

    /** Shows the release notes of the installed version. */
    public static void showWhatsNew(Activity activity) {
        int resId = lookupResourceId(getInstalledVersionCode(activity));
        // Only versions with a row in WHATS_NEW_RES get a dialog.
        if (activity.isFinishing() || resId < 0) {
            return;
        }
        try {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
              .setTitle(TuneUtil.formatText(activity, 3772, DashForgeUtils.getAppVersionName(activity)))
              .setMessage(TuneUtil.getStringOrFallback(activity, resId));
            String okText = TuneUtil.getStringOrFallback(activity, 3759);
            Dialog realdialog = dialog.setPositiveButton(okText, null).show();
            // This dialog shares dialogRef with the offer dialog, so promptUpdate waits while it
            // is open.
            dialogRef = new WeakReference(realdialog);
            TextView message = realdialog == null ? null : (TextView) realdialog.findViewById(android.R.id.message);
            if (message != null) {
                // plain, selectable text without links
                message.setAutoLinkMask(0);
                message.setLinksClickable(false);
                message.setTextIsSelectable(true);
                if (Build.VERSION.SDK_INT >= 26) {
                    ReceiverUtils.disableTextClassifier(message);
                }
            }
        } catch (Throwable t) {
            DiagnosticLog.log(TAG_UPDATE, "What's new not shown: " + t.getClass().getSimpleName());
        }
    }

    /**
     * Set by the first attempt of requestPlayUpdateInfo, even one that fails.
     */
    public static volatile boolean playRequested;          // Play asked in this run

    /**
     * Follows the progress of Play's download; an earlier listener is removed first.
     */
    public static void followPlayDownload(Context actx) {
        ToastMessenger progress = new ToastMessenger(actx, 1);
        // Locking on the helper class stops concurrent calls from both swapping the stored
        // listener. The previous listener is removed before the new one is added, so this method
        // keeps at most one registered.
        synchronized (InAppUpdateHelper.class) {
            try {
                InAppUpdateHelper man = PermissionHelper.getInstance(actx);
                ValueHolder previous = PermissionHelper.registry;
                if (previous != null) {
                    man.removeListener(previous);
                }
                PermissionHelper.registry = new ValueHolder(progress);
                man.addListener(PermissionHelper.registry);
            } catch (Throwable t) {
                DiagnosticLog.log(TAG_UPDATE, "Play: can't follow the download (" + t.getClass().getSimpleName() + ")");
            }
        }
    }
}
