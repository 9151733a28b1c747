/*
 * Dispatches confirm and tap events for several dashboard screens from one class.
 * onClick(DialogInterface) handles dialog buttons using target, input, row and column, while
 * onClick(View) handles view taps using owner, index and payload. Each constructor fills one of
 * those two field sets and leaves the other null or zero, so an instance is meant for the handler
 * whose fields it filled. Within each handler, kind selects a branch, and every branch casts its
 * objects to the classes that branch expects, so a mismatched pairing throws ClassCastException.
 * Neither handler changes the listener's own fields; all effects land on the passed activities,
 * tables and preferences.
 */
package unnamed;

import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.mibevo.dashforge.ChannelAssignActivity;
import cc.mibevo.dashforge.ConfigActivity;
import cc.mibevo.dashforge.OutputTestActivity;
import cc.mibevo.dashforge.SetupActivity;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;
import cc.mibevo.dashforge.WarningsActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Dialog confirm handler: kind 0 edits a table-viewer cell, and every other kind sets an auto-tune
 * table cell.
 *
 * As a view click handler, kind picks the branch, and owner and payload must match it or the cast
 * throws. Kind 0 takes a ChannelAssignActivity and a Button. Kind 1 takes a ConfigActivity and a
 * Button. Kind 2 takes an OutputTestActivity and a PacketField. Kind 3 takes a SetupActivity with
 * an optional String. Any other kind takes a WarningsActivity and a WarningRule.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * Branch selector shared by both handlers: the dialog handler treats 0, 5 and any other value
     * differently, the view handler 0 to 3 and any other value.
     */
    public final int kind;
    /**
     * Object the dialog handler acts on: a TableViewerActivity for kind 0, VehicleParams for kind
     * 5, and for other kinds an Owner whose activity, table, tables and view fields are read.
     */
    public final Object target;
    /**
     * Text field read by the kind 0 and default dialog branches; the kind 5 branch reads its
     * values through fields instead.
     */
    public final EditText input;
    /**
     * Cell coordinates written by the kind 0 and default dialog branches; a freshly created delay
     * table is 16 by 16, so there both must be 0 to 15 or the write throws
     * ArrayIndexOutOfBoundsException.
     */
    public final int row;
    public final int column;

    /**
     * Dialog-button constructor: the view-click fields are left null and index 0, so this instance
     * is meant for onClick(DialogInterface).
     */
    public DialogClickListener(Object target, EditText input, int row, int column, int kind) {
        this.kind = kind;
        this.target = target;
        this.input = input;
        this.row = row;
        this.column = column;
        this.payload = null;
        this.owner = null;
        this.index = 0;
    }

    /** The vehicle-parameter fields, in the order mass, tyre diameter, CdA, rolling resistance, drive efficiency. */
    public EditText[] fields;
    public android.app.Activity activity;
    /** Told (onResult) once the vehicle parameters are stored; may be null. */
    public ResultListener listener;

    /** The save button of the vehicle-parameter dialog (kind 5): the fields go into params, which are stored. */
    public DialogClickListener(VehicleParams params, EditText mass, EditText tire, EditText cda, EditText crr, EditText eff,
                               android.app.Activity activity, ResultListener listener) {
        // Chains with kind 5 and params as target; row and column are unused by that branch, and
        // input ends up holding the mass field, but the branch reads all five values through
        // fields.
        this(params, mass, 0, 0, 5);
        this.fields = new EditText[]{mass, tire, cda, crr, eff};
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Ignores the dialog and which button was pressed; kind alone decides the action.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 5: {
                VehicleParams p = (VehicleParams) target;
                // An empty or unreadable field keeps its value; save() resets out-of-range ones.
                p.massKg = LocationState.parseOr(fields[0], p.massKg);
                p.tireDiaM = LocationState.parseOr(fields[1], p.tireDiaM);
                p.cdA = LocationState.parseOr(fields[2], p.cdA);
                p.crr = LocationState.parseOr(fields[3], p.crr);
                p.driveEff = LocationState.parseOr(fields[4], p.driveEff);
                // Storing happens only after all five fields are parsed, and the dyno_profileSet
                // flag and the listener callback follow save, so a listener runs only after save
                // has been called.
                p.save(activity);
                DashPrefs.dashPrefs(activity).edit().putBoolean("dyno_profileSet", true).apply();
                // The callback always receives code 0 and a null second argument.
                if (listener != null) listener.onResult(0, null);
                return;
            }
            case 0:
                TableViewerActivity tableViewer = (TableViewerActivity) target;
                double displayValue;
                try {
                    // The text is trimmed before parsing; any Throwable from parsing shows message
                    // 3566 and leaves the cell unchanged.
                    displayValue = PacketField.parseFinite(input.getText().toString().trim());
                } catch (Throwable ignored) {
                    tableViewer.showToast(TuneUtil.getStringOrFallback(tableViewer, 3566));
                    return;
                }
                int cellRow = row;
                int cellColumn = column;
                int mode = TableViewerActivity.DEFAULT_MODE;
                // A pending tune operation or no loaded table makes the edit a silent no-op, after
                // parsing but before validation.
                if (tableViewer.isTuningPending()) {
                    return;
                }
                PacketField field = tableViewer.currentTable;
                if (field == null) {
                    return;
                }

                // The entered display value is divided by the viewer's scale factor before
                // conversion to raw units for the current table, e.g. 50 entered with a scale
                // factor of 10 passes 5.0 to toRawUnits, along with the connection flag.
                boolean valid = TableViewerActivity.isValidValue(field,
                        UnitConverter.toRawUnits(tableViewer, field, displayValue / tableViewer.computeScaleFactor(), TableViewerActivity.hasConnection()));
                PacketField current = tableViewer.currentTable;
                if (!valid) {
                    tableViewer.showToast(tableViewer.describeInvalidValue(current));
                    return;
                }
                // The same conversion is redone here from the re-read currentTable, passed to
                // encodeWith with scaleMin and scaleMax, and the result written to the cell at row
                // and column.
                tableViewer.writeCellValue(cellRow, cellColumn, current.encodeWith(
                        UnitConverter.toRawUnits(tableViewer, current, displayValue / tableViewer.computeScaleFactor(), TableViewerActivity.hasConnection()),
                        tableViewer.scaleMin, tableViewer.scaleMax), null);
                return;
            default:
                // readNumber gets NaN as its fallback, and a NaN result clears the cell instead of
                // being clamped.
                double nextInput = VeAutoTuneActivity.readNumber(input, Double.NaN);
                TuneController session = ((VeAutoTuneActivity) ((Owner) target).activity).session;
                // Without an active session the edit is dropped entirely, including the redraw.
                if (session != null) {
                    // Allocation and the cell write happen under session.lock, so code
                    // synchronizing on the same lock never sees the new table before its NaN fill.
                    synchronized (session.lock) {
                        ExhaustDelayModel table = (ExhaustDelayModel) ((Owner) target).table;
                        if (table.delayTable == null) {
                            // A missing table is created 16 by 16 and filled with NaN, so cells
                            // not yet set hold NaN rather than 0.0.
                            table.delayTable = new double[16][16];
                            for (double[] rows : table.delayTable) Arrays.fill(rows, Double.NaN);
                        }
                        ((ExhaustDelayModel) ((Owner) target).table).delayTable[row][column] = Double.isNaN(nextInput)
                                ? Double.NaN : VeAutoTuneActivity.clamp(nextInput, 20.0, 2000.0);
                    }
                    ((ExhaustDelayModel[]) ((Owner) target).tables)[0].delayTable = ((ExhaustDelayModel) ((Owner) target).table).delayTable;
                    ((HeatmapView) ((Owner) target).view).invalidate();
                }
        }
    }

    /**
     * Second argument for the view handler; null for instances built for dialogs.
     */
    public final Object payload;

    /**
     * Activity the view handler acts on; each view-click kind casts it to its own activity
     * subclass.
     */
    public final ForgeBaseActivity owner;

    /**
     * Meaning depends on kind: channel slot for 0, dash slot for 1, output state for 2, action
     * code for 3, and the third argument to showRuleDialog otherwise.
     */
    public final int index;


    /**
     * Both view-click constructors set the same fields and differ only in parameter order: index
     * before payload here, payload before index in the next one.
     */
    public DialogClickListener(ForgeBaseActivity owner, int index, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
        this.payload = payload;
        this.target = null;
        this.input = null;
        this.row = 0;
        this.column = 0;
    }

    /**
     * Same effect as the previous constructor with index and payload swapped in the parameter
     * list; the dialog-side fields stay null or zero.
     */
    public DialogClickListener(ForgeBaseActivity owner, Object payload, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.index = index;
        this.target = null;
        this.input = null;
        this.row = 0;
        this.column = 0;
    }

    /**
     * Reads only kind, index, payload and owner; the clicked view is ignored.
     */
    @Override
    public final void onClick(View ignored) {
        int kind = this.kind;
        int index = this.index;
        Object payload = this.payload;
        ForgeBaseActivity owner = this.owner;
        switch (kind) {
            case 0: {
                ChannelAssignActivity assigner = (ChannelAssignActivity) owner;
                final Button button = (Button) payload;
                String profile = assigner.profileKey;
                TplElement row = assigner.wrapDial;
                int slot = index;
                String current = DashPrefs.resolveCell(assigner, profile, row, slot);
                // The slot's current value decides the name header: ch:RPM|... puts the pipe at
                // index 6, so hasName is true and RPM becomes a header row, while a pipe right
                // after ch: at index 3 gives no name header.
                int chPipe = current != null && current.startsWith("ch:") ? current.indexOf('|') : -1;
                final boolean hasName = chPipe > 3;
                // A default-value header appears only when the slot has an override and a default
                // value can be resolved for it.
                final boolean overridden = DashPrefs.getSpeedCell(slot, assigner, assigner.profileKey) != null;
                String defVal = overridden ? DashPrefs.resolveDefaultCell(assigner, assigner.profileKey, assigner.wrapDial, slot) : null;
                final boolean hasDef = overridden && defVal != null;
                // headers counts leading rows before the channel list, 1 to 3: with both extra
                // rows, labels[0] is the fixed first entry, labels[1] the name, labels[2] the
                // default, and channel labels start at index 3; ChannelPickListener is given
                // headers, hasName and hasDef with the pipe index.
                final int headers = (hasName ? 1 : 0) + 1 + (hasDef ? 1 : 0);
                String[] labels = new String[assigner.channelLabels.length + headers];
                labels[0] = TuneUtil.getStringOrFallback(assigner, 1061);
                if (hasName) labels[1] = TuneUtil.formatText(assigner, 1062, current.substring(3, chPipe));
                // The default header always takes the last header position, whether or not the
                // name header is present.
                if (hasDef) labels[headers - 1] = TuneUtil.formatText(assigner, 1081, assigner.formatValue(defVal));
                String[] channelLabels = assigner.channelLabels;
                System.arraycopy(channelLabels, 0, labels, headers, channelLabels.length);
                final int finalChPipe = chPipe;
                // The title shows slot + 1, so slot 0 appears as 1; the cancel button has no
                // listener and only dismisses the dialog.
                new AlertDialog.Builder(assigner)
                        .setTitle(TuneUtil.formatText(assigner, 1070, slot + 1))
                        .setItems(labels, new ChannelPickListener(assigner, hasDef, headers, slot, button, hasName, current, finalChPipe))
                        .setNegativeButton(TuneUtil.getStringOrFallback(assigner, 11), null)
                        .show();
                return;
            }
            case 1: {
                ConfigActivity docker = (ConfigActivity) owner;
                Button which = (Button) payload;
                final int hits = ConfigActivity.NONE;
                ArrayList slots = DashStore.listAllDashes(docker);
                int which2 = index;
                // every slot except the main one offers a leading "none" entry
                final int dl2 = which2 != 1 ? 1 : 0;
                String[] names = new String[slots.size() + dl2];
                // Side slots read their stored dash id; the main slot (index 1) resolves dash 1
                // instead.
                String current2 = dl2 != 0 ? DashPrefs.getSideDash(docker, which2) : DashPrefs.resolveDash(docker, 1);
                // A side slot with no stored dash preselects the leading none entry; otherwise the
                // matching dash is found below, and -1 (nothing preselected) remains if none
                // matches.
                final boolean noDash = dl2 != 0 && (current2 == null || current2.isEmpty());
                int checked = noDash ? 0 : -1;
                if (dl2 != 0) names[0] = TuneUtil.getStringOrFallback(docker, 131);
                // Positions shift by dl2 to leave room for the none entry: for a side slot with
                // three dashes whose current id equals the second, names has four items and
                // checked becomes 2.
                for (int i = 0; i < slots.size(); i++) {
                    names[i + dl2] = docker.describeEntry((DashEntry) slots.get(i));
                    if (((DashEntry) slots.get(i)).id.equals(current2)) checked = i + dl2;
                }
                // Title strings: index 0 uses 126, index 1 uses 127, any other index 128.
                String titles = which2 != 0 ? (which2 != 1 ? TuneUtil.getStringOrFallback(docker, 128) : TuneUtil.getStringOrFallback(docker, 127)) : TuneUtil.getStringOrFallback(docker, 126);
                new AlertDialog.Builder(docker)
                        .setTitle(titles)
                        .setSingleChoiceItems(names, checked, new ConfirmClickListener(docker, dl2 != 0, slots, which2, which))
                        .setNegativeButton(TuneUtil.getStringOrFallback(docker, 56), null)
                        .show();
                return;
            }
            case 2: {
                OutputTestActivity tester = (OutputTestActivity) owner;
                PacketField settingField = (PacketField) payload;
                String[] outputs = OutputTestActivity.testOutputNames;
                // State 0 is switched at once without checks or confirmation; any other state
                // first needs write permission, and checkEntitlement runs instead when canWrite is
                // false.
                if (index == 0) {
                    tester.toggleOutput(settingField, 0, true);
                } else if (!tester.canWrite()) {
                    tester.checkEntitlement();
                } else if (!tester.isRpmLow()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(tester)
                            .setTitle(TuneUtil.getStringOrFallback(tester, 2684));
                    // Without an enum label the numeric index is shown in the message.
                    String label = settingField.enumLabel(index);
                    builder.setMessage(TuneUtil.formatText(tester, 2689, label == null ? String.valueOf(index) : label, tester.getOutputLabel(settingField)))
                            .setPositiveButton(TuneUtil.getStringOrFallback(tester, 2690), new OutputConfirmListener(tester, settingField, index, 0))
                            .setNegativeButton(TuneUtil.getStringOrFallback(tester, 11), null)
                            .show();
                } else {
                    tester.toggleOutput(settingField, index, true);
                }
                return;
            }
            case 3: {
                SetupActivity setupActivity = (SetupActivity) owner;
                // Taps are ignored entirely, without logging, while a runner exists.
                if (setupActivity.runner != null) return;
                setupActivity.logEvent("tap: " + setupActivity.actionLabel(index));
                String str = "";
                // index selects the setup action; 0 and unlisted values are only logged.
                switch (index) {
                    case 1:
                        // Connection, verification and step actions start by clearing problem;
                        // actions 2 and 3 return to step 0, while 4 moves to step 1 and redraws.
                        setupActivity.problem = null;
                        SetupActivity.startVerifyIfIdle(setupActivity);
                        break;
                    case 2:
                        setupActivity.problem = null;
                        setupActivity.selectedStep = 0;
                        setupActivity.connect(true);
                        break;
                    case 3:
                        setupActivity.problem = null;
                        setupActivity.selectedStep = 0;
                        SetupActivity.connectWithPermissionCheck(setupActivity);
                        break;
                    case 4:
                        setupActivity.problem = null;
                        setupActivity.selectedStep = 1;
                        setupActivity.render();
                        break;
                    case 6:
                        CacheState.confirmAction(setupActivity, new TaskRunner2(13, this));
                        break;
                    case 12:
                        setupActivity.problem = null;
                        SetupActivity.useOwnIni(setupActivity);
                        break;
                    case 14: {
                        // payload is optional here; null falls back to the name settings.
                        String where = (String) payload;
                        SetupActivity.showSettingsDump(setupActivity, where == null ? "settings" : where);
                        break;
                    }
                    case 5: {
                        if (setupActivity.runner != null) break;
                        String sig = CacheState.qtSignature;
                        // Without a quick-tune signature the screen is only cleared and redrawn;
                        // with one, the setup key must pass SignatureVerifier before
                        // requestQuickTune runs, otherwise message 2992 is shown.
                        if (sig == null) {
                            setupActivity.problem = null;
                            setupActivity.render();
                            break;
                        } else if (!SignatureVerifier.isVerified(setupActivity, setupActivity.currentSetupKey())) {
                            setupActivity.showToast(TuneUtil.getStringOrFallback(setupActivity, 2992));
                            break;
                        } else
                            CacheState.requestQuickTune(setupActivity, sig, new ResultHandler(TuneUtil.getStringOrFallback(setupActivity, 2993), "", true), new SetupPoller(setupActivity, 6));
                        break;
                    }
                    case 13:
                        SetupActivity.sendSupportEmail(setupActivity);
                        break;
                    case 7: {
                        if (setupActivity.runner != null) break;
                        LabeledValue cur = setupActivity.currentTuneRecord();
                        // Nothing happens when there is no current tune record or it has no
                        // database.
                        if (cur == null) break;
                        EcuConfig def = cur.database;
                        if (def == null) break;
                        ArrayList skippable = SetupRun.collectPages(def);
                        // tuneDirty counts as false when it was never stored in the dashforge
                        // preferences.
                        boolean burnLikely = setupActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("tuneDirty", false);
                        if (!SignatureVerifier.isVerified(setupActivity, setupActivity.currentSetupKey())) {
                            setupActivity.showToast(TuneUtil.getStringOrFallback(setupActivity, 2994));
                            break;
                        } else {
                            // Message part: no pages and not dirty leaves it empty; no pages but
                            // dirty uses 2999; otherwise the page count picks a plural form of
                            // 2998 when dirty or 2997 when not, e.g. three pages while clean gives
                            // formatPlural with 2997, 3 and 3.
                            if (skippable.isEmpty()) {
                                if (burnLikely) {
                                    str = TuneUtil.getStringOrFallback(setupActivity, 2999);
                                }
                            } else {
                                int np0 = skippable.size();
                                Integer count = skippable.size();
                                if (burnLikely) {
                                    str = TuneUtil.formatPlural(setupActivity, 2998, np0, count);
                                } else {
                                    str = TuneUtil.formatPlural(setupActivity, 2997, np0, count);
                                }
                            }

                            // DialogClickHandler4 gets the dirty flag, page list and record
                            // captured when the dialog opened.
                            new AlertDialog.Builder(setupActivity)
                                    .setTitle(TuneUtil.getStringOrFallback(setupActivity, 2995))
                                    .setMessage(TuneUtil.formatText(setupActivity, 2996, str))
                                    .setPositiveButton(TuneUtil.getStringOrFallback(setupActivity, 3000), new DialogClickHandler4(setupActivity, burnLikely, skippable, cur, 3))
                                    .setNegativeButton(TuneUtil.getStringOrFallback(setupActivity, 11), null)
                                    .show();
                            break;
                        }
                    }
                    // All three file-picking actions reset the loaded definition and tune bytes
                    // and move to step 1, rendering before the picker opens.
                    case 9:
                    case 10:
                    case 11:
                        setupActivity.problem = null;
                        setupActivity.tuneDefinition = null;
                        setupActivity.tuneBytes = null;
                        setupActivity.selectedStep = 1;
                        setupActivity.render();
                        SetupActivity.pickFiles(setupActivity);
                        break;
                    // The actual action runs only through SetupDialogListener after the user
                    // confirms.
                    case 8:
                        if (setupActivity.runner != null) break;
                        new AlertDialog.Builder(setupActivity)
                                .setTitle(TuneUtil.getStringOrFallback(setupActivity, 3003))
                                .setMessage(TuneUtil.getStringOrFallback(setupActivity, 3004))
                                .setPositiveButton(TuneUtil.getStringOrFallback(setupActivity, 3005), new SetupDialogListener(setupActivity, 2))
                                .setNegativeButton(TuneUtil.getStringOrFallback(setupActivity, 11), null)
                                .show();
                        break;
                    default:
                        break;
                }
                return;
            }
            default:
                // Any kind other than 0 to 3 opens a warning-rule dialog; owner must be a
                // WarningsActivity and payload a WarningRule.
                WarningsActivity.showRuleDialog((WarningsActivity) owner, (WarningRule) payload, index);
                return;
        }
    }
}
