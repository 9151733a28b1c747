/*
 * Routes a click to one of seventeen handlers picked by the index fixed at construction. Each
 * handler casts shared to the type it expects, so an index paired with the wrong kind of object
 * throws ClassCastException on the click. Most handlers open a dialog, toast or activity, or
 * forward to a run, save, dismiss or back call on that object. Dialog handlers pass their own
 * follow-up listeners (DialogActionListener, DialogClickListener2, TaskRunnable3, MultiCallback),
 * so the real work continues after the user picks. Any index outside 0 to 16 falls to the default
 * branch, which raises a flag in a boolean array.
 */
package unnamed;

import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

import cc.mibevo.dashforge.AutoTuneActivity;
import cc.mibevo.dashforge.CaptureProvider;
import cc.mibevo.dashforge.ChannelAssignActivity;
import cc.mibevo.dashforge.ColorsActivity;
import cc.mibevo.dashforge.ConfigActivity;
import cc.mibevo.dashforge.NotificationsActivity;
import cc.mibevo.dashforge.OptimizerActivity;
import cc.mibevo.dashforge.ProbeActivity;
import cc.mibevo.dashforge.StartViewActivity;
import cc.mibevo.dashforge.TableViewerActivity;
import cc.mibevo.dashforge.WarningsActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Generic {@link android.view.View.OnClickListener} shared by many buttons.
 *
 * <p>Each instance stores two fields: {@code index} (an action discriminator
 * selecting one of the small handlers below) and {@code shared} (the activity,
 * task or other object that handler works on).
 */
public final class ActionClickListener implements android.view.View.OnClickListener {
    /**
     * Picks the case in onClick. Values 0 to 16 have their own handlers, and any other value takes
     * the default branch, which needs shared to be a boolean[].
     */
    public final int index;
    /**
     * Object the selected handler acts on. Its runtime type must match the cast in that case, for
     * example AutoTuneActivity for 0 or a Dialog for 15.
     */
    public final Object shared;

    public ActionClickListener(int index, Object shared) {
        this.index = index;
        this.shared = shared;
    }

