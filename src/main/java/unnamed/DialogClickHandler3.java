/*
 * Handles a click on one of several dialogs, choosing what to do from the action code fixed at
 * construction. The five generic Object fields take a different type under each action, and the
 * casts in onClick and sendSupportBundle must match the constructor that was used. Action 0 sets a
 * flag and runs an import. Action 1 reads, clamps and saves dyno pull settings, then reruns the
 * pull analysis. Action 2 saves a list choice as a binding. Action 3 builds a support report and
 * posts the zip job. Action 4 starts a tune-library backup. Any other code installs an
 * exhaust-delay table under a lock and refreshes the auto-tune screen.
 */
package unnamed;

import android.content.Context;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.DynoActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.TuneLibraryActivity;
import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class DialogClickHandler3 implements DialogInterface.OnClickListener {

    /**
     * Picks the onClick branch; the field is final, so one instance always runs the same branch.
     */
    public final int action;
    /**
     * What this holds depends on the action: a boolean array for 0 and 3, an EditText for 1, an
     * int array for 2, a TuneEntry for 4, and a TuneController whose lock guards the default
     * branch.
     */
    public final Object checked;
    public final Object activity;
    public final Object selections;
    public final Object step;
    public final Object callback;

    /**
     * Builds action 0; onClick sets checked[0] to true before passing the other four values to
     * ImportHelper.runImport.
     */
    public DialogClickHandler3(boolean[] checked, Activity activity, TaggedCallback selections, String step, Runnable callback) {
        this.action = 0;
        this.checked = checked;
        this.activity = activity;
        this.selections = selections;
        this.step = step;
        this.callback = callback;
    }

    /**
     * Builds the status text on the calling thread, then shows a blocking progress dialog and
     * hands the file work to a SupportBundleTask. The dialog and which arguments do not affect the
     * result.
     */
    private void sendSupportBundle(DialogInterface dialog, int which) {
        // Map each checked row back to its section slot.
        boolean[] sections = new boolean[7];
        // Rows and checked flags line up by position, and each row's priority must be 0 to 6. For
        // example, if row 0 has priority 3 and is ticked, sections[3] becomes true, which turns on
        // the per-probe status lines below.
        for (int pi = 0; pi < ((ArrayList) this.selections).size(); ++pi) {
            sections[((LabeledFlag) ((ArrayList) this.selections).get(pi)).priority] = ((boolean[]) this.checked)[pi];
        }
        DisplayLog logger = (DisplayLog) this.callback;
        if (logger != null) {
            logger.log("send details to support: " + Arrays.toString(sections));
        }
        Activity ctx = (Activity) this.activity;
        String signature = TuneUtil.getSignatureForDisplay(ctx);
        String zipName = Utils.concat3Strings("dashforge_support_", DashForgeUtils.timestampNow(), ".zip");
        File zip = new File(SupportBundle.supportDir(ctx), zipName);
        // Section slot 3 decides whether the three probe results are written.
        final boolean withStatus = sections[3];

        StringBuilder s = new StringBuilder();
        s.append("DashForge ").append(DashForgeUtils.getAppVersionName(ctx)).append(" — support bundle\n");
        s.append("When: ").append(new Date()).append('\n');
        s.append("Step: ").append((String) this.step).append('\n');
        s.append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" · Android ").append(Build.VERSION.RELEASE)
                .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        // A failure in the update or billing diagnostics drops only that line, and the rest of the
        // report is still built.
        try {
            s.append(UpdateManager.describeUpdateState(ctx)).append('\n');
        } catch (Throwable ignore) {}
        try {
            s.append(PlayBilling.diagnostics(ctx)).append('\n');
        } catch (Throwable ignore) {}
        boolean connected = EcuConnection.isConnected();
        // A null or empty signature is shown as "(none seen)", and the line still records whether
        // the ECU is connected.
        s.append("ECU: ").append((signature == null || signature.isEmpty()) ? "(none seen)" : signature).append(connected ? "  [connected]" : "  [not connected]").append('\n');
        s.append("Firmware release: ").append(TuneUtil.pendingName == null ? "(not read)" : TuneUtil.pendingName).append('\n');
        // Every line in this block shares one catch, so a failure part way through keeps the lines
        // already written, drops the rest of the block and appends the error text.
        try {
            String base = SignatureVerifier.getBaseName(ctx, signature);
            s.append("Definition: ").append(base == null ? "none" : base + (SyncUtil.isUserPrefixed(base) ? " (from the user's INI)" : " (bundled)"))
                    .append(SignatureVerifier.isSignatureListed(ctx, signature) ? " · a bundled one exists" : "").append('\n');
            if (base != null && SyncUtil.isUserPrefixed(base)) {
                s.append("Editing enabled: ").append(SyncUtil.isEnabled(ctx, base))
                        .append(" · first burn done: ").append(SyncUtil.isBurned(ctx, base)).append('\n');
            }
            s.append("Write access: ").append(SignatureVerifier.isVerified(ctx, signature))
                    .append(SignatureVerifier.isTrustedPackage(ctx, signature) ? " (grace list)" : "").append('\n');
            s.append(InstallIds.describe(ctx));
            ChecklistState status = VerifyRecords.buildStatus(ctx, signature);
            s.append("Verified: ").append(status.allSatisfied()).append(status.hasSecondary ? " (release mismatch)" : "").append('\n');

            String[] kinds = VerifyRecords.probeKinds;
            // Reads only the first three probe kinds, so probeKinds needs at least three entries;
            // when section 3 is off, the loop breaks before writing anything.
            for (int k = 0; k < 3; k++) {
                String kind = kinds[k];
                if (!withStatus) break;

                // A kind missing from itemStates gives a null item; the resulting exception ends
                // up in the block's catch.
                EventRecord item = (EventRecord) status.itemStates.get(kind);
                String state;
                // Type codes map as follows: 1 is passed, 2 is FAILED, 3 is out of date, and any
                // other value is not run.
                switch (item.type) {
                    case 1:
                        state = "passed";
                        break;
                    case 2:
                        state = "FAILED";
                        break;
                    case 3:
                        state = "out of date";
                        break;
                    default:
                        state = "not run";
                }

                // The action text is added after a dash only when it is not empty.
                s.append("  ").append(VerifyRecords.probeTitle(kind)).append(": ").append(state)
                        .append(item.action.isEmpty() ? "" : " — " + item.action).append('\n');
            }
        } catch (Throwable error) {
            s.append("(status unavailable: ").append(error).append(")\n");
        }

        // The report is fixed here and passed to the background task. The base name is looked up
        // again outside the try, so a throw from this lookup is not caught.
        final String statusReport = s.toString();
        final String baseName = SignatureVerifier.getBaseName(ctx, signature);
        final DisplayLog diag = (DisplayLog) this.callback;
        // Log-related work runs only when a log callback was supplied; without one, diag is passed
        // to the task as null.
        if (diag != null) {
            diag.writeDefinitionReport(ctx, signature);
            boolean empty;
            // dispatchedKeys is read while holding the log object's monitor.
            synchronized (diag) {
                empty = diag.dispatchedKeys.isEmpty();
            }
            // When nothing has been dispatched yet, an empty entry is posted once.
            if (empty) {
                diag.postOnce(ctx, "", null);                // nothing logged yet
            }

            ArrayList<String> tableNames = new ArrayList<>();

            // A failure while listing dashboards keeps the names gathered so far instead of
            // stopping the bundle.
            try {
                for (DashEntry entry : (List<DashEntry>) DashStore.listDashboards(ctx)) {
                    tableNames.add(entry.name);
                }
            } catch (Throwable ignore) {
            }

            diag.reportUnrun(tableNames);
            String health = AppHealthLog.report();
            // The health report is queued as its own task, tagged 24, that writes the text under
            // the name health.txt.
            DiagnosticLog.post(new TaskRunnable(24, diag, "health.txt", health, false));
        }

        // The progress dialog cannot be cancelled, and it is passed to the posted task together
        // with the zip file and the report.
        final ProgressDialog progress = new ProgressDialog(ctx);
        progress.setMessage(TuneUtil.getStringOrFallback(ctx, 1316));
        progress.setCancelable(false);
        progress.show();
        DiagnosticLog.post(new SupportBundleTask(ctx, zip, signature, baseName, statusReport, diag, sections, progress, zipName, (String) this.step));

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Branches on the action code fixed by the constructor.
        switch (this.action) {
            case 0:
                ((boolean[]) this.checked)[0] = true;
                ImportHelper.runImport((Activity) this.activity, (TaggedCallback) this.selections, (String) this.step, (Runnable) this.callback);
                break;
            case 1: {
                // Here the four text fields are the start percent, end percent, gear tolerance and
                // redline, in that order. Each falls back to its stored preference when the text
                // cannot be parsed. Start and end are typed as percentages and divided by 100.
                DynoActivity activity = (DynoActivity) this.callback;
                EditText start = (EditText) this.checked;
                SharedPreferences prefs = activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
                // This 0.6 is the end fraction used when the entered end is below 60 percent.
                float endFrac = 0.6F;
                double startDefault = prefs.getFloat("dyno_startFrac", 0.6F) * 100.0F;
                float startFrac = (float) (LocationState.parseOr(start, startDefault) / 100.0);
                float endInput = (float) (LocationState.parseOr((EditText) this.activity,
                        activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getFloat("dyno_endFrac", 0.9F) * 100.0F) / 100.0);
                float gearTol = (float) LocationState.parseOr((EditText) this.selections,
                        activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getFloat("dyno_gearTol", 8.0F));
                int redlineInput = (int) LocationState.parseOr((EditText) this.step,
                        activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("dyno_redline", 0));
                // The start fraction is clamped to 0.20 to 0.90; for example, typing 15 gives
                // 0.15, which is raised to 0.20.
                if (startFrac < 0.20f) {
                    startFrac = 0.20f;
                } else if (startFrac > 0.90f) {
                    startFrac = 0.90f;
                }
                // An end below 0.60 keeps the 0.60 default, and one above 1.0 is capped to 1.0;
                // for example, 50 gives 0.60 and 95 stays 0.95.
                if (!(endInput < 0.60f)) {
                    endFrac = endInput > 1.0f ? 1.0f : endInput;
                }
                // Gear tolerance is used as typed, not divided by 100, and is clamped to 1 to 30.
                if (gearTol < 1.0f) {
                    gearTol = 1.0f;
                } else if (gearTol > 30.0f) {
                    gearTol = 30.0f;
                }
                int redline = Math.max(0, redlineInput);

                // The clamped values are saved with apply before analyzePull is called.
                activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putFloat("dyno_startFrac", startFrac).putFloat("dyno_endFrac", endFrac).putFloat("dyno_gearTol", gearTol).putInt("dyno_redline", redline).apply();
                DynoActivity.analyzePull(activity);
                break;
            }
            case 2: {
                // Here activity holds the choice names, checked holds a one-element selected
                // index, selections holds a checkbox and step holds the binding key.
                String[] names = (String[]) this.activity;
                int[] sel = (int[]) this.checked;
                int index = sel[0];
                TuneController2 controller = (TuneController2) this.callback;
                DashActivity host = (DashActivity) controller.host;
                // A negative index means nothing was chosen, so a warning toast is shown and
                // nothing is saved.
                if (index < 0) {
                    Utils.showToast(host, 3558, host, 0);
                    break;
                }

                // The binding records the checkbox state and the current dash key, or an empty
                // string when no dash view is shown.
                FileUtil2.putBinding(host, (String) this.step, names[index], ((CheckBox) this.selections).isChecked(), host.dashView != null ? host.dashView.dashKey : "");
                Toast.makeText(host, TuneUtil.formatText(host, 3559, names[sel[0]]), Toast.LENGTH_LONG).show();
                // Redraws the dash so the new binding appears.
                if (host.dashView != null) {
                    host.dashView.invalidate();
                }
                break;
            }
            case 3:
                sendSupportBundle(dialog, which);
                break;
            case 4:
                // The last argument is always true from this handler.
                TuneLibraryActivity.backupThenStart((TuneLibraryActivity) this.callback, (TuneEntry) this.checked, (OfflineResult) this.activity, (OfflineResult) this.selections, (ArrayList) this.step, true);
                break;
            default: {
                // The table fields are changed together under the controller's lock. Any override
                // delay is cleared to NaN, the main table is dropped, and the array in step is
                // installed as the copy. The pipe factor changes only when the reading is enabled.
                synchronized (((TuneController) this.checked).lock) {
                    ExhaustDelayModel table = (ExhaustDelayModel) this.activity;
                    SensorReading reading = (SensorReading) this.selections;
                    table.sensorDelayMs = reading.ratio;
                    if (reading.enabled) {
                        table.pipeFactor = reading.offset;
                    }

                    table.overrideDelayMs = Double.NaN;
                    table.delayTable = null;
                    table.delayTableCopy = (double[][]) this.step;
                    table.lastUpdate = System.currentTimeMillis();
                }

                // The table is applied, the toast shown and the UI refreshed after the lock is
                // released.
                TuneController.applyTable((VeAutoTuneActivity) this.callback, (ExhaustDelayModel) this.activity);
                ForgeBaseActivity base = (VeAutoTuneActivity) this.callback;
                base.showToast(TuneUtil.getStringOrFallback(base, 510));
                ((VeAutoTuneActivity) this.callback).refreshUi();
            }
        }
    }

    /**
     * General constructor for any action code; the caller must supply objects whose types match
     * that branch's casts.
     */
    public DialogClickHandler3(ForgeBaseActivity callback, Object checked, Object activity, Object selections, Object step, int action) {
        this.action = action;
        this.callback = callback;
        this.checked = checked;
        this.activity = activity;
        this.selections = selections;
        this.step = step;
    }

    /**
     * Builds action 2, the binding choice.
     */
    public DialogClickHandler3(TuneController2 callback, int[] checked, String step, String[] activity, CheckBox selections) {
        this.action = 2;
        this.callback = callback;
        this.checked = checked;
        this.step = step;
        this.activity = activity;
        this.selections = selections;
    }

    /**
     * Builds action 3, the support bundle.
     */
    public DialogClickHandler3(ArrayList selections, boolean[] checked, DisplayLog callback, Activity activity, String step) {
        this.action = 3;
        this.selections = selections;
        this.checked = checked;
        this.callback = callback;
        this.activity = activity;
        this.step = step;
    }
}
