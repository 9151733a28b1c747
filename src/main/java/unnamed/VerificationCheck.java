/*
 * Multipurpose callback object whose behaviour depends on which interface method is called and,
 * for onResult(String) and toString, on the kind given to its constructor. The three object slots
 * have no fixed type: each method casts them to what it expects, so an instance only fits the
 * methods its constructor arguments match. Uses include burning tuned pages after a check,
 * building an auto-tune controller from freshly read VE bytes and chaining an optional idle-table
 * load, loading logs while collecting signature warnings, and run(), which checks an ECU again
 * against its kept verification and returns a CheckResult with a text report.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;
import cc.mibevo.dashforge.WarningsActivity;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class VerificationCheck implements ResultCallback3, ByteConsumer, SampleListener, JsonTask, ResultCallback5, ValueProvider {
    /**
     * Only onResult(String) and toString branch on kind; the other methods ignore it.
     */
    public final int kind;
    /**
     * source, target and payload are cast per method, so pairing an instance with the wrong method
     * fails with ClassCastException.
     */
    public Object source;
    public final Object target;
    public final Object payload;

    /**
     * Builds a kind-8 instance for toString: source and target share one new BillingEventLogger
     * list head, and str becomes the text printed before the braces.
     */
    public VerificationCheck(String str) {
        this.kind = 8;
        this.source = this.target = new BillingEventLogger();
        this.payload = str;
    }

    /**
     * Argument order here is source, payload, target.
     */
    public VerificationCheck(Object obj, Object obj2, Object obj3, int i) {
        this.kind = i;
        this.source = obj;
        this.payload = obj2;
        this.target = obj3;
    }

    /**
     * Builds the kind-6 instance used by run(): the list collects problem messages, and str is the
     * version text written into the generated MSQ header.
     */
    public VerificationCheck(SetupRun setupRun, ArrayList arrayList, String str) {
        this.kind = 6;
        this.source = setupRun;
        this.target = arrayList;
        this.payload = str;
    }

    /**
     * Argument order here is payload, target, source, unlike the four-argument constructor; the
     * boolean is not stored.
     */
    public VerificationCheck(int i, Object obj, Object obj2, Object obj3, boolean z) {
        this.kind = i;
        this.payload = obj;
        this.target = obj2;
        this.source = obj3;
    }

    @Override // unnamed.ResultCallback3
    public final void onResult(String str) {
        switch (this.kind) {
            case 1:
                // A non-null str is an error message: it is wrapped in formatted text and passed
                // on, and nothing is burned.
                if (str != null) {
                    ((ResultCallback3) this.payload).onResult(TuneUtil.formatText(((TuneController) this.source).activity, 3081, str));
                    return;
                }
                // The list starts with the VE table setting's unusedInt; the overlay's value is
                // added only when the overlay is enabled and that value isn't already present, so
                // no duplicate is sent.
                ArrayList arrayList = new ArrayList();
                arrayList.add(Integer.valueOf(((TuneController) this.source).veTable.setting.unusedInt));
                TableModel tableModel = ((TuneController) this.source).overlay;
                if (tableModel != null && tableModel.enabled && !arrayList.contains(Integer.valueOf(tableModel.table.setting.unusedInt))) {
                    arrayList.add(Integer.valueOf(tableModel.table.setting.unusedInt));
                }
                int i;
                // The deviation count is taken while holding the grid's monitor; it and the
                // overlay change count travel to the burn callback inside SevenZipHeaderReader.
                synchronized (((TuneController) this.source).grid) {
                    i = ((TuneController) this.source).grid.countDeviations();
                }
                // The overlay change count is 0 when there is no overlay or it is disabled.
                int i2 = (tableModel != null && tableModel.enabled) ? tableModel.changeCount() : 0;
                // The static burning flag is raised for the call to burnPages and cleared on both
                // the normal return and the rethrow path, so an exception never leaves it set.
                TuneController.burning = true;
                try {
                    BurnHelper.burnPages(((TuneController) this.source).activity, ((TuneController) this.source).ecu, arrayList, (TextView) this.target, TuneMode.TUNE, new SevenZipHeaderReader(this, i, i2));
                    TuneController.burning = false;
                    return;
                } catch (Throwable th) {
                    TuneController.burning = false;
                    throw th;
                }
            default:
                // Shared path for every kind other than 1.
                ResultCallback3 resultCallback3 = (ResultCallback3) this.payload;
                if (str != null) {
                    resultCallback3.onResult(str);
                    return;
                } else {
                    // With no message to pass on, switch states are loaded for the name in source
                    // using the context in target, with the same callback handed through.
                    LapStorage.loadSwitchStates((Context) this.target, (String) this.source, resultCallback3);
                    return;
                }
        }
    }

    @Override // unnamed.ByteConsumer
    public final void accept(byte[] bArr) {
        // Null bytes mean the read failed: the session callback receives no controller and a
        // message looked up by number.
        if (bArr == null) {
            // The session Bibliography is reached through source, its target, that owner and its
            // owner; its slots hold the callback (second), the activity (third), the table
            // settings (fourth) and flags (sixth).
            Bibliography bibliography = ((AutoTuneStartTask) ((MultiCallback2) ((MultiCallback3) this.source).target).owner).owner;
            ((RetryingResultCallback) bibliography.second).onEvent(null, TuneUtil.getStringOrFallback((VeAutoTuneActivity) bibliography.third, 3025));
            return;
        }
        // 16x16 grid of the current VE table values decoded from the read bytes
        double[][] values = new double[16][16];
        // The cell index is row*16+col, so row 2, column 3 decodes cell 35 of tables[0] from the
        // bytes.
        for (int row = 0; row < 16; row++) {
            for (int col = 0; col < 16; col++) {
                values[row][col] = ((TableSetting[]) ((AutoTuneStartTask) ((MultiCallback2) ((MultiCallback3) this.source).target).owner).owner.fourth)[0].valueAt(row * 16 + col, bArr);
            }
        }
        Bibliography session = ((AutoTuneStartTask) ((MultiCallback2) ((MultiCallback3) this.source).target).owner).owner;
        VeAutoTuneActivity activity = (VeAutoTuneActivity) session.third;
        TableSetting[] tables = (TableSetting[]) session.fourth;
        TuneController settingsForOptions = null;
        AutoTuneStartTask probeState;
        // The raw bytes and decoded values both go into the controller, the two float arrays in
        // payload and target pass through unchanged, and the start time is taken now.
        TuneController noListener = new TuneController(activity, (String) session.first, ((LabeledValue) session.fifth).database, tables[0], tables[1], tables[2], (float[]) this.payload, (float[]) this.target, bArr, values, TuneController.settingsFor(activity), TuneController.limitsFor((VeAutoTuneActivity) ((AutoTuneStartTask) ((MultiCallback2) ((MultiCallback3) this.source).target).owner).owner.third), (probeState = (AutoTuneStartTask) ((MultiCallback2) ((MultiCallback3) this.source).target).owner).flag, probeState.code, probeState.label, System.currentTimeMillis());
        Bibliography current = ((AutoTuneStartTask) ((MultiCallback2) ((MultiCallback3) this.source).target).owner).owner;
        // The user option is the first element of the session's boolean array.
        noListener.userOption = ((boolean[]) current.sixth)[0];
        // A controller that needs no idle table goes straight to the session callback and the
        // method ends here.
        if (!noListener.needsIdleTable) {
            ((RetryingResultCallback) current.second).onEvent(noListener, null);
            return;
        }
        // Stores a looked-up message in the static statusMessage before the idle-table lookup
        // begins.
        TuneController.statusMessage = TuneUtil.getStringOrFallback((VeAutoTuneActivity) current.third, 3026);
        VeAutoTuneActivity owner = (VeAutoTuneActivity) ((AutoTuneStartTask) ((MultiCallback2) ((MultiCallback3) this.source).target).owner).owner.third;
        Object model = noListener.grid.delayModel;
        Object tracker = noListener.tracker;
        // Every later result goes through this callback, which carries this instance and the new
        // controller.
        MultiCallback3 callback = new MultiCallback3(23, this, noListener);
        TableSetting idleTable = TableSetting.find(owner, "idleve_table1");
        TableSetting idleRpms = TableSetting.find(owner, "idleve_rpms1");
        TableSetting idleLoads = TableSetting.find(owner, "idleve_loads1");
        // The idle table is loaded only if all three settings exist, both axes have at least two
        // points, the cell count equals loads × rpms (8 rpm points and 8 load points need 64
        // cells) and the table's scale is static.
        if (idleTable != null && idleRpms != null && idleLoads != null && idleRpms.size() >= 2 && idleLoads.size() >= 2) {
            int cellCount = idleTable.size();
            int rpmCount = idleRpms.size();
            if (cellCount == idleLoads.size() * rpmCount && idleTable.setting.isStaticScale()) {
                // Request slots: callback, load axis, table, rpm axis, the grid's delay model and
                // the tracker, all handed to loadTable.
                Bibliography request = new Bibliography(0);
                request.first = callback;
                request.second = idleLoads;
                request.third = idleTable;
                request.fourth = idleRpms;
                request.fifth = model;
                request.sixth = tracker;
                MultiCallback3.loadTable(idleRpms, request);
                return;
            }
        }
        // Reached whenever any idle-table precondition fails, so the callback still runs, with
        // null.
        callback.onTableModel(null);
    }

    @Override // unnamed.ValueProvider
    public final Object provide() {
        // Each call invokes both providers and builds a new InAppUpdateHelper, using the context
        // of the ToastMessenger that source owns.
        return new InAppUpdateHelper((UpdateService) ((ValueProvider) this.payload).provide(), (ListenerRegistry) ((ValueProvider) this.target).provide(), ((ToastMessenger) ((MultiCallback2) this.source).owner).context);
    }

    public final void loadPage(int i, String str, String str2) {
        // A non-null str is reported as an error on the payload record; otherwise the query table
        // in source runs from index 0 and ExportResult continues with i and str2.
        if (str != null) {
            AutoTuneStartTask.report((Bibliography) this.payload, str, false, 0, "");
        } else {
            TuneController.runQueries((VeAutoTuneActivity) this.target, (String[][]) this.source, 0, new ExportResult(this, i, str2, 10));
        }
    }

    /** loadPage under the name the load-combine check (MultiCallback3) calls it by. */
    public final void finish(int i, String str, String str2) {
        loadPage(i, str, str2);
    }

    @Override // unnamed.SampleListener
    public final void onSample(LogEntry logEntry) {
        Activity activity = (Activity) this.payload;
        // Duration 0 is Toast.LENGTH_SHORT; the toast is shown on the caller's thread, then the
        // entry is handled on a new background thread.
        Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 1242), 0).show();
        new Thread(new DispatchTask2(29, this, logEntry)).start();
    }

    public final String settingNameAt(int i) {
        // Returns the i-th entry's file name with its extension stripped; i must be a valid index
        // into the task's list.
        return LogFile.stripExtension(((LogEntry) ((ArrayList) ((BackgroundTask2) this.source).detail).get(i)).name);
    }

    /**
     * Loads the i-th log, marks it as new when it dates from the controller's start time or later,
     * and returns null only for an already processed log that lacks both VE columns.
     */
    public final LogFile loadLogAt(int i) {
        BackgroundTask2 task = (BackgroundTask2) this.source;
        VeAutoTuneActivity activity = (VeAutoTuneActivity) task.owner;
        ArrayList entries = (ArrayList) task.detail;
        LogFile logFile = LogFile.loadLog(activity, (LogEntry) entries.get(i), (AtomicBoolean) task.payload);
        long timestamp = LogFile.logTimestamp((LogEntry) entries.get(i));
        TuneController controller = (TuneController) task.context;
        // A timestamp equal to startTime counts as new.
        if (timestamp >= controller.startTime) {
            ((Set) this.payload).add(settingNameAt(i));
        }
        // An already processed log with neither a veCurr1 nor a VE1 column is reported and
        // skipped.
        if (controller.processedLogs.contains(settingNameAt(i)) && logFile.getColumnData("veCurr1") == null && logFile.getColumnData("VE1") == null) {
            ErrorLog.report(TuneUtil.getStringOrFallback(activity, 379));
            return null;
        }
        // A blank preamble is accepted; a non-blank one that differs from the controller's
        // signature after trimming adds a warning naming the log, but the log is still returned.
        if (!((String) logFile.preamble).trim().isEmpty() && !((String) logFile.preamble).trim().equals(controller.signature.trim())) {
            ArrayList warnings = (ArrayList) this.target;
            Object[] args = {settingNameAt(i), ((String) logFile.preamble).trim()};
            warnings.add(TuneUtil.formatText(activity, 380, args));
        }
        return logFile;
    }

    @Override // unnamed.ResultCallback5
    public final void onResult(DataChannel dataChannel) {
        // Stores the chosen channel's name on the rule and relabels the button with the activity's
        // signature label for it.
        String name = dataChannel.name;
        ((WarningRule) this.payload).channel = name;
        ((Button) this.target).setText(((WarningsActivity) this.source).signatureLabel(name));
    }

    @Override // unnamed.JsonTask
    public final CheckResult run() {
        String str = (String) this.payload;
        ArrayList arrayList = (ArrayList) this.target;
        SetupRun setupRun = (SetupRun) this.source;
        CheckResult checkResult = new CheckResult();
        StringBuilder sb = new StringBuilder();
        sb.append("DashForge — ECU verification ① Settings probe (checked again, no files)").append('\n');
        SetupActivity activity = setupRun.activity;
        sb.append(setupRun.ecuId).append('\n');
        // i is later reused as the page counter from 1; i2 stays 1 unless the generated MSQ
        // round-trips, and it picks the failure code at the end.
        int i = 1;
        int i2 = 1;
        // Any Throwable, including the two IllegalStateExceptions for unreadable inputs, ends in
        // the catch below with a failed result.
        try {
            LogEntry3 loadKeptVerification = FileScanHelper.loadKeptVerification(activity, setupRun.tuneId);
            if (loadKeptVerification == null) {
                throw new IllegalStateException("the kept verification couldn't be read");
            }
            sb.append("kept verification of ").append(loadKeptVerification.formatDate()).append(" (").append(loadKeptVerification.title).append(", app ").append(loadKeptVerification.note).append(", release ").append(loadKeptVerification.subtitle).append(")").append('\n');
            // A changed firmware release adds a problem, but checking continues.
            if (!setupRun.releaseName.equals(loadKeptVerification.subtitle)) {
                arrayList.add("the ECU now reports firmware release " + setupRun.releaseName + " (the verification was on " + loadKeptVerification.subtitle + ")");
            }
            // Per the counts line below: pending holds unchanged settings, sampleSize counts
            // unchanged tables, names are changed since, cells read differently, values also
            // changed definition, target are gone.
            GraphUpdateCallback compareSettings = FileScanHelper.compareSettings(loadKeptVerification, setupRun.tuneFile, setupRun.tuneEntries, setupRun.sessionCache);
            ArrayList arrayList2 = (ArrayList) compareSettings.names;
            HashSet set = (HashSet) compareSettings.pending;
            ArrayList arrayList3 = (ArrayList) compareSettings.values;
            ArrayList arrayList4 = (ArrayList) compareSettings.cells;
            sb.append(String.format(Locale.US, "unchanged %d (tables %d) · changed since %d · read differently %d · definition changed %d · gone %d", Integer.valueOf(set.size()), Integer.valueOf(compareSettings.sampleSize), Integer.valueOf(arrayList2.size()), Integer.valueOf(arrayList4.size()), Integer.valueOf(arrayList3.size()), Integer.valueOf(((ArrayList) compareSettings.target).size()))).append('\n');
            Iterator it = arrayList4.iterator();
            while (it.hasNext()) {
                sb.append("  reads differently: ").append((String) it.next()).append('\n');
            }
            Iterator it2 = arrayList3.iterator();
            while (it2.hasNext()) {
                sb.append("  changed, and its definition changed: ").append((String) it2.next()).append('\n');
            }
            Iterator it3 = arrayList2.iterator();
            while (it3.hasNext()) {
                sb.append("  changed since the last verification — not rechecked: ").append((String) it3.next()).append('\n');
            }
            if (!arrayList4.isEmpty()) {
                // Lists at most six names: with 8 it reports "8 settings", the first six and ",
                // …"; with one it says "1 setting". The String/char ternary appends "s".
                arrayList.add("this version reads " + arrayList4.size() + " setting" + (arrayList4.size() == 1 ? "" : 's') + " differently from the version you verified: " + SetupRun.joinMessages(arrayList4.subList(0, Math.min(6, arrayList4.size()))) + (arrayList4.size() > 6 ? ", …" : ""));
            }
            if (!arrayList3.isEmpty()) {
                // This message also shows at most six names but adds no ellipsis.
                arrayList.add(arrayList3.size() + " changed setting" + (arrayList3.size() == 1 ? "" : 's') + " also changed definition: " + SetupRun.joinMessages(arrayList3.subList(0, Math.min(6, arrayList3.size()))));
            }
            // Fewer than 200 unchanged settings or no unchanged table is a problem, so 250
            // settings with 0 tables still fails.
            if (set.size() < 200 || compareSettings.sampleSize < 1) {
                arrayList.add("only " + set.size() + " settings are unchanged since the verification (needs 200, including a table)");
            }
            if (setupRun.pendingItems != null && !setupRun.pendingItems.isEmpty()) {
                arrayList.add(setupRun.pendingItems.size() + " page(s) didn't read in full");
            }
            File file = loadKeptVerification.file;
            // A missing or non-file path yields null, which is thrown as unreadable, as is a
            // profile with no constants.
            SettingsProfile fromFile = (file == null || !file.isFile()) ? null : SettingsProfile.fromFile(loadKeptVerification.file.getAbsolutePath());
            if (fromFile == null || fromFile.constants.isEmpty()) {
                throw new IllegalStateException("the kept MSQ couldn't be read");
            }
            // Only settings in the unchanged set are compared with the kept MSQ, and at most 40
            // mismatch lines reach the report.
            RetryingSink buildComparisonReport = TuneUtils.buildComparisonReport(fromFile, setupRun.tuneEntries, setupRun.sessionCache, set);
            for (int i3 = 0; i3 < ((ArrayList) buildComparisonReport.downstream).size() && i3 < 40; i3++) {
                sb.append("  vs the kept MSQ: ").append((String) ((ArrayList) buildComparisonReport.downstream).get(i3)).append('\n');
            }
            sb.append(String.format(Locale.US, "vs the kept MSQ: checked %d · mismatch %d · tables %d", Integer.valueOf(buildComparisonReport.attempts), Integer.valueOf(buildComparisonReport.getRemaining()), Integer.valueOf(buildComparisonReport.offset))).append('\n');
            if (buildComparisonReport.getRemaining() > 0) {
                arrayList.add(buildComparisonReport.getRemaining() + " unchanged setting(s) no longer match your tuning software's MSQ");
            }
            // The same 200-settings-and-a-table threshold, applied to what the MSQ comparison
            // checked.
            if (buildComparisonReport.attempts < 200 || buildComparisonReport.offset < 1) {
                arrayList.add("only " + buildComparisonReport.attempts + " unchanged settings could be compared with your tuning software's MSQ (needs 200, including a table)");
            }
            HashMap hashMap = setupRun.sessionCache;
            // Applies the kept MSQ to the entries, limited to the unchanged set, and compares the
            // encoded result with the ECU's bytes.
            ArrayList compareWithEcu = TuneUtil.compareWithEcu(TuneUtil.applyMsq(fromFile, setupRun.tuneEntries, setupRun.tuneMap, hashMap, null, hashMap, set), setupRun.tuneEntries, setupRun.sessionCache);
            for (int i4 = 0; i4 < compareWithEcu.size() && i4 < 40; i4++) {
                sb.append("  encode from the kept MSQ: ").append((String) compareWithEcu.get(i4)).append('\n');
            }
            if (!compareWithEcu.isEmpty()) {
                arrayList.add(compareWithEcu.size() + " unchanged setting(s) don't convert back to the ECU's bytes");
            }
            JSONObject jSONObject = loadKeptVerification.json;
            ParsedRecord parseRecord = VerifyRecords.parseRecord(setupRun.ecuId, jSONObject);
            Bibliography bibliography = new Bibliography();
            // Keeps the record's raw signature, spacing included, only when its trimmed form
            // equals the current ECU id; otherwise uses the ECU id.
            bibliography.first = parseRecord.signatureRaw.trim().equals(setupRun.ecuId) ? parseRecord.signatureRaw : setupRun.ecuId;
            String str2 = setupRun.releaseName;
            try {
                // The release name is percent-encoded as ISO-8859-1 before going into the header
                // slot.
                str2 = URLEncoder.encode(str2, "ISO-8859-1");
            } catch (Throwable unused) {
                // keeps the release name as reported
            }
            bibliography.second = str2;
            bibliography.fifth = parseRecord.headerValue;
            bibliography.sixth = parseRecord.headerExtra;
            bibliography.third = "DashForge " + str;
            bibliography.fourth = "Exported by DashForge " + str + " for ECU verification (Check again).";
            ArrayList arrayList5 = new ArrayList();
            // Requests every page number from 1 to pageCount; a pageCount of 0 leaves the list
            // empty.
            while (i <= setupRun.tuneFile.pageCount) {
                arrayList5.add(Integer.valueOf(i));
                i++;
            }
            ExportResult buildMsqXml = TuneUtil.buildMsqXml(BlockReader.loadBlocks(setupRun.tuneFile, arrayList5, setupRun.offlineResult, new ArrayList()), SetupRun.getTuneEntries(setupRun), setupRun.tuneFile, setupRun.tuneMap, parseRecord.extraSettings, bibliography);
            String str3 = setupRun.tuneId;
            String str4 = (String) buildMsqXml.first;
            try {
                // The MSQ text is written as ISO-8859-1 bytes to "<tuneId>.generated.msq" in the
                // kept-verification directory.
                TuneUtils.writeFileAtomically(new File(FileScanHelper.getKeptVerifyDir(activity), str3 + ".generated.msq"), str4.getBytes("ISO-8859-1"));
            } catch (Throwable unused2) {
                // the copy on disk is optional
            }
            SettingsProfile parse = SettingsProfile.parse((String) buildMsqXml.first);
            // The generated MSQ is parsed again and compared with the entries, this time with no
            // unchanged-set argument.
            RetryingSink buildComparisonReport2 = TuneUtils.buildComparisonReport(parse, SetupRun.getTuneEntries(setupRun), SetupRun.getSessionCache(setupRun), null);
            // The deeper export comparison runs only when the readback checked something and found
            // no mismatch; otherwise it stays null.
            BaselineTable compareExports = (buildComparisonReport2.getRemaining() != 0 || buildComparisonReport2.attempts <= 0) ? null : TuneUtil.compareExports(parse, SetupRun.getTuneEntries(setupRun), setupRun.tuneFile, setupRun.tuneMap, SetupRun.getSessionCache(setupRun));
            sb.append(String.format(Locale.US, "generated MSQ: checked %d · mismatch %d", Integer.valueOf(buildComparisonReport2.attempts), Integer.valueOf(buildComparisonReport2.getRemaining()))).append('\n');
            for (int i5 = 0; i5 < ((ArrayList) buildComparisonReport2.downstream).size() && i5 < 40; i5++) {
                sb.append("  generated: ").append((String) ((ArrayList) buildComparisonReport2.downstream).get(i5)).append('\n');
            }
            if (compareExports != null) {
                compareExports.appendSelfTestReport(sb);
            }
            // The round-trip fails when nothing was checked, any mismatch was found, or the export
            // comparison was skipped or reported mismatches; its message goes to index 0 so it
            // becomes the summary.
            if (buildComparisonReport2.attempts == 0 || buildComparisonReport2.getRemaining() > 0 || compareExports == null || !compareExports.hasNoMismatches()) {
                arrayList.add(0, "the MSQ this version wrote from your tune doesn't read back the same — that's the app's own fault, not your tune's");
                i2 = 1;
            } else {
                // With i2 at 0, any remaining failure gets code 11 rather than 13.
                i2 = 0;
            }
            boolean isEmpty = arrayList.isEmpty();
            checkResult.passed = isEmpty;
            // On a pass the summary quotes the unchanged and changed counts; on a failure it is
            // the first problem message.
            checkResult.summary = isEmpty ? "checked again against the verification of " + loadKeptVerification.formatDate() + " (" + loadKeptVerification.title + "): " + ((HashSet) compareSettings.pending).size() + " unchanged settings decode the same; " + ((ArrayList) compareSettings.names).size() + " changed since" : (String) arrayList.get(0);
            if (checkResult.passed) {
                // The kept record's JSON is returned only on a pass.
                checkResult.payload = loadKeptVerification.json;
            }
        } catch (Throwable th) {
            Utils.logWithError("check again failed: ", "SETUP", th);
            checkResult.passed = false;
            // The exception message becomes both the summary and a problem line; a throwable
            // without a message gives "null" here.
            checkResult.summary = "Check again couldn't run: " + th.getMessage();
            arrayList.add(checkResult.summary);
            i2 = 1;
        }
        sb.append('\n').append("RESULT — ").append(checkResult.passed ? "✓ passed" : "✗ not passed").append('\n');
        Iterator it4 = arrayList.iterator();
        while (it4.hasNext()) {
            sb.append("  · ").append((String) it4.next()).append('\n');
        }
        checkResult.detail = sb.toString();
        // Code 0 on a pass, 13 when i2 is 1 (failed round-trip or an exception), otherwise 11; a
        // changed firmware release with a clean round-trip gives 11.
        checkResult.code = checkResult.passed ? 0 : i2 != 0 ? 13 : 11;
        return checkResult;
    }

    @Override // java.lang.Object
    public final String toString() {
        switch (this.kind) {
            case 8:
                // Kind 8 prints the payload text followed by the list's values in braces.
                StringBuilder sb = new StringBuilder(32);
                sb.append((String) this.payload);
                // Starts at the node after the head, so the head's own value is never printed.
                BillingEventLogger billingEventLogger = (BillingEventLogger) ((BillingEventLogger) this.target).next;
                sb.append('{');
                String str = "";
                while (billingEventLogger != null) {
                    Object obj = billingEventLogger.value;
                    sb.append(str);
                    // null prints as "null"; an array is wrapped in one Object[] so deepToString
                    // handles nested and primitive arrays, then the outer brackets are cut:
                    // int[]{1,2} gives "[[1, 2]]", appended as "[1, 2]".
                    if (obj == null || !obj.getClass().isArray()) {
                        sb.append(obj);
                    } else {
                        String deepToString = Arrays.deepToString(new Object[]{obj});
                        sb.append(deepToString, 1, deepToString.length() - 1);
                    }
                    billingEventLogger = (BillingEventLogger) billingEventLogger.next;
                    // The separator is empty before the first value and ", " after it, giving for
                    // example "Foo{3, x}".
                    str = ", ";
                }
                sb.append('}');
                return sb.toString();
            default:
                return super.toString();
        }
    }
}
