/*
 * Runs a staged verification of the connected ECU's tune and reports the outcome to the host
 * SetupActivity. startVerification gathers the ECU identity, tune file and page list, then either
 * refuses with a PackageRecord or goes on to computeProgress, which sizes the progress total and
 * starts the page transfer. Later stages are chained through callbacks and background tasks that
 * receive the generation value captured when the step began. finish and onLinkLost move generation
 * to a new value from the static runCounter, so isCurrent can tell those callbacks they are stale.
 * Per-stage display state lives in stageStates, and finish detaches the run from the activity
 * exactly once.
 */
package unnamed;

import android.os.Handler;
import android.os.SystemClock;

import cc.mibevo.dashforge.SetupActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

public final class SetupRun {
    public final SetupActivity activity;
    public String ecuId;
    public EcuConnection connection;
    public EcuConfig tuneFile;
    public List<PacketField> tuneEntries;
    public List tuneRecords;
    public Map tuneMap;
    public String tuneId;
    public String tuneChecksum;

    /**
     * Stage codes set in this file are 0 at start, 1 page transfer, 2 settings, 3 health, 4
     * offline, 5 cross-check, 6 retry and 7 reverify; isActive treats 7 without link loss as
     * finished.
     */
    public int stage;
    /**
     * One entry per VerifyRecords.probeKinds in that order. value 1 marks a stage as running, 4 is
     * set for stages excluded by onlyStage, finish turns running stages into 5, and setStageState
     * sets flag for values 2 and 3.
     */
    public final LinkedHashMap<String, TuneCellValue> stageStates;
    public int attempt;
    /**
     * Matches "digits / digits" with optional spaces, capturing both numbers, e.g. "3 / 10" gives
     * groups "3" and "10".
     */
    public static final Pattern FRACTION_PATTERN = Pattern.compile("(\\d+)\\s*/\\s*(\\d+)");
    public boolean fullReset;
    public final long startedAt = SystemClock.elapsedRealtime();
    public final boolean offlineMode;
    /**
     * Null enables every stage; otherwise isStageEnabled is true only for the stage with this
     * exact name.
     */
    public final String onlyStage;
    public boolean cancelled;
    public final SettingsProfile settingsProfile;
    public final String settingsName;
    public final byte[] settingsBlob;
    public final long deadline;
    public String statusMessage;
    public int restartCount;
    public long stageStartedAt = SystemClock.elapsedRealtime();
    public final LinkedHashMap extraStates = new LinkedHashMap();
    /**
     * Starts at 1 and is replaced by computeProgress before the page transfer begins.
     */
    public int totalPages = 1;
    public ArrayList constantPageIds;
    public ArrayList pendingItems;
    public OfflineResult offlineResult;
    public String verifiedLabel;
    public String label;
    /** Name of the tune the saved-tune check put in the Tune library, shown with a failed run. */
    public String notes;
    public PackageRecord result;
    public String statusKey;
    public int selectedIndex;
    public HashSet seenKeys;
    public String releaseName;
    /**
     * Volatile because background tasks compare it against the value they captured; it only
     * changes in finish and onLinkLost.
     */
    public volatile int generation;
    public boolean linkLost;
    public String linkLostMessage;
    public ArrayList queue;
    public final SetupImporter host;
    public final ExecutorService executor;
    public HashMap<Integer, byte[]> sessionCache;
    public CheckResult cachedCheck;
    public CheckResult pendingCheck;
    public CheckResult savedCheck;
    public long linkLostAt;
    /**
     * Shared by all runs, so each invalidation gets a value no earlier callback can hold.
     */
    public static int runCounter;

    public SetupRun(SetupActivity activity, SetupImporter host, ExecutorService executor, boolean offlineMode, String onlyStage, SettingsProfile settingsProfile, String settingsName, byte[] settingsBlob, long deadline) {
        this.stage = 0;
        this.activity = activity;
        this.host = host;
        this.executor = executor;
        this.offlineMode = offlineMode;
        this.onlyStage = onlyStage;
        this.settingsProfile = settingsProfile;
        this.settingsName = settingsName;
        this.settingsBlob = settingsBlob;
        this.deadline = deadline;
        this.statusMessage = resolveText(3774);
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        this.stageStates = linkedHashMap;
        for (String str : VerifyRecords.probeKinds) {
            TuneCellValue tuneCellValue = new TuneCellValue();
            tuneCellValue.text = "";
            // Excluded stages are marked up front, so later setStageState calls for them come only
            // from steps that run anyway.
            if (!isStageEnabled(str)) {
                tuneCellValue.value = 4;
            }
            linkedHashMap.put(str, tuneCellValue);
        }
    }

