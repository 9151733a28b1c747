/*
 * Runs a four-step setup screen (Connect, Your files, Verify, Done) and rebuilds its whole view
 * tree from the current state each time render() runs. currentStep() works out how far the wizard
 * has got from the ECU link, the setup key, the loaded definition and the stored verification
 * records. render() then picks the step to show, fills the fixed body panel and the scrolling
 * details panel, and queues background work on one single-thread executor whenever the tune name
 * or setup key changes. Background results come back through static helpers such as
 * applyLoadResult, which copy them into fields and call render() again. While a SetupRun is held
 * in runner, most controls are disabled and Back asks to stop it; the session log folder is opened
 * or reused in onCreate and detached in onDestroy.
 */
package cc.mibevo.dashforge;

import android.content.Context;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActionClickListener4;
import unnamed.ActionTask;
import unnamed.TuneUtil;
import unnamed.BinaryMessage;
import unnamed.ByteEntrySource;
import unnamed.CallbackHub;
import unnamed.ChecklistState;
import unnamed.ClickHandler;
import unnamed.ClickHandler2;
import unnamed.Utils;
import unnamed.ByteText;
import unnamed.DashEntry;
import unnamed.DashForgeUtils;
import unnamed.DashPrefs;
import unnamed.DashStore;
import unnamed.DispatchTask2;
import unnamed.DiagnosticLog;
import unnamed.DialogClickListener;
import unnamed.DisplayLog;
import unnamed.EcuConnection;
import unnamed.EcuLinkManager;
import unnamed.EventRecord;
import unnamed.FlagHolder;
import unnamed.FileItem;
import unnamed.FileScanHelper;
import unnamed.FileScanner;
import unnamed.ForgeBaseActivity;
import unnamed.FrameRenderTask;
import unnamed.CrankingSettingsHolder;
import unnamed.TaggedCallback;
import unnamed.LabeledValue;
import unnamed.PickLoader;
import unnamed.LocaleManager;
import unnamed.MultiCallback;
import unnamed.PermissionHelper;
import unnamed.PickerCallback;
import unnamed.SetupRunTask;
import unnamed.ScanResults;
import unnamed.TaskRunner2;
import unnamed.SettingsSummary;
import unnamed.SetupActionListener;
import unnamed.SetupClickListener;
import unnamed.SetupClickListener3;
import unnamed.SetupConfirmListener;
import unnamed.SetupDialogListener;
import unnamed.SetupImporter;
import unnamed.SetupPoller;
import unnamed.PackageRecord;
import unnamed.SetupClickListener2;
import unnamed.SetupRun;
import unnamed.SetupSession;
import unnamed.SignatureVerifier;
import unnamed.SplitActionRow;
import unnamed.StageResult;
import unnamed.TuneCellValue;
import unnamed.SupportBundle;
import unnamed.SyncUtil;
import unnamed.TuneController2;
import unnamed.EcuConfig;
import unnamed.SettingsProfile;
import unnamed.ListReader;
import unnamed.TuneStore;
import unnamed.TuneUtils;
import unnamed.LogEntry3;
import unnamed.UsbDeviceInfo;
import unnamed.VerifyRecords;

/**
 * Setup wizard: Connect, Your files, Verify, Done.
 */
public class SetupActivity extends ForgeBaseActivity {

    /** True while this screen is in the foreground. */
    public static volatile boolean isResumed;
    /**
     * English step titles indexed by the step number 0 to 3 that currentStep() returns; they are
     * used for log lines and for the status key built in render(), while the visible labels come
     * from TuneUtil strings.
     */
    public static final String[] STEP_TITLES = {"Connect", "Your files", "Verify", "Done"};
    /**
     * Prefix symbols for the four step-bar labels, using the same index as STEP_TITLES.
     */
    public static final String[] STEP_NUMBERS = {"\u2460", "\u2461", "\u2462", "\u2463"};
    public static final Set openSessions = Collections.synchronizedSet(new HashSet<>());
    /**
     * Progress symbols; statusSymbol shows the first one for a stage whose value is 1, which is
     * the state renderVerifyStep treats as still running.
     */
    public static final String[] SPINNER_FRAMES = {"\u25d0", "\u25d3", "\u25d1", "\u25d2"};
    /**
     * Name of the tune file from the last load result; it is shown together with tuneDefinition
     * once that load succeeded.
     */
    public String tuneName;
    /**
     * Parsed tune from the last load whose check reported no error. A non-null value means a tune
     * is ready to be compared during a run, and startRun passes it to SetupRun.
     */
    public SettingsProfile tuneDefinition;
    /**
     * Error text from the last tune check; non-null makes the tune card red and adds the help
     * button on the file step.
     */
    public String tuneLoadError;
    public String tuneWarning;
    /**
     * Wall-clock time of the last successful tune load, handed to SetupRun with the tune bytes.
     */
    public long loadedAt;
    /**
     * File name of an include that came inside an archive but matched nothing; when set,
     * renderFileStep offers one button for each include the definition needs.
     */
    public String iniName;
    public byte[] iniBytes;
    /**
     * elapsedRealtime at which a link attempt started; a positive value makes the Connect step
     * show elapsed time and makes updateRunProgress re-render while no run exists.
     */
    public long connectStartedAt;
    public boolean connectFailed;
    /**
     * Set when starting a link failed, so the Connect step lists nearby devices and permission
     * prompts in the details panel.
     */
    public boolean showDeviceList;
    /**
     * Tune name for which lastVerify was last looked up; render() compares it with
     * currentTuneName() and reloads the verify record when they differ, and applyLoadResult clears
     * it to force that reload.
     */
    public String lastDeviceKey;
    /**
     * Stored verify record for lastDeviceKey; isLastTuneVerified matches its title against the
     * setup key and its subtitle against the pending device name.
     */
    public LogEntry3 lastVerify;
    public boolean lastVerifyChecked;
    /**
     * Stop currently shown on the Verify step, or null. Its status and retryCount select button
     * actions through actionLabel, and enabled marks it as blocking.
     */
    public PackageRecord problem;
    /**
     * Set from the autorun intent extra. tryAdvance clears it the first time its conditions hold,
     * so an automatic start is attempted at most once per opening.
     */
    public boolean autoRun;
    public boolean recordsReady;
    /**
     * Log of this setup session, opened or reused in onCreate; the logging helpers skip their work
     * when it is null.
     */
    public DisplayLog sessionLog;
    public Button primaryButton;
    public Button secondaryButton;
    /**
     * Asks onResume to drop the last scan result and scan again; deferredRefresh records that the
     * rescan had to wait for a running scan.
     */
    public boolean needsRefresh;
    public boolean deferredRefresh;
    /**
     * Last step, stop and progress summary that render() posted; it stops the same summary from
     * being posted twice in a row.
     */
    public String pendingStatus;
    /** Setup key of the last INI fetch from the ECU, and how many fetches it has had (at most two). */
    public String pendingNote;
    public int extraCount;
    /** Set once a silent connect has had its one retry with the other protocol. */
    public boolean connectInProgress;
    /**
     * Lower-cased names of the include files packed under the fw/inc assets, built once on first
     * need by renderFileStep.
     */
    public HashSet bundledIncludes;
    public boolean linkPromptShown;
    /**
     * Result of the last file scan for scannedKey; scanRunning is true while a scan task is queued
     * or running, and requestScan will not start another.
     */
    public ScanResults scanResult;
    public String scannedKey;
    public boolean scanRunning;
    public String scanNote;
    public int scanCount;
    /**
     * Handle of an INI fetch in progress. Setting its flag to true cancels it, which
     * loadTuneFiles, onBackPressed and onDestroy do before dropping the reference.
     */
    public FlagHolder iniLoader;
    public LinearLayout stepBar;
    /**
     * body holds the step's headline and main buttons; details sits inside scroller and takes the
     * remaining height. Both are cleared and refilled on every render().
     */
    public LinearLayout body;
    public LinearLayout details;
    /**
     * Tune key whose Done step has already closed the session log, so renderDoneStep does that
     * only once per key.
     */
    public String doneKey;
    public ScrollView scroller;
    /**
     * Off-screen drawing test in progress, if any; stopRenderTest detaches it and frees its
     * bitmap.
     */
    public FrameRenderTask renderTest;
    /**
     * Dashboards listed lazily by addFindFilesRow and kept for later renders.
     */
    public List dashboards;
    /**
     * Dashboards still in a display speed test, or null when no test runs; speedTestIndex points
     * at the current one.
     */
    public ArrayList speedTestRows;
    public boolean detailsShown;
    public int speedTestIndex;
    /**
     * Set when the user chooses their own INI over the one from the ECU; isMissingTune then
     * reports a missing definition unless the tune name is user-prefixed.
     */
    public boolean ownIni;
    public TextView speedLine;
    public boolean destroyed;
    /**
     * Run in progress, or null. startRun assigns the same object to pastRunner, which keeps the
     * last run's stage states and captured texts for showSettingsDump and for a pinned stop.
     */
    public SetupRun runner;
    public SetupRun pastRunner;
    /**
     * Setup key whose loaded files are current. render() starts a fresh load when the live key
     * differs and nothing is busy, and applyLoadResult stores the key it was given.
     */
    public String loadedSetupKey;
    public TextView runStatusLine;
    /**
     * True while files are being loaded; render() disables the step bar and toolbar buttons, and
     * startRun and pickFiles refuse to begin.
     */
    public boolean busy;
    public TextView runClock;
    public ProgressBar runProgress;
    /**
     * INI bytes from the last load result, with tuneSource naming where they came from, tuneInfo
     * its parsed summary and tuneIssue any problem found in it.
     */
    public byte[] iniData;
    public Button stopButton;
    public String tuneSource;
    public SettingsSummary tuneInfo;
    /**
     * Cleared together with the other loaded state when the setup key changes.
     */
    public int runTick;
    public String tuneIssue;
    public byte[] tuneBytes;
    /**
     * Main-thread handler for the redraw, clock, hint and watchdog pollers.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor, so scans, loads and record lookups run one at a time in the order
     * they were submitted. It is shut down in onDestroy.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * One label for each step in the step bar, created in onCreate and restyled by every render().
     */
    public final TextView[] stepLabels = new TextView[4];
    public int selectedStep = -1; // -1 = show where the wizard is
    public String statusNote = "";
    public String busyText = "";
    /**
     * Files already supplied for the current setup, keyed by name. applyLoadResult merges into it,
     * renderFileStep uses it to mark an include as supplied, and loadTuneFiles hands a copy to the
     * loader.
     */
    public final LinkedHashMap settingsByName = new LinkedHashMap<>();
    /**
     * Notes from the last load result, shown one per line in the file step's details.
     */
    public final ArrayList warnings = new ArrayList<>();
    /**
     * Four pollers that share one class and differ in mode. The redraw poller is posted in
     * onCreate and removed in onDestroy, the clock and hint pollers are reposted by render() while
     * idle, and the watchdog is posted 250 ms after a run starts.
     */
    public final SetupPoller periodicRedraw = new SetupPoller(this, 4);
    public int lastStep = -1;
    public final SetupPoller hintRefresher = new SetupPoller(this, 0);
    public final SetupPoller clockTicker = new SetupPoller(this, 1);
    public final ArrayList runningLines = new ArrayList<>();
    public final SetupPoller watchdog = new SetupPoller(this, 5);
    /**
     * Listener handed to every SetupRun and to the file picker so their results come back to this
     * screen.
     */
    public final SetupImporter runListener = new SetupImporter(this);