    @Override
    public final void onClick(android.view.View v) {
        switch (index) {
            case 0: {
                final AutoTuneActivity activity = (AutoTuneActivity) shared;
                // Only asks for confirmation. The positive button passes this listener to
                // DialogActionListener with action 0, and the negative button has a null listener,
                // so it just closes the dialog.
                new android.app.AlertDialog.Builder(activity).
                        setTitle(TuneUtil.getStringOrFallback(activity, 3201)).
                        setMessage(TuneUtil.getStringOrFallback(activity, 3202)).
                        setPositiveButton(TuneUtil.getStringOrFallback(activity, 3203),
                                new DialogActionListener(0, this)).
                        setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).
                        show();
                break;
            }
            case 1: {
                final ChannelAssignActivity activity = (ChannelAssignActivity) shared;
                // One caption id per shift field. The loop index i is also the shift slot passed
                // to DashPrefs.
                int[] shiftIds = {1082, 1083, 1084, 1085};
                android.widget.EditText[] shiftFields = new android.widget.EditText[4];
                android.widget.LinearLayout col = new android.widget.LinearLayout(activity);
                col.setOrientation(android.widget.LinearLayout.VERTICAL);
                col.setPadding(activity.dpToPx(16.0F), activity.dpToPx(8.0F), activity.dpToPx(16.0F),
                        activity.dpToPx(8.0F));
                col.addView(activity.createCaption(TuneUtil.getStringOrFallback(activity, 1086)));
                for (int i = 0; i < 4; i++) {
                    col.addView(activity.createCaption(TuneUtil.getStringOrFallback(activity, shiftIds[i])));
                    shiftFields[i] = new android.widget.EditText(activity);
                    shiftFields[i].setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                    // prefer the saved value; otherwise show the computed one as a hint only
                    int shown = DashPrefs.getSpeedShift(i, activity, activity.profileKey);
                    // A negative stored value counts as unset. The field then stays empty and the
                    // computed rpm shows only as a hint, so its text remains empty unless the user
                    // types.
                    if (shown >= 0) {
                        shiftFields[i].setText(String.valueOf(shown));
                    } else {
                        int fallback = DashPrefs.resolveShiftRpm(activity, activity.profileKey, activity.wrapDial, i);
                        // A computed rpm of zero or below falls back to string 1087 as the hint
                        // instead of a number.
                        shiftFields[i].setHint(fallback > 0 ? String.valueOf(fallback) :
                                TuneUtil.getStringOrFallback(activity, 1087));
                    }
                    col.addView(shiftFields[i]);
                }
                // The four fields go to DialogClickListener2 with action 0, which receives them
                // for the positive button.
                new android.app.AlertDialog.Builder(activity).
                        setTitle(TuneUtil.getStringOrFallback(activity, 1088)).
                        setView(col).
                        setPositiveButton(TuneUtil.getStringOrFallback(activity, 780),
                                new DialogClickListener2(0, activity, shiftFields)).
                        setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).
                        show();
                break;
            }
            case 2: {
                ((UiTask) shared).run();
                break;
            }
            case 3: {
                final ColorsActivity activity = (ColorsActivity) shared;
                activity.showConfirmWithCancel(TuneUtil.getStringOrFallback(activity, 1019),
                        TuneUtil.getStringOrFallback(activity, 1020),
                        TuneUtil.getStringOrFallback(activity, 1021),
                        new TaskRunnable3(2, this));
                break;
            }
            case 4: {
                final ConfigActivity activity = (ConfigActivity) shared;
                // Keeps only entries whose hidden flag is false. The dialog's item positions index
                // this filtered list, so that same list goes to the click listener.
                java.util.ArrayList<DashEntry> entries = new java.util.ArrayList<>();
                for (Object item : DashStore.listAllDashes(activity)) {
                    DashEntry entry = (DashEntry) item;
                    if (!entry.hidden) entries.add(entry);
                }
                // With no visible dash, only a short toast appears and no dialog opens.
                if (entries.isEmpty()) {
                    android.widget.Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 132),
                            android.widget.Toast.LENGTH_SHORT).show();
                    return;
                }
                String[] labels = new String[entries.size()];
                for (int i = 0; i < labels.length; i++) {
                    labels[i] = activity.describeEntry(entries.get(i));
                }
                new android.app.AlertDialog.Builder(activity).
                        setTitle(TuneUtil.getStringOrFallback(activity, 133)).
                        setItems(labels, new DialogClickListener2(4, activity, entries)).
                        setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null).
                        show();
                break;
            }
            case 5: {
                ((MenuItem) shared).action.run();
                break;
            }
            case 6: {
                final NotificationsActivity activity = (NotificationsActivity) shared;
                activity.showPicker(TuneUtil.getStringOrFallback(activity, 1034),
                        new MultiCallback(25, activity));
                break;
            }
            case 7: {
                OptimizerActivity activity = (OptimizerActivity) shared;
                OptimizerTable table = activity.tuneSet.tableFor(activity.selectedFamily);
                String path = table.tablePath;
                String title = table.title;
                // A table without a path cannot be opened, so a long toast built from string 3326
                // and the title is shown instead.
                if (path != null) {
                    activity.startActivity(new Intent(activity, TableViewerActivity.class).
                        putExtra("open", table.tablePath).
                        putExtra("openTitle", title));
                } else {
                    android.widget.Toast.makeText(activity, TuneUtil.formatText(activity, 3326, title),
                        android.widget.Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 8: {
                ProbeActivity activity = (ProbeActivity) shared;
                // Seconds since startTime, floored at 0.001 so the division never divides by zero.
                // For example, 2500 ms gives 2.5 s, and a lastEventTime of 250 then gives 100 Hz.
                double running = Math.max(0.001, (SystemClock.elapsedRealtime() - activity.startTime) / 1000.0);
                double accelHz = activity.lastEventTime / running;
                // The same 0.001 floor applies to the GPS span between the first fix and
                // fixStartTime.
                double gpsLife = Math.max(0.001, (activity.fixStartTime - activity.firstFixTime) / 1000.0);
                // Divides the gaps between fixes (count minus one) by the span. For example, 11
                // fixes over 10 s gives 1.0 Hz, and one fix or none gives 0.
                double gpsRealized = activity.lastFixTime > 1 ? (activity.lastFixTime - 1) / gpsLife : 0;
                // Travel is 0 while lastReading is NaN; otherwise it is the largest of the three
                // differences.
                double travel = Float.isNaN(activity.lastReading) ? 0
                    : Math.max(activity.peakX - activity.lastReading,
                        Math.max(activity.peakZ - activity.peakY, activity.sampleInterval - activity.minSample));
                // Builds one pipe-separated line and logs it under the PROBE tag. A null sensor
                // prints ABSENT in place of its details.
                StringBuilder snap = new StringBuilder("SNAPSHOT | accel=");
                snap.append(activity.accelerometer == null ? "ABSENT"
                    : activity.accelerometer.getName() + " max " + FileUtil2.describeRate(activity.accelerometer) +
                        " measured " + String.format(Locale.US, "%.0fHz", accelHz) + " events=" + activity.lastEventTime +
                        " axisTravel=" + String.format(Locale.US, "%.2f", travel) +
                        " peakG=" + String.format(Locale.US, "%.2f", activity.magnitude / 9.81));
                snap.append(" | gyro=").append(activity.gyroscope == null ? "ABSENT"
                    : FileUtil2.describeRate(activity.gyroscope));
                snap.append(" | gps fixes=").append(activity.lastFixTime).append(" rate=").
                    append(String.format(Locale.US, "%.1fHz", gpsRealized)).
                    append(" acc=").append(Double.isNaN(activity.lastLongitude) ? "n/a"
                        : String.format(Locale.US, "%.1fm", activity.lastLongitude)).
                    append(" hasSpeed=").append(activity.gpsActive);
                DiagnosticLog.log("PROBE", snap.toString());
                Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 1289),
                    Toast.LENGTH_SHORT).show();
                break;
            }
            case 9: {
                ((TuneController2) shared).requestSave();
                break;
            }
            case 10: {
                final DialogShowListener listener = (DialogShowListener) shared;
                final TuneStatusPanel session = listener.session;
                Object[] args = listener.args;
                // Does nothing when args[0] holds no selection or guard.current is already set.
                if (args[0] == null || listener.guard.current != null) return;
                // Goes on only if TuneController2 is active or pendingCorrection is exactly 0.0.
                // Otherwise the dialog stays open and nothing changes.
                if (TuneController2.isActive() || ((TableViewerActivity) session.toast).pendingCorrection == 0.0) {
                    // Dismissed before the isTuningPending check, so returning there leaves the
                    // dialog closed with no task started.
                    listener.dialog.dismiss();
                    List afr = (List) args[1];
                    long[] sel = (long[]) args[0];
                    final TableViewerActivity tableView = (TableViewerActivity) session.toast;
                    final LinkedRule rule = (LinkedRule) session.host;
                    // These casts reuse the session's generic slots and must match the types the
                    // session was filled with.
                    final String fingerprint = (String) session.expectedId;
                    final SeriesState family = (SeriesState) session.root;
                    final ArrayList cells = (ArrayList) session.container;
                    final List plans = (List) session.rows;
                    final StageResult evidence = (StageResult) session.ignoredViews;
                    if (tableView.isTuningPending()) return;
                    ArrayList add;
                    // A RuntimeException while building the deltas shows its message in red in the
                    // status line and stops here, so no task is queued.
                    try {
                        add = TuneUtil.buildCellDeltas(
                            family, (long[]) evidence.extraJ, sel, evidence.steps, afr);
                    } catch (RuntimeException e) {
                        tableView.statusText.setTextColor(0xFFFF7A72);
                        tableView.statusText.setText(TuneUtil.formatText(tableView, 3726, e.getMessage()));
                        return;
                    }
                    tableView.statusText.setTextColor(0xFF9AA0A6);
                    // Counts at least 1, so an empty delta list still reads as 1 of 1.
                    tableView.statusText.setText(TuneUtil.formatText(tableView, 3723, 1, Math.max(1, add.size())));
                    final EcuConfig profileFinal = tableView.ecuProfile;
                    final String rule0 = rule.title;
                    final ResultHandler handler = new ResultHandler(
                        5, tableView, fingerprint, true);
                    // Captures the live state at click time; TuneTask gets this value, not
                    // whatever holds when it runs.
                    final boolean live = TuneController2.isActive();
                    // The same ResultHandler (action 5, carrying the fingerprint) is given to both
                    // the task and runWhenReady.
                    TornRespace.runWhenReady(tableView, new TuneTask(tableView, profileFinal, handler, family, cells,
                        plans, add, rule0, fingerprint, live), handler);
                }
                break;
            }
            case 11: {
                ((ForgeBaseActivity) shared).onBackPressed();
                break;
            }
            case 12: {
                final StartViewActivity s = (StartViewActivity) shared;
                // Without a saved path the click does nothing.
                if (s.path == null) return;
                File file = new File(s.path);
                EmailDraft email = new EmailDraft("text/csv", TuneUtil.getStringOrFallback(s, 3343));
                // The attachment folder is the parent directory's name, or "starts" when the path
                // has no parent. For example, /x/runs/a.csv gives ("runs", "a.csv").
                email.addAttachment(CaptureProvider.buildContentUri(
                    file.getParentFile() != null ? file.getParentFile().getName() : "starts", file.getName()));
                // A false result from shareFiles shows a long toast.
                if (!AtomicHelper.shareFiles(s, email)) {
                    android.widget.Toast.makeText(s, TuneUtil.getStringOrFallback(s, 3344),
                        android.widget.Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 13: {
                ((VatSettingsWatcher) shared).run();
                break;
            }
            case 14: {
                WarningOverlay.dismiss((WarningOverlay) shared);
                break;
            }
            case 15: {
                ((android.app.Dialog) shared).dismiss();
                break;
            }
            case 16: {
                final WarningsActivity activity = (WarningsActivity) shared;
                // A fresh WarningRule is created on every click and opened with position -1.
                WarningsActivity.showEditDialog(activity, new WarningRule(), -1);
                break;
            }
            default: {
                ((boolean[]) shared)[0] = true;
                break;
            }
        }
    }
}
