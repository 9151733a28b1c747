/*
 * Handles button clicks on the auto-tune screen, with mode choosing the action. Mode 0 closes the
 * dialog in slot 0 of the shared array. It then reads the session table's pending changes under
 * the table's lock and builds one text line per change. If there are none it shows a notice;
 * otherwise it shows a scrollable confirmation dialog whose positive button receives the same
 * change list. Any other mode closes the same dialog and opens a confirm-with-cancel prompt that
 * reports back through a TaskDispatcher built around this listener.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cc.mibevo.dashforge.VeAutoTuneActivity;

import java.util.ArrayList;

public final class AutoTuneClickListener2 implements View.OnClickListener {
    public final VeAutoTuneActivity activity;
    /**
     * Only element 0 is read, and only at click time, so it may still be null or be filled in
     * after construction.
     */
    public final AlertDialog[] dialogs;
    /**
     * 0 means review pending changes; every other value means the confirm prompt.
     */
    public final int mode;

    public AutoTuneClickListener2(VeAutoTuneActivity veAutoTuneActivity, AlertDialog[] alertDialogArr, int i) {
        this.mode = i;
        this.activity = veAutoTuneActivity;
        this.dialogs = alertDialogArr;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                if (this.dialogs[0] != null) {
                    this.dialogs[0].dismiss();
                }
                if (this.activity.session != null) {
                    StringBuilder sb = new StringBuilder();
                    ArrayList pendingChanges;
                    // The list and the current and base cell values are read under one lock, so a
                    // thread that also synchronizes on the table cannot change them mid-listing.
                    synchronized (this.activity.session.table) {
                        pendingChanges = this.activity.session.table.pendingChanges();
                        int size = pendingChanges.size();
                        for (int i = 0; i < size; i++) {
                            // Each change is a triple: [0] the rpm column index, [1] the load row
                            // index, [2] the proposed value. The tables are indexed [load][rpm].
                            double[] dArr = (double[]) pendingChanges.get(i);
                            int i2 = (int) dArr[0];
                            int i3 = (int) dArr[1];
                            sb.append(DashForgeUtils.formatFixed(this.activity.session.rpmAxis[i2], 0)).append(" rpm \u00b7 ").append(DashForgeUtils.formatFixed(this.activity.session.loadAxis[i3], 0)).append(": ").append(this.activity.formatAfr(this.activity.session.table.currentValues[i3][i2])).append(" → ").append(this.activity.formatAfr(dArr[2]));
                            double d = this.activity.session.table.baseValues[i3][i2];
                            // The percent is measured against the base value. For example, base
                            // 14.0 and proposed 14.7 give (14.7/14.0 - 1) * 100 = 5.0. A zero base
                            // reports 0 instead of dividing by zero.
                            sb.append(TuneUtil.formatText(this.activity, 451, Double.valueOf(d == 0.0d ? 0.0d : ((dArr[2] / d) - 1.0d) * 100.0d)));
                        }
                    }
                    // Checked after the lock is released, using the list taken inside it.
                    if (pendingChanges.isEmpty()) {
                        new android.app.AlertDialog.Builder(this.activity).setTitle(TuneUtil.getStringOrFallback(this.activity, 452)).setMessage(TuneUtil.getStringOrFallback(this.activity, 453)).setPositiveButton(TuneUtil.getStringOrFallback(this.activity, 269), new AutoTuneDialogClick(this.activity, 6)).show();
                        return;
                    }
                    TextView textView = new TextView(this.activity);
                    textView.setTextColor(-3222310);
                    textView.setTextSize(13.0f);
                    textView.setPadding(this.activity.dp(20.0f), this.activity.dp(8.0f), this.activity.dp(20.0f), this.activity.dp(8.0f));
                    textView.setText(TuneUtil.formatText(this.activity, 454, sb));
                    ScrollView scrollView = new ScrollView(this.activity);
                    scrollView.addView(textView);
                    // The title shows the change count, and the positive handler receives the same
                    // list object that was listed in the text.
                    new android.app.AlertDialog.Builder(this.activity).setTitle(TuneUtil.formatText(this.activity, 455, Integer.valueOf(pendingChanges.size()))).setView(scrollView).setPositiveButton(TuneUtil.getStringOrFallback(this.activity, 196), new DialogClickHandler2(3, this.activity, pendingChanges)).setNegativeButton(TuneUtil.getStringOrFallback(this.activity, 269), new AutoTuneDialogClick(this.activity, 7)).show();
                    return;
                }
                return;
            default:
                ForgeBaseActivity forgeBaseActivity = this.activity;
                if (this.dialogs[0] != null) {
                    this.dialogs[0].dismiss();
                }
                forgeBaseActivity.showConfirmWithCancel(TuneUtil.getStringOrFallback(forgeBaseActivity, 437), TuneUtil.getStringOrFallback(forgeBaseActivity, 438), TuneUtil.getStringOrFallback(forgeBaseActivity, 439), new TaskDispatcher(5, this));
                return;
        }
    }
}
