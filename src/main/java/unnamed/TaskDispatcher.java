/*
 * Runnable that carries out one deferred action on target. The action is picked by a kind code
 * fixed at construction. Actions cover ECU send and page-write retries, fuel-table and auto-tune
 * screens, warning-list and blink UI, billing callbacks and timeouts, and the timeout of a pending
 * future. Kinds 7 and 11 post this same instance again, so they repeat until their condition
 * fails. Kind 17 clears target on its first run, so that instance acts only once. The no-argument
 * constructor selects kind 17, and the dispatcher constructor selects 18, which runs the default
 * branch.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.VeAnalyzeActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;
import cc.mibevo.dashforge.WarningsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of several deferred actions on {@code target}; {@code kind} selects which one.
 */
public final class TaskDispatcher implements Runnable {

    /**
     * Codes 0 to 17 have their own cases; any other value, including 18, runs the default branch,
     * which casts target to CallbackDispatcher.
     */
    public final int kind;
    /**
     * Not final because kind 17 sets it to null after use.
     */
    public Object target;


    /**
     * Leaves target null; until it is set, kind 17 returns without doing anything.
     */
    public TaskDispatcher() {
        this.kind = 17;
    }

    public TaskDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public TaskDispatcher(CallbackDispatcher dispatcher, Task2 params) {
        this.kind = 18;
        this.target = dispatcher;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    RetryingSender task = (RetryingSender) target;
                    EcuConnection connection = task.channel;
                    byte[] payload = task.payload;
                    TuneMode mode = task.protocol;
                    // The resend gets a fresh RetryingSender with one fewer retry. For example, 3
                    // remaining becomes 2 for the next attempt.
                    int remaining = task.retries - 1;
                    BaseListener2 session = task.delegate;
                    Handler handler = TuneTransfer.mainHandler;
                    connection.send(payload, mode, new RetryingSender(session, remaining, connection, payload, mode));
                    break;
                }
            case 1:
                {
                    ReadCallback4 retry = (ReadCallback4) target;
                    // Resubmits the same page chunk with the attempt number raised by one; every
                    // other argument is passed through unchanged.
                    TuneTransfer.writePageChunk(retry.context, retry.mode, retry.logger, retry.pageId, retry.errorCode, retry.buffer, retry.offset, retry.attempt + 1, retry.retry, retry.counters, retry.canceller, retry.sink);
                    break;
                }
            case 2:
                {
                    VeAnalyzeActivity activity = ((VeAnalyzeClickListener) target).activity;
                    int none = VeAnalyzeActivity.NONE;
                    // The checks run in order: connection, then loaded primary table, then a
                    // result with adjusted cells. Each failure shows its own toast and stops.
                    if (!EcuConnection.isConnected()) {
                        activity.showToast(TuneUtil.text(activity, 3115));
                    } else if (activity.primaryTable == null) {
                        activity.showToast(TuneUtil.text(activity, 3157));
                    } else {
                        FuelTrimTable result = activity.result;
                        if (result != null && result.adjustedCells != 0) {
                            // Asks for confirmation, with the adjusted-cell count in the title.
                            // Only the positive button goes on, through AnalyzeDialogListener with
                            // kind 1.
                            new AlertDialog.Builder(activity)
                                    .setTitle(TuneUtil.format(activity, 3159, Integer.valueOf(activity.result.adjustedCells)))
                                    .setMessage(TuneUtil.text(activity, 3160))
                                    .setPositiveButton(TuneUtil.text(activity, 3118), new AnalyzeDialogListener(activity, 1))
                                    .setNegativeButton(TuneUtil.text(activity, 11), null)
                                    .show();
                        } else {
                            activity.showToast(TuneUtil.text(activity, 3158));
                        }
                    }
                    break;
                }
            case 3:
                {
                    VeAutoTuneActivity activity = ((AutoTuneDialogListener) target).activity;
                    int zeroCode = VeAutoTuneActivity.zeroCode;
                    activity.showCellDetails();
                    break;
                }
            case 4:
                // Kinds 4 and 6 start the same read and differ only in the listener type that
                // holds the activity.
                VeAutoTuneActivity.startRead(((AutoTuneDialogListener) target).activity);
                break;
            case 5:
                resetTuneState();
                break;
            case 6:
                VeAutoTuneActivity.startRead(((AutoTuneDialogClick) target).activity);
                break;
            case 7:
                // Ticks only while the controller is running. A failed tick is logged, not thrown,
                // so one bad tick does not end the loop.
                if (((TuneController) target).running) {
                    try {
                        TuneController.tick((TuneController) target);
                    } catch (Throwable e) {
                        Utils.logError("tick: ", "AUTOTUNE", e);
                    }
                    // Checked again after the tick, so a tick that stops the controller also stops
                    // the reposting.
                    if (((TuneController) target).running) {
                        TuneController controller = (TuneController) target;
                        controller.handler.postDelayed(this, controller.tickIntervalMs);
                    }
                }
                break;
            case 8:
                runTune();
                break;
            case 9:
                {
                    VeAutoTuneActivity activity = ((AutoTuneDialogListener) target).activity;
                    int zeroCode = VeAutoTuneActivity.zeroCode;
                    activity.refreshUi();
                    break;
                }
            case 10:
                {
                    RetryingResultCallback step = (RetryingResultCallback) target;
                    VeAutoTuneActivity activity = step.activity;
                    // Schedules the next attempt with the attempt number raised by one.
                    TuneController.scheduleRetry(step.attempt + 1, step.delegate, activity);
                    break;
                }
            case 11:
                {
                    WarningOverlay blink = (WarningOverlay) target;
                    View view = blink.overlay;
                    // Blinks only while the overlay exists and is VISIBLE (0). Hiding or removing
                    // it ends the 550 ms cycle.
                    if (view != null && view.getVisibility() == 0) {
                        boolean lit = blink.lit;
                        blink.lit = !lit;
                        // Flips the lit state and sets alpha from the new state: 1.0 when it turns
                        // lit and 0.12 when it turns dim.
                        blink.overlay.setAlpha(!lit ? 1.0F : 0.12F);
                        blink.handler.postDelayed(this, 550L);
                    }
                    break;
                }
            case 12:
                {
                    ClickHandler3 action = (ClickHandler3) target;
                    int index = action.color;
                    WarningsActivity activity = (WarningsActivity) action.target;
                    // The rule is removed only if the index is still in range and the same object
                    // is still there. If the list changed after the dialog opened, nothing is
                    // removed, but the list is still refreshed and the dialog still dismissed.
                    if (index < activity.rules.size() && activity.rules.get(index) == (WarningRule) action.payload) {
                        activity.rules.remove(index);
                        WarningRule.saveAll(activity, activity.rules);
                    }
                    activity.refreshList();
                    ((AlertDialog) action.extra).dismiss();
                    break;
                }
            case 13:
                {
                    Dialog dialog = (Dialog) target;
                    // Dismissing only a showing dialog makes a late run harmless.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
                }
            case 14:
                ((WarningsActivity) target).recreate();
                break;
            case 15:
                {
                    BillingEventLogger connection = (BillingEventLogger) target;
                    // An exception thrown by the listener is logged instead of reaching the thread
                    // that posted this task.
                    try {
                        ((k2) connection.delegate).pendingListener.onBillingServiceDisconnected();
                    } catch (Throwable e) {
                        BillingCodes.warn("BillingClient", "Exception calling onBillingServiceDisconnected.", e);
                    }
                    break;
                }
            case 16:
                {
                    AsyncBillingCall call = (AsyncBillingCall) target;
                    k2 client = call.client;
                    // The async call timed out: the client state is set to 0, the timeout is
                    // recorded against the request, and the caller is completed with the same
                    // timed-out response.
                    client.setState(0);
                    UpdateStatus status = UpdateStatus.EXECUTE_ASYNC_TIMEOUT;
                    ApiResponse response = BillingResults.timedOut;
                    client.recordResult(call.request, response, status);
                    call.complete(response);
                    break;
                }
            case 17:
                {
                    FutureState state = (FutureState) target;
                    // Does nothing if there is no state or the state has no future to watch.
                    if (state == null) break;
                    ExecutableFuture fut = state.future;
                    if (fut == null) break;
                    // Cleared before any work, so running this instance again does nothing.
                    this.target = null;
                    if (fut.isDone()) {
                        Object result = state.value;
                        // If the future finished but the state has no value yet, its resolved
                        // outcome is installed by compare-and-set, and only the thread whose swap
                        // succeeds runs completion.
                        if (result == null) {
                            if (fut.isDone()) {
                                Object outcome = FutureState.resolvedValue(fut);
                                if (FutureState.helper.compareAndSetValue(state, null, outcome)) {
                                    FutureState.complete(state);
                                }
                                break;
                            }
                            AsyncTransferRunnable listener = new AsyncTransferRunnable(state, fut);
                            // If the listener cannot be installed because a value already arrived,
                            // the code falls through and rereads that value.
                            if (FutureState.helper.compareAndSetValue(state, null, listener)) {
                                try {
                                    fut.execute(listener, Runnable::run);
                                } catch (Throwable e) {
                                    // Attaching the listener failed: store the failure in its place.
                                    FailureHolder failure;
                                    try {
                                        failure = new FailureHolder(e);
                                    } catch (Exception | Error e2) {
                                        failure = FailureHolder.fallback;
                                    }
                                    FutureState.helper.compareAndSetValue(state, listener, failure);
                                }
                                break;
                            }
                            result = state.value;
                        }
                        // If the state already holds a cancellation, it is passed on to the future
                        // with the recorded flag.
                        if (result instanceof CancellableResult) {
                            fut.cancel(((CancellableResult) result).cancelled);
                        }
                        break;
                    }
                    try {
                        // This path means the future is not done, so the timer fired first. The
                        // timer handle is taken and cleared.
                        Delayed retired = state.timeout;
                        state.timeout = null;
                        String message = "Timed out";
                        String fullMessage;
                        try {
                            if (retired != null) {
                                // After the scheduled time, getDelay is negative, so the absolute
                                // value is how late the timer ran. For example, a delay of -25 ms
                                // exceeds 10, and the message reports 25 ms.
                                long slipMs = Math.abs(retired.getDelay(TimeUnit.MILLISECONDS));
                                if (slipMs > 10L) {
                                    message = "Timed out (timeout delayed by " + slipMs + " ms after scheduled time)";
                                }
                            }
                            fullMessage = message + ": " + fut.toString();
                        } catch (Throwable e) {
                            FailureHolder timeout = new FailureHolder(new StacklessTimeoutException(message));
                            if (FutureState.helper.compareAndSetValue(state, null, timeout)) {
                                FutureState.complete(state);
                            }
                            throw e;
                        }
                        FailureHolder timeout = new FailureHolder(new StacklessTimeoutException(fullMessage));
                        // Stores the timeout only if nothing completed the state in the meantime;
                        // an earlier result wins.
                        if (FutureState.helper.compareAndSetValue(state, null, timeout)) {
                            FutureState.complete(state);
                        }
                    } finally {
                        // The future is cancelled in every case, even when the message or
                        // completion step throws.
                        fut.cancel(true);
                    }
                    break;
                }
            default:
                // The listener is unregistered while holding the dispatcher's lock.
                synchronized (((CallbackDispatcher) target).lock) {
                    ((BillingEventLogger) ((CallbackDispatcher) target).listener).unregisterListener();
                }
                break;
        }
    }

    /**
     * Unlocks every cell of the session's learner, then refreshes the session and the screen.
     */
    private final void resetTuneState() {
        // Clears every row of lockedCells under the learner's lock. Resampling, the table update
        // and the UI refreshes run after the lock is released.
        synchronized (((AutoTuneClickListener2) target).activity.session.learner) {
            boolean[][] locked = ((AutoTuneClickListener2) target).activity.session.learner.lockedCells;
            int i = 0;
            while (i < locked.length) {
                Arrays.fill(locked[i], false);
                i++;
            }
        }
        ((AutoTuneClickListener2) target).activity.session.resetSamples();
        ((AutoTuneClickListener2) target).activity.session.updateTable();
        ((AutoTuneClickListener2) target).activity.refreshUi();
        ((AutoTuneClickListener2) target).activity.showCellDetails();
    }

    /**
     * Writes a batch of learned VE values to the ECU. target is a BaselineTable whose generic
     * fields carry the controller, table model, candidate cells and result receiver. Three guards
     * run in order: a write already in progress, the auto-tune feature still locked, and a setting
     * without tolerance. Each reports a message to the receiver and returns. Each candidate is
     * {sub, cell, value}. Cells that are locked, or whose corrected value is within 1e-9 of the
     * current one, are skipped. Every other cell updates currentVe, resets its sample statistics,
     * and adds a flat offset and an encoded payload.
     */
    private final void runTune() {
        BaselineTable b = (BaselineTable) target;
        TuneController controller = (TuneController) b.thirdList;
        TableModel table = (TableModel) b.firstList;
        ArrayList<double[]> cells = (ArrayList<double[]>) b.secondList;
        Receiver cb = (Receiver) b.target;
        if (controller.tuning) {
            cb.onResult(TuneUtil.text(controller.context, 3067));
            return;
        }
        if (!InstallIds.isUnlocked(controller.context, DashFeature.VE_AUTOTUNE)) {
            cb.onResult(TuneUtil.text(controller.context, 3057));
            return;
        }
        boolean hasTolLeft = table.setting.hasTolerance(controller.context);
        TableSetting field = table.setting;
        if (!hasTolLeft) {
            cb.onResult(field.formatValue(controller.context));
            return;
        }
        int rem = field.byteSize();
        ArrayList<int[]> filtered = new ArrayList<>();
        ArrayList<Integer> offsets = new ArrayList<>();
        ArrayList payloads = new ArrayList<>();
        synchronized (table.learner) {
            for (double[] entry : cells) {
                int sub = (int) entry[0];
                int cell = (int) entry[1];
                if (table.learner.isCellLocked(sub, cell)) continue;
                VeTableLearner learner = table.learner;
                double val = entry[2];
                // The raw value is first clamped against the baseline for that cell, then passed
                // through the correction curve. The table is indexed [cell][sub].
                double frac = learner.correctionCurve.apply(learner.clampCorrection(sub, cell, learner.baseVe[cell][sub], val));
                boolean keep = !(Math.abs(frac - table.learner.currentVe[cell][sub]) < 1e-9);
                if (!keep) {
                    continue;
                }
                table.learner.currentVe[cell][sub] = frac;
                SampleStats st = table.learner.cells[cell][sub];
                st.weight = 0.0;
                st.sumSquaredDiff = 0.0;
                st.weightSum = 0.0;
                st.count = 0;
                st.mean = 0.0;
                st.carry = 0.0;
                st.lastValue = Double.NaN;
                filtered.add(new int[]{sub, cell});
                // Flat offset in row-major order. For example, with 16 columns, cell 2 and sub 5
                // give offset 37.
                offsets.add(table.columns * cell + sub);
                PacketField v1 = table.setting.packet;
                payloads.add(v1.encode(v1.toRaw(frac)));
            }
        }
        // With no changed cells the receiver gets null and nothing is written.
        if (filtered.isEmpty()) {
            cb.onResult(null);
            return;
        }
        int count = offsets.size();
        int[] offs = new int[count];
        byte[][] pls = new byte[offsets.size()][];
        double[] originals = new double[offsets.size()];
        int i = 0;
        while (i < count) {
            offs[i] = offsets.get(i).intValue();
            pls[i] = (byte[]) payloads.get(i);
            // The originals are decoded from the encoded payloads, so they hold the value after
            // the encode and decode round trip, not the unrounded one.
            originals[i] = table.setting.decode(0, pls[i]);
            i++;
        }
        ArrayList blocks;
        try {
            // Groups the offsets and payloads into write blocks that start at the packet's byte
            // offset and are capped at the reader's maximum block size.
            blocks = MemoryBlockReader.buildBlocks(table.setting.packet.byteOffset, rem, offs, pls, MemoryBlockReader.maxBlockSize());
        } catch (Throwable error) {
            // If the blocks cannot be built, each changed cell is put back to its saved value
            // before the error is reported with message 3071.
            synchronized (table.learner) {
                for (int[] coords : filtered) {
                    table.learner.setCurrentVe(coords[0], coords[1], table.savedVe[coords[1]][coords[0]]);
                }
            }
            cb.onResult(TuneUtil.format(controller.context, 3071, error.getMessage()));
            return;
        }
        // The pending-burn lookup runs only on the first write for this table. If the packet's
        // page is listed as pending, the table is marked as needing a burn.
        if (!table.burnChecked) {
            table.burnChecked = true;
            if (BurnHelper.pendingPagesFor(controller.owner).contains(table.setting.packet.unusedInt)) table.burnRequired = true;
        }
        // tuning is set before the write starts, so a second run reports "already tuning" until
        // the write finishes. TuneCallback gets the blocks, the changed coordinates and the
        // originals.
        controller.tuning = true;
        controller.startWrite(table.setting, TuneMode.TUNE, blocks, new TuneCallback(controller, cb, table, blocks, rem, filtered, originals));
    }

}
