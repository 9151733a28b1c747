/*
 * Multi-purpose callback whose integer mode decides what role the shared payload, target and quiet
 * fields play. onResult either queues a written page for burning and passes the bytes on (mode 0),
 * or drives the VE analysis screen (any other mode). onError and onData latch only the first
 * outcome. addListener and notifyListeners use payload as a lock and target as a queue. The
 * table-viewer methods treat target as the activity and update its status line.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.NavActivity;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.VeAnalyzeActivity;

import java.util.ArrayDeque;
import java.util.ArrayList;

public final class ResultHandler implements ReadCallback3, BaseListener2, ResultListener2 {
    /**
     * Fixed per instance. It decides which methods the instance serves and how payload and target
     * are cast: 0 for a TableSetting write, 5 for the table viewer, 8 for a listener queue, and 1,
     * 3 and 4 as set by the other constructors.
     */
    public final int mode;
    public Object payload;
    public Object target;
    /**
     * Its meaning depends on the role: it suppresses burn marking for writes, latches the first
     * onError or onData result, marks a queue drain in progress, and on the table viewer chooses
     * the background task and the fuller status text.
     */
    public boolean quiet;

    public ResultHandler(int mode) {
        this.mode = mode;
        // Only mode 8 needs an object up front, because it becomes the monitor that addListener
        // and notifyListeners lock on; the queue itself is created lazily.
        switch (mode) {
            case 8:
                payload = new Object();
                return;
            default:
                return;
        }
    }

    public ResultHandler(String payload, String target, boolean quiet) {
        this.mode = 3;
        this.payload = payload;
        this.target = target;
        this.quiet = quiet;
    }

    public ResultHandler(int mode, Object target, Object payload, boolean quiet) {
        this.mode = mode;
        this.target = target;
        this.quiet = quiet;
        this.payload = payload;
    }

    public ResultHandler(NavActivity navActivity, String name, boolean isFirstLaunch) {
        this.mode = 1;
        this.target = navActivity;
        this.payload = name;
        this.quiet = isFirstLaunch;
    }

    public ResultHandler(androidx.activity.a payload) {
        this.mode = 4;
        this.payload = payload;
        this.target = new ViewState2();
    }

    /**
     * Mode 0 handles a field write to a TableSetting. A final message that is not quiet queues its
     * page for burning, unless the tune mode is DIAGNOSTIC or SAFETY or the page is blank. The
     * joined bytes always go to the ByteConsumer held in payload, even when join returns null.
     */
    @Override
    public void onResult(ChunkedMessage message) {
        switch (this.mode) {
            case 0:
                TableSetting tableSetting = (TableSetting) this.target;
                EcuConfig flasher = tableSetting.table;
                PacketField packetField = tableSetting.setting;
                boolean isFinal = message.isFinal;
                String name = message.name;
                if (isFinal && !this.quiet) {
                    TuneMode tuneMode = tableSetting.mode;
                    if (tuneMode != TuneMode.DIAGNOSTIC && tuneMode != TuneMode.SAFETY) {
                        String profileName = flasher.profileName;
                        int page = packetField.unusedInt;
                        if (!BurnHelper.isPageBlank(flasher, page)) {
                            BurnHelper.pendingPagesFor(profileName).add(page);
                        }
                    }
                }
                // Only an uncompressed message that has a name is logged, together with the field
                // name.
                if (!message.compressed && name != null) {
                    DiagnosticLog.log("FWFIELD", packetField.name + ": " + name);
                }
                ((ByteConsumer) this.payload).accept(message.join());
                return;
            // Every other mode treats target as the VE analysis screen and payload as the bytes
            // that were written. Results are reported in this order: a trailer, then an
            // uncompressed message, then a compressed read-back that is compared byte by byte.
            default:
                VeAnalyzeActivity veAnalyzeActivity = (VeAnalyzeActivity) this.target;
                boolean isFinal2 = message.isFinal;
                String name2 = message.name;
                if (isFinal2 && !this.quiet) {
                    TableSetting table = veAnalyzeActivity.primaryTable;
                    if (!BurnHelper.isPageBlank(table.table, table.setting.unusedInt)) {
                        String tableProfile = veAnalyzeActivity.primaryTable.table.profileName;
                        int tablePage = veAnalyzeActivity.primaryTable.setting.unusedInt;
                        BurnHelper.pendingPagesFor(tableProfile).add(tablePage);
                    }
                }
                if (message.hasTrailer) {
                    veAnalyzeActivity.statusView.setTextColor(-34190);
                    veAnalyzeActivity.statusView.setText(TuneUtil.formatText(veAnalyzeActivity, 3164, name2));
                    veAnalyzeActivity.showStatus(TuneUtil.getStringOrFallback(veAnalyzeActivity, 3117));
                    return;
                } else if (!message.compressed) {
                    veAnalyzeActivity.statusView.setTextColor(-34190);
                    veAnalyzeActivity.statusView.setText(TuneUtil.formatText(veAnalyzeActivity, isFinal2 ? 3165 : 3166, name2));
                    veAnalyzeActivity.showStatus(TuneUtil.getStringOrFallback(veAnalyzeActivity, 3116));
                    return;
                } else {
                    byte[] expected = (byte[]) this.payload;
                    byte[] actual = message.join();
                    if (actual == null) {
                        veAnalyzeActivity.statusView.setTextColor(-1522086);
                        veAnalyzeActivity.statusView.setText(TuneUtil.getStringOrFallback(veAnalyzeActivity, 3174));
                        return;
                    }
                    // Only the first tableSize bytes are compared, so both arrays must be at least
                    // that long.
                    int mismatches = 0;
                    for (int index = 0; index < veAnalyzeActivity.tableSize; index++) {
                        if (actual[index] != expected[index]) {
                            mismatches++;
                        }
                    }
                    // An exact match loads the 16 by 16 grid from the read-back at cell index
                    // row*16+col, so row 2, col 3 reads cell 35. It then rebuilds the fuel trim
                    // table from the screen's axes, cell size, sample threshold and mask, and
                    // redraws the heatmap with the same mask.
                    if (mismatches == 0) {
                        veAnalyzeActivity.busy = true;
                        for (int row = 0; row < 16; row++) {
                            for (int col = 0; col < 16; col++) {
                                veAnalyzeActivity.tableValues[row][col] = (float) veAnalyzeActivity.primaryTable.readNumber((row * 16) + col, actual);
                            }
                        }
                        FuelTrimTable build = FuelTrimTable.build(veAnalyzeActivity.cachedResult, veAnalyzeActivity.rowValues, veAnalyzeActivity.colValues, veAnalyzeActivity.tableValues, veAnalyzeActivity.cellSize, veAnalyzeActivity.sampleThreshold, veAnalyzeActivity.veMask);
                        veAnalyzeActivity.result = build;
                        veAnalyzeActivity.tableView.setData(build, veAnalyzeActivity.rowValues, veAnalyzeActivity.colValues);
                        HeatmapView2 heatmap = veAnalyzeActivity.tableView;
                        heatmap.mask = veAnalyzeActivity.veMask;
                        heatmap.invalidate();
                        veAnalyzeActivity.statusView.setTextColor(-8336444);
                        veAnalyzeActivity.statusView.setText(TuneUtil.getStringOrFallback(veAnalyzeActivity, 3175));
                        veAnalyzeActivity.showStatus(TuneUtil.getStringOrFallback(veAnalyzeActivity, 3176));
                        return;
                    }
                    // Any difference reports the number of differing bytes and does not load the
                    // table.
                    veAnalyzeActivity.statusView.setTextColor(-34190);
                    veAnalyzeActivity.statusView.setText(TuneUtil.formatText(veAnalyzeActivity, 3177, Integer.valueOf(mismatches)));
                    veAnalyzeActivity.showStatus(TuneUtil.getStringOrFallback(veAnalyzeActivity, 3117));
                    return;
                }
        }
    }

    /**
     * Only the first error is kept: it sets quiet and stores the message in target, or "error"
     * when the message is null. Later errors and data are ignored.
     */
    @Override
    public void onError(String message) {
        if (!this.quiet) {
            this.quiet = true;
            this.target = message != null ? message : "error";
        }
    }

    /**
     * Appends under the payload lock and creates the queue on first use. Payload must be non-null
     * (mode 8), or the synchronized statement throws.
     */
    public void addListener(CallbackDispatcher callbackDispatcher) {
        synchronized (this.payload) {
            if (((ArrayDeque) this.target) == null) {
                this.target = new ArrayDeque();
            }
            ((ArrayDeque) this.target).add(callbackDispatcher);
        }
    }

    /**
     * Drains the queue one dispatcher at a time. quiet marks a drain in progress, so a concurrent
     * or nested call returns at once without delivering its own task. Each poll takes the lock,
     * but dispatch runs outside it, so a dispatcher may call addListener and have the new entry
     * handled in the same drain. The flag is cleared when the queue empties; if dispatch throws,
     * the flag stays set and later calls return immediately.
     */
    public void notifyListeners(Task2 task) {
        synchronized (this.payload) {
            if (((ArrayDeque) this.target) == null || this.quiet) {
                return;
            }
            this.quiet = true;
        }
        while (true) {
            CallbackDispatcher callbackDispatcher;
            synchronized (this.payload) {
                callbackDispatcher = (CallbackDispatcher) ((ArrayDeque) this.target).poll();
                if (callbackDispatcher == null) {
                    this.quiet = false;
                    return;
                }
            }
            callbackDispatcher.dispatch(task);
        }
    }

    /**
     * Like onError, only the first data array is kept, in payload; an earlier error also blocks
     * it.
     */
    @Override
    public void onData(byte[] data) {
        if (!this.quiet) {
            this.quiet = true;
            this.payload = data;
        }
    }

    /**
     * Finishes a table-viewer run and clears the pending flag first. On the non-quiet path it
     * refreshes the controller's stale state and reselects the rows reported dirty for the
     * activity's profile. It then shows the content layout only when something is selected.
     */
    public void showResults(TuneStatusPanel tuneStatusPanel) {
        int offset;
        TableViewerActivity tableViewerActivity = (TableViewerActivity) this.target;
        tableViewerActivity.isTuningPending = false;
        if (!this.quiet) {
            if (TuneController2.isActive()) {
                TuneController2 controller = TuneController2.instance;
                if (controller != null && controller.stale) {
                    // Clear the dirty flag once every loaded page matches its checksum again.
                    ArrayList pages = ((OfflineResult) controller.host).pages;
                    int count = pages.size();
                    int index = 0;
                    UsbPacket page;
                    byte[] data;
                    // Pages with no payload are skipped. The loop exits early, leaving stale set,
                    // at the first loaded page whose checksum differs from its stored timestamp.
                    do {
                        if (index >= count) {
                            controller.stale = false;
                            break;
                        }
                        page = (UsbPacket) pages.get(index);
                        index++;
                        data = page.payload;
                    } while (data == null || OfflineResult.checksum(data) == page.timestamp);
                }
                tableViewerActivity.selectedRowIndices.clear();
                TableViewerActivity tableViewerActivity2 = (TableViewerActivity) this.target;
                tableViewerActivity2.selectedRowIndices.addAll(TuneController2.collectDirtyIndices(tableViewerActivity2.ecuProfile));
            }
            TableViewerActivity tableViewerActivity3 = (TableViewerActivity) this.target;
            tableViewerActivity3.contentLayout.setVisibility(tableViewerActivity3.hasSelection() ? 0 : View.GONE);
        }
        // The status names the first segment's offset, or 0 when the panel's list is empty. Quiet
        // runs use plural text 3724 with the segment count and the string held in payload; other
        // runs use 3739. The panel reaches applyTableOp only on the quiet path.
        if (((ArrayList) tuneStatusPanel.toast).isEmpty()) {
            offset = 0;
        } else {
            offset = ((SegmentState) ((ArrayList) tuneStatusPanel.toast).get(0)).offset;
        }
        String status = this.quiet ? TuneUtil.formatPlural((TableViewerActivity) this.target, 3724, ((ArrayList) tuneStatusPanel.toast).size(), ((ArrayList) tuneStatusPanel.toast).size(), (String) this.payload, TableViewerActivity.getStatusText((TableViewerActivity) this.target, offset)) : TuneUtil.formatText((TableViewerActivity) this.target, 3739, TableViewerActivity.getStatusText((TableViewerActivity) this.target, offset));
        ((TableViewerActivity) this.target).updateRevertVisibility();
        TableViewerActivity tableViewerActivity4 = (TableViewerActivity) this.target;
        tableViewerActivity4.statusText.setTextColor(-11218815);
        tableViewerActivity4.statusText.setText(status);
        TableViewerActivity.applyTableOp((TableViewerActivity) this.target, !this.quiet ? null : tuneStatusPanel, new TableStatusUpdate(this, status, 0));
    }

    /**
     * Clears the pending flag and shows the message in red in the status line; the selection and
     * table state are left as they are.
     */
    public void showError(String message) {
        TableViewerActivity tableViewerActivity = (TableViewerActivity) this.target;
        tableViewerActivity.isTuningPending = false;
        tableViewerActivity.statusText.setTextColor(-34190);
        tableViewerActivity.statusText.setText(TuneUtil.formatText(tableViewerActivity, 3726, message));
    }

    /**
     * Both paths first clear the pending flag and refresh visibility. A warning applies an empty
     * table op and opens the error dialog with the record loaded by TornRespace. Otherwise the
     * reason goes to the status line and to applyTableOp as a status update of kind 1.
     */
    public void showFailure(String reason, boolean isWarning) {
        TableViewerActivity tableViewerActivity = (TableViewerActivity) this.target;
        tableViewerActivity.isTuningPending = false;
        tableViewerActivity.contentLayout.setVisibility(tableViewerActivity.hasSelection() ? 0 : View.GONE);
        tableViewerActivity.updateRevertVisibility();
        if (isWarning) {
            TableViewerActivity.applyTableOp(tableViewerActivity, null, null);
            tableViewerActivity.showErrorDialog(TornRespace.loadTornRecord(tableViewerActivity), reason);
            return;
        }
        String text = TuneUtil.formatText(tableViewerActivity, 3725, reason);
        tableViewerActivity.statusText.setTextColor(-34190);
        tableViewerActivity.statusText.setText(text);
        TableViewerActivity.applyTableOp(tableViewerActivity, null, new TableStatusUpdate(this, text, 1));
    }

    /**
     * A null snapshot only shows text 3670 and leaves the pending flag off. Otherwise the pending
     * flag is set, and a new mode-5 handler receives the outcome; it carries the panel's container
     * string as payload and this handler's quiet flag. Quiet runs start a BackgroundTask2 through
     * TornRespace.runWhenReady, and other runs execute a TuneTask2 directly on the calling thread.
     */
    @Override // unnamed.ResultListener2
    public void deliver(ArrayList snapshot) {
        TuneStatusPanel tuneStatusPanel = (TuneStatusPanel) this.payload;
        TableViewerActivity tableViewerActivity = (TableViewerActivity) this.target;
        if (snapshot == null) {
            tableViewerActivity.statusText.setTextColor(-34190);
            tableViewerActivity.statusText.setText(TuneUtil.getStringOrFallback(tableViewerActivity, 3670));
            return;
        }
        tableViewerActivity.isTuningPending = true;
        if (this.quiet) {
            ResultHandler resultHandler = new ResultHandler(5, tableViewerActivity, (String) tuneStatusPanel.container, true);
            TornRespace.runWhenReady(tableViewerActivity, new BackgroundTask2(tableViewerActivity, tableViewerActivity.ecuProfile, resultHandler, tuneStatusPanel, snapshot, 8), resultHandler);
            return;
        }
        ResultHandler resultHandler = new ResultHandler(5, tableViewerActivity, (String) tuneStatusPanel.container, false);
        TuneStatusPanel current = TornRespace.activeRecord;
        new TuneTask2(true, tableViewerActivity, tableViewerActivity.ecuProfile, resultHandler, tuneStatusPanel, snapshot).run();
    }
}