    /**
     * Callbacks pass the generation they captured; this is false once the run has finished, lost
     * its link, been superseded or its activity is destroyed.
     */
    public static boolean isCurrent(SetupRun run, int i) {
        return !run.cancelled && run.generation == i && !run.linkLost && !run.host.setupActivity.destroyed;
    }

    /**
     * Counts restarts of the current stage and resets its timer; startPageTransfer puts the count
     * back to zero.
     */
    public static void restart(SetupRun run) {
        run.restartCount++;
        run.stageStartedAt = SystemClock.elapsedRealtime();
        // read only so that VerifyRecords is initialised before its timestamp is written
        String[] strArr = VerifyRecords.probeKinds;
        VerifyRecords.lastSeenAt = SystemClock.elapsedRealtime();
        SetupActivity setupActivity = run.host.setupActivity;
        if (!setupActivity.destroyed) {
            SetupActivity.updateRunProgress(setupActivity);
        }
    }

    public static Map getSessionCache(SetupRun run) {
        return run.sessionCache;
    }

    public static List getTuneEntries(SetupRun run) {
        return run.tuneEntries;
    }

    /**
     * Uses the raw text with Locale.US; makeResult stores this as the record's label, which refuse
     * and finish write to logs.
     */
    public final String formatString(int i, Object... objArr) {
        return objArr.length == 0 ? TuneUtil.getRawText(this.activity, i) : String.format(Locale.US, TuneUtil.getRawText(this.activity, i), objArr);
    }

    /**
     * Uses the localized text lookup, which makeResult stores as the record's message.
     */
    public final String resolveText(int i, Object... objArr) {
        return objArr.length == 0 ? TuneUtil.getStringOrFallback(this.activity, i) : TuneUtil.formatText(this.activity, i, objArr);
    }

    /**
     * Besides the message, it resets the stage timer and refreshes VerifyRecords.lastSeenAt, which
     * finish sets back to 0.
     */
    public final void setStatus(String message) {
        this.statusMessage = message;
        this.stageStartedAt = SystemClock.elapsedRealtime();
        // read only so that VerifyRecords is initialised before its timestamp is written
        String[] strArr = VerifyRecords.probeKinds;
        VerifyRecords.lastSeenAt = SystemClock.elapsedRealtime();
        SetupActivity setupActivity = this.host.setupActivity;
        if (!setupActivity.destroyed) {
            SetupActivity.updateRunProgress(setupActivity);
        }
    }

    /**
     * The generation captured here is passed to both upload callbacks so their results can be
     * dropped if the run ends first.
     */
    public final void runOfflineCheck() {
        int i = this.generation;
        this.stage = 4;
        this.offlineResult = null;
        if (isStageEnabled("offline")) {
            setStageState(1, "offline", "");
        }
        // Built once per run in the form "Verified <tuneId> yyyy-MM-dd HHmm", so a repeated
        // offline check reuses the same name.
        if (this.verifiedLabel == null) {
            this.verifiedLabel = TuneStore.sanitizeName("Verified " + this.tuneId + " " + new SimpleDateFormat("yyyy-MM-dd HHmm", Locale.US).format(new Date()));
        }
        // Passes 1 and the number of active tune ids as format arguments.
        setStatus(resolveText(3803, 1, Integer.valueOf(TuneUtil.getActiveIds().length)));
        TuneTransfer.upload(this.activity, this.verifiedLabel, false, new SetupRunCallback(this, i, 0), new SavedTuneCheck(this, i));
    }

    /**
     * Without a profile the settings stage is marked 4, and cachedCheck is cleared so reverify
     * cannot count a settings match; control goes straight to the health check.
     */
    public final void runSettingsCheck() {
        this.stage = 2;
        if (this.settingsProfile == null) {
            this.cachedCheck = null;
            setStageState(4, "settings", resolveText(3800));
            runHealthCheck();
            return;
        }
        setStageState(1, "settings", "");
        setStatus(resolveText(3801, this.settingsName));
        submitCheck("The settings check", new SetupCheckStep(this, 1), new SetupCheckStep(this, 2));
    }

