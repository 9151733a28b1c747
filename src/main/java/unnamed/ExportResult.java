/*
 * Serves as one of several callbacks, with the role fixed by the constructor used and the kind it
 * sets: billing price merging and retry, a table value watcher, a USB serial source, cache-run
 * status and offline-diff results, auto-tune revert results, an activity-result launcher, and an
 * index allocator. The generic fields first, second and index mean different things in each role.
 * Each method casts them to what its matching constructor stored, so a method only works on an
 * instance built for its role. Results are handed on to TuneController, CacheState,
 * AutoTuneStartTask, a downstream listener or the activity, which carry the work forward.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cc.mibevo.dashforge.VeAnalyzeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public final class ExportResult implements ListResultListener, StatusListener, TuneSource, ByteConsumer, ResultListener3 {
    /**
     * The role selector. onResult(int, List) treats 3 as the billing merge and any other value as
     * the retrying pass-through. The int constructor treats 11 specially.
     */
    public final int kind;
    /**
     * Its meaning depends on the role: retry position, expected value, run sequence, the number
     * given to UsbSerialConnection, revert point, request code, or allocator cursor.
     */
    public int index;
    public Object first;
    public Object second;
    /** As the progress of a table write (MemoryBlockReader.validateAndWrite): its rows, the table's index and viewer. */
    public Object rows;
    public int tableIndex;
    public Object viewer;
    /**
     * Kind 11 leaves first and second null. Every other kind starts with an empty string in first
     * and an empty LinkedHashMap in second.
     */
    public ExportResult(int i) {
        this.kind = i;
        switch (i) {
            case 11:
                return;
            default:
                this.first = "";
                this.second = new LinkedHashMap();
                return;
        }
    }

    @Override
    public void onResult(int code, List items) {
        switch (kind) {
            case 3:
                // a code set earlier wins over the one reported now
                int merged = this.index != 0 ? this.index : code;
                // For this role, first must hold the earlier List. The new items are appended
                // after it, and the result is made unmodifiable before it is shared.
                ArrayList src = new ArrayList((List) this.first);
                src.addAll(items);
                List flat = Collections.unmodifiableList(src);
                // Only a clean merge updates the billing state. For example, 2 earlier rows plus 3
                // new ones give 5, so pendingItems is set and the log reads 5/5; with 4 rows only
                // the count is recorded.
                if (merged == 0) {
                    BillingHelper.lastPurchaseState = src.size();
                    if (src.size() >= 5) BillingHelper.pendingItems = flat;
                }
                DiagnosticLog.log("BILLING", "Play billing: prices "
                        + (merged == 0 ? src.size() + "/5"
                                       : Utils.concatIntStrStr(merged, "not read (", ")")));
                // downstream gets the merged rows
                ((ExportResult) ((BillingQuery) ((MultiCallback) this.second).owner).callback.owner)
                        .onResult(merged, flat);
                return;
            default:
                // code 2 is retried after the next delay while any remain
                if (code == 2 && index < PlayBilling.retryDelays.length) {
                    // index picks the delay for this attempt, so retrying stops once index reaches
                    // the length of retryDelays. TaskRunner2 is handed this instance.
                    PlayBilling.mainHandler.postDelayed(
                            new TaskRunner2(0, this),
                            PlayBilling.retryDelays[index]);
                    return;
                }
                ((ListResultListener) this.second).onResult(code, items);
                return;
        }
    }

    @Override
    public void accept(byte[] v) {
        // Watcher role: first is the watched TableSetting, second is the activity, and index is
        // the expected value.
        TableSetting s = (TableSetting) this.first;
        VeAnalyzeActivity act = (VeAnalyzeActivity) this.second;
        // A null read means no bytes came back, so the check passes to
        // VeAnalyzeActivity.checkEgoAgainstLoop for this setting.
        if (v == null) {
            VeAnalyzeActivity.checkEgoAgainstLoop(act, s);
            return;
        }
        final int now = s.readValue(v);
        // A value that differs from the expected one turns the status text amber (0xFFE8C65A) and
        // wraps the current text in message 3140.
        if (now != this.index) {
            act.statusView.setTextColor(0xFFE8C65A);
            act.statusView.setText(TuneUtil.formatText(act, 3140, act.statusView.getText()));
        }
    }

    /**
     * Allocator role: appends to the list created by the HashSet constructor.
     */
    public void add(MenuItem v) {
        ((ArrayList) this.first).add(v);
    }

    @Override
    public DataStream getSource() {
        // USB role: first is the manager, second is the device, and index goes to
        // UsbSerialConnection as its third argument.
        UsbManager mgr = (UsbManager) this.first;
        UsbDevice dev = (UsbDevice) this.second;
        final UsbDevice d = dev;
        // A missing permission for the device is reported through DatabaseMapper.throwIOException
        // instead of opening a connection.
        if (!mgr.hasPermission(d)) {
            DatabaseMapper.throwIOException("USB permission not granted");
            return null;
        }
        // An IOException from opening is rethrown unchecked with sneakyThrow, because getSource
        // declares no checked exceptions.
        try { return new UsbSerialConnection(mgr, dev, this.index); } catch (java.io.IOException e) { throw DatabaseMapper.<RuntimeException>sneakyThrow(e); }
    }

    @Override
    public String getName() {
        return "USB " + ((UsbDevice) this.second).getDeviceName();
    }

    @Override
    public void debug(String callId) {
        // Only the run whose sequence is still current records the busy start time, so a callback
        // from an older run leaves the timer alone.
        if (this.index == CacheState.lastRunSeq) CacheState.busyStartedMs = android.os.SystemClock.elapsedRealtime();
    }

    @Override
    public void error(String msg) {
        Activity activity = (Activity) this.first;
        // Shows message 3431 with the error text. It then passes this run's sequence and the
        // Runnable in second to CacheState.clearIfCurrent.
        CacheState.toast(activity, TuneUtil.formatText(activity, 3431, msg));
        CacheState.clearIfCurrent(this.index, (Runnable) this.second);
    }

    @Override
    public void onResult(String error, boolean complete, int[] cells, int differed, boolean revert) {
        boolean jobActive = false;
        // Revert role: first is the completion sink, second is the TuneController, and index is
        // the point to revert to. A negative differed count ends at once with message 3078
        // wrapping text 3052.
        if (differed < 0) {
            MultiCallback3 sink = (MultiCallback3) this.first;
            Context context = ((TuneController) this.second).context;
            sink.onComplete(TuneUtil.formatText(context, 3078, TuneUtil.getStringOrFallback(context, 3052)));
            return;
        }
        // On error, the controller is rolled back to index only when revert is set. In either case
        // the failure is logged and handed to the sink as message 3078.
        if (error != null) {
            if (revert) {
                ((TuneController) this.second).revertTo(this.index);
            }
            DiagnosticLog.log("AUTOTUNE",
                    "revert on " + ((TuneController) this.second).tableName + " failed writing VE 1 (" + differed
                    + " cells differed from the start)");
            ((MultiCallback3) this.first).onComplete(TuneUtil.formatText(((TuneController) this.second).context, 3078, error));
            return;
        }
        // The number of cells just written, passed on to the follow-up.
        int count = cells.length;
        // reload the written cells from the tune data into the table and grid
        synchronized (((TuneController) this.second).grid) {
            for (int cell : cells) {
                TuneController controller = (TuneController) this.second;
                double value = controller.tuneData.valueAt(cell, controller.page);
                controller.cells[cell / 16][cell % 16] = value;
                controller.grid.setCell(cell % 16, cell / 16, value);
            }
        }
        // A pending table write that is still active must be re-scanned before the follow-up runs.
        // Otherwise the follow-up gets an empty success right away.
        TableModel job = ((TuneController) this.second).pendingWrite;
        if (job != null && job.active) {
            jobActive = true;
        }
        AutoTuneRevertCallback followUp = new AutoTuneRevertCallback(this, jobActive, job, count, differed, complete);
        if (!jobActive) {
            followUp.onResult(null, true, TuneController.NO_CELLS, 0, false);
            return;
        }
        TuneController target = (TuneController) this.second;
        TableSetting setting = job.setting;
        byte[] data = job.data;
        int cellCount = job.rows * job.cols;
        double[][] before = job.before;
        double[][] after = job.after;
        CellGrid layout = job.layout;
        // LogFile receives the job's data, its before and after snapshots, its layout, the
        // follow-up, and rows times cols as the cell count.
        setting.scanTable(new LogFile(target, data, followUp, setting, before, layout, cellCount, after));
    }

    @Override
    public void onResult(OfflineResult result) {
        Runnable done = (Runnable) this.second;
        int seq = this.index;
        Activity activity = (Activity) this.first;
        // Offline role: first is the activity, second is the done callback, and index is the run
        // sequence. The incoming result is diffed against the cached table under the daily label.
        OfflineResult grp = CacheState.diffTables(CacheState.cachedTable, result, "daily");
        if (grp.pages.isEmpty()) {
            // nothing to apply: forget the stored signature
            CacheState.qtSignature = null;
            DashPrefs.dashPrefs(activity).edit().remove("qtRamSig").apply();
            CacheState.clearIfCurrent(seq, done);
            CacheState.toast(activity, TuneUtil.getStringOrFallback(activity, 3540));
            return;
        }
        // Pages that differ go to BackgroundTask7 through CacheState.runIfHighRpmUnlocked, which
        // is given this run's sequence and done callback.
        CacheState.runIfHighRpmUnlocked(activity, seq, done, new BackgroundTask7(27, this, grp));
    }

    public void launch(IntentLaunchData request, MultiCallback options) {
        // Launcher role: second is the registry, first is the key it records as launched, and
        // index is the request code.
        androidx.activity.result.a registry = (androidx.activity.result.a) this.second;
        registry.e.add((String) this.first);
        int requestCode = this.index;
        ResultLauncherHolder host = (ResultLauncherHolder) registry;
        androidx.activity.a activity = host.callback;
        // The request travels as a parcelable extra under the intent-sender action, and the
        // branches below test that action.
        Intent intent = new Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                .putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", request);
        // Extras that have no class loader cannot unpack the app's own parcelables, so the
        // activity's class loader is set.
        if (intent.getExtras() != null && intent.getExtras().getClassLoader() == null) {
            intent.setExtrasClassLoader(activity.getClassLoader());
        }
        Bundle optionsBundle;
        // Options supplied as an extra take precedence and are removed so they do not travel
        // inside the intent. Otherwise options.owner must be an ActivityOptions, or there are no
        // options.
        if (intent.hasExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE")) {
            optionsBundle = intent.getBundleExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
            intent.removeExtra("androidx.activity.result.contract.extra.ACTIVITY_OPTIONS_BUNDLE");
        } else {
            optionsBundle = options != null ? ((ActivityOptions) options.owner).toBundle() : null;
        }
        if ("androidx.activity.result.contract.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
            if (permissions == null) {
                permissions = new String[0];
            }
            // POST_NOTIFICATIONS only exists from API 33 on
            HashSet skipped = new HashSet();
            // A null or empty permission name is rejected through
            // DatabaseMapper.throwIllegalArgument, with the whole list in the message.
            for (int i = 0; i < permissions.length; i++) {
                if (TextUtils.isEmpty(permissions[i])) {
                    DatabaseMapper.throwIllegalArgument(Utils.appendToString(new StringBuilder("Permission request for permissions "),
                            Arrays.toString(permissions), " must not contain null or empty values"));
                    return;
                }
                // Below API 33, the positions of POST_NOTIFICATIONS entries are collected. If
                // every entry is one of these, nothing is requested.
                if (Build.VERSION.SDK_INT < 33
                        && TextUtils.equals(permissions[i], "android.permission.POST_NOTIFICATIONS")) {
                    skipped.add(i);
                }
            }
            int skippedCount = skipped.size();
            String[] filtered = skippedCount > 0 ? new String[permissions.length - skippedCount] : permissions;
            if (skippedCount > 0) {
                if (skippedCount == permissions.length) {
                    return;
                }
                int j = 0;
                for (int i = 0; i < permissions.length; i++) {
                    if (!skipped.contains(i)) {
                        filtered[j] = permissions[i];
                        j++;
                    }
                }
            }
            activity.requestPermissions(permissions, requestCode);
            return;
        }
        if ("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST".equals(intent.getAction())) {
            // Unpacks the sender, fill-in intent, flag mask and flag values. The extra flags
            // passed to the framework are 0.
            IntentLaunchData sender = (IntentLaunchData) intent.getParcelableExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST");
            try {
                activity.startIntentSenderForResult(sender.sender, requestCode, sender.intent,
                        sender.flagMask, sender.flagValues, 0, optionsBundle);
                return;
            } catch (IntentSender.SendIntentException e) {
                // A failed send is not thrown to the caller. It is posted to the main looper as a
                // BackgroundTask4 carrying the request code and the exception.
                new Handler(Looper.getMainLooper()).post(new BackgroundTask4(host, requestCode, e, 1));
                return;
            }
        }
        // Any other action starts an ordinary activity for result, using the chosen options.
        activity.startActivityForResult(intent, requestCode, optionsBundle);
    }

    // moves to the next index; true when that index is not taken
    public boolean canAdd() {
        // This is a pre-increment. The HashSet constructor starts index at -1, so the first call
        // tests 0.
        int next = ++this.index;
        return !((HashSet) this.second).contains(next);
    }

    public void report(String message, boolean flag, int code, String detail) {
        // The code and label passed on are this instance's index and the string in first. second's
        // payload is the session Bibliography.
        AutoTuneStartTask.report((Bibliography) ((VerificationCheck) this.second).payload, message, flag, this.index, (String) this.first);
    }

    /**
     * Kind 12: holds index, a string in first and a list in second.
     */
    public ExportResult(int index, String first, ArrayList second, ArrayList list) {
        this.kind = 12;
        this.index = index;
        this.first = first;
        this.second = second;
    }

    /**
     * This and the next constructor differ only in argument order, and the caller chooses the
     * kind.
     */
    public ExportResult(Object second, int index, Object first, int kind) {
        this.kind = kind;
        this.second = second;
        this.index = index;
        this.first = first;
    }

    public ExportResult(Object second, Object first, int index, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
        this.index = index;
    }

    /**
     * Launcher role: kind 0, storing the registry, the key and the request code.
     */
    public ExportResult(androidx.activity.result.a registry, String key, int requestCode, LaunchContract contract) {
        this.kind = 0;
        this.second = registry;
        this.first = key;
        this.index = requestCode;
    }

    /**
     * Allocator role: kind 1, with an empty list in first and the taken indices in second. index
     * starts at -1 before the first canAdd.
     */
    public ExportResult(HashSet taken) {
        this.kind = 1;
        this.first = new ArrayList();
        this.index = -1;
        this.second = taken;
    }

    /**
     * USB source role: kind 7.
     */
    public ExportResult(UsbManager manager, UsbDevice device, int index) {
        this.kind = 7;
        this.first = manager;
        this.second = device;
        this.index = index;
    }

    /**
     * Variant with a kind chosen by the caller, holding a context in first.
     */
    public ExportResult(int index, int kind, Context context, Object second) {
        this.kind = kind;
        this.index = index;
        this.first = context;
        this.second = second;
    }

}
