/*
 * Routes the results of many unrelated asynchronous operations back to their screens, through one
 * class that implements a dozen callback interfaces. Each instance pairs a kind with an owner.
 * Methods that switch on kind cast owner to the type that branch expects, and the other methods
 * assume a single owner type, so the caller must build each instance with a matching kind and
 * owner. Quick-tune swap and revert results update the shared run state in CacheState and show
 * toasts. Auto-tune steps update VeAutoTuneActivity, and value and byte reads chain into the next
 * table fetch. deliver turns read-back page bytes into a saved respace record before verification
 * starts.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;

import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.TrackActivity;
import cc.mibevo.dashforge.UpsellActivity;
import cc.mibevo.dashforge.VeAnalyzeActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public final class CallbackHub implements ErrorCallback, Logger2, ResultListener2, ListReader,
        BaseListener2, ValueCallback, DataUpdateListener, ResponseCallback,
        MessageListener, ByteConsumer, Receiver, ResultCallback3 {

    /**
     * Selects the branch in onResult, debug, error and onValues; a kind without its own case in a
     * switch takes that switch's default.
     */
    public final int kind;
    /**
     * The object each callback reads its fields from; its runtime type must match what the branch
     * for kind casts it to, or the cast throws ClassCastException.
     */
    public final Object owner;

    public CallbackHub(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Finishes an operation from a result string. For the quick-tune kinds 4 and 5, an empty
     * string takes one path and any other text is logged as read-back. For the auto-tune kinds 23
     * to 26, null is the success path and non-null text is shown as the error.
     */
    @Override
    public void onResult(String message) {
        switch (kind) {
            // Swap result. The signature and the held RAM page are recorded before the message is
            // checked, so both paths leave them set. taskRunner3.size is the run sequence number,
            // the same value debug compares with CacheState.lastRunSeq.
            case 4:
                TableHandler taskRunner3 = (TableHandler) ((TaskRunnable) owner).owner;
                CacheState.qtSignature = (String) taskRunner3.holder;
                CacheState.clearIfCurrent(taskRunner3.size, (Runnable) taskRunner3.dataRef);
                CacheState.activeRunId = RamHold.currentHeldPage();
                if (message.isEmpty()) {
                    Activity activity = (Activity) taskRunner3.contextRef;
                    CacheState.toast(activity, TuneUtil.getStringOrFallback(activity, 3535));
                    return;
                } else {
                    DiagnosticLog.log("QT", "swap read-back: " + message.trim());
                    Activity activity2 = (Activity) taskRunner3.contextRef;
                    CacheState.toast(activity2, TuneUtil.getStringOrFallback(activity2, 3536));
                    return;
                }
            // Revert result. Only an empty message drops the RAM hold, resets activeRunId to -1,
            // forgets the signature and removes the stored qtRamSig pref. Non-empty read-back text
            // leaves all of that state as it was and only calls clearIfCurrent and toasts.
            case 5:
                ExportResult result = (ExportResult) ((BackgroundTask7) owner).arg;
                if (message.isEmpty()) {
                    // A negative held page means nothing is held, so discardHold is skipped.
                    if (RamHold.currentHeldPage() >= 0) {
                        RamHold.discardHold((Activity) result.first, "quick-tune revert: RAM holds the daily tune again");
                    }
                    CacheState.activeRunId = -1;
                    CacheState.qtSignature = null;
                    DashPrefs.dashPrefs((Activity) result.first).edit().remove("qtRamSig").apply();
                    CacheState.clearIfCurrent(result.index, (Runnable) result.second);
                    Activity activity1 = (Activity) result.first;
                    CacheState.toast(activity1, TuneUtil.getStringOrFallback(activity1, 3541));
                    return;
                } else {
                    DiagnosticLog.log("QT", "revert read-back: " + message.trim());
                    CacheState.clearIfCurrent(result.index, (Runnable) result.second);
                    Activity activity3 = (Activity) result.first;
                    CacheState.toast(activity3, TuneUtil.getStringOrFallback(activity3, 3542));
                    return;
                }
            // Apply step for one LogSummary. Non-null text clears the status, refreshes the UI and
            // shows the text in a dialog; null takes the success path, as onComplete's contract
            // states.
            case 23:
                DispatchTask2 task = (DispatchTask2) owner;
                VeAutoTuneActivity tuneActivity = (VeAutoTuneActivity) task.target;
                if (message != null) {
                    tuneActivity.showStatusIfCurrent(null);
                    ((VeAutoTuneActivity) ((DispatchTask2) owner).target).refreshUi();
                    new AlertDialog.Builder((VeAutoTuneActivity) ((DispatchTask2) owner).target).setTitle(TuneUtil.getStringOrFallback((VeAutoTuneActivity) ((DispatchTask2) owner).target, 0x1a4)).setMessage(message).setPositiveButton(TuneUtil.getStringOrFallback((VeAutoTuneActivity) ((DispatchTask2) owner).target, 10), null).show();
                    return;
                }
                // The summary is cleared only if it is still the activity's current result, so a
                // newer result chosen in the meantime is kept.
                if (tuneActivity.tuneResult == ((LogSummary) task.arg)) {
                    tuneActivity.tuneResult = null;
                }
                tuneActivity.refreshResultPanel();
                // The applied keys are recorded only for a session that has cells.
                if (((VeAutoTuneActivity) ((DispatchTask2) owner).target).session != null && ((VeAutoTuneActivity) ((DispatchTask2) owner).target).session.cellCount > 0) {
                    ((VeAutoTuneActivity) task.target).session.appliedCells.addAll(Arrays.asList(((LogSummary) task.arg).keys));
                }
                int no_change_session = 0;
                int cellCount = ((VeAutoTuneActivity) ((DispatchTask2) owner).target).session != null ? ((VeAutoTuneActivity) ((DispatchTask2) owner).target).session.cellCount : 0;
                if (((VeAutoTuneActivity) ((DispatchTask2) owner).target).session != null) {
                    no_change_session = ((VeAutoTuneActivity) ((DispatchTask2) owner).target).session.unchangedCount;
                }
                VeAutoTuneActivity tuneActivity2 = (VeAutoTuneActivity) ((DispatchTask2) owner).target;
                // The status text is picked by cellCount and unchangedCount, both 0 when there is
                // no session. With cellCount 0 and unchangedCount 3 it uses format 0x1a5 with 3;
                // with 0 and 0 it uses 0x1a6; with 12 and 0 it uses 0x1a7 with 12; with 12 and 3
                // it uses 0x1a8 with both counts.
                String strR = cellCount == 0 ? no_change_session > 0 ?
                        TuneUtil.formatText(tuneActivity2, 0x1a5, Integer.valueOf(no_change_session)) : TuneUtil.getStringOrFallback(tuneActivity2, 0x1a6) :
                        no_change_session > 0 ? TuneUtil.formatText(tuneActivity2, 0x1a8, Integer.valueOf(cellCount), Integer.valueOf(no_change_session)) :
                                TuneUtil.formatText(tuneActivity2, 0x1a7, Integer.valueOf(cellCount));
                tuneActivity2.showStatusIfCurrent(strR);
                ((VeAutoTuneActivity) ((DispatchTask2) owner).target).refreshUi();
                return;
            // Same error handling as kind 23 with its own title string; null only sets a fixed
            // status line.
            case 24:
                VeAutoTuneActivity tuneActivity3 = (VeAutoTuneActivity) ((DialogButtonListener) owner).payload2;
                if (message != null) {
                    tuneActivity3.showStatusIfCurrent(null);
                    tuneActivity3.refreshUi();
                    new AlertDialog.Builder(tuneActivity3).setTitle(TuneUtil.getStringOrFallback(tuneActivity3, 0x1b0)).setMessage(message).setPositiveButton(TuneUtil.getStringOrFallback(tuneActivity3, 10), null).show();
                    return;
                } else {
                    tuneActivity3.showStatusIfCurrent(TuneUtil.getStringOrFallback(tuneActivity3, 0x1b1));
                    tuneActivity3.refreshUi();
                    return;
                }
            case 25:
                DialogClickHandler2 handler2 = (DialogClickHandler2) owner;
                VeAutoTuneActivity activity4 = (VeAutoTuneActivity) handler2.target;
                if (message != null) {
                    activity4.showStatusIfCurrent(null);
                    activity4.refreshUi();
                    new AlertDialog.Builder(activity4).setTitle(TuneUtil.getStringOrFallback(activity4, 0x1c9)).setMessage(message).setPositiveButton(TuneUtil.getStringOrFallback(activity4, 10), null).show();
                    return;
                } else {
                    // The status reports how many entries the payload list holds, and the table is
                    // reloaded after the UI refresh.
                    activity4.showStatusIfCurrent(TuneUtil.formatText(activity4, 0x1ca, Integer.valueOf(((ArrayList) handler2.payload).size())));
                    activity4.showMessage(TuneUtil.getStringOrFallback(activity4, 0x1cb));
                    activity4.refreshUi();
                    activity4.reloadTable();
                    return;
                }
            // Unlike kinds 23 to 25, a failure here goes to the status line, not a dialog. Success
            // discards the results, the session and the table view's data, then resets the table
            // before the refresh.
            case 26:
                VeAutoTuneActivity autoTune = ((ActionRunnable) owner).activity;
                if (message != null) {
                    autoTune.setStatusColor(-34190);
                    autoTune.setStatusText(TuneUtil.formatText(autoTune, 0x1ce, message));
                    return;
                } else {
                    autoTune.showMessage(TuneUtil.getStringOrFallback(autoTune, 0x1cf));
                    autoTune.clearResults();
                    autoTune.session = null;
                    autoTune.tableView.setData(null);
                    autoTune.resetTable();
                    autoTune.refreshUi();
                    autoTune.setStatusColor(-11218815);
                    autoTune.setStatusText(TuneUtil.getStringOrFallback(autoTune, 0x1d0));
                    return;
                }
            // The tune controller is finished and released first, and only then is the message
            // forwarded to the Receiver held in extra.
            case 27:
                MultiCallback3 handler = (MultiCallback3) owner;
                Object target = handler.target;
                Object arg = handler.extra;
                ((TuneController) target).finish();
                ((TuneController) target).release();
                ((Receiver) arg).onResult(message);
                return;
            // Like kind 27, but the controller and the receiver sit one MultiCallback3 deeper, in
            // the owner's target.
            case 28:
                MultiCallback3 inner = (MultiCallback3) ((MultiCallback3) owner).target;
                TuneController session2 = (TuneController) inner.target;
                session2.finish();
                session2.release();
                ((Receiver) inner.extra).onResult(message);
                return;
            // Any other kind expects an AutoTuneRevertCallback owner whose target pairs a
            // MultiCallback3 (first) with a TuneController (second).
            default:
                ExportResult result2 = ((AutoTuneRevertCallback) owner).target;
                // An error is wrapped with format 0xc08. On success, TuneController.complete runs
                // before null is passed on.
                if (message != null) {
                    ((MultiCallback3) result2.first).onComplete(TuneUtil.formatText(((TuneController) result2.second).context, 0xc08, message));
                    return;
                } else {
                    TuneController.complete((TuneController) result2.second);
                    ((MultiCallback3) result2.first).onComplete(null);
                    return;
                }
        }
    }

    /** The end of a table write, told as onResult is: null on success, else the text to show. */
    public void onComplete(String message) {
        onResult(message);
    }

    /**
     * Receives a byte read for VeAnalyzeActivity. Null shows string 3130 and stops; otherwise the
     * bytes are passed on in a MultiCallback3 of kind 14, queued on the activity's thirdTable.
     */
    @Override
    public void accept(byte[] valueEntries) {
        VeAnalyzeActivity activity = ((AnalyzeTask) owner).activity;
        if (valueEntries == null) {
            VeAnalyzeActivity.showError(activity, 3130);
            return;
        }
        activity.thirdTable.submit(new MultiCallback3(14, this, valueEntries));
    }

    /**
     * Applies the outcome of a table write to TableViewerActivity. The pending flag and the
     * selection of the written positions are cleared on every outcome. Edit markers are reset and
     * views redrawn only when clearEditedValues is set, and that flag also picks the status text
     * color.
     */
    @Override
    public void onDataUpdated(ArrayList editedPositions, ArrayList resetPositions, String text, boolean clearEditedValues) {
        TableViewerActivity activity = ((TableViewerRefresher) owner).activity;
        activity.isTuningPending = false;
        activity.selectedRowIndices.removeAll(editedPositions);
        // 0 and 8 are View.VISIBLE and View.GONE, so the clear button stays visible only while
        // something is still selected.
        activity.clearButton.setVisibility(activity.hasSelection() ? 0 : 8);
        activity.updateRevertVisibility();
        if (clearEditedValues) {
            if (activity.cellEdited != null) {
                for (boolean[] editedRow : activity.cellEdited) {
                    Arrays.fill(editedRow, false);
                }
            }
            if (activity.editFlags != null) {
                Arrays.fill(activity.editFlags, false);
            }
            // Each redraw runs only when the data it draws from exists, so a write made before a
            // table is loaded just updates the status.
            if (activity.cellValues != null && activity.currentTable != null) {
                activity.refreshView();
            }
            if (activity.selectedTableInfo != null && activity.editValues != null) {
                activity.graphView.setData(activity.baseValues, activity.editValues, activity.editFlags);
            }
        }
        activity.statusText.setTextColor(clearEditedValues ? -11218815 : -34190);
        activity.statusText.setText(text);
    }

    /**
     * Progress from a running quick-tune job. Only the current run, matched by sequence number
     * against CacheState.lastRunSeq, restarts busyStartedMs on the elapsedRealtime clock; a stale
     * run changes nothing.
     */
    @Override
    public void debug(String message) {
        switch (kind) {
            case 4:
                TableHandler taskRunner3 = (TableHandler) ((TaskRunnable) owner).owner;
                if (taskRunner3.size == CacheState.lastRunSeq) {
                    CacheState.busyStartedMs = SystemClock.elapsedRealtime();
                    return;
                }
                return;
            default:
                ExportResult result = (ExportResult) ((BackgroundTask7) owner).arg;
                if (result.index == CacheState.lastRunSeq) {
                    CacheState.busyStartedMs = SystemClock.elapsedRealtime();
                    return;
                }
                return;
        }
    }

    /**
     * Failure of a quick-tune swap (kind 4) or revert (default). Calls clearIfCurrent for the run
     * and toasts the message inside format 3537 or 3543.
     */
    @Override
    public void error(String message) {
        switch (kind) {
            case 4:
                TableHandler taskRunner3 = (TableHandler) ((TaskRunnable) owner).owner;
                CacheState.clearIfCurrent(taskRunner3.size, (Runnable) taskRunner3.dataRef);
                Activity activity = (Activity) taskRunner3.contextRef;
                CacheState.toast(activity, TuneUtil.formatText(activity, 3537, message));
                return;
            default:
                ExportResult result = (ExportResult) ((BackgroundTask7) owner).arg;
                CacheState.clearIfCurrent(result.index, (Runnable) result.second);
                Activity activity2 = (Activity) result.first;
                CacheState.toast(activity2, TuneUtil.formatText(activity2, 3543, message));
                return;
        }
    }

    /**
     * Setup failure: toasts the message inside format 0xbba, then calls resetIfEmpty on the same
     * SetupActivity that onData uses.
     */
    @Override
    public void onError(String message) {
        DialogClickHandler4 handlerClickE = (DialogClickHandler4) ((TaskRunner2) owner).payload;
        SetupActivity activity = (SetupActivity) handlerClickE.host;
        activity.showToast(TuneUtil.formatText(activity, 0xbba, message));
        SetupActivity.resetIfEmpty((SetupActivity) handlerClickE.host);
    }

    /**
     * Appends a redacted line to trace.txt in the DisplayLog's directory; messages whose tag is
     * not in DisplayLog.knownTags are dropped.
     */
    public void writeTrace(String tag, String message) {
        DisplayLog log = (DisplayLog) owner;
        if (!DisplayLog.knownTags.contains(tag)) {
            return;
        }
        File traceFile = new File(log.dir, "trace.txt");
        // Above 1048576 bytes the file is rewritten as a marker line plus its newer half. For
        // example, a 1,500,000-byte file keeps the bytes after the first newline found at or past
        // index 750,000.
        if (traceFile.length() > 1048576L) {
            // Any read or write failure while trimming is swallowed, and the message is still
            // appended below.
            try {
                byte[] existing = FileUtil2.readFileBytes(traceFile);
                int nl = existing.length / 2;
                // keep the second half, starting after the next newline
                while (nl < existing.length && existing[nl] != 10) nl++;
                FileOutputStream out1 = new FileOutputStream(traceFile, false);
                try {
                    out1.write("(trace trimmed)\n".getBytes("UTF-8"));
                    // If the second half has no newline, nl reaches the end and the count is
                    // max(0, -1) = 0, so only the marker is written.
                    out1.write(existing, Math.min(existing.length, nl + 1), Math.max(0, existing.length - nl - 1));
                } finally {
                    out1.close();
                }
            } catch (Throwable ignored) {
            }
        }
        log.appendFile("trace.txt", DisplayLog.redact(message));
    }

    /**
     * Posts a DelayedAction carrying this hub, both codes and a fixed 1 to the main handler, so
     * the work runs on the main thread whichever thread calls this.
     */
    public void postRefresh(final int contextCode, final int row) {
        UpdateManager.mainHandler.post(new DelayedAction(this, contextCode, row, 1));
    }

    /**
     * Passes the result of an upgrade step to PlusUpgrade.activatePro with the owner's activity
     * and token, plus a fresh UpsellCallback for the same pair as the next callback.
     */
    @Override
    public void onMessage(String errorMessage) {
        UpsellCallback callback = (UpsellCallback) owner;
        UpsellActivity activity = callback.activity;
        String token = callback.name;
        PlusUpgrade.activatePro(activity, token, errorMessage, new UpsellCallback(activity, token));
    }

    /**
     * Hands the request fields to the main thread inside a BackgroundTask7 of kind 22.
     */
    public void enqueue(ApiResponse requestFields) {
        BillingHelper.runOnMain(new BackgroundTask7(22, this, requestFields));
    }

    /**
     * Receives a read of doubles, where a null array means the read failed. Kinds 13 and 14 chain
     * a successful read into fetchTableData, kind 8 fills input fields, and any other kind
     * forwards the array to the owner hub.
     */
    @Override
    public void onValues(final double[] values) {
        switch (kind) {
            case 13:
                TableTask tableTask = (TableTask) owner;
                Profile table = tableTask.profile;
                TableViewerActivity activity = tableTask.activity;
                // A read for a table the viewer has since left is dropped without any message.
                if (table == activity.selectedTableInfo) {
                    if (values == null) {
                        activity.showMessage(TuneUtil.formatText(activity, 3620, table.name));
                        activity.closeTable();
                        return;
                    } else {
                        // The values travel on to the next fetch in a MultiCallback3 of kind 3;
                        // kind 14 below uses kind 5.
                        activity.fetchTableData(tableTask.second, new MultiCallback3(3, this, values));
                        return;
                    }
                }
                return;
            case 14:
                TableViewerTask viewerTask = (TableViewerTask) owner;
                TableViewerActivity viewer = viewerTask.activity;
                if (values == null) {
                    viewer.showReadError(viewerTask.dataSource, 3624);
                } else {
                    viewer.fetchTableData(viewerTask.secondCallback, new MultiCallback3(5, this, values));
                }
                return;
            case 8:
                ValueSpreadClickListener holder = (ValueSpreadClickListener) ((DialogActionListener) owner).payload;
                // The array must hold exactly one value per field. For example, 4 fields and 3
                // values show string 3683 in the status view and leave every field unchanged.
                if (values == null || values.length != holder.count) {
                    LapStorage.setOptionalText(holder.statusView, TuneUtil.getStringOrFallback(holder.activity, 3683), -34190);
                    return;
                }
                for (int i = 0; i < holder.count; i++) {
                    holder.fields[i].setText(LapStorage.formatDecimal(values[i], holder.decimals));
                }
                return;
            // Any other kind expects another CallbackHub as owner and hands it the same array, so
            // that hub's kind decides the handling.
            default:
                ((CallbackHub) owner).onValues(values);
        }
    }

    /**
     * Logs only the exception's simple class name, then has the owner hub post a refresh with both
     * codes set to 0.
     */
    @Override
    public void onError(Exception e) {
        DiagnosticLog.log("UPDATE", "Play: flow not started (" + e.getClass().getSimpleName() + ")");
        ((CallbackHub) owner).postRefresh(0, 0);
    }

    /**
     * The bytes are not inspected; a finished read only triggers resetIfEmpty on the setup screen.
     */
    @Override
    public void onData(byte[] data) {
        SetupActivity.resetIfEmpty((SetupActivity) ((DialogClickHandler4) ((TaskRunner2) owner).payload).host);
    }

    /**
     * Starts a run on the main thread through a TaskRunnable of kind 17 that carries the fields,
     * the diffs and false.
     */
    public void startRun(ApiResponse requestFields, List diffs) {
        BillingHelper.runOnMain(new TaskRunnable(17, this, requestFields, diffs, false));
    }

    /**
     * Combines two conditions with a three-valued AND over TuneUtil.evaluateCondition, where null
     * means unknown. The result is FALSE if either side is FALSE, TRUE only if both sides are
     * known and neither is FALSE, and null otherwise. For example, TRUE and null give null, while
     * null and FALSE give FALSE.
     */
    public Boolean compareFlags(String a, String b) {
        ValueSource expressionValuer = (ValueSource) owner;
        Boolean av = TuneUtil.evaluateCondition(a, expressionValuer),
                bv = TuneUtil.evaluateCondition(b, expressionValuer);
        Boolean zeroValue = Boolean.FALSE;
        if (zeroValue.equals(av) || zeroValue.equals(bv)) {
            return zeroValue;
        } else {
            if (av != null && bv != null) {
                return Boolean.TRUE;
            }
            return null;
        }
    }

    /**
     * Takes the bytes read back for each field, turns the planned cell changes into a saved
     * respace record, then starts chunk verification. Each failure shows one string through the
     * task callback and stops: a null read, a read that differs from the expected bytes, no array
     * actually changing, or the save throwing.
     */
    @Override
    public void deliver(ArrayList resp) {
        TuneStep runnable = (TuneStep) ((TaskRunner2) owner).payload;
        if (resp == null) {
            TuneTask params = runnable.task;
            params.callback.showError(TuneUtil.getStringOrFallback(params.activity, 3670));
            return;
        }
        // Entry i of resp is compared with entry i of task.extras, so extras needs at least as
        // many entries as resp; a single mismatch shows string 3740.
        for (int i2 = 0; i2 < resp.size(); i2++) {
            if (!Arrays.equals((byte[]) resp.get(i2), (byte[]) ((TuneStep) ((TaskRunner2) owner).payload).task.extras.get(i2))) {
                TuneTask params = runnable.task;
                params.callback.showError(TuneUtil.getStringOrFallback(params.activity, 3740));
                return;
            }
        }
        TuneTask params = runnable.task;
        EcuConfig def = params.request;
        ArrayList fields = params.items;
        ArrayList tuneDiffs = params.results;
        String title = params.title, message = params.message;
        TuneStatusPanel rec = new TuneStatusPanel();
        ArrayList arrays = (ArrayList) rec.toast;
        rec.expectedId = def.profileName;
        rec.host = TornRespace.currentTuneKey();
        rec.root = title != null ? title : "";
        rec.container = message != null ? message : "";
        // The current time in hex and a random long in hex, joined by a dash, give the record an
        // id that is unlikely to repeat.
        rec.rows = Long.toHexString(System.currentTimeMillis()) + "-" + Long.toHexString(new Random().nextLong());
        // While TuneController2 is active the flags stay empty, and a null from Flags.current is
        // also stored as an empty string.
        rec.ignoredViews = TuneController2.isActive() ? "" : Flags.current();
        if (rec.ignoredViews == null) {
            rec.ignoredViews = "";
        }
        for (Object tuneDiff1 : tuneDiffs) {
            CellDelta tuneDiff = (CellDelta) tuneDiff1;
            byte[] before = null;
            // Fields are matched by address, not by identity. The loop does not break, so when
            // several fields match, the last read wins.
            for (int j2 = 0; j2 < fields.size(); j2++) {
                if (TuneUtil.sameAddress((PacketField) fields.get(j2), tuneDiff.field)) {
                    before = (byte[]) resp.get(j2);
                }
            }
            // A change for a field missing from the read is passed to
            // DatabaseMapper.throwIllegalState with the field name, and nothing after that runs
            // for this delivery.
            if (before == null) {
                DatabaseMapper.throwIllegalState(Utils.appendTwoTo(new StringBuilder(),
                        tuneDiff.field.name, " wasn't read"));
                return;
            }
            // Patching a clone keeps before as the original bytes for the record.
            byte[] after = before.clone();
            PacketField field = tuneDiff.field;
            int[] idx = tuneDiff.indices;
            int size = ConfigValues.sizeOfDataType(field.encoding);
            // Each changed cell overwrites size bytes starting at its index times the element
            // size. For example, a 2-byte type at index 5 writes bytes 10 and 11.
            for (int j3 = 0; j3 < idx.length; j3++) {
                byte[] val = field.toBytes(tuneDiff.values[j3]), dst = after;
                System.arraycopy(val, 0, dst, idx[j3] * size, size);
            }
            // Only fields whose bytes really differ become a SegmentState entry in the record's
            // list.
            if (!Arrays.equals(before, after)) {
                SegmentState array = new SegmentState();
                array.name = field.name;
                array.offset = field.unusedInt;
                array.length = field.byteOffset;
                array.version = size;
                array.keyBytes = before;
                array.valueBytes = after;
                arrays.add(array);
            }
        }
        boolean empty_res = arrays.isEmpty();
        if (empty_res) {
            params.callback.showError(TuneUtil.getStringOrFallback(params.activity, 3649));
            return;
        }
        // The record is saved before verification starts; any throwable from the save shows string
        // 3741 and nothing is verified.
        try {
            TornRespace.saveTornRecord(params.activity, rec);
        } catch (Throwable ignored) {
            params.callback.showError(TuneUtil.getStringOrFallback(params.activity, 3741));
            return;
        }
        Utils.logAppend(new StringBuilder().append(params.request.profileName)
                .append(" ").append(params.title)
                .append(" / ").append(params.message)
                .append(": ").append(arrays.size())
                .append(" arrays on pages ").append(rec.collectCodes()),
                params.flag ? " (offline)" : "", "RESPACE");
        Activity activity = params.activity;
        TuneMode currentMode = TuneMode.TUNE;
        ArrayList afters = TornRespace.getAfterArrays(rec);
        Set pages = new LinkedHashSet<>();
        // Pages for the tracker are collected only under these conditions; otherwise the tracker
        // gets an empty set.
        if (def != null && !TuneController2.isActive()
                && !TuneUtil.isTypeTwo() && !def.isMs1Dialect()) {
            for (Integer page : (LinkedHashSet<Integer>) rec.collectCodes()) {
                int code = EcuConfig.pageCode(def, page);
                // A page is skipped if it has no page code, has a burn pending for this profile,
                // or already has a page map.
                if (code < 0 || BurnHelper.pendingPagesFor(def.profileName).contains(page)
                        || BurnHelper.pageMapFor(code) != null) continue;
                // A page is also skipped when RAM holds are allowed and the held page is already
                // that code.
                if (RamHold.isHoldAllowed() && RamHold.currentHeldPage() == code) continue;
                pages.add(page);
            }
        }
        // Verification starts at chunk 0 with every after array; the ThresholdTracker gets the
        // callback, the record, the chosen pages and the last read time.
        TornRespace.verifyChunksFrom(activity, def, currentMode, rec, afters, true, 0, new ThresholdTracker(params.callback,
                activity, rec, def, true, pages, BurnHelper.lastReadMillis));
    }

    /**
     * Returns the owner's arg list as it is, without copying.
     */
    @Override
    public List read() {
        return (ArrayList) ((TaskRunnable) owner).arg;
    }

    /**
     * Reports an ApiResult on TrackActivity unless the activity is finishing. Success shows string
     * 2332, failure shows the result's own message, and the background is refreshed either way.
     */
    @Override
    public void onResult(ApiResult result) {
        TrackActivity trackActivity = ((TrackClickListener) owner).activity;
        if (trackActivity.isFinishing()) return;
        trackActivity.showToast(result.isSuccess() ? TuneUtil.getStringOrFallback(trackActivity, 2332) : result.message);
        trackActivity.refreshTrackBackground();
    }

}