    /**
     * Resets restartCount and sessionCache for the new transfer and marks the next stage as
     * running.
     */
    public final void startPageTransfer() {
        int i = this.generation;
        this.stage = 1;
        this.restartCount = 0;
        this.sessionCache = null;
        // For example, with all stages enabled, online and a profile present, "settings" is
        // marked; offline or without a profile, "health" is marked.
        String str = (!isStageEnabled("settings") || this.offlineMode || this.settingsProfile == null) ? "health" : "settings";
        if (isStageEnabled(str)) {
            setStageState(1, str, "");
        }
        setStatus(resolveText(3797, 1, Integer.valueOf(this.constantPageIds.size())));
        BlockReader.startRead(this.tuneFile, this.constantPageIds, new CellChangeListener(this, i), new SetupRunCallback(this, i, 1), new SetupRunCallback(this, i, 2));
    }

    /**
     * Merges the pending pages from BurnHelper, every page whose code equals Ms1Link.pendingPage
     * when TuneUtil.isTypeTwo() holds, and the page index of the held RAM page if it is above 0,
     * skipping duplicates. A non-empty result makes startVerification refuse.
     */
    public static ArrayList collectPages(EcuConfig file) {
        ArrayList arrayList = new ArrayList(BurnHelper.pendingPagesFor(file.profileName));
        int i;
        // The pending page is read under the same class lock used on Ms1Link.
        synchronized (Ms1Link.class) {
            i = Ms1Link.pendingPage;
        }
        if (i >= 0 && TuneUtil.isTypeTwo()) {
            for (int i2 = 1; i2 <= file.pageCount; i2++) {
                if (EcuConfig.pageCode(file, i2) == i && !arrayList.contains(i2)) {
                    arrayList.add(Integer.valueOf(i2));
                }
            }
        }
        int findPageIndex = RamHold.findPageIndex(file, RamHold.currentHeldPage());
        if (findPageIndex > 0 && !arrayList.contains(Integer.valueOf(findPageIndex))) {
            arrayList.add(Integer.valueOf(findPageIndex));
        }
        return arrayList;
    }

    /**
     * Each transfer counts as ceil(size / limit) blocks, with a limit of at least 1. With a limit
     * of 256, a 1000-byte page counts (1000 + 255) / 256 = 4. Needs constantPageIds set, and it
     * starts the transfer at the end.
     */
    public final void computeProgress() {
        int max = Math.max(1, TuneUtil.getLimit());
        int i = 0;
        int i2 = 0;
        for (int i3 : TuneUtil.getActiveIds()) {
            i2 += (TuneUtil.getSizeForId(i3) + max - 1) / max;
        }
        int i4 = 0;
        for (Object obj : this.constantPageIds) {
            int pageId = (Integer) obj;
            EcuConfig file = this.tuneFile;
            // read only so that BlockReader is initialised
            Handler handler = BlockReader.mainHandler;
            int pageSize = EcuConfig.pageSize(file, pageId);
            // A page with no known size is counted as 1024 bytes.
            if (pageSize <= 0) {
                pageSize = 1024;
            }
            i4 += (pageSize + max - 1) / max;
        }
        if (isStageEnabled("settings") && !this.offlineMode && this.settingsProfile != null) {
            i = 1;
        }
        // Adds one step each for health and settings when they run, one fixed step, and two more
        // offline. E.g. 12 constant blocks, 8 tune blocks, health and settings online gives 12 + 8
        // + 1 + 1 + 1 = 23.
        this.totalPages = i4 + i2 + ((isStageEnabled("health") ? 1 : 0) + i + 1 + (this.offlineMode ? 2 : 0));
        DiagnosticLog.log("SETUP",
                "run: " + this.ecuId + " release " + this.releaseName + " \u00b7 " + this.constantPageIds.size()
                + " constant pages \u00b7 " + TuneUtil.getActiveIds().length + " tune pages");
        startPageTransfer();
    }

