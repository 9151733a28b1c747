/*
 * A single callback class serves many asynchronous steps: table reads, auto-tune sessions, table
 * viewer loads, billing, calibration and upload compression. The kind field picks the branch in
 * onComplete, accept and onValues, and it fixes what target and extra hold, so every branch casts
 * them to the types its constructor call supplied. Several kinds chain into each other by building
 * a new MultiCallback3 that points back at the current one. Kind 21 leads to 20, kind 5 leads to
 * 4, the default onValues branch leads to 6, and loadTable leads to 26, then 25, then
 * onTableModel. Later stages climb back through target to reach the first stage's objects. The
 * branches write straight into fields of activities, controllers and table models, so the order of
 * reads in a chain decides what those objects hold.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.TpsCalActivity;
import cc.mibevo.dashforge.TrackActivity;
import cc.mibevo.dashforge.TuneLibraryActivity;
import cc.mibevo.dashforge.UpsellActivity;
import cc.mibevo.dashforge.VeAnalyzeActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Each instance plays one role. Which interface method is meant to be called, and how target and
 * extra are cast, depends on kind and on the constructor used. A kind paired with the wrong
 * objects fails with a ClassCastException at its first cast.
 */
public final class MultiCallback3 implements CompletionCallback,
        ByteConsumer,
        DataUpdateListener,
        ValueTable,
        CalibrationCallback,
        FileTransform,
        MessageListener,
        ValueCallback,
        ResultListener2,
        ResponseCallback, ValueListener {
    /**
     * The main context object, whose type changes with kind. It is a VeAutoTuneActivity for kind
     * 17, a TuneController for kind 21, a parent MultiCallback3 for kinds 4, 6, 20 and 25, and a
     * double[][] of pending values for the table view methods.
     */
    public final Object target;
    /**
     * The second context object, also typed by kind. It holds the TuneController in kind 17, the
     * next CompletionCallback in the default onComplete branch, bytes read earlier in kinds 14, 24
     * and 26, and the TableModel behind the table view methods.
     */
    public final Object extra;
    // Selects which callback role this instance plays.
    public final int kind;

    /**
     * Takes extra before target, the reverse of the three-argument constructor; callers choose by
     * which object they have first.
     */
    public MultiCallback3(int kind, Object extra, Object target, boolean argsSwapped) {
        this.kind = kind;
        this.extra = extra;
        this.target = target;
    }

    /**
     * Fixes kind 28, with a new empty ArrayList as target and the string as extra.
     */
    public MultiCallback3(String str) {
        this.kind = 28;
        this.target = new ArrayList();
        this.extra = str;
    }

    /**
     * Target comes before extra here; the chained stages in this class use this form as new
     * MultiCallback3(kind, this, value).
     */
    public MultiCallback3(int kind, Object target, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public void onComplete(String error) {
        switch (this.kind) {
            // Target is the activity and extra the TuneController whose run has ended.
            case 17:
                {
                    VeAutoTuneActivity activity = (VeAutoTuneActivity) target;
                    // On error, only the status colour and text 466, formatted with the error,
                    // change; the session is kept.
                    if (error != null) {
                        int counter = VeAutoTuneActivity.sessionCounter;
                        activity.setStatusColor(-34190);
                        VeAutoTuneActivity owner = (VeAutoTuneActivity) target;
                        owner.setStatusText(TuneUtil.formatText(owner, 466, error));
                    } else {
                        // Success stops the session and clears both session and table data before
                        // refreshTable and updateControls, so those two see no live session.
                        int counter = VeAutoTuneActivity.sessionCounter;
                        activity.showMessage(TuneUtil.getStringOrFallback(activity, 472));
                        ((VeAutoTuneActivity) target).stopSession();
                        VeAutoTuneActivity owner = (VeAutoTuneActivity) target;
                        owner.session = null;
                        owner.tableView.setData(null);
                        ((VeAutoTuneActivity) target).refreshTable();
                        ((VeAutoTuneActivity) target).updateControls();
                        int applied = ((TuneController) extra).appliedCount;
                        VeAutoTuneActivity host = (VeAutoTuneActivity) target;
                        String summary;
                        // With appliedCount 12 the summary is formatText(host, 473, 12); with 0 it
                        // is the fixed text 474.
                        if (applied > 0) {
                            summary = TuneUtil.formatText(host, 473, ((TuneController) extra).appliedCount);
                        } else {
                            summary = TuneUtil.getStringOrFallback(host, 474);
                        }
                        // When the controller is limited, the summary is wrapped once more in text
                        // 475.
                        String message = ((TuneController) extra).limited
                                ? TuneUtil.formatText((VeAutoTuneActivity) target, 475, summary) : summary;
                        ((VeAutoTuneActivity) target).setStatusColor(-11218815);
                        ((VeAutoTuneActivity) target).setStatusText(message);
                    }
                    return;
                }
            default:
                {
                    // Default branch: target is the controller and extra the next step. A failed
                    // re-read is logged and the same error is forwarded unchanged.
                    TuneController controller = (TuneController) target;
                    if (error != null) {
                        Utils.logAppendTwo(new StringBuilder("continue on "), controller.tableName,
                                " refused: re-read failed", "AUTOTUNE");
                        ((CompletionCallback) extra).onComplete(error);
                    } else {
                        // Resuming clears the paused flag and the pause reason before the grid is
                        // touched.
                        controller.paused = false;
                        ((TuneController) target).pauseReason = "";
                        int changed;
                        // Locks the grid, which is the same monitor kind 21 holds while filling
                        // cells, so the commit and the count never run in the middle of a refill.
                        synchronized (((TuneController) target).grid) {
                            VeTableLearner grid = ((TuneController) target).grid;
                            // Pending changes are committed first, so countDeviations includes
                            // them.
                            if (grid.dirty) {
                                grid.commit();
                            }
                            changed = ((TuneController) target).grid.countDeviations();
                        }
                        // The order is log, notifyChanged, then the continuation with null to
                        // signal success.
                        DiagnosticLog.log("AUTOTUNE",
                                "continued on " + ((TuneController) target).tableName + " after a pause: " + changed
                                + " cells differ from the start, the table re-read");
                        ((TuneController) target).notifyChanged();
                        ((CompletionCallback) extra).onComplete(null);
                    }
                    return;
                }
        }
    }

    @Override
    public void accept(byte[] data) {
        boolean enabled = true;
        int index = 0;
        switch (this.kind) {
            // Target is a TpsCalListener and extra the bytes from an earlier read. Non-null data
            // sets upperLimit from the bits at offset 0.
            case 9:
                {
                    TpsCalActivity activity = ((TpsCalListener) target).activity;
                    if (data != null) {
                        activity.upperLimit = (int) activity.tpsMaxSetting.readBits(0, data);
                        activity.refreshDisplay();
                    }
                    // The error text 1183 shows when either read is null. A good current read has
                    // already updated the limit by that point.
                    if ((byte[]) extra == null || data == null) {
                        activity.statusText.setTextColor(-1522086);
                        activity.statusText.setText(TuneUtil.getStringOrFallback(activity, 1183));
                    }
                    return;
                }
            case 13:
                {
                    TableSetting parameter = (TableSetting) extra;
                    VeAnalyzeActivity activity = (VeAnalyzeActivity) target;
                    // A failed read falls back to checkEgoAgainstLoop. A non-zero value adds text
                    // 3139 around the status text already shown.
                    if (data == null) {
                        VeAnalyzeActivity.checkEgoAgainstLoop(activity, parameter);
                    } else if (parameter.readValue(data) != 0) {
                        activity.statusView.setTextColor(-1522086);
                        TextView status = activity.statusView;
                        status.setText(TuneUtil.formatText(activity, 3139, status.getText()));
                    }
                    return;
                }
            case 14:
                {
                    // Extra holds the bytes read earlier for secondaryTable, and data holds those
                    // for thirdTable. Sixteen values are decoded from each into fresh arrays on
                    // the activity.
                    AnalyzeTask task = (AnalyzeTask) ((CallbackHub) target).owner;
                    if (data != null) {
                        VeAnalyzeActivity activity = task.activity;
                        activity.rowValues = new float[16];
                        activity.colValues = new float[16];
                        for (; index < 16; index++) {
                            VeAnalyzeActivity loadOwner = task.activity;
                            loadOwner.rowValues[index] = (float) VeAnalyzeActivity.computeCellValue(loadOwner,
                                    loadOwner.secondaryTable, (byte[]) extra, index);
                            VeAnalyzeActivity veOwner = task.activity;
                            veOwner.colValues[index] = (float) VeAnalyzeActivity.computeCellValue(veOwner,
                                    veOwner.thirdTable, data, index);
                            // The first NaN stops with error 3132 and leaves the arrays partly
                            // filled on the activity.
                            if (Float.isNaN(task.activity.rowValues[index]) || Float.isNaN(task.activity.colValues[index])) {
                                VeAnalyzeActivity.showError(task.activity, 3132);
                                return;
                            }
                        }
                        VeAnalyzeActivity finished = task.activity;
                        // Only after all 16 pairs decode does primaryTable get read, with
                        // AnalyzeDataCallback taking over.
                        finished.primaryTable.read(new AnalyzeDataCallback(finished));
                        return;
                    }
                    VeAnalyzeActivity.showError(task.activity, 3131);
                    return;
                }
            case 15:
                {
                    // Results that arrive while the activity is finishing are dropped. Otherwise
                    // the decoded value is stored under the slot's key and the table redrawn.
                    VeAutoTuneActivity activity = (VeAutoTuneActivity) target;
                    if (data != null && !activity.isFinishing()) {
                        HashMap liveValues = activity.liveValues;
                        FieldSlot slot = (FieldSlot) extra;
                        liveValues.put(slot.key, slot.field.readValue(data));
                        activity.refreshTable();
                    }
                    return;
                }
            case 18:
                {
                    // Reports true only when the read worked and the value equals the index of
                    // option "On". With options Off and On, a value of 1 gives true; null data
                    // gives false.
                    TableSetting parameter = (TableSetting) target;
                    ((ExportResult) extra).report(null,
                            data == null || parameter.readValue(data) != parameter.indexOfOption("On") ? false : enabled, 0, "");
                    return;
                }
            case 20:
                {
                    // Target is the kind-21 stage and extra its TableModel. The model is refreshed
                    // from the bytes and its stale flag cleared only if it now matches its source.
                    // The table load with CallbackHub 28 runs even when data is null.
                    if (data != null) {
                        ((TableModel) extra).applyBytes(data);
                        if (((TableModel) extra).stale && ((TableModel) extra).matchesSource()) {
                            ((TableModel) extra).stale = false;
                        }
                    }
                    TuneController controller = (TuneController) ((MultiCallback3) target).target;
                    TableLoader.load(controller.context, controller.tableName, new CallbackHub(28, this));
                    return;
                }
            case 21:
                // Target is the TuneController and extra the completion callback; a failed read
                // reports text 3052.
                if (data == null) {
                    ((CompletionCallback) extra).onComplete(
                            TuneUtil.getStringOrFallback(((TuneController) target).context, 3052));
                } else {
                    // Fills a 16 by 16 grid under the grid lock. The index is row-major: row 2,
                    // column 5 reads element 37. setCell takes the column first.
                    synchronized (((TuneController) target).grid) {
                        for (int row = 0; row < 16; row++) {
                            for (int column = 0; column < 16; column++) {
                                double value = ((TuneController) target).veField.valueAt(row * 16 + column, data);
                                TuneController controller = (TuneController) target;
                                controller.values[row][column] = value;
                                controller.grid.setCell(column, row, value);
                            }
                        }
                    }
                    TableModel model = ((TuneController) target).tableModel;
                    // With no model yet the table is loaded through CallbackHub 27; otherwise the
                    // model's own field is re-read into kind 20.
                    if (model == null) {
                        TuneController controller = (TuneController) target;
                        TableLoader.load(controller.context, controller.tableName, new CallbackHub(27, this));
                    } else {
                        model.field.read(new MultiCallback3(20, this, model));
                    }
                }
                return;
            // Target is a TuneCallback whose value is the TableModel and whose table is the
            // controller. Extra is the string handed to the callback once the state is refreshed.
            case 22:
                if (data != null) {
                    ((TableModel) ((TuneCallback) target).value).applyBytes(data);
                }
                if (data != null && ((TableModel) ((TuneCallback) target).value).matchesSource()) {
                    ((TableModel) ((TuneCallback) target).value).stale = false;
                }
                ((TuneController) ((TuneCallback) target).table).refreshState();
                ((TuneController) ((TuneCallback) target).table).notifyChanged();
                ((CallbackHub) ((TuneCallback) target).callback).onResult((String) extra);
                return;
            case 24:
                {
                    // Bundle first is the key for ValueCache.activeFor, second the EventCallback,
                    // third the activity and fourth a TableSetting array. Entry 1 decodes extra
                    // and entry 2 decodes data.
                    AutoTuneStartTask state = (AutoTuneStartTask) ((MultiCallback2) target).owner;
                    if (data != null) {
                        float[] xValues = new float[16];
                        float[] yValues = new float[16];
                        ValueCache cache = ValueCache.activeFor((String) state.owner.first);
                        int cell = 0;
                        AutoTuneStartTask current;
                        // The owner is fetched again on each pass. At cell 16 the loop breaks with
                        // current holding it for the steps after the loop.
                        while (true) {
                            current = (AutoTuneStartTask) ((MultiCallback2) target).owner;
                            if (cell >= 16) {
                                break;
                            }
                            xValues[cell] = (float) TuneController.decodeCell(
                                    ((TableSetting[]) current.owner.fourth)[1], (byte[]) extra, cell, cache);
                            yValues[cell] = (float) TuneController.decodeCell(
                                    ((TableSetting[]) ((AutoTuneStartTask) ((MultiCallback2) target).owner).owner.fourth)[2],
                                    data, cell, cache);
                            // A NaN in either axis ends the start with text 3023 through the event
                            // callback, passing no controller.
                            if (Float.isNaN(xValues[cell]) || Float.isNaN(yValues[cell])) {
                                Bibliography bundle = ((AutoTuneStartTask) ((MultiCallback2) target).owner).owner;
                                ((EventCallback) bundle.second).onEvent(null,
                                        TuneUtil.getStringOrFallback((VeAutoTuneActivity) bundle.third, 3023));
                                return;
                            }
                            cell++;
                        }
                        // Sets the shared status note, then reads entry 0 with a VerificationCheck
                        // in mode 2 that carries both axes.
                        TuneController.statusNote = TuneUtil.getStringOrFallback(
                                (VeAutoTuneActivity) current.owner.third, 3024);
                        ((TableSetting[]) ((AutoTuneStartTask) ((MultiCallback2) target).owner).owner.fourth)[0]
                                .read(new VerificationCheck(this, xValues, yValues, 2));
                        return;
                    }
                    // A failed read of the second axis reports text 3022 the same way.
                    Bibliography bundle = state.owner;
                    ((EventCallback) bundle.second).onEvent(null,
                            TuneUtil.getStringOrFallback((VeAutoTuneActivity) bundle.third, 3022));
                    return;
                }
            case 25:
                {
                    // Parent is the kind-26 stage, parent.extra the first axis bytes, extra the
                    // second axis bytes and data the cell bytes. Bundle fourth gives the column
                    // count and bundle second the row count.
                    MultiCallback3 parent = (MultiCallback3) target;
                    Bibliography bundle = (Bibliography) parent.target;
                    if (data != null) {
                        int columns = ((TableSetting) bundle.fourth).elementCount();
                        int rows = ((TableSetting) bundle.second).elementCount();
                        float[] xAxis = new float[columns];
                        float[] yAxis = new float[rows];
                        for (int i = 0; i < columns; i++) {
                            xAxis[i] = (float) ((TableSetting) bundle.fourth).readNumber(i, (byte[]) parent.extra);
                        }
                        for (int i = 0; i < rows; i++) {
                            yAxis[i] = (float) ((TableSetting) bundle.second).readNumber(i, (byte[]) extra);
                        }
                        // Both axes must rise strictly, and !(a > b) also rejects NaN. An x axis
                        // of 500, 1000, 1000 yields a null model.
                        for (int i = 1; i < columns; i++) {
                            if (!(xAxis[i] > xAxis[i - 1])) {
                                ((MultiCallback3) bundle.first).onTableModel(null);
                                return;
                            }
                        }
                        for (int i = 1; i < rows; i++) {
                            if (!(yAxis[i] > yAxis[i - 1])) {
                                ((MultiCallback3) bundle.first).onTableModel(null);
                                return;
                            }
                        }
                        // Array.newInstance with rows then columns builds double[rows][columns].
                        // Cells are row-major: with 12 columns, row 1, column 3 reads element 15.
                        int[] dimensions = new int[2];
                        dimensions[1] = columns;
                        dimensions[0] = rows;
                        double[][] cells = (double[][]) Array.newInstance(double.class, dimensions);
                        for (int row = 0; row < rows; row++) {
                            for (int column = 0; column < columns; column++) {
                                cells[row][column] = ((TableSetting) bundle.third).readNumber(row * columns + column, data);
                            }
                        }
                        // The same cells array is passed as both grid arguments; fifth and sixth
                        // go to the model as they are.
                        TableModel model = new TableModel((TableSetting) bundle.third, xAxis, yAxis, data, cells, cells,
                                bundle.fifth, bundle.sixth);
                        // The model is locked when this setting's name appears in the protected
                        // names of its profile.
                        model.locked = TableRegistry.protectedNames(((TableSetting) bundle.third).table.profileName)
                                .contains(((TableSetting) bundle.third).setting.name);
                        ((MultiCallback3) bundle.first).onTableModel(model);
                        return;
                    }
                    ((MultiCallback3) bundle.first).onTableModel(null);
                    return;
                }
            case 26:
                {
                    // A failed second-axis read ends with a null model. Otherwise the cells are
                    // scanned with kind 25, which keeps this stage and the new bytes.
                    Bibliography bundle = (Bibliography) target;
                    if (data == null) {
                        ((MultiCallback3) bundle.first).onTableModel(null);
                    } else {
                        ((TableSetting) bundle.third).scanTable(new MultiCallback3(25, this, data));
                    }
                    return;
                }
            default:
                {
                    // Target is a TableHandler whose holder is the field map, contextRef the
                    // VerificationCheck and dataRef the activity. Extra is the setting whose
                    // option label is checked.
                    TableHandler check = (TableHandler) target;
                    Map fields = (Map) check.holder;
                    VerificationCheck step = (VerificationCheck) check.contextRef;
                    VeAutoTuneActivity activity = (VeAutoTuneActivity) check.dataRef;
                    if (data == null) {
                        // finish takes a code, then a message for code 0, then a note for codes 1
                        // and 2; a failed read gives code 0 with text 3031.
                        step.finish(0, TuneUtil.formatText(activity, 3031,
                                LapStorage.lookupTuneSetting(activity, "loadCombine", TuneUtil.getStringOrFallback(activity, 3043))), "");
                    } else {
                        TableSetting parameter = (TableSetting) extra;
                        String mode = parameter.optionLabel(parameter.readValue(data));
                        String label = LapStorage.lookupTuneSetting(activity, "loadCombine", "loadCombine");
                        // A label starting with "multipl" gives code 1. "additive" gives code 2
                        // only if both ve_raw1 and veCurr1 fields exist, else code 0 with 3045.
                        // Any other label, null included, gives code 0 with 3047.
                        if (mode != null && mode.startsWith("multipl")) {
                            step.finish(1, null, TuneUtil.formatText(activity, 3044, label, mode));
                        } else if ("additive".equals(mode)) {
                            if (TuneController.findField(fields, "ve_raw1") != null
                                    && TuneController.findField(fields, "veCurr1") != null) {
                                step.finish(2, null, TuneUtil.formatText(activity, 3046, label));
                            } else {
                                step.finish(0, TuneUtil.formatText(activity, 3045, label), "");
                            }
                        } else {
                            step.finish(0, TuneUtil.formatText(activity, 3047, mode, label), "");
                        }
                    }
                    return;
                }
        }
    }

    @Override
    public void onDataUpdated(ArrayList arrayList, ArrayList arrayList2, String message, boolean success) {
        // Logs the message and shows it as a toast only on failure. The task in extra then runs in
        // either case.
        DiagnosticLog.log("SETUP", "burn now: " + message);

        if (!success) {

            ((SetupActivity) ((DialogClickHandler4) target).host).showToast(message);
        }

        ((TaskRunner2) extra).run();
    }

    @Override
    public void onValues(double[] values) {
        TuneCallback callback;
        switch (this.kind) {
            case 3:
                {
                    // Kind 3 previews a profile, with extra as the baseline values.
                    double[] baseline = (double[]) extra;
                    previewProfileData(values, (TableTask) ((CallbackHub) target).owner, baseline);
                    return;
                }
            case 4:
                {
                    // Third stage of the kind 5 chain. parent.extra is whatever kind 5 was built
                    // with, extra is the array kind 5 received, and values is this read; all three
                    // go to loadTable.
                    MultiCallback3 parent = (MultiCallback3) target;
                    final TableViewerTask tableTask = (TableViewerTask) ((CallbackHub) parent.target).owner;
                    // A failed second fetch shows load error 3626, and a failed first fetch in
                    // kind 5 shows 3625.
                    if (values == null) {
                        int counter = TableViewerActivity.sessionCounter;
                        tableTask.activity.showLoadError(tableTask.dataSource, 3626);
                        return;
                    } else {
                        TableViewerActivity.loadTable(tableTask.activity, tableTask.dataSource, tableTask.thirdCallback,
                                (double[]) parent.extra, (double[]) extra, values);
                        return;
                    }
                }
            case 5:
                {
                    final TableViewerTask task = (TableViewerTask) ((CallbackHub) target).owner;
                    if (values == null) {
                        int counter = TableViewerActivity.sessionCounter;
                        task.activity.showLoadError(task.dataSource, 3625);
                        return;
                    }
                    // Keeps the first result as extra of a kind 4 stage and fetches the rest of
                    // the table data into it.
                    MultiCallback3 next = new MultiCallback3(4, this, values);
                    int counter = TableViewerActivity.sessionCounter;
                    task.activity.fetchTableData(task.thirdCallback, next);
                    return;
                }
            case 6:
                {
                    // Third stage of the default chain. parent.target is the TuneCallback,
                    // parent.extra its original array, extra the first fetched values and values
                    // this read.
                    MultiCallback3 parent = (MultiCallback3) target;
                    callback = (TuneCallback) parent.target;
                    // zeroLimit must still equal the activity's requestSerial, so results from a
                    // request that a newer one replaced are dropped.
                    if (values != null && callback.zeroLimit == ((TableViewerActivity) callback.table).requestSerial) {
                        TableViewerActivity.loadTable((TableViewerActivity) callback.table, (LinkedRule) callback.shortName,
                                (PacketField) callback.value, (double[]) parent.extra, (double[]) extra, values);
                        TuneStatusPanel keys = (TuneStatusPanel) callback.min;
                        if (keys != null) {
                            TableViewerActivity view1 = (TableViewerActivity) callback.table;
                            for (SegmentState segment : ((ArrayList<SegmentState>) keys.toast)) {
                                // One flag per chunk of segment.version bytes; 64 key bytes with
                                // version 2 give 32 flags. Each index that diffChunkIndices
                                // returns marks its chunk as differing.
                                boolean[] flags = new boolean[segment.keyBytes.length / segment.version];
                                int[] indices = TornRespace.diffChunkIndices(
                                        segment.keyBytes, segment.valueBytes, segment.version);
                                for (int cellIndex : indices) {
                                    flags[cellIndex] = true;
                                }

                                // A segment that matches the main table marks cells edited, with
                                // row i / columnCount and column i % columnCount. With 16 columns,
                                // i 35 marks row 2, column 3. Rows at or past rowCount are
                                // skipped.
                                if (TableViewerActivity.matchesTableSize(segment, view1.currentTable)) {
                                    for (int i = 0; i < flags.length; i++) {
                                        boolean[][] edited = view1.cellEdited;
                                        // With no edited-cell grid yet, marking stops.
                                        if (edited == null) {
                                            break;
                                        }

                                        if (flags[i]) {
                                            int row = i / view1.columnCount;
                                            if (row < view1.rowCount) {
                                                edited[row][i % view1.columnCount] = true;
                                            }
                                        }
                                    }
                                } else if (TableViewerActivity.matchesTableSize(segment, view1.xAxisTable)) {
                                    // Axis segments OR their flags into the selected columns or
                                    // rows, stopping at the end of the shorter array.
                                    for (int j = 0; j < flags.length; j++) {
                                        boolean[] cols = view1.selectedCols;
                                        if (j < cols.length) {
                                            cols[j] = flags[j] | cols[j];
                                        } else {
                                            break;
                                        }
                                    }
                                } else if (TableViewerActivity.matchesTableSize(segment, view1.yAxisTable)) {
                                    for (int m = 0; m < flags.length; m++) {
                                        boolean[] rows = view1.selectedRows;
                                        if (m < rows.length) {
                                            rows[m] = flags[m] | rows[m];
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }

                            // Once every segment is applied, the view refreshes and the table's
                            // header highlights point at the same selection arrays.
                            view1.refreshView();
                            GradientTableView gradientTableView = view1.tableView;
                            gradientTableView.columnHeaderActive = view1.selectedCols;
                            gradientTableView.rowHeaderActive = view1.selectedRows;
                            gradientTableView.invalidate();
                        }
                        // The step panel shows only once the activity is loaded, and the page
                        // runnable, when set, runs last.
                        if (((TableViewerActivity) callback.table).isLoaded) {
                            ((TableViewerActivity) callback.table).stepPanel.setVisibility(View.VISIBLE);
                        }
                        Runnable runnable = (Runnable) callback.page;
                        if (runnable != null) {
                            runnable.run();
                            return;
                        }
                    }
                    return;
                }
            default:
                // Default branch: drops a null or superseded result, else fetches the table data
                // into a kind 6 stage that keeps these values.
                if (values == null) {
                    return;
                }
                callback = (TuneCallback) target;

                if (callback.zeroLimit != ((TableViewerActivity) callback.table).requestSerial) {
                    return;
                }
                ((TableViewerActivity) callback.table).fetchTableData((PacketField) callback.value,
                        new MultiCallback3(6, this, values));
                return;
        }
    }

    /**
     * Acts only while the task's profile is still the selected one. A null result shows text 3621
     * with the profile name and returns to the table browser.
     */
    private void previewProfileData(double[] dArr, TableTask tableTask, double[] baseline) {
        TableViewerActivity view = tableTask.activity;
        if (tableTask.profile == view.selectedTableInfo) {
            if (dArr == null) {
                view.showMessage(TuneUtil.formatText(view, 3621, tableTask.profile.name));
                tableTask.activity.showTableBrowser();
                return;
            }

            // Both series are cut to the shorter length: a 20-point baseline and 16 new values
            // give 16 points. The edit flags start all false.
            int min = Math.min(baseline.length, dArr.length);
            float[] baseValues = new float[min];
            float[] editValues = new float[min];
            boolean[] editFlags = new boolean[min];
            for (int i = 0; i < min; i++) {
                baseValues[i] = (float) baseline[i];
                editValues[i] = (float) dArr[i];
            }
            TableViewerActivity view2 = tableTask.activity;
            // Precision comes from the scale that the task's second evaluates against the
            // project's active value cache.
            view2.precision = PlusUpgrade.precisionLevel(tableTask.second.evaluateScale(ValueCache.activeFor(view2.projectName)));
            TableViewerActivity view3 = tableTask.activity;
            view3.baseValues = baseValues;
            view3.editValues = editValues;
            view3.editFlags = editFlags;
            LineChartView lineChartView = view3.graphView;
            Profile profile = tableTask.profile;
            String str = profile.xLabel;
            if (str == null) {
                str = "";
            }
            String str2 = profile.yLabel;
            // The x label becomes the chart footnote and the y label its title, with null shown as
            // empty.
            lineChartView.footnote = str;
            lineChartView.title = str2 == null ? "" : str2;
            lineChartView.decimalPlaces = view3.precision;
            lineChartView.setData(baseValues, editValues, editFlags);
            LineChartView lineChartView2 = tableTask.activity.graphView;
            // Index -1 clears any selected point before the redraw.
            lineChartView2.selectedIndex = -1;
            lineChartView2.invalidate();
            TableViewerActivity view4 = tableTask.activity;
            view4.startAutoRefresh();
            TextView textView = tableTask.activity.statusText;
            StringBuilder sb = new StringBuilder();
            TableViewerActivity view5 = tableTask.activity;
            // Text 3622 is used in compare mode, else 3623. An x channel, when present, is
            // appended after a separator.
            sb.append(TuneUtil.formatText(view5, view5.compareMode ? 3622 : 3623, tableTask.profile.name));
            Profile shown = tableTask.profile;
            sb.append(shown.xChannel != null ? "  ·  x: " + tableTask.profile.xChannel : "");
            textView.setText(sb.toString());
        }
    }

    @Override
    public void onResult(ApiResult apiResult) {
        // busy is cleared before the finishing check, so the flag resets even when the result is
        // then ignored.
        TrackActivity trackActivity = (TrackActivity) target;
        trackActivity.busy = false;
        if (trackActivity.isFinishing()) {
            return;
        }

        boolean success = apiResult.isSuccess();
        JSONObject body = apiResult.body;

        if (success) {

            // On success the device list is replaced from the body, the status text cleared and
            // the views rebuilt.
            trackActivity.tracks = SubscriptionManager.parseDevices(body);
            trackActivity.statusText = null;
            trackActivity.showToast(TuneUtil.getStringOrFallback(trackActivity, 2322));
            trackActivity.rebuildViews();

            return;
        }

        // Any failure other than a 409 with error type device_limit shows the server's message in
        // a plain dialog.
        if (apiResult.code != 409 || !"device_limit".equals(apiResult.errorType)) {

            trackActivity.rebuildViews();

            new AlertDialog.Builder(trackActivity).setTitle(TuneUtil.getStringOrFallback(trackActivity, 2306))
                    .setMessage(apiResult.message)
                    .setPositiveButton(TuneUtil.getStringOrFallback(trackActivity, 10), null).show();

            return;
        }

        trackActivity.rebuildViews();

        // At the device limit, extra is the id of the pending device. It and the parsed list go to
        // the chooser's click handler, mode 20.
        final String pendingId = (String) extra;

        final ArrayList buildDeviceList = SubscriptionManager.parseDevices(body);

        String[] labels = new String[buildDeviceList.size()];

        for (int i = 0; i < buildDeviceList.size(); i++) {

            // Each entry is the device label followed by its formatted trip date.
            labels[i] = ((LinkedDevice) buildDeviceList.get(i)).label
                    + trackActivity.formatTripDate((LinkedDevice) buildDeviceList.get(i));
        }

        new AlertDialog.Builder(trackActivity).setTitle(TuneUtil.getStringOrFallback(trackActivity, 2323))
                .setItems(labels, new DialogButtonListener(trackActivity, pendingId, buildDeviceList, 20))
                .setNegativeButton(TuneUtil.getStringOrFallback(trackActivity, 11), null).show();
    }

    @Override
    public void onValue(double d) {
        // A NaN shows text 3419 and 3420. A value above 2000 shows 3421 with the value in 3423, so
        // 2000.0 passes and 2000.5 does not. Only accepted values run the runnable in extra.
        TuneLibraryActivity tuneLibraryActivity = (TuneLibraryActivity) target;
        if (Double.isNaN(d)) {
            new AlertDialog.Builder(tuneLibraryActivity)
                    .setTitle(TuneUtil.getStringOrFallback(tuneLibraryActivity, 3419))
                    .setMessage(TuneUtil.getStringOrFallback(tuneLibraryActivity, 3420))
                    .setPositiveButton(TuneUtil.getStringOrFallback(tuneLibraryActivity, 10), null)
                    .show();
            return;
        }

        Handler handler = MainThread.mainHandler;
        if (Double.isNaN(d) || d > 2000.0d) {
            new AlertDialog.Builder(tuneLibraryActivity)
                    .setTitle(TuneUtil.getStringOrFallback(tuneLibraryActivity, 3421))
                    .setMessage(TuneUtil.formatText(tuneLibraryActivity, 3423, Double.valueOf(d)))
                    .setPositiveButton(TuneUtil.getStringOrFallback(tuneLibraryActivity, 10), null)
                    .show();
        } else {
            ((Runnable) extra).run();
        }
    }

    @Override
    public double getCellValue(int column, int row) {
        // Table view role: extra is the TableModel and target the pending values. Grid cells are
        // indexed [row][column] although the methods take the column first.
        VeTableLearner grid = ((TableModel) this.extra).grid;
        // A cell with no samples gives NaN instead of a confidence.
        if (grid.cells[row][column].count > 0) {
            return grid.cellConfidence(column, row);
        }
        return Double.NaN;
    }

    @Override
    public boolean isCellEnabled(int column, int row) {
        // The cell counts as enabled when the learner reports it changed.
        return ((TableModel) this.extra).grid.isChanged(column, row);
    }

    @Override
    public int getRowCount() {
        return ((TableModel) this.extra).rows;
    }

    @Override
    public int getColumnCount() {
        return ((TableModel) this.extra).columns;
    }

    @Override
    public int getCellIndex(int column, int row) {
        // The colour comes from the cell's error percent through HeatmapView.colorFor.
        return HeatmapView.colorFor(((TableModel) this.extra).grid.errorPercent(column, row));
    }

    @Override
    public String getRowLabel(int column) {
        // Despite its name, this labels by the x axis entry at the given index, with no decimals.
        return DashForgeUtils.formatFixed(((TableModel) this.extra).xAxis[column], 0);
    }

    @Override
    public String getColumnLabel(int row) {
        // Labels by the y axis entry at the given index, with no decimals.
        return DashForgeUtils.formatFixed(((TableModel) this.extra).yAxis[row], 0);
    }

    @Override
    public double getMinValue() {
        return Double.NaN;
    }

    @Override
    public double getMaxValue() {
        return Double.NaN;
    }

    @Override
    public String formatCell(int column, int row) {
        // Shows the learner's current VE for the cell with one decimal.
        return DashForgeUtils.formatFixed(((TableModel) this.extra).grid.currentVe[row][column], 1);
    }

    @Override
    public String getCellText(int column, int row) {
        // A pending value wins and shows with an arrow and sign, so 2.34 becomes "→+2.3".
        // Locale.US keeps the decimal point a dot.
        double[][] pending = (double[][]) this.target;
        if (!Double.isNaN(pending[row][column])) {
            return String.format(Locale.US, "→%+.1f", Double.valueOf(pending[row][column]));
        }
        // Otherwise errors of magnitude 0.05 or more are shown signed, so -1.26 becomes "-1.3" and
        // -0.04 gives null.
        double error = ((TableModel) this.extra).grid.errorPercent(column, row);
        if (Math.abs(error) >= 0.05) {
            return String.format(Locale.US, "%+.1f", Double.valueOf(error));
        }
        return null;
    }

    @Override
    public File transform(File file) throws IOException {
        // Target is the Context and extra the LogEntry. Its content uri is read through the
        // content resolver when set, else its file.
        Context context = (Context) this.target;
        LogEntry entry = (LogEntry) this.extra;
        Uri uri = entry.uri;
        InputStream inputStream;
        if (uri != null) {
            inputStream = context.getContentResolver().openInputStream(uri);
        } else {
            inputStream = new FileInputStream(entry.file);
        }
        if (inputStream != null) {
            // Gzips the source into the given file in 64 KiB chunks. It stops at the first read of
            // zero or less, which is -1 at end of stream, and returns that file.
            OutputStream outputStream = new GZIPOutputStream(new FileOutputStream(file));
            try {
                byte[] buffer = new byte[65536];
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read <= 0) {
                        return file;
                    }
                    outputStream.write(buffer, 0, read);
                }
            } finally {
                // Both streams close on every exit from the copy, including a failed read or
                // write.
                inputStream.close();
                outputStream.close();
            }
        }
        // A null stream from the resolver ends in an IOException carrying text 2542.
        DatabaseMapper.throwIOException(TuneUtil.getStringOrFallback(context, 2542));
        return null;
    }

    @Override
    public void onMessage(String token) {
        // Passes the activity, the pending response and the token to PlayBilling.resumePending.
        PlayBilling.resumePending((UpsellActivity) target, (Response) extra, token);
    }

    /**
     * Reads a table whose x axis is xAxis: request holds first the MultiCallback3 that gets the
     * TableModel (null when a read fails), second the y axis, third the cells, fifth and sixth what
     * the model keeps. The y axis and the cells are read through kinds 26 and 25.
     */
    public static void loadTable(TableSetting xAxis, Bibliography request) {
        // Every failure path in this chain, including a rejected axis, ends in one
        // onTableModel(null) on request.first.
        xAxis.scanTable(xBytes -> {
            if (xBytes == null) {
                ((MultiCallback3) request.first).onTableModel(null);
            } else {
                ((TableSetting) request.second).scanTable(new MultiCallback3(26, request, xBytes));
            }
        });
    }

    public void onTableModel(TableModel model) {
        ((TuneController) this.extra).tableModel = model;
        ((EventCallback) ((AutoTuneStartTask) ((MultiCallback2) ((MultiCallback3) ((VerificationCheck) this.target).source).target)
                .owner).owner.second).onEvent((TuneController) this.extra, null);
    }

    @Override
    public void onCalibrated(CalibrationResult result) {
        // Extra is the activity and target the VehicleParams. The message is the result
        // description followed by text 1238 with cdA and crr.
        Activity activity = (Activity) this.extra;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.getStringOrFallback(activity, 1237));
        String description = LocationState.describeResult(activity, result);
        VehicleParams params = (VehicleParams) this.target;
        builder.setMessage(description
                        + TuneUtil.formatText(activity, 1238, Double.valueOf(params.cdA), Double.valueOf(params.crr)))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 1239), new DialogClickHandler2(5, this, result))
                .show();
    }

    @Override
    public void deliver(ArrayList list) {
        TuneStatusPanel panel = (TuneStatusPanel) this.extra;
        TableViewerActivity activity = (TableViewerActivity) this.target;
        // A null list means the fetch failed, and text 3670 is shown.
        if (list == null) {
            activity.statusText.setTextColor(-34190);
            activity.statusText.setText(TuneUtil.getStringOrFallback(activity, 3670));
            return;
        }
        // The fetched list is compared with the panel's before and after images. BEFORE clears the
        // active record, reloads the table and shows 3649.
        PatchState match = TuneUtil.compareSnapshot(TornRespace.beforeImage(panel), TornRespace.afterImage(panel), list);
        if (match == PatchState.BEFORE) {
            TornRespace.activeRecord = null;
            int counter = TableViewerActivity.sessionCounter;
            activity.reloadTable();
            activity.showMessage(TuneUtil.getStringOrFallback(activity, 3649));
            return;
        }
        // Any other match asks for confirmation with text 3737. Text 3738 is added unless the list
        // matched the after image, and confirming hands the list to DialogClickListener2, mode 21.
        String message = new StringBuilder()
                .append(TuneUtil.formatText(activity, 3737, (String) panel.root, (String) panel.container))
                .append(match == PatchState.AFTER ? "" : "\n\n" + TuneUtil.getStringOrFallback(activity, 3738))
                .toString();
        new AlertDialog.Builder(activity).setTitle(TuneUtil.getStringOrFallback(activity, 3736)).setMessage(message)
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 3730), new DialogClickListener2(21, this, list))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).show();
    }

}