    /**
     * Joins the strings with "; ". The separator is added only when something is already written,
     * so ["a", "b"] gives "a; b", an empty list gives "", and ["", "b"] gives just "b".
     */
    public static String joinNames(ArrayList lines) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            if (builder.length() > 0) {
                builder.append("; ");
            }
            builder.append(line);
        }
        return builder.toString();
    }

    /**
     * Builds a list such as "x.msq (MSQ), y.zip (zip)", where each file's label is followed by a
     * kind taken from its size field. Kinds 1, 2 and 4 use fileTypeName, kind 3 and all other
     * values use their own localized strings.
     */
    public static String describeFiles(SetupActivity activity, ArrayList files) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < files.size(); i++) {
            BinaryMessage file = (BinaryMessage) files.get(i);
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(file.label);
            builder.append(" (");
            int type = file.size;
            String label;
            if (type == 1 || type == 2) {
                label = fileTypeName(type);
            } else if (type == 3) {
                label = TuneUtil.get(activity, 2871);
            } else if (type == 4) {
                label = fileTypeName(type);
            } else {
                label = TuneUtil.get(activity, 2872);
            }
            builder.append(label);
            builder.append(')');
        }
        return builder.toString();
    }

    /**
     * Applies a finished load on the UI thread. busy is cleared even when the screen is gone, but
     * after destroy nothing else is touched. Warnings are replaced, while supplied files are
     * merged into settingsByName.
     */
    public static void applyLoadResult(SetupActivity activity, StageResult result, String key) {
        ArrayList warnings = activity.warnings;
        activity.busy = false;
        if (activity.destroyed) {
            return;
        }
        activity.loadedSetupKey = key;
        warnings.clear();
        warnings.addAll(result.steps);
        activity.settingsByName.putAll((LinkedHashMap) result.extras);
        byte[] archive = (byte[]) result.unmatchedIncBytes;
        // Only a result that carries unmatched include bytes replaces iniName and iniBytes, so an
        // earlier archive survives a later load without one.
        if (archive != null) {
            activity.iniName = result.unmatchedInc;
            activity.iniBytes = archive;
        }
        SettingsSummary summary = (SettingsSummary) result.definition;
        if (summary != null) {
            activity.iniData = (byte[]) result.iniBytes;
            activity.tuneSource = result.summary;
            activity.tuneInfo = summary;
            String issue = summary.name;
            // The summary's own name takes priority as the issue text; if it is null the result's
            // tip is shown, which may itself be null.
            activity.tuneIssue = issue == null ? result.tip : issue;
            // A definition that passed is installed, so the link is restarted with it. The connect
            // clock restarts and lastDeviceKey is cleared so the next render reloads the verify
            // record for the tune name.
            if (result.passed) {
                DiagnosticLog.log("SETUP", "definition installed from " + activity.tuneSource + " \u2014 relinking with it");
                TuneUtils.relink();
                activity.connectStartedAt = SystemClock.elapsedRealtime();
                activity.lastDeviceKey = null;
            }
        }
        CrankingSettingsHolder tuneLoad = (CrankingSettingsHolder) result.msqCheck;
        // The tune part is present only when an MSQ was checked. With no error the parsed tune is
        // kept and any stop is cleared; with an error the old tune and bytes are dropped, so
        // canVerify and the Verify step no longer count them.
        if (tuneLoad != null) {
            String error = activity.tuneLoadError = (String) tuneLoad.primary;
            activity.tuneWarning = (String) tuneLoad.secondary;
            activity.tuneName = result.hint;
            if (error == null) {
                activity.tuneDefinition = (SettingsProfile) tuneLoad.tertiary;
                activity.tuneBytes = (byte[]) result.msqBytes;
                activity.loadedAt = System.currentTimeMillis();
                activity.problem = null;
            } else {
                activity.tuneDefinition = null;
                activity.tuneBytes = null;
            }
        }
        activity.render();
    }

    /**
     * Ignored while a run exists. Otherwise it offers to act on the given key through
     * SetupClickListener2 mode 0; the message names the current setup key.
     */
    public static void showErrorDialog(SetupActivity activity, String key) {
        if (activity.runner != null) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle(TuneUtil.get(activity, 2919))
                .setMessage(TuneUtil.format(activity, 2920, activity.currentSetupKey()))
                .setPositiveButton(TuneUtil.get(activity, 2914), new SetupClickListener2(activity, key, 0))
                .setNegativeButton(TuneUtil.get(activity, 2923), null).show();
    }

    /**
     * Opens the support export for the session log only when no run is in progress.
     */
    public static void sendSupportEmail(SetupActivity activity) {
        if (activity.runner == null) {
            activity.logEvent("tap: Send details to support");
            SupportBundle.showExportDialog(activity, "setup", activity.sessionLog);
        }
    }

    /**
     * Switches to the user's own INI. Setting ownIni makes isMissingTune true unless the tune name
     * is user-prefixed, so the file step asks for an INI. A SetupSession task with mode 2 is
     * queued for the current key.
     */
    public static void useOwnIni(SetupActivity activity) {
        if (activity.runner == null) {
            activity.ownIni = true;
            activity.problem = null;
            activity.selectedStep = -1;
            DiagnosticLog.log("SETUP", "use my own INI instead");
            activity.logEvent("tap: Use my own INI instead");
            String key = activity.currentSetupKey();
            activity.worker.execute(new SetupSession(activity, key, 2));
            activity.render();
            // If an INI from the ECU was already loaded and its summary found no issue, those
            // bytes are fed back through loadTuneFiles as a user entry, so the user does not have
            // to pick the same file again.
            byte[] ini = activity.iniData;
            if (ini != null) {
                SettingsSummary summary = activity.tuneInfo;
                if (summary != null && summary.name == null) {
                    String source = activity.tuneSource;
                    activity.loadTuneFiles(new ByteEntrySource(source, ini, 2));
                }
            }
        }
    }

    /**
     * Shows the saved text for one probe kind in a selectable monospace dialog. Text captured by
     * the previous run is preferred; otherwise it is read from the stored record for the current
     * setup key. When neither has text, only a toast is shown.
     */
    public static void showSettingsDump(SetupActivity activity, String page) {
        SetupRun past = activity.pastRunner;
        String text;
        if (past != null && past.extraStates.containsKey(page)) {
            text = (String) activity.pastRunner.extraStates.get(page);
        } else {
            text = VerifyRecords.readMsqText((EventRecord) VerifyRecords.buildStatus(activity, activity.currentSetupKey()).itemStates.get(page));
        }
        if (text == null) {
            activity.showToast(TuneUtil.get(activity, 2957));
            return;
        }
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(-3222310);
        view.setTextSize(11.5F);
        view.setTypeface(Typeface.MONOSPACE);
        view.setPadding(activity.dp(14.0F), activity.dp(8.0F), activity.dp(14.0F), activity.dp(8.0F));
        view.setTextIsSelectable(true);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The title string is chosen by page: "settings", "health", or any other kind. The neutral
        // button receives the shown text through SetupClickListener2 mode 3.
        builder.setTitle(TuneUtil.get(activity, "settings".equals(page) ? 3825 : "health".equals(page) ? 3826 : 3827)).setView(scroll)
                .setNeutralButton(TuneUtil.get(activity, 2958), new SetupClickListener2(activity, text, 3))
                .setPositiveButton(TuneUtil.get(activity, 2959), null).show();
    }

    /**
     * Clears the stop only when the current tune record has a database from which collectPages
     * finds no pages and the "tuneDirty" preference is false. It re-renders in every case.
     */
    public static void resetIfEmpty(SetupActivity activity) {
        EcuConfig database;
        if (activity.currentTuneRecord() != null) {
            database = activity.currentTuneRecord().database;
        } else {
            database = null;
        }
        if (database != null && SetupRun.collectPages(database).isEmpty()
                && !activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("tuneDirty", false)) {
            activity.problem = null;
        }
        activity.render();
    }

    /**
     * Colour for a run stage's value; values 1, 2, 3 and 5 have their own colour and every other
     * value, including 4, falls to the default.
     */
    public static int colorForStatus(TuneCellValue stage) {
        switch (stage.value) {
            case 1:
                return -1512723;
            case 2:
                return -11218815;
            case 3:
                return -34190;
            case 5:
                return -1522086;
            default:
                return -6643546;
        }
    }

    /**
     * Name of a scanned or picked file's kind; any value outside 1 to 4 reads as not a tune file.
     */
    public static String fileTypeName(int type) {
        switch (type) {
            case 1:
                return "MSQ";
            case 2:
                return "INI";
            case 3:
                return "sensor table";
            case 4:
                return "zip";
            default:
                return "not a tune file";
        }
    }

    /**
     * Symbol for a run stage. Value 1 shows the first spinner frame, values 2 to 5 have fixed
     * marks, and anything else shows an open circle.
     */
    public static String statusSymbol(TuneCellValue stage) {
        switch (stage.value) {
            case 1:
                return SPINNER_FRAMES[0];
            case 2:
                return "\u2713";
            case 3:
                return "\u2717";
            case 4:
                return "\u2013";
            case 5:
                return "\u25a0";
            default:
                return "\u25cb";
        }
    }

    /**
     * Starts the automatic verify that the autorun extra asked for, once. Every guard must hold:
     * autorun set, records ready, no run, not destroyed and not busy.
     */
    public static void tryAdvance(SetupActivity activity) {
        if (activity.autoRun && activity.recordsReady && activity.runner == null && !activity.destroyed && !activity.busy) {
            String name = activity.currentTuneName();
            // Read as name == null || (same tune name && lastVerifyChecked): it waits until the
            // verify record for the current tune has been looked up. autoRun is cleared even when
            // the screen is not on step 2, so a later step change does not start a run.
            if (name == null || name.equals(activity.lastDeviceKey) && activity.lastVerifyChecked) {
                activity.autoRun = false;
                if (activity.currentStep() == 2) {
                    activity.body.post(new SetupPoller(activity, 3));
                }
            }
        }
    }

    /**
     * Starts a full verify. It is a check-again run when this tune was verified before and no tune
     * file is loaded to compare.
     */
    public static void startVerifyIfIdle(SetupActivity activity) {
        if (activity.runner != null) {
            return;
        }
        activity.startRun(null, activity.isLastTuneVerified() && activity.tuneDefinition == null);
    }

    /**
     * Updates the run's status line, progress bar and clock in place, without rebuilding the
     * views.
     */
    public static void updateRunProgress(SetupActivity activity) {
        SetupRun run = activity.runner;
        if (run != null) {
            TextView status = activity.runStatusLine;
            if (status != null && !run.linkLost) {
                status.setText(run.statusMessage);
                // The maximum is at least 1 and progress is capped at it. With totalPages 0 and
                // restartCount 3 the bar gets max 1 and progress 1, not an empty range.
                activity.runProgress.setMax(Math.max(1, activity.runner.totalPages));
                ProgressBar progress = activity.runProgress;
                SetupRun current = activity.runner;
                progress.setProgress(Math.min(current.restartCount, Math.max(1, current.totalPages)));
                activity.runClock.setText(DashForgeUtils.formatDuration((SystemClock.elapsedRealtime() - activity.runner.startedAt) / 1000L));
                return;
            }
        }
        // With no run but a link attempt under way, a full render refreshes the Connect step's
        // elapsed time instead.
        if (run == null && activity.connectStartedAt > 0L) {
            activity.render();
        }
    }

    /**
     * If the active controller is marked stale, a dialog asks first (SetupDialogListener mode 0).
     * Otherwise the controller is released and a normal connect starts.
     */
    public static void connectWithPermissionCheck(SetupActivity activity) {
        TuneController2 active = TuneController2.instance;
        if (active != null && active.stale) {
            new AlertDialog.Builder(activity).setTitle(TuneUtil.get(activity, 2834)).setMessage(TuneUtil.get(activity, 2835))
                    .setPositiveButton(TuneUtil.get(activity, 2836), new SetupDialogListener(activity, 0))
                    .setNegativeButton(TuneUtil.get(activity, 2837), null).show();
            return;
        }
        TuneController2.release();
        activity.connect(false);
    }

    /**
     * Opens a multi-select picker for .msq, .ini, .inc and .zip files. Result code 5701 comes back
     * through onActivityResult; the picker is not offered while loading or during a run, and any
     * render test is stopped first.
     */
    public static void pickFiles(SetupActivity activity) {
        if (!activity.busy && activity.runner == null) {
            DiagnosticLog.log("SETUP", "choose files");
            activity.logEvent("tap: Choose files");
            if (activity.renderTest != null) {
                activity.stopRenderTest(false);
            }
            FileScanHelper.openFilePicker(activity, 5701, true, 5702, TuneUtil.get(activity, 2844),
                    new String[]{".msq", ".ini", ".inc", ".zip"}, null,
                    new SetupImporter(activity), new PickerCallback(12, activity));
        }
    }

    /**
     * Loads the files chosen from the scan list through a TaggedCallback with mode 29.
     */
    public static void useFoundFiles(SetupActivity activity, ArrayList files) {
        activity.logEvent("tap: use found " + files.size() + " file(s)");
        activity.loadTuneFiles(new TaggedCallback(29, activity, files, false));
    }

    /**
     * Adds the display speed-test row. While a test runs it shows the progress line, kept in
     * speedLine, and a button for SetupClickListener3 mode 2.
     */
    public final void addFindFilesRow(LinearLayout panel) {
        if (speedTestRows != null) {
            (speedLine = makeText(speedTestLine(), 13.0F, -6643546)).setPadding(0, dp(14.0F), 0, 0);
            panel.addView(speedLine);
            panel.addView(addRaisedButton(TuneUtil.get(this, 2964), new SetupClickListener3(this, 2)));
            return;
        }
        speedLine = null;
        if (this.dashboards == null) {
            this.dashboards = DashStore.listDashboards(this);
        }
        boolean tested;
        // The test counts as done when the newest dashboard's name is in the log's runTests, read
        // under the log's lock. With no log or no dashboards it is not done.
        if (sessionLog != null && !this.dashboards.isEmpty()) {
            DisplayLog log = sessionLog;
            String last = ((DashEntry) dashboards.get(dashboards.size() - 1)).name;
            synchronized (log) {
                tested = log.runTests.contains(last);
            }
        } else {
            tested = false;
        }
        // The offer text receives three times the dashboard count, so four dashboards give 12.
        TextView summary = makeText(tested ? TuneUtil.get(this, 2965)
                : TuneUtil.format(this, 2966, Integer.valueOf(this.dashboards.size() * 3)), 13.0F, -6643546);
        summary.setPadding(0, dp(14.0F), 0, 0);
        panel.addView(summary);
        if (!tested) {
            panel.addView(addRaisedButton(TuneUtil.get(this, 2967), new SetupClickListener3(this, 3)));
        }
    }

    /**
     * Asks before stopping a run. A run that is no longer active only gets a toast, and the dialog
     * message quotes the run's current status.
     */
    public final void confirmStopRun() {
        SetupRun run = this.runner;
        if (run == null) {
            return;
        }
        if (!run.isActive()) {
            showToast(TuneUtil.get(this, 2980));
            return;
        }
        new AlertDialog.Builder(this).setTitle(TuneUtil.get(this, 2981)).setMessage(TuneUtil.format(this, 2982, this.runner.statusMessage))
                .setPositiveButton(TuneUtil.get(this, 2975), new SetupDialogListener(this, 1))
                .setNegativeButton(TuneUtil.get(this, 2983), null).show();
    }

    /**
     * Profile name of the current tune record's database; null when there is no setup key, no
     * record or no database.
     */
    public final String currentTuneName() {
        LabeledValue record = currentTuneRecord();
        if (record != null) {
            EcuConfig database = record.database;
            if (database != null) {
                return database.profileName;
            }
        }
        return null;
    }

    /**
     * True only when the tune name is known and matches lastDeviceKey, the stored verify record is
     * for the current setup key, and its subtitle equals the pending device name. A record made on
     * another device therefore does not count.
     */
    public final boolean isLastTuneVerified() {
        String name = currentTuneName();
        if (name != null && lastVerify != null && name.equals(lastDeviceKey)) {
            String device = TuneUtil.pendingName;
            if (lastVerify.title.equals(currentSetupKey()) && device != null && device.equals(lastVerify.subtitle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts linking to the ECU. With no controller it only re-renders. Each attempt clears the
     * failure flags and stops any render test first.
     */
    public final void connect(boolean retry) {
        if (TuneUtils.controller != null) {
            connectFailed = false;
            showDeviceList = false;
            linkPromptShown = false;
            DiagnosticLog.log("SETUP", retry ? "connect: try again" : "connect");
            logEvent("tap: ".concat(retry ? "Try again" : "Connect"));
            if (renderTest != null) {
                stopRenderTest(false);
            }
            boolean started;
            // A retry goes through relink; a first attempt asks the controller to set up the link.
            // If either reports that nothing started, the device list is shown instead of the
            // connect progress.
            if (retry) {
                started = TuneUtils.relink();
            } else {
                MultiCallback controller = TuneUtils.controller;
                started = controller != null && controller.setupLink();
            }
            if (!started) {
                showDeviceList = true;
                render();
                return;
            }
            connectStartedAt = SystemClock.elapsedRealtime();
            render();
            return;
        }
        render();
    }

    /**
     * The wizard's reached step: 0 until connected with a non-empty setup key, 1 while there is
     * nothing to verify, 2 while the checklist for the key has open items, and 3 once all of them
     * are satisfied.
     */
    public final int currentStep() {
        if (EcuConnection.isConnected() && !currentSetupKey().isEmpty()) {
            if (!canVerify()) {
                return 1;
            }
            if (!VerifyRecords.buildStatus(this, currentSetupKey()).allSatisfied()) {
                return 2;
            }
            return 3;
        }
        return 0;
    }

    public final void finishSpeedTest(String reason) {
        stopRenderTest(false);
        if (speedTestRows != null) {
            DiagnosticLog.log("DEV", Utils.newBuilderTriple("display speed test ", reason, " after ")
                    .append(speedTestIndex).append(" of ").append(speedTestRows.size()).toString());
        }
        speedTestRows = null;
        render();
    }

    public final void logEvent(String line) {
        DisplayLog log = sessionLog;
        if (log != null) {
            log.log(line);
        }
    }

    /** Whether there is anything to verify. */
    public final boolean canVerify() {
        // Needs a current record with a database and a definition that is not missing; after that
        // any one of the following is enough: all items satisfied, a tune loaded, this tune
        // verified before, or a settings item of type 1.
        LabeledValue record = currentTuneRecord();
        if (record != null && record.database != null) {
            if (!isMissingTune()) {
                ChecklistState state = VerifyRecords.buildStatus(this, currentSetupKey());
                if (state.allSatisfied() || tuneDefinition != null || isLastTuneVerified()
                        || ((EventRecord) state.itemStates.get("settings")).type == 1) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Button text for a stop's action code. Codes 1 to 14 have labels and any other code returns
     * null, which renderVerifyStep reads as no button. Code 1 reads as "check again" when this
     * tune was verified and no tune file is loaded.
     */
    public final String actionLabel(int action) {
        switch (action) {
            case 1:
                if (isLastTuneVerified() && tuneDefinition == null) {
                    return TuneUtil.get(this, 2895);
                }
                return TuneUtil.get(this, 2984);
            case 2:
                return TuneUtil.get(this, 2826);
            case 3:
                return TuneUtil.get(this, 2810);
            case 4:
                return TuneUtil.get(this, 2801);
            case 5:
                return TuneUtil.get(this, 2985);
            case 6:
                return TuneUtil.get(this, 2986);
            case 7:
                return TuneUtil.get(this, 2987);
            case 8:
                return TuneUtil.get(this, 2988);
            case 9:
                return TuneUtil.get(this, 2900);
            case 10:
                return TuneUtil.format(this, 2989, currentSetupKey());
            case 11:
                return TuneUtil.get(this, 2990);
            case 12:
                return TuneUtil.get(this, 2991);
            case 13:
                return TuneUtil.get(this, 2813);
            case 14:
                return TuneUtil.get(this, 2911);
            default:
                return null;
        }
    }

    /**
     * Bold headline at the top of the body panel.
     */
    public final void addHeading(String text) {
        TextView view = makeText(text, 17.0F, -1512723);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        body.addView(view);
    }

    /**
     * Returns the added view so callers can restyle it, as the stop's bold title does.
     */
    public final TextView addLine(int color, String text) {
        TextView view = makeText(text, 15.0F, color);
        body.addView(view);
        return view;
    }

    /**
     * Smaller button sized to its text, placed in the body panel below the primary button.
     */
    public final void addSecondaryButton(String text, View.OnClickListener listener) {
        Button button = addButton(text, listener);
        button.setTextSize(14.0F);
        button.setMinHeight(dp(44.0F));
        button.setMinimumHeight(dp(44.0F));
        body.addView(button, new LinearLayout.LayoutParams(-2, -2));
    }

    /**
     * Looks up the signature descriptor only for a non-empty setup key, so a disconnected screen
     * returns null without a lookup.
     */
    public final LabeledValue currentTuneRecord() {
        String key = currentSetupKey();
        if (key.isEmpty()) {
            return null;
        }
        return SignatureVerifier.resolveDescriptor(this, key);
    }

    /** The loaded tune has no usable INI of its own. */
    public final boolean isMissingTune() {
        // Missing when there is no record, the record has no database, or the user chose their own
        // INI while the tune name is not user-prefixed.
        LabeledValue record = currentTuneRecord();
        return record == null || record.database == null || ownIni && !usesLegacyTune();
    }

    /** What the last check found on the evidence that survived. */
    public final String describeOffline(ChecklistState state) {
        // An acknowledged checklist gives one of two fixed texts depending on whether this tune
        // was verified. Otherwise the text names the primary label and the basis, or reports that
        // there is no basis.
        if (state.acknowledged) {
            if (isLastTuneVerified()) {
                return TuneUtil.get(this, 2908);
            }
            return TuneUtil.get(this, 2907);
        }
        String basis = state.secondaryLabel;
        if (basis == null) {
            return TuneUtil.get(this, 2909);
        }
        return TuneUtil.format(this, 2910, state.primaryLabel, basis);
    }

    /**
     * Full-width in portrait and sized to its text in landscape. The background drawable is looked
     * up by name at run time.
     */
    public final void addPrimaryButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(16.0F);
        button.setTextColor(-16049648);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setBackgroundResource(getResources().getIdentifier("btn_primary", "drawable", getPackageName()));
        button.setMinHeight(dp(52.0F));
        button.setMinimumHeight(dp(52.0F));
        button.setPadding(dp(22.0F), dp(10.0F), dp(22.0F), dp(10.0F));
        button.setOnClickListener(listener);
        boolean portrait = getResources().getDisplayMetrics().heightPixels > getResources().getDisplayMetrics().widthPixels;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(portrait ? -1 : -2, -2);
        params.topMargin = dp(8.0F);
        body.addView(button, params);
    }

    /**
     * Rebuilds the whole screen from state. Its first part detects changes and queues work; the
     * rest restyles the step bar and refills body and details.
     */
    public final void render() {
        if (destroyed) {
            return;
        }
        String name = currentTuneName();
        // A new tune name invalidates the cached verify record; the lookup is queued on the worker
        // as SetupSession mode 3.
        if (name != null && !name.equals(lastDeviceKey)) {
            lastDeviceKey = name;
            lastVerify = null;
            lastVerifyChecked = false;
            worker.execute(new SetupSession(this, name, 3));
        }
        String key = currentSetupKey();
        // A new setup key starts a fresh load, but only when not already busy. Marking busy before
        // queueing the task stops later renders from queueing a second load for the same key.
        if (!key.isEmpty() && !key.equals(loadedSetupKey) && !busy) {
            loadedSetupKey = key;
            DashPrefs.addSetupNote(this, key);
            DisplayLog log = sessionLog;
            if (log != null) {
                String accelerated = null;
                try {
                    // Whether the window is hardware accelerated goes into the log once for each
                    // key; if the query throws, null is logged.
                    accelerated = String.valueOf(getWindow().getDecorView().isHardwareAccelerated());
                } catch (Throwable e) {
                }
                log.postOnce(this, key, accelerated);
                sessionLog.writeDefinitionReport(this, key);
            }
            // A new set-up: everything loaded for the previous one is stale.
            iniData = null;
            tuneInfo = null;
            tuneIssue = null;
            tuneDefinition = null;
            this.tuneBytes = null;
            tuneLoadError = null;
            tuneWarning = null;
            settingsByName.clear();
            warnings.clear();
            String device = TuneUtil.pendingName;
            LabeledValue record = currentTuneRecord();
            boolean hasDatabase = record != null && record.database != null;
            busy = true;
            busyText = TuneUtil.get(this, 2884);
            worker.execute(new ActionTask(this, key, device, hasDatabase));
        }
        // Each poller is removed before being posted again, so repeated renders leave one pending
        // copy, not a growing queue.
        if (!busy && this.runner == null) {
            uiHandler.removeCallbacks(clockTicker);
            uiHandler.post(clockTicker);
        }
        if (!busy && this.runner == null) {
            uiHandler.removeCallbacks(hintRefresher);
            uiHandler.post(hintRefresher);
        }
        int now = currentStep();
        int shown;
        // A run pins the view to Verify. Otherwise a picked step is used only if it has been
        // reached, and -1 or a later step falls back to the current one.
        if (this.runner != null) {
            shown = 2;
        } else {
            shown = selectedStep;
            if (shown < 0 || shown > now) {
                shown = now;
            }
        }
        ChecklistState state = VerifyRecords.buildStatus(this, currentSetupKey());
        for (int i = 0; i < 4; i++) {
            // A step before the reached one is done. Done itself is marked only when everything is
            // satisfied and, for a user-prefixed map, that map is enabled.
            boolean done = i < now || i == 3 && now == 3 && state.allSatisfied()
                    && (!SyncUtil.isUserPrefixed(state.title) || SyncUtil.isEnabled(this, state.title));
            // Only the Verify step can show the blocked mark, and only when the wizard is at that
            // step with an enabled stop.
            boolean blocked = i == 2 && problem != null && problem.enabled && now == 2;
            TextView label = stepLabels[i];
            label.setText(new StringBuilder().append(STEP_NUMBERS[i]).append(" ")
                    .append(i == 0 ? TuneUtil.get(this, 2800) : i == 1 ? TuneUtil.get(this, 2801)
                            : i == 2 ? TuneUtil.get(this, 2802) : TuneUtil.get(this, 2803))
                    .append(done ? " \u2713" : blocked ? " \u2717" : "").toString());
            label.setTextColor(i == shown ? -1512723 : done ? -11218815 : blocked ? -34190 : -10525072);
            label.setTypeface(i == shown ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            label.setBackgroundColor(i == shown ? -14801619 : 0);
            // A step can be reopened only if it was reached.
            label.setEnabled(this.runner == null && !busy && i <= now);
        }
        boolean enabled = this.runner == null && !busy;
        primaryButton.setEnabled(enabled);
        primaryButton.setAlpha(enabled ? 1.0F : 0.35F);
        secondaryButton.setEnabled(enabled);
        secondaryButton.setAlpha(enabled ? 1.0F : 0.35F);
        // Step changes are logged once, not on every redraw.
        if (shown != lastStep) {
            logEvent("step: " + STEP_TITLES[shown]);
            lastStep = shown;
        }
        body.removeAllViews();
        details.removeAllViews();
        if (shown == 0) {
            renderConnectStep();
        } else if (shown == 1) {
            renderFileStep();
        } else if (shown == 2) {
            renderVerifyStep(state);
        } else {
            renderDoneStep(state);
        }
        // The speed-test row goes straight into details on Done; on other steps render_details
        // adds it inside its own panel, so it appears once.
        if (shown == 3) {
            addFindFilesRow(details);
        }
        render_details(state);
        // For example the files step with a stop gives "setup_Your_files_stop", and the summary
        // appends "|" plus the stop key and the reached step. It is posted as SetupSession mode 4
        // only when it changes and no run is active.
        String stepKey = new StringBuilder("setup_").append(STEP_TITLES[shown].replace(' ', '_'))
                .append(problem != null ? "_stop" : "").toString();
        StringBuilder builder = Utils.newBuilderPair(stepKey, "|");
        PackageRecord current = problem;
        String summary = builder.append(current != null ? current.key : "").append("|").append(currentStep()).toString();
        if (!summary.equals(pendingStatus) && this.runner == null) {
            pendingStatus = summary;
            body.post(new SetupSession(this, stepKey, 4));
        }
    }

    /**
     * Connect step, checked in order: the dash activity's state from the controller owner, an
     * active TuneController2, a live link with or without a setup key, a link attempt in progress,
     * and finally the idle states.
     */
    private void renderConnectStep() {
        addHeading(TuneUtil.get(this, 2806));
        MultiCallback controller = TuneUtils.controller;
        if (controller != null && InstallIds.stateOf(((EcuLinkManager) controller.owner).dashActivity) == 2) {
            addLine(-1522086, TuneUtil.get(this, 2807));
            addPrimaryButton(TuneUtil.get(this, 2808), new SetupClickListener3(this, 6));
        } else if (TuneController2.isActive()) {
            addLine(-1522086, TuneUtil.get(this, 2809));
            addPrimaryButton(TuneUtil.get(this, 2810), new SetupClickListener(this, 0));
        } else if (EcuConnection.isConnected()) {
            String key = currentSetupKey();
            if (key.isEmpty()) {
                addLine(-1522086, TuneUtil.get(this, 2811));
                addPrimaryButton(TuneUtil.get(this, 2812), new SetupClickListener(this, 1));
                addSecondaryButton(TuneUtil.get(this, 2813), new SetupClickListener(this, 2));
            } else {
                // Connected with a key: the line shows the key, the device name if known, and
                // whether the definition is missing, user-prefixed or from the ECU. The button
                // text depends on whether the files step is already passed.
                String deviceText = TuneUtil.pendingName != null ? " \u00b7 " + TuneUtil.pendingName : "";
                LabeledValue record = currentTuneRecord();
                String loadState;
                EcuConfig database;
                if (record != null && (database = record.database) != null) {
                    loadState = TuneUtil.get(this, SyncUtil.isUserPrefixed(database.profileName) ? 2828 : 2829);
                } else {
                    loadState = TuneUtil.get(this, 2827);
                }
                addLine(-11218815, TuneUtil.format(this, 2814, key, deviceText, loadState));
                addPrimaryButton(TuneUtil.get(this, currentStep() > 1 ? 2815 : 2816), new SetupClickListener(this, 3));
            }
        } else {
            long now = SystemClock.elapsedRealtime();
            // A link attempt shows the controller's status text, or a default when it is empty,
            // the elapsed time and an indeterminate bar.
            if (connectStartedAt > 0L) {
                String status = TuneUtils.statusText();
                addLine(-6643546, new StringBuilder().append(status.isEmpty() ? TuneUtil.get(this, 2817) : status)
                        .append("   ").append(DashForgeUtils.formatDuration((now - connectStartedAt) / 1000L)).toString());
                ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                bar.setIndeterminate(true);
                body.addView(bar, new LinearLayout.LayoutParams(-1, dp(8.0F)));
            } else {
                // A status text equal to string 690 gets its own prompt and button; this is
                // compared against the localized text.
                if (TuneUtils.statusText().equals(TuneUtil.get(this, 690))) {
                    addLine(-1522086, TuneUtil.get(this, 2818));
                    addPrimaryButton(TuneUtil.get(this, 2819), new SetupClickListener(this, 4));
                } else {
                    MultiCallback current = TuneUtils.controller;
                    if (current != null) {
                        // After a failed attempt the user gets try-again, device and help buttons.
                        // Otherwise the primary button text changes once the device list is shown
                        // and empty.
                        if (connectFailed) {
                            addLine(-1522086, TuneUtil.get(this, 2822));
                            addPrimaryButton(TuneUtil.get(this, 2812), new SetupClickListener(this, 6));
                            addSecondaryButton(TuneUtil.get(this, 2823), new SetupClickListener(this, 7));
                            addSecondaryButton(TuneUtil.get(this, 2813), new SetupClickListener(this, 8));
                        } else {
                            addLine(-6643546, TuneUtil.get(this,
                                    current != null && EcuLinkManager.blockedAfterDisconnect ? 2824 : 2825));
                            addPrimaryButton(showDeviceList && TuneUtils.nearbyDevices().isEmpty()
                                    ? TuneUtil.get(this, 2812) : TuneUtil.get(this, 2826), new SetupClickListener(this, 9));
                        }
                    } else {
                        addLine(-1522086, TuneUtil.get(this, 2820));
                        addPrimaryButton(TuneUtil.get(this, 2821), new SetupClickListener(this, 5));
                    }
                }
                // The device list lives in details. A missing Bluetooth permission adds a request
                // button first, and each nearby device gets a button that connects to it through
                // ClickHandler mode 11.
                if (showDeviceList) {
                    if (!PermissionHelper.hasBluetooth(this)) {
                        details.addView(makeText(TuneUtil.get(this, 2830), 14.0F, -1522086));
                        details.addView(addRaisedButton(TuneUtil.get(this, 2831), new SetupClickListener(this, 11)));
                    }
                    ArrayList devices = TuneUtils.nearbyDevices();
                    TextView head = makeText(TuneUtil.get(this, devices.isEmpty() ? 2832 : 2833), 14.0F,
                            devices.isEmpty() ? -1522086 : -1512723);
                    details.addView(head);
                    for (int i = 0; i < devices.size(); i++) {
                        UsbDeviceInfo device = (UsbDeviceInfo) devices.get(i);
                        Button button = addRaisedButton(device.label, new ClickHandler(11, this, device));
                        button.setGravity(8388627);
                        details.addView(button);
                    }
                }
            }
        }
    }

    /**
     * Verify step. During a run it shows live progress; otherwise it shows a stop, a finished
     * result, or the prompt to verify.
     */
    private void renderVerifyStep(ChecklistState state) {
        SetupRun run = this.runner;
        if (run != null) {
            ArrayList lines = this.runningLines;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(0);
            row.setGravity(16);
            // Title: the link-lost message when the link dropped, a special text for stage 7, or a
            // text that depends on whether the run is offline.
            TextView title = makeText(run.linkLost ? run.linkLostMessage
                    : run.stage == 7 ? TuneUtil.get(this, 2972) : TuneUtil.get(this, run.offlineMode ? 2973 : 2974), 16.0F,
                    run.linkLost ? -1522086 : -1512723);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(title, new LinearLayout.LayoutParams(0, -2, 1.0F));
            (runClock = makeText(DashForgeUtils.formatDuration((SystemClock.elapsedRealtime() - run.startedAt) / 1000L),
                    14.0F, -6643546)).setPadding(dp(8.0F), 0, dp(10.0F), 0);
            row.addView(runClock);
            (stopButton = new Button(this)).setText(TuneUtil.get(this, 2975));
            stopButton.setAllCaps(false);
            stopButton.setTextSize(15.0F);
            stopButton.setTextColor(-1512723);
            stopButton.setBackgroundResource(getResources().getIdentifier("btn_raised", "drawable", getPackageName()));
            stopButton.setMinHeight(dp(48.0F));
            stopButton.setMinimumHeight(dp(48.0F));
            stopButton.setPadding(dp(18.0F), 0, dp(18.0F), 0);
            stopButton.setOnClickListener(new SetupClickListener3(this, 4));
            // The stop button is visible only while the run is active; INVISIBLE (4) keeps its
            // space so the row does not shift.
            stopButton.setVisibility(run.isActive() ? 0 : 4);
            row.addView(stopButton);
            body.addView(row);
            // runningLines is rebuilt to hold exactly the lines of stages whose value is 1. The
            // loop reads the first three probe kinds and expects a stage for each.
            lines.clear();
            String[] pages = VerifyRecords.probeKinds;
            for (int i = 0; i < 3; i++) {
                String page = pages[i];
                TuneCellValue stage = (TuneCellValue) run.stageStates.get(page);
                TextView line = makeText(new StringBuilder().append(statusSymbol(stage)).append("  ")
                        .append(VerifyRecords.kindLabel(this, page))
                        .append(stage.text.isEmpty() ? "" : "   " + stage.text)
                        .append(stage.flag ? TuneUtil.get(this, 2976) : "").toString(), 14.0F, colorForStatus(stage));
                line.setMaxLines(2);
                body.addView(line);
                if (stage.value == 1) {
                    lines.add(line);
                }
            }
            // With the link lost, the status text depends on whether the saved connection type is
            // "bt".
            TextView status = runStatusLine = makeText(run.linkLost
                    ? TuneUtil.get(this, "bt".equals(getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("type", null)) ? 2977 : 2978)
                    : run.statusMessage, 15.0F, run.linkLost ? -1522086 : -6643546);
            body.addView(status);
            (runProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal))
                    .setMax(Math.max(1, run.totalPages));
            runProgress.setProgress(Math.min(run.restartCount, Math.max(1, run.totalPages)));
            body.addView(runProgress, new LinearLayout.LayoutParams(-1, dp(10.0F)));
            if (run.linkLost) {
                addPrimaryButton(TuneUtil.get(this, 2826), new SetupClickListener3(this, 5));
            }
            details.addView(makeText(TuneUtil.get(this, 2979), 13.0F, -6643546));
            return;
        }
        // Without a run: the heading says check again when this tune was verified before but items
        // are still open.
        addHeading(isLastTuneVerified() && !state.allSatisfied() ? TuneUtil.get(this, 2895) : TuneUtil.get(this, 2802));
        if (problem != null) {
            addLine(problem.enabled ? -34190 : -1522086, problem.key).setTypeface(Typeface.DEFAULT_BOLD);
            if (problem.name != null) {
                addLine(-1512723, problem.name);
            }
            String primary = actionLabel(problem.status);
            if (primary != null) {
                addPrimaryButton(primary, new DialogClickListener(this, problem.status, problem.version, 3));
            }
            String secondary = actionLabel(problem.retryCount);
            if (secondary != null) {
                addSecondaryButton(secondary, new DialogClickListener(this, problem.retryCount, problem.version, 3));
            }
            // An extra action-14 button is added only when the stop carries a version and neither
            // of its own actions is already 14, so the button is not shown twice; action 13 is
            // handled the same way below.
            if (problem.version != null && problem.status != 14 && problem.retryCount != 14) {
                addSecondaryButton(TuneUtil.get(this, 2911), new DialogClickListener(this, 14, problem.version, 3));
            }
            if (problem.enabled) {
                details.addView(makeText(TuneUtil.get(this, 2804), 14.0F, -1512723));
                if (problem.status != 13 && problem.retryCount != 13) {
                    details.addView(addRaisedButton(TuneUtil.get(this, 2813), new SetupClickListener(this, 26)));
                }
            }
            // A pinned stop also lists the previous run's stage for each probe kind that has one.
            if (problem.pinned && pastRunner != null) {
                String[] pages = VerifyRecords.probeKinds;
                for (int i = 0; i < 3; i++) {
                    String page = pages[i];
                    TuneCellValue stage = (TuneCellValue) pastRunner.stageStates.get(page);
                    if (stage != null) {
                        details.addView(makeText(new StringBuilder().append(statusSymbol(stage)).append(" ")
                                .append(VerifyRecords.kindLabel(this, page))
                                .append(stage.text.isEmpty() ? "" : " \u2014 " + stage.text).toString(), 14.0F,
                                colorForStatus(stage)));
                    }
                }
            }
            String hint = problem.path;
            if (hint != null) {
                details.addView(makeText(TuneUtil.format(this, 2912, hint), 13.5F, -6643546));
            }
        } else if (state.allSatisfied()) {
            String doneTitle;
            // With a settings timestamp, the done title names the day and month of that check.
            if (((EventRecord) state.itemStates.get("settings")).timestamp > 0L) {
                long time = ((EventRecord) state.itemStates.get("settings")).timestamp;
                doneTitle = TuneUtil.format(this, 2897,
                        new SimpleDateFormat("d MMM", LocaleManager.numberingLocale()).format(new Date(time)));
            } else {
                doneTitle = TuneUtil.get(this, 2896);
            }
            addLine(-11218815, doneTitle);
            // The button offers, in order of preference: verify with the loaded tune, check again,
            // or the option shown after a lookup that found no earlier check.
            if (tuneDefinition != null) {
                addPrimaryButton(TuneUtil.format(this, 2898, tuneName), new SetupClickListener(this, 21));
            } else if (isLastTuneVerified()) {
                addPrimaryButton(TuneUtil.get(this, 2895), new SetupClickListener(this, 22));
            } else if (lastVerifyChecked) {
                addLine(-6643546, TuneUtil.get(this, 2899));
                addPrimaryButton(TuneUtil.get(this, 2900), new SetupClickListener(this, 23));
            }
        } else {
            // True when a stored verify record exists for this setup key but does not match the
            // current device, so the line names both devices instead of the generic prompt.
            boolean otherDevice = lastVerify != null && !isLastTuneVerified() && TuneUtil.pendingName != null
                    && lastVerify.title.equals(currentSetupKey());
            if (isLastTuneVerified()) {
                LogEntry3 verify = lastVerify;
                addLine(-1512723, state.acknowledged ? TuneUtil.format(this, 2901, verify.formatDate())
                        : TuneUtil.format(this, 2902, verify.formatDate()));
            } else if (otherDevice && tuneDefinition == null) {
                addLine(-1522086, TuneUtil.format(this, 2903, TuneUtil.pendingName, lastVerify.subtitle));
            } else {
                boolean anyChecked = false;
                // "Checked but not clear" is shown only when the checklist is acknowledged, has no
                // open items, and at least one item has a type other than 0.
                if (state.acknowledged && state.openCount() == 0) {
                    Iterator iterator = state.itemStates.values().iterator();
                    while (iterator.hasNext()) {
                        if (((EventRecord) iterator.next()).type != 0) {
                            anyChecked = true;
                            break;
                        }
                    }
                }
                if (anyChecked) {
                    addLine(-1522086, TuneUtil.get(this, 2904));
                } else {
                    addLine(-1512723, TuneUtil.get(this, 2905));
                }
            }
            addPrimaryButton(isLastTuneVerified() && tuneDefinition == null ? TuneUtil.get(this, 2895)
                    : TuneUtil.get(this, 2802), new SetupClickListener(this, 24));
            // The secondary choice is offered only when no tune is loaded and this tune has not
            // been verified.
            if (tuneDefinition == null && !isLastTuneVerified()) {
                addSecondaryButton(TuneUtil.get(this, 2906), new SetupClickListener(this, 25));
            }
            String[] pages = VerifyRecords.probeKinds;
            for (int i = 0; i < 3; i++) {
                String page = pages[i];
                EventRecord record = (EventRecord) state.itemStates.get(page);
                int result = record.type;
                // Type 1 gets a tick, type 2 a cross with its action text if any, type 3 the
                // offline description, and any other type an open circle.
                String symbol = result == 1 ? "\u2713 " : result == 2 ? "\u2717 " : "\u25cb ";
                String suffix;
                if (record.type == 2 && !record.action.isEmpty()) {
                    suffix = " \u2014 " + record.action;
                } else if (record.type != 3) {
                    suffix = "";
                } else {
                    suffix = " \u2014 " + describeOffline(state);
                }
                String line = symbol + VerifyRecords.kindLabel(this, page) + suffix;
                details.addView(makeText(line, 14.0F,
                        record.type == 1 ? -11218815 : record.type == 2 ? -34190 : -6643546));
            }
        }
    }

    /**
     * Done step. A user-prefixed map that is not enabled yet must be turned on first, and that
     * replaces the rest of the step.
     */
    private void renderDoneStep(ChecklistState state) {
        addHeading(TuneUtil.get(this, 2803));
        String map = state.title;
        if (SyncUtil.isUserPrefixed(map) && !SyncUtil.isEnabled(this, map)) {
            addLine(-11218815, TuneUtil.get(this, 2913));
            addPrimaryButton(TuneUtil.get(this, 2914), new SetupActionListener(this, map, 1));
            return;
        }
        addLine(-11218815, TuneUtil.format(this, 2915, state.summary));
        addPrimaryButton(TuneUtil.get(this, 2821), new SetupClickListener(this, 27));
        EventRecord offline = (EventRecord) state.itemStates.get("offline");
        String verified = null;
        if (offline != null && offline.action != null) {
            // Takes the part after the last " · " if it starts with "Verified": for "x · Verified
            // 3" the index moves past the three-character separator and yields "Verified 3".
            int at = offline.action.lastIndexOf(" \u00b7 ");
            if (at >= 0) {
                at += 3;
                if (offline.action.substring(at).startsWith("Verified")) {
                    verified = offline.action.substring(at);
                }
            }
        }
        details.addView(makeText(TuneUtil.format(this, 2916,
                SyncUtil.isUserPrefixed(map) && !SyncUtil.isSynced(this, map) ? TuneUtil.get(this, 2921) : "",
                verified != null ? TuneUtil.format(this, 2918, verified) : ""), 14.0F, -1512723));
        // Runs once for each tune key. It writes the definition report, ends the session log and
        // unhooks it as the current log and log sink, so the next opening starts a new folder. It
        // then queues SetupSession mode 1.
        if (!state.summary.equals(doneKey)) {
            String tuneKey = state.summary;
            doneKey = tuneKey;
            DisplayLog log = sessionLog;
            if (log != null) {
                log.writeDefinitionReport(this, tuneKey);
                DisplayLog finished = sessionLog;
                finished.log("setup done");
                DiagnosticLog.post(new TaskRunner2(15, finished));
                synchronized (DisplayLog.class) {
                    if (DisplayLog.current == finished) {
                        DisplayLog.current = null;
                        DiagnosticLog.logSink = null;
                    }
                }
            }
            worker.execute(new SetupSession(this, tuneKey, 1));
        }
    }

    /**
     * Adds the collapsible details panel. The toggle is always shown; the rest appears only while
     * detailsShown is set.
     */
    public final void render_details(ChecklistState state) {
        ChecklistState shown;
        // Offline, the checklist for the signature saved in preferences is shown instead of the
        // live one.
        if (EcuConnection.isConnected()) {
            shown = state;
        } else {
            shown = VerifyRecords.buildStatus(this, TuneUtil.getSignatureFromPrefs(this));
        }
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(1);
        panel.setTag("details");
        panel.setPadding(0, dp(18.0F), 0, 0);
        TextView toggle = makeText(TuneUtil.get(this, detailsShown ? 2928 : 2929), 15.0F, -7686920);
        toggle.setPadding(0, dp(10.0F), 0, dp(10.0F));
        toggle.setOnClickListener(new SetupClickListener(this, 28));
        panel.addView(toggle);
        details.addView(panel);
        if (!detailsShown) {
            return;
        }
        String key;
        // Key shown in the header: the live setup key, else the saved signature, else a fixed
        // placeholder string.
        if (currentSetupKey().isEmpty()) {
            key = TuneUtil.getSignatureFromPrefs(this);
        } else {
            key = currentSetupKey();
        }
        if (key == null || key.isEmpty()) {
            key = TuneUtil.get(this, 2930);
        }
        LinkedHashMap pages = shown.itemStates;
        String mapText = shown.hasPrimary ? " \u00b7 ".concat(shown.title) : "";
        panel.addView(makeText(EcuConnection.isConnected() ? TuneUtil.format(this, 2931, key, mapText)
                : TuneUtil.format(this, 2932, key, mapText), 13.0F, -6643546));
        if (shown.hasPrimary) {
            String[] names = VerifyRecords.probeKinds;
            for (int i = 0; i < 3; i++) {
                String page = names[i];
                EventRecord record = (EventRecord) pages.get(page);
                LinearLayout box = new LinearLayout(this);
                box.setOrientation(1);
                box.setBackgroundColor(-14999514);
                box.setPadding(dp(14.0F), dp(10.0F), dp(14.0F), dp(10.0F));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                params.topMargin = dp(8.0F);
                box.setLayoutParams(params);
                String result;
                int color;
                // Each probe kind gets a card whose result text and colour follow the record type:
                // 1, 2, 3, or anything else.
                switch (record.type) {
                    case 1:
                        result = TuneUtil.get(this, 2940);
                        color = -11218815;
                        break;
                    case 2:
                        result = TuneUtil.get(this, 2941);
                        color = -34190;
                        break;
                    case 3:
                        result = TuneUtil.get(this, 2942);
                        color = -1522086;
                        break;
                    default:
                        result = TuneUtil.get(this, 2943);
                        color = -6643546;
                        break;
                }
                TextView title = makeText(new StringBuilder()
                        .append(TuneUtil.get(this, "settings".equals(page) ? 3825 : "health".equals(page) ? 3826 : 3827))
                        .append(" \u2014 ").append(result).toString(), 15.0F, color);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                box.addView(title);
                String stamp;
                // Only a record with a timestamp shows date, time and, when its category is
                // non-empty, a "v" prefix followed by that category.
                if (record.timestamp > 0L) {
                    stamp = new StringBuilder()
                            .append(new SimpleDateFormat("d MMM yyyy HH:mm", LocaleManager.numberingLocale())
                                    .format(new Date(record.timestamp)))
                            .append(record.category.isEmpty() ? "" : " \u00b7 v" + record.category).toString();
                } else {
                    stamp = "";
                }
                String line;
                if (record.type == 3) {
                    line = new StringBuilder().append(describeOffline(shown))
                            .append(stamp.isEmpty() ? "" : Utils.concat3Strings(" (", stamp, ")")).toString();
                } else if (record.type == 0) {
                    line = VerifyRecords.kindLabel(this, page);
                } else {
                    line = stamp.concat(record.action.isEmpty() ? "" : " \u00b7 " + record.action);
                }
                box.addView(makeText(line, 13.0F, -6643546));
                LinearLayout buttons = new LinearLayout(this);
                buttons.setOrientation(0);
                // A view button appears only when the record has saved text, and a re-run button
                // only while connected.
                if (VerifyRecords.readMsqText(record) != null) {
                    buttons.addView(addRaisedButton(TuneUtil.get(this, 2911), new SetupActionListener(this, page, 3)));
                }
                if (EcuConnection.isConnected()) {
                    buttons.addView(addRaisedButton(TuneUtil.get(this, 2944), new SetupActionListener(this, page, 4)));
                }
                box.addView(buttons);
                panel.addView(box);
            }
        }
        if (currentStep() != 3) {
            addFindFilesRow(panel);
        }
        String headline;
        if (shown.hasPrimary) {
            headline = ((EventRecord) pages.get("settings")).action;
        } else {
            headline = "";
        }
        // The decode button appears only for a non-user-prefixed map whose settings item has type
        // 2 with a decode-mismatch message, while connected and not using the user's own INI.
        boolean decodeMismatch = headline.contains("decode differently") || headline.startsWith("encode/decode self-test");
        if (shown.hasPrimary && !SyncUtil.isUserPrefixed(shown.title) && ((EventRecord) pages.get("settings")).type == 2
                && decodeMismatch && EcuConnection.isConnected() && !ownIni) {
            panel.addView(addRaisedButton(TuneUtil.get(this, 2933), new SetupClickListener(this, 29)));
        }
        // User-prefixed maps get a button for ActionClickListener4 mode 2 once everything is
        // satisfied and the map is enabled, and a trust button whose text depends on
        // TuneStore.isTrusted.
        if (SyncUtil.isUserPrefixed(shown.title)) {
            String mapName = shown.title;
            String tuneKey = shown.summary;
            boolean trusted = TuneStore.isTrusted(this, tuneKey);
            if (shown.allSatisfied() && SyncUtil.isEnabled(this, mapName)) {
                panel.addView(addRaisedButton(TuneUtil.get(this, 2934), new ActionClickListener4(this, mapName, tuneKey, 2)));
            }
            panel.addView(addRaisedButton(TuneUtil.get(this, trusted ? 2935 : 2936),
                    new SetupConfirmListener(this, mapName, tuneKey, trusted)));
        }
        if (shown.hasPrimary) {
            String mapName = shown.title;
            panel.addView(addRaisedButton(TuneUtil.get(this, 2937), new SetupActionListener(this, mapName, 2)));
        }
        String map = shown.title;
        // Lists every other signature with a record, skipping the entry whose key is the current
        // map, with either a done text or its open count; trim drops the final newline.
        LinkedHashMap byMap = VerifyRecords.listRecordSignatures(this);
        StringBuilder others = new StringBuilder();
        for (Map.Entry entry : (Set<Map.Entry>) byMap.entrySet()) {
            if (((String) entry.getKey()).equals(map)) {
                continue;
            }
            ChecklistState other = VerifyRecords.buildStatus(this, (String) entry.getValue());
            others.append("\u2022 ");
            others.append((String) entry.getValue());
            others.append(" \u2014 ");
            others.append(other.allSatisfied() ? TuneUtil.get(this, 2945)
                    : TuneUtil.format(this, 2946, Integer.valueOf(other.openCount())));
            others.append('\n');
        }
        if (others.length() != 0) {
            TextView head = makeText(TuneUtil.get(this, 2947), 14.0F, -1512723);
            head.setPadding(0, dp(14.0F), 0, dp(2.0F));
            panel.addView(head);
            panel.addView(makeText(others.toString().trim(), 13.0F, -6643546));
        }
        panel.addView(addRaisedButton(TuneUtil.get(this, 2938), new SetupClickListener3(this, 0)));
        panel.addView(addRaisedButton(TuneUtil.get(this, 2939), new SetupClickListener3(this, 1)));
    }

    /**
     * Files step: state line, main buttons, INI and tune cards, include list, scan results and
     * privacy note. Most of it is built from fields set by applyLoadResult.
     */
    public final void renderFileStep() {
        boolean missing = isMissingTune();
        SettingsSummary summary = this.tuneInfo;
        boolean listIncludes = summary != null && summary.usesIncludes && !summary.includes.isEmpty();
        addHeading(TuneUtil.get(this, 2801));
        if (busy) {
            addLine(-6643546, busyText);
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(true);
            body.addView(bar, new LinearLayout.LayoutParams(-1, dp(8.0F)));
        } else if (missing) {
            addLine(-1512723, TuneUtil.get(this, ownIni ? 2838 : 2839));
        } else if (isLastTuneVerified() && tuneDefinition == null) {
            addLine(-11218815, TuneUtil.format(this, 2840, lastVerify.formatDate(), lastVerify.detail));
        } else {
            addLine(-1512723, TuneUtil.get(this, usesLegacyTune() ? 2841 : 2842));
        }
        if (!busy) {
            if (canVerify()) {
                addPrimaryButton(TuneUtil.get(this, 2815), new SetupClickListener(this, 12));
                addSecondaryButton(TuneUtil.get(this, 2843), new SetupClickListener(this, 13));
            } else {
                addPrimaryButton(TuneUtil.get(this, 2844), new SetupClickListener(this, 14));
            }
        }
        // The INI card is shown when the definition is missing, user-prefixed, or an INI was
        // loaded. An issue makes it red; a parsed user-prefixed INI lists its counts.
        if (missing || usesLegacyTune() || iniData != null) {
            String text = this.tuneIssue;
            int color;
            if (text != null) {
                color = -34190;
            } else if (this.tuneInfo != null && text == null && usesLegacyTune()) {
                String source = this.tuneSource;
                SettingsSummary info = this.tuneInfo;
                int skipped = info.noteCount;
                int constants = info.settingCount;
                int tables = info.tableCount;
                int curves = info.liveChannelCount;
                // With notes skipped the plural form gets the four counts and the skip count;
                // otherwise only setting, table and channel counts are shown.
                text = TuneUtil.format(this, 2845, source,
                        skipped > 0
                                ? TuneUtil.plural(this, 3833, skipped, Integer.valueOf(constants), Integer.valueOf(tables),
                                Integer.valueOf(curves), Integer.valueOf(info.noteCount))
                                : TuneUtil.format(this, 3832, Integer.valueOf(constants), Integer.valueOf(tables),
                                Integer.valueOf(curves)));
                color = -11218815;
            } else if (!usesLegacyTune()) {
                if (iniData != null && !missing) {
                    text = TuneUtil.format(this, 2847, this.tuneSource);
                } else {
                    text = TuneUtil.format(this, 2848, currentSetupKey());
                }
                color = -6643546;
            } else {
                text = TuneUtil.get(this, 2846);
                color = -11218815;
            }
            addCard(color, TuneUtil.get(this, 2849), text);
        }
        if (listIncludes) {
            Set bundled = this.bundledIncludes;
            // Asset names are read once and lower-cased with Locale.US so includes match
            // regardless of case; if listing fails the set stays empty.
            if (bundled == null) {
                this.bundledIncludes = new HashSet<>();
                try {
                    String[] names = getAssets().list("fw/inc");
                    if (names != null) {
                        for (String fileName : names) {
                            this.bundledIncludes.add(fileName.toLowerCase(Locale.US));
                        }
                    }
                } catch (Throwable e) {
                }
                bundled = this.bundledIncludes;
            }
            StringBuilder builder = new StringBuilder();
            ArrayList includes = this.tuneInfo.includes;
            for (int i = 0; i < includes.size(); i++) {
                String include = (String) includes.get(i);
                if (builder.length() > 0) {
                    builder.append(" \u00b7 ");
                }
                // Each include is marked supplied when settingsByName has it, bundled when an
                // asset has the same name ignoring case, and missing otherwise.
                builder.append(settingsByName.containsKey(include) ? TuneUtil.format(this, 2850, include)
                        : bundled.contains(include.toLowerCase(Locale.US)) ? TuneUtil.format(this, 2851, include) : TuneUtil.format(this, 2852, include));
            }
            addCard(-6643546, TuneUtil.get(this, 2853), TuneUtil.format(this, 2854, "", builder));
            String archive = iniName;
            if (archive != null) {
                details.addView(makeText(TuneUtil.format(this, 2855, archive), 14.0F, -1522086));
                ArrayList names = this.tuneInfo.includes;
                for (int i = 0; i < names.size(); i++) {
                    String include = (String) names.get(i);
                    details.addView(addRaisedButton(include, new SetupActionListener(this, include, 0)));
                }
            }
        }
        // Tune card: the load error, or the loaded tune with its constant count and any warning,
        // or one of two prompts depending on whether this tune was verified.
        String tuneText = tuneLoadError;
        int tuneColor;
        if (tuneText != null) {
            tuneColor = -34190;
        } else {
            SettingsProfile definition = tuneDefinition;
            if (definition != null) {
                tuneText = TuneUtil.format(this, 2856, tuneName, definition.constants.size(),
                        tuneWarning != null ? "\n\u26a0 " + tuneWarning : "");
                tuneColor = -11218815;
            } else {
                if (isLastTuneVerified()) {
                    tuneText = TuneUtil.get(this, 2857);
                } else {
                    tuneText = TuneUtil.get(this, 2858);
                }
                tuneColor = -6643546;
            }
        }
        addCard(tuneColor, TuneUtil.get(this, 2859), tuneText);
        for (int i = 0; i < warnings.size(); i++) {
            details.addView(makeText((String) warnings.get(i), 13.0F, -6643546));
        }
        if (this.tuneIssue != null || tuneLoadError != null) {
            details.addView(makeText(TuneUtil.get(this, 2804), 14.0F, -1512723));
            details.addView(addRaisedButton(TuneUtil.get(this, 2813), new SetupClickListener(this, 15)));
        }
        // While idle each render asks for a scan; requestScan ignores the request unless the key
        // changed.
        if (!busy) {
            requestScan(false);
            TextView head = makeText(TuneUtil.get(this, 2861), 15.0F, -1512723);
            head.setTypeface(Typeface.DEFAULT_BOLD);
            head.setPadding(0, dp(16.0F), 0, dp(2.0F));
            details.addView(head);
            ScanResults scan;
            if (!scanRunning && (scan = this.scanResult) != null) {
                if (scan.noPermission) {
                    details.addView(makeText(TuneUtil.get(this, 2864), 13.0F, -6643546));
                    details.addView(addRaisedButton(TuneUtil.get(this, 2865), new SetupClickListener(this, 16)));
                } else if (scan.limited) {
                    details.addView(makeText(TuneUtil.get(this, 2866), 13.0F, -6643546));
                    details.addView(addRaisedButton(TuneUtil.get(this, 2867), new SetupClickListener(this, 18)));
                } else {
                    // A one-tap pair is offered only when both are needed and found: the first INI
                    // candidate when the definition is missing and the first MSQ when no tune is
                    // loaded.
                    ArrayList pair = new ArrayList<>();
                    if (missing && !this.scanResult.typeTwoItems.isEmpty()) {
                        pair.add((FileItem) this.scanResult.typeTwoItems.get(0));
                    }
                    if (tuneDefinition == null && !((ArrayList) this.scanResult.typeOneItems).isEmpty()) {
                        pair.add((FileItem) ((ArrayList) this.scanResult.typeOneItems).get(0));
                    }
                    if (pair.size() == 2) {
                        FileItem ini = (FileItem) pair.get(0);
                        FileItem tune = (FileItem) pair.get(1);
                        details.addView(makeText(ini.displayName() + " \u00b7 INI \u00b7 "
                                + FileScanner.formatAge(ini.lastModified) + " \u00b7 " + ini.location + "\n"
                                + tune.displayName() + " \u00b7 MSQ \u00b7 " + FileScanner.formatAge(tune.lastModified)
                                + " \u00b7 " + tune.location, 13.5F, -1512723));
                        details.addView(addRaisedButton(TuneUtil.get(this, 2868), new ClickHandler(12, this, pair)));
                    }
                    // Rows list INI candidates only when the definition is missing, MSQ files
                    // always, and other files only when the INI uses includes.
                    ArrayList rows = new ArrayList<>();
                    if (missing) {
                        rows.addAll(this.scanResult.typeTwoItems);
                    }
                    rows.addAll((ArrayList) this.scanResult.typeOneItems);
                    SettingsSummary latest = this.tuneInfo;
                    if (latest != null && latest.usesIncludes) {
                        rows.addAll((ArrayList) this.scanResult.otherItems);
                    }
                    int listed = 0;
                    for (int i = 0; i < rows.size(); i++) {
                        FileItem item = (FileItem) rows.get(i);
                        // Show at most six matches.
                        if (listed >= 6) {
                            break;
                        }
                        LinearLayout row = new LinearLayout(this);
                        row.setOrientation(0);
                        row.setGravity(16);
                        int type = item.type;
                        String kind = type == 1 ? "MSQ" : type == 2 ? TuneUtil.format(this, 2870, currentSetupKey())
                                : TuneUtil.get(this, 2871);
                        row.addView(makeText(TuneUtil.format(this, 2869, item.displayName(), kind,
                                FileScanner.formatAge(item.lastModified), item.location), 13.0F, -6643546),
                                new LinearLayout.LayoutParams(0, -2, 1.0F));
                        row.addView(addRaisedButton(TuneUtil.get(this, 2873), new ClickHandler(13, this, item)));
                        details.addView(row);
                        listed++;
                    }
                    // With nothing listed, the message depends on whether a search folder is set
                    // and whether the scan matched anything for this key.
                    if (rows.isEmpty()) {
                        ScanResults result = this.scanResult;
                        String folder = (String) result.folder;
                        int count = result.matchCount;
                        details.addView(makeText(folder != null
                                ? count == 0 ? TuneUtil.format(this, 2874, folder) : TuneUtil.format(this, 2875, folder, currentSetupKey())
                                : count == 0 ? TuneUtil.get(this, 2876) : TuneUtil.format(this, 2877, currentSetupKey()),
                                13.0F, -6643546));
                    }
                    details.addView(addButton(TuneUtil.get(this, 2878), new SetupClickListener(this, 19)));
                    if ((String) this.scanResult.folder != null) {
                        details.addView(addButton(TuneUtil.get(this, 2879), new SetupClickListener(this, 20)));
                    }
                }
            } else {
                // Before any scan result exists, the line names the saved search folder unless
                // full storage access makes one unnecessary.
                Uri folder;
                if (DashForgeUtils.hasFullAccess()) {
                    folder = null;
                } else {
                    folder = DashForgeUtils.savedFolder(this, "search");
                }
                details.addView(makeText(folder != null
                        ? TuneUtil.format(this, 2862, DashForgeUtils.getFolderLabel(this, folder))
                        : TuneUtil.get(this, 2863), 13.0F, -6643546));
            }
        }
        TextView privacy = makeText(TuneUtil.get(this, 2860), 13.0F, -6643546);
        privacy.setPadding(0, dp(14.0F), 0, 0);
        details.addView(privacy);
    }

    /**
     * Dark card in the details panel with a bold title and body text in the given colour.
     */
    public final void addCard(int color, String title, String text) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(1);
        card.setBackgroundColor(-14999514);
        card.setPadding(dp(14.0F), dp(10.0F), dp(14.0F), dp(10.0F));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(8.0F);
        card.setLayoutParams(params);
        TextView head = makeText(title, 15.0F, -1512723);
        head.setTypeface(Typeface.DEFAULT_BOLD);
        card.addView(head);
        card.addView(makeText(text, 14.0F, color));
        details.addView(card);
    }

    /**
     * Starts a background scan for the current key. force bypasses only the same-key check; a scan
     * already running still blocks a new one. scannedKey is set at start, so the same key is not
     * queued again before it ends.
     */
    public final void requestScan(boolean force) {
        String key = currentSetupKey();
        if (!key.isEmpty() && !scanRunning && (force || !key.equals(scannedKey))) {
            scanRunning = true;
            scannedKey = key;
            SetupSession task = new SetupSession(this, key, 0);
            worker.execute(task);
        }
    }

    /**
     * Returns a raised button that carries its own margins, so callers can add it to any
     * LinearLayout without layout params.
     */
    public final Button addRaisedButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15.0F);
        button.setTextColor(-1512723);
        button.setBackgroundResource(getResources().getIdentifier("btn_raised", "drawable", getPackageName()));
        button.setMinHeight(dp(48.0F));
        button.setMinimumHeight(dp(48.0F));
        button.setPadding(dp(16.0F), dp(8.0F), dp(16.0F), dp(8.0F));
        button.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.topMargin = dp(6.0F);
        params.rightMargin = dp(8.0F);
        button.setLayoutParams(params);
        return button;
    }

    /**
     * Setup key from the connected ECU with surrounding spaces removed, or "" when not connected
     * or no signature is known. Many checks use isEmpty on this value.
     */
    public final String currentSetupKey() {
        if (EcuConnection.isConnected()) {
            String key = TuneUtil.getSignatureForDisplay(this);
            if (key != null) {
                return key.trim();
            }
        }
        return "";
    }

    /**
     * Starts a verify run, or a single check when page is set. It does nothing during a run or
     * after destroy, and shows a toast while files are still loading.
     */
    public final void startRun(String page, boolean again) {
        if (this.runner == null && !destroyed) {
            if (busy) {
                showToast(TuneUtil.get(this, 2970));
                return;
            }
            // Checking settings needs a loaded tune, so that request sends the user to the files
            // step instead.
            if ("settings".equals(page) && tuneDefinition == null) {
                selectedStep = 1;
                render();
                showToast(TuneUtil.get(this, 2971));
                return;
            }
            problem = null;
            selectedStep = -1;
            detailsShown = false;
            if (renderTest != null) {
                stopRenderTest(false);
            }
            pastRunner = this.runner = new SetupRun(this, runListener, worker, again, page, tuneDefinition, tuneName,
                    this.tuneBytes, loadedAt);
            // Keep the screen on while the run is going.
            getWindow().addFlags(128);
            DiagnosticLog.log("SETUP", new StringBuilder("run: ")
                    .append(again ? "check again" : page != null ? Utils.concat3Strings("one check (", page, ")") : "verify")
                    .append(" \u00b7 ").append(currentSetupKey()).toString());
            logEvent("tap: ".concat(again ? "Check again" : page != null ? Utils.concat3Strings("Run again (", page, ")") : "Verify"));
            render();
            SetupRun run = this.runner;
            // Each run takes a fresh number from the shared counter, and the first SetupRunTask is
            // posted carrying that number; onDestroy bumps the same counter when it cancels a run.
            run.generation = ++SetupRun.runCounter;
            run.connection = EcuConnection.current;
            VerifyRecords.lastSeenAt = SystemClock.elapsedRealtime();
            int generation = run.generation;
            new Handler(Looper.getMainLooper()).post(new SetupRunTask(run, generation, 0));
            uiHandler.removeCallbacks(watchdog);
            uiHandler.postDelayed(watchdog, 250L);
        }
    }

    /**
     * Detaches the render test before touching it, so a second call finds null. The test is
     * cancelled and its bitmap freed, ignoring errors.
     */
    public final void stopRenderTest(boolean report) {
        FrameRenderTask test = this.renderTest;
        this.renderTest = null;
        if (test != null) {
            String name = test.label;
            test.ready = false;
            test.handler.removeCallbacks(test);
            try {
                test.bitmap.recycle();
            } catch (Throwable e) {
            }
            if (report && sessionLog != null) {
                int frames = test.frameCount;
                String result;
                // Fewer than 10 frames gives no figures. Otherwise, for example, 300 ms over 30
                // frames averages 10 ms, which reports about 100 fps; the average is floored at
                // 0.1 ms and the rate capped at 999.
                if (frames < 10) {
                    result = "not run: too few frames drawn";
                } else {
                    double average = test.totalMillis / frames;
                    result = String.format(Locale.US,
                            "off screen: %.1f ms a frame on average, worst %.1f ms, %d frames in 3 s (drawing alone would allow about %.0f fps)",
                            Double.valueOf(average), Double.valueOf(test.maxMillis), Integer.valueOf(test.frameCount),
                            Double.valueOf(Math.min(999.0, 1000.0 / Math.max(0.1, average))));
                }
                sessionLog.recordResult(name, result);
                Utils.logAppendTwo(new StringBuilder("render test ").append(name), ": ", result, "DEV");
            }
        }
    }

    /**
     * Loads picked or found files for the current setup. Nothing happens during a run or after
     * destroy; any INI fetch from the ECU is cancelled first.
     */
    public final void loadTuneFiles(ListReader source) {
        if (runner == null && !destroyed) {
            FlagHolder job = this.iniLoader;
            if (job != null) {
                job.flag = true;
                this.iniLoader = null;
                busy = false;
                logEvent("INI from the ECU: cancelled");
            }
            String key = currentSetupKey();
            String device = TuneUtil.pendingName;
            // Without a setup key the files are handed to DispatchTask2 mode 6 with a toast, and
            // busy is not set.
            if (key.isEmpty()) {
                worker.execute(new DispatchTask2(6, this, source));
                showToast(TuneUtil.get(this, 2880));
                return;
            }
            boolean missing = isMissingTune();
            boolean useOwnIni = this.ownIni;
            boolean needsIni = missing || usesLegacyTune();
            // The loader gets copies of the include list and the supplied-file map, so later
            // changes on the UI thread do not reach it while it runs.
            ArrayList includes = tuneInfo != null ? new ArrayList<>(tuneInfo.includes) : new ArrayList<>();
            LinkedHashMap known = new LinkedHashMap<>(settingsByName);
            byte[] ini = this.iniData;
            String iniSource = this.tuneSource;
            String currentTune = tuneDefinition != null ? tuneName : null;
            DisplayLog log = sessionLog;
            busy = true;
            busyText = TuneUtil.get(this, 2881);
            render();
            worker.execute(new PickLoader(this, source, log, includes, iniSource, currentTune, known, ini, key,
                    needsIni, useOwnIni, device));
        }
    }

    @Override
    public final boolean isLogChannels() {
        // Always true for this screen.
        return true;
    }

    /** Takes in tune files another app handed over while this screen was away. */
    public final void importHandedOverFiles() {
        // Runs only after the load for the live setup key has finished (key equals loadedSetupKey
        // and not busy) and when the pending folder holds kept files.
        if (runner == null && !busy && !destroyed) {
            String key = currentSetupKey();
            if (!key.isEmpty() && key.equals(loadedSetupKey)
                    && ByteText.listKeptFiles(ByteText.pendingDir(this, "_unassigned")).length > 0) {
                DiagnosticLog.log("SETUP", "taking in files another app handed over");
                loadTuneFiles(new SetupImporter(this));
            }
        }
    }

    /**
     * Speed-test progress text. A null list counts as 0 rows, so the finished text shows;
     * otherwise index 0 of 3 rows reads as test 1 of 3.
     */
    public final String speedTestLine() {
        ArrayList rows = this.speedTestRows;
        int total;
        if (rows == null) {
            total = 0;
        } else {
            total = rows.size();
        }
        int index = this.speedTestIndex;
        if (index >= total) {
            return TuneUtil.get(this, 2968);
        }
        return TuneUtil.format(this, 2969, ((DashEntry) this.speedTestRows.get(index)).name, this.speedTestIndex + 1, total);
    }

    /**
     * Plain TextView with a small vertical padding; the shared building block for the screen's
     * lines.
     */
    public final TextView makeText(String text, float size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(2.0F), 0, dp(2.0F));
        return view;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request 5701 with RESULT_OK (-1) is handled. Multiple picks arrive as
        // ClipData and a single pick as data; a file without a display name is called "file".
        if (requestCode == 5701 && resultCode == -1 && data != null) {
            ArrayList uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            if (!uris.isEmpty()) {
                ArrayList names = new ArrayList<>();
                for (int i = 0; i < uris.size(); i++) {
                    String name = FileScanHelper.getDisplayName(this, (Uri) uris.get(i));
                    if (name == null) {
                        name = "file";
                    }
                    names.add(name);
                }
                loadTuneFiles(new CrankingSettingsHolder(22, this, uris, names, false));
            }
        }
    }

    /**
     * Back asks to stop a run first. It cancels an INI fetch and then leaves. While other work is
     * busy it only shows a toast.
     */
    @Override
    public final void onBackPressed() {
        if (runner != null) {
            confirmStopRun();
            return;
        }
        FlagHolder job = this.iniLoader;
        if (job != null) {
            job.flag = true;
            this.iniLoader = null;
            busy = false;
            logEvent("INI from the ECU: cancelled");
            super.onBackPressed();
            return;
        }
        if (busy) {
            showToast(TuneUtil.get(this, 2805));
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout is a toolbar, a step bar, the fixed body panel, and a scroller for details
        // that takes the remaining height (height 0, weight 1).
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(1);
        root.setBackgroundColor(-16777216);
        // Reuse the open session folder unless it was finished.
        DisplayLog log;
        synchronized (DisplayLog.class) {
            DisplayLog current = DisplayLog.current;
            // A log folder is reused only if it still exists and has no done.txt. Otherwise a
            // timestamped folder is created, old sessions are pruned, and the device is logged.
            if (current != null && current.dir.isDirectory() && !new File(DisplayLog.current.dir, "done.txt").exists()) {
                DisplayLog reused = DisplayLog.current;
                DiagnosticLog.logSink = reused.logListener = new CallbackHub(12, reused);
                log = DisplayLog.current;
            } else {
                String stamp = DashForgeUtils.timestampNow();
                File dir = new File(DisplayLog.setupDir(this), stamp);
                dir.mkdirs();
                log = new DisplayLog(dir);
                DisplayLog.current = log;
                DiagnosticLog.logSink = log.logListener = new CallbackHub(12, log);
                DisplayLog.pruneSessions(this);
                log.log("session opened \u00b7 app " + DashForgeUtils.getAppVersionName(this) + " \u00b7 "
                        + Build.MANUFACTURER + " " + Build.MODEL + " \u00b7 Android " + Build.VERSION.RELEASE);
            }
        }
        sessionLog = log;
        DashActivity.setupPrompted = true;
        SplitActionRow toolbar = attachToolbar(TuneUtil.get(this, 2797));
        primaryButton = addButton(TuneUtil.get(this, 2798), new SetupClickListener(this, 10));
        secondaryButton = addButton(TuneUtil.get(this, 2799), new SetupClickListener(this, 17));
        toolbar.addView(primaryButton);
        toolbar.addView(secondaryButton);
        root.addView(toolbar);
        (this.stepBar = new LinearLayout(this)).setOrientation(0);
        this.stepBar.setPadding(dp(10.0F), dp(6.0F), dp(10.0F), dp(4.0F));
        this.stepBar.setBackgroundColor(-16052719);
        for (int i = 0; i < 4; i++) {
            TextView label = new TextView(this);
            label.setTextSize(14.0F);
            label.setGravity(17);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(dp(4.0F), dp(8.0F), dp(4.0F), dp(8.0F));
            label.setOnClickListener(new ClickHandler2(this, i, 2));
            stepLabels[i] = label;
            this.stepBar.addView(label, new LinearLayout.LayoutParams(0, -2, 1.0F));
        }
        root.addView(this.stepBar);
        (body = new LinearLayout(this)).setOrientation(1);
        body.setBackgroundColor(-15591909);
        body.setPadding(dp(14.0F), dp(8.0F), dp(14.0F), dp(10.0F));
        root.addView(body);
        (scroller = new ScrollView(this)).setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0F));
        (details = new LinearLayout(this)).setOrientation(1);
        details.setPadding(dp(14.0F), dp(8.0F), dp(14.0F), dp(24.0F));
        scroller.addView(details);
        root.addView(scroller);
        setContentView(root);
        // A step from the intent is used only if it is below the reached step. With step 1 while
        // at step 2 the files step opens; a step that is not reached falls back to the current
        // one.
        int wantStep = getIntent().getIntExtra("step", -1);
        if (wantStep >= 0 && wantStep < currentStep()) {
            selectedStep = wantStep;
        }
        render();
        StringBuilder builder = new StringBuilder("opened at ");
        String[] titles = STEP_TITLES;
        // min(3, wantStep) keeps the title lookup in range when the intent asks for a larger step.
        DiagnosticLog.log("SETUP", builder.append(titles[currentStep()])
                .append(wantStep >= 0 ? Utils.appendTwoTo(new StringBuilder(" (asked for "), titles[Math.min(3, wantStep)], ")") : "")
                .toString());
        // autorun is read after the first render; the poller given to runWhenReady runs when the
        // records are ready.
        autoRun = getIntent().getBooleanExtra("autorun", false);
        VerifyRecords.runWhenReady(new SetupPoller(this, 2));
        this.uiHandler.post(periodicRedraw);
    }

    @Override
    public final void onDestroy() {
        // Marks the screen as destroyed first, so pending results and renders stop, then cancels
        // the INI fetch and the redraw poller.
        destroyed = true;
        FlagHolder job = this.iniLoader;
        if (job != null) {
            job.flag = true;
            this.iniLoader = null;
        }
        uiHandler.removeCallbacks(periodicRedraw);
        SetupRun run = this.runner;
        // An unfinished run is cancelled by flag, and the shared counter moves on from the run's
        // number.
        if (run != null && !run.cancelled) {
            run.cancelled = true;
            run.generation = ++SetupRun.runCounter;
            VerifyRecords.lastSeenAt = 0L;
        }
        VerifyRecords.lastSeenAt = 0L;
        DisplayLog log = sessionLog;
        if (log != null) {
            synchronized (DisplayLog.class) {
                // The global log sink is cleared only if it still points at this session's
                // listener, so a newer screen's sink is left alone.
                if (DiagnosticLog.logSink == log.logListener) {
                    DiagnosticLog.logSink = null;
                }
            }
        }
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Only intents marked incoming change the shown step, and they follow the same
        // reached-step rule as onCreate.
        if (intent.getBooleanExtra("incoming", false)) {
            int step = intent.getIntExtra("step", -1);
            selectedStep = step >= 0 && step < currentStep() ? step : -1;
            if (runner == null) {
                render();
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        isResumed = false;
        // A speed test is stopped without a report when the screen goes to the background.
        if (speedTestRows != null) {
            stopRenderTest(false);
            speedTestRows = null;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Counts as granted when the first result is PERMISSION_GRANTED (0). Code 5703 rescans
        // files, 4101 logs the nearby-devices answer, and other codes go to FileScanHelper.
        boolean granted = results.length > 0 && results[0] == 0;
        PermissionHelper.onPermissionResult(code, permissions, results);
        if (code == 5703) {
            requestScan(true);
            render();
            return;
        }
        if (code == 4101) {
            DiagnosticLog.log("BT", new StringBuilder("Nearby devices ").append(granted ? "allowed" : "denied")
                    .append(" (setup)").toString());
            render();
            return;
        }
        FileScanHelper.onPermissionResult(this, code, results);
    }

    @Override
    public final void onResume() {
        super.onResume();
        isResumed = true;
        // Files handed over by other apps are taken in first. A pending refresh drops the old scan
        // result and rescans now, or marks the rescan for later if a scan is running.
        importHandedOverFiles();
        if (needsRefresh) {
            needsRefresh = false;
            scanResult = null;
            if (scanRunning) {
                deferredRefresh = true;
            } else {
                requestScan(true);
            }
        }
        if (runner == null) {
            render();
        }
    }

    public final boolean usesLegacyTune() {
        // True when SyncUtil treats the current tune name as user-prefixed.
        return SyncUtil.isUserPrefixed(currentTuneName());
    }

    @Override
    public final void showToast(String text) {
        // Every message on this screen is shown as a long toast.
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