    /**
     * Unknown stage names are ignored and null text becomes "". A set flag stays set until finish
     * or reverify clears it.
     */
    public final void setStageState(int i, String str, String str2) {
        TuneCellValue tuneCellValue = (TuneCellValue) this.stageStates.get(str);
        if (tuneCellValue != null) {
            tuneCellValue.value = i;
            tuneCellValue.text = str2 == null ? "" : str2;
            if (i == 2 || i == 3) {
                tuneCellValue.flag = true;
            }
            SetupActivity setupActivity = this.host.setupActivity;
            if (!setupActivity.destroyed) {
                setupActivity.render();
            }
        }
    }

    /**
     * When health is excluded, control passes directly to the offline check.
     */
    public final void runHealthCheck() {
        this.stage = 3;
        if (!isStageEnabled("health")) {
            runOfflineCheck();
        } else {
            setStageState(1, "health", "");
            setStatus(resolveText(3802));
            submitCheck("The tune check", new SetupCheckStep(this, 3), new SetupCheckStep(this, 0));
        }
    }

    /**
     * Both SettingsVerifier instances get the same one-element array, so they share one slot that
     * starts with the fallback text.
     */
    public final void runCrossCheck() {
        this.stage = 5;
        setStatus(isStageEnabled("offline") ? resolveText(3807) : resolveText(3808));
        String[] strArr = {"no cross-check (it failed to run)"};
        submitCheck("The saved-tune check", new SettingsVerifier(this, strArr), new SettingsVerifier(this, strArr));
    }

    /**
     * Stage 7 first confirms the same ECU is still connected, then compares the current geometry
     * hash with tuneChecksum from startVerification. A match hands the three check results to a
     * background task; a mismatch clears all flags and finishes with result code 1.
     */
    public final void reverify() {
        int i = this.generation;
        this.stage = 7;
        if (isEcuChanged()) {
            onLinkLost();
            return;
        }
        SetupActivity setupActivity = this.host.setupActivity;
        if (!setupActivity.destroyed) {
            setupActivity.render();
        }
        CheckResult checkResult = this.cachedCheck;
        // True only when the cached settings check passed, the run is online and a settings blob
        // was supplied.
        boolean isAtuneMatch = (checkResult == null || !checkResult.passed || this.offlineMode || this.settingsBlob == null) ? false : true;
        CheckResult checkResult2 = this.pendingCheck;
        CheckResult checkResult3 = this.savedCheck;
        String str = this.tuneChecksum;
        if (VerifyRecords.geomHash(this.activity, this.ecuId).equals(str)) {
            this.executor.execute(new KeepVerificationTask(this, i, checkResult, checkResult2, checkResult3, isAtuneMatch));
            return;
        }
        Iterator it = this.stageStates.values().iterator();
        while (it.hasNext()) {
            ((TuneCellValue) it.next()).flag = false;
        }
        finish(makeResult(1, 3816));
    }

    /**
     * The generation is captured at submission, so the task and its callback are tied to the run
     * state at that moment.
     */
    public final void submitCheck(String str, JsonTask jsonTask, ResultCallback resultCallback) {
        int i = this.generation;
        this.stageStartedAt = SystemClock.elapsedRealtime();
        this.executor.execute(new BackgroundTask3(this, jsonTask, str, i, resultCallback));
    }

    public final void retryCheck() {
        this.stage = 6;
        setStageState(1, "settings", "");
        setStatus(resolveText(3813));
        String appVersionName = DashForgeUtils.getAppVersionName(this.activity);
        ArrayList arrayList = new ArrayList();
        // The same list is handed to the check and to its callback, so both work on one shared
        // collection.
        submitCheck("Check again", new VerificationCheck(this, arrayList, appVersionName), new BillingEventLogger(this, arrayList));
    }

    /**
     * Only the first call records the time and moves generation, making earlier callbacks stale;
     * later calls only refresh texts and the display. Running stages keep value 1 with a waiting
     * text, and isActive stays true.
     */
    public final void onLinkLost() {
        if (!this.linkLost) {
            this.linkLost = true;
            this.linkLostAt = SystemClock.elapsedRealtime();
            this.generation = ++runCounter;
        }
        if (this.linkLostMessage == null) {
            this.linkLostMessage = resolveText(3782);
        }
        Utils.logAppendIntText(new StringBuilder("run: link lost at stage "), this.stage, " — waiting for the ECU", "SETUP");
        for (TuneCellValue tuneCellValue : (Collection<TuneCellValue>) this.stageStates.values()) {
            if (tuneCellValue.value == 1) {
                tuneCellValue.text = resolveText(3783);
            }
        }
        SetupActivity setupActivity = this.host.setupActivity;
        if (!setupActivity.destroyed) {
            setupActivity.render();
        }
    }

    /**
     * True when there is no connection, it is a different object from the one captured at start,
     * it is disconnected, or a RAM page is held.
     */
    public final boolean isEcuChanged() {
        EcuConnection ecuConnection = EcuConnection.current;
        return ecuConnection == null || ecuConnection != this.connection || !ecuConnection.isConnected() || RamHold.isHeldPageActive();
    }

    /**
     * Refusals are checked in order: held RAM page (3), no connection (2), missing tune file or
     * entries (4), quick tune active (5), signature mismatch (6), then pending pages or a dirty
     * tune (7).
     */
    public final void startVerification() {
        this.stage = 0;
        this.attempt = 0;
        if (RamHold.isHeldPageActive()) {
            refuse(makeResult(3, 3784));
            return;
        }
        EcuConnection ecuConnection = EcuConnection.current;
        if (ecuConnection != null && ecuConnection.isConnected()) {
            this.connection = ecuConnection;
            String signatureForDisplay = TuneUtil.getSignatureForDisplay(this.activity);
            this.ecuId = signatureForDisplay == null ? "" : signatureForDisplay.trim();
            this.tuneFile = SignatureVerifier.resolveDescriptor(this.activity, this.ecuId).database;
            this.tuneEntries = ConfigValues.getTableList(this.activity, this.ecuId);
            this.tuneRecords = ResourceCache.getList(this.activity, this.ecuId);
            this.tuneMap = ConfigValues.getTableMap(this.activity, this.ecuId);
            if (this.tuneFile != null) {
                List list = this.tuneEntries;
                if (list != null) {
                    this.tuneId = this.tuneFile.profileName;
                    this.constantPageIds = BlockReader.validIds(this.tuneFile, list);
                    // Set only once per run object, so reverify compares against the hash taken
                    // the first time.
                    if (this.tuneChecksum == null) {
                        this.tuneChecksum = VerifyRecords.geomHash(this.activity, this.ecuId);
                    }
                    if (CacheState.isQuickTuneActive()) {
                        PackageRecord makeResult = makeResult(5, 3788);
                        makeResult.name = resolveText(3789);
                        refuse(makeResult);
                        return;
                    }
                    if (CacheState.signatureMismatch(this.activity)) {
                        PackageRecord makeResult2 = makeResult(6, 3790);
                        makeResult2.name = resolveText(3791);
                        refuse(makeResult2);
                        return;
                    }
                    ArrayList collectPages = collectPages(this.tuneFile);
                    // The run goes on only with no pending pages and the tuneDirty preference
                    // false. A known release name starts progress at once; otherwise it waits in
                    // VerifyRecords.runWhenReady with the captured generation.
                    if (collectPages.isEmpty() && !DashPrefs.dashPrefs(this.activity).getBoolean("tuneDirty", false)) {
                        setStatus(resolveText(3795));
                        int i = this.generation;
                        if (TuneUtil.pendingName != null) {
                            this.releaseName = TuneUtil.pendingName;
                            computeProgress();
                            return;
                        } else {
                            VerifyRecords.runWhenReady(new SetupRunTask(this, i, 1));
                            return;
                        }
                    }
                    PackageRecord makeResult3;
                    if (collectPages.isEmpty()) {
                        makeResult3 = makeResult(7, 3792);
                    } else {
                        int size = collectPages.size();
                        // A single page is passed as the value itself and several as the list,
                        // e.g. [3] gives 3 and [2, 5] gives the list.
                        Object[] args = {size == 1 ? collectPages.get(0) : collectPages};
                        makeResult3 = new PackageRecord(7, TuneUtil.formatPlural(this.activity, 3793, size, args));
                        TuneUtil.loadText(this.activity);
                        // Builds the label from the "one" or "other" plural pattern with
                        // Locale.US, using "" when no pattern exists.
                        String pattern = TuneUtil.pluralText(TuneUtil.values[3793], size == 1 ? "one" : "other");
                        makeResult3.label = String.format(Locale.US, pattern != null ? pattern : "", args);
                    }
                    makeResult3.retryCount = 8;
                    makeResult3.name = resolveText(3794);
                    refuse(makeResult3);
                    return;
                }
            }
            refuse(makeResult(4, 3787, this.ecuId));
            return;
        }
        PackageRecord makeResult4 = makeResult(2, 3785);
        makeResult4.name = resolveText(3786);
        refuse(makeResult4);
    }

    public final boolean isActive() {
        return (this.cancelled || (this.stage == 7 && !this.linkLost)) ? false : true;
    }

    /**
     * Logs the label, or the key when there is no label, before ending the run with the record.
     */
    public final void refuse(PackageRecord packageRecord) {
        packageRecord.enabled = false;
        StringBuilder sb = new StringBuilder("run refused: ");
        String str = packageRecord.label;
        if (str == null) {
            str = packageRecord.key;
        }
        sb.append(str);
        DiagnosticLog.log("SETUP", sb.toString());
        finish(packageRecord);
    }

    /**
     * Runs its body once. Running stages become 5, flags are cleared, the activity's runner is
     * detached, its watchdog removed and window flag 128 (FLAG_KEEP_SCREEN_ON) cleared. A null
     * record means the run verified.
     */
    public final void finish(PackageRecord packageRecord) {
        if (!this.cancelled) {
            this.cancelled = true;
            this.generation = ++runCounter;
            for (TuneCellValue tuneCellValue : (Collection<TuneCellValue>) this.stageStates.values()) {
                if (tuneCellValue.value == 1) {
                    tuneCellValue.value = 5;
                    tuneCellValue.text = resolveText(3821, new Object[0]);
                }
                tuneCellValue.flag = false;
            }
            VerifyRecords.lastSeenAt = 0L;
            SetupRun setupRun = this.host.setupActivity.runner;
            SetupActivity setupActivity = this.host.setupActivity;
            setupActivity.runner = null;
            setupActivity.uiHandler.removeCallbacks(setupActivity.watchdog);
            setupActivity.getWindow().clearFlags(128);
            // The UI is updated only when the activity is alive and still had a runner attached.
            if (!setupActivity.destroyed && setupRun != null) {
                // A full reset drops the activity's cached device key, tune definition and tune
                // bytes.
                if (setupRun.fullReset) {
                    setupActivity.lastDeviceKey = null;
                    setupActivity.tuneDefinition = null;
                    setupActivity.tuneBytes = null;
                }
                setupActivity.problem = packageRecord;
                if (packageRecord == null) {
                    AtomicHelper.showTuningDisclaimer(setupActivity, setupActivity.currentSetupKey());
                }
                ChecklistState buildStatus = VerifyRecords.buildStatus(setupActivity, setupActivity.currentSetupKey());
                StringBuilder sb = new StringBuilder("run ended: ");
                sb.append(packageRecord == null ? "verified" : packageRecord.label == null ? packageRecord.key : packageRecord.label);
                setupActivity.logEvent(sb.toString());
                // A verified run with every checklist item satisfied clears the step selection; a
                // user-prefixed title that is not enabled shows an error dialog instead of the
                // scroll post.
                if (packageRecord == null && buildStatus.allSatisfied()) {
                    setupActivity.selectedStep = -1;
                    if (SyncUtil.isUserPrefixed(buildStatus.title) && !SyncUtil.isEnabled(setupActivity, buildStatus.title)) {
                        setupActivity.render();
                        SetupActivity.showErrorDialog(setupActivity, buildStatus.title);
                        return;
                    }
                }
                setupActivity.render();
                setupActivity.scroller.post(new TaskRunner2(12, this.host));
            }
        }
    }

    public final boolean isStageEnabled(String str) {
        return this.onlyStage == null || this.onlyStage.equals(str);
    }

    /**
     * Joins with "; ", e.g. ["a", "b"] gives "a; b"; an empty list gives "".
     */
    public static String joinMessages(List list) {
        StringBuilder sb = new StringBuilder();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * The message comes from resolveText and the label from formatString, with the same text id
     * and arguments.
     */
    public final PackageRecord makeResult(int i, int i1, Object... objArr) {
        PackageRecord packageRecord = new PackageRecord(i, resolveText(i1, objArr));
        packageRecord.label = formatString(i1, objArr);
        return packageRecord;
    }
}
