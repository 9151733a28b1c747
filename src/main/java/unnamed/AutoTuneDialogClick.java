/*
 * Routes a button press in one of the auto-tune screen's dialogs to VeAutoTuneActivity, using an
 * action code fixed at construction, so one listener class serves every dialog. Codes 0 and 1
 * close the activity. Codes 2 and 3 start a session, and 3 also records that the warning was
 * shown. Codes 4 and 5 chain a second confirmation, 6 and 7 show cell details, and 8 resets the
 * session and opens the live progress dialog. Code 9 dismisses everything, and any other code asks
 * to confirm a start. Case 8 wires code 9 to its own cancel button.
 */
package unnamed;

import android.content.Context;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.mibevo.dashforge.VeAutoTuneActivity;

/**
 * Button handlers for the dialogs of VeAutoTuneActivity; {@code action} selects the handler.
 */
public final class AutoTuneDialogClick implements DialogInterface.OnClickListener {
    /**
     * Set once by the creator. Values outside 0 to 9 fall to the default branch, which calls
     * confirmStart.
     */
    public final int action;
    public final VeAutoTuneActivity activity;

    public AutoTuneDialogClick(VeAutoTuneActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0 -> {
                this.activity.finish();
            }
            case 1 -> {
                this.activity.finish();
            }
            case 2 -> {
                // idle is cleared before startSession(false) is called. Branch 3 leaves idle
                // untouched and passes true instead.
                this.activity.idle = false;
                this.activity.startSession(false);
            }
            case 3 -> {
                // Stores vatWarned=1 in the private "dashforge" preferences with apply(), which
                // writes asynchronously, before starting. Branch 2 skips the store.
                this.activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("vatWarned", 1).apply();
                this.activity.startSession(true);
            }
            case 4 -> {
                // Does not act directly; it chains another confirmation whose action is an
                // ActionRunnable given this activity and code 3.
                this.activity.showConfirmWithCancel(TuneUtil.getStringOrFallback(this.activity, 460), TuneUtil.getStringOrFallback(this.activity, 461), TuneUtil.getStringOrFallback(this.activity, 445), new ActionRunnable(this.activity, 3));
            }
            case 5 -> {
                // Same pattern, but the confirmed action is a TaskDispatcher with code 6, handed
                // this listener rather than the activity.
                this.activity.showConfirmWithCancel(TuneUtil.getStringOrFallback(this.activity, 447), TuneUtil.getStringOrFallback(this.activity, 470), TuneUtil.getStringOrFallback(this.activity, 449), new TaskDispatcher(6, this));
            }
            case 6 -> {
                this.activity.showCellDetails();
            }
            case 7 -> {
                this.activity.showCellDetails();
            }
            case 8 -> {
                // start a run: reset the session and show the live progress dialog
                final TuneController session = this.activity.session;
                // With no session, nothing happens and no progress dialog opens.
                if (session != null) {
                    // Keeps the session in lastSession, then resets its results: mean and outcome
                    // become NaN, sd becomes 0, and embedInWork is cleared. Figures from a
                    // previous run therefore do not carry into this one.
                    this.activity.lastSession = session;
                    session.embedInWork = null;
                    session.meanValue = Double.NaN;
                    session.outcome = Double.NaN;
                    session.sdValue = 0;
                    // Publishes the run through the static flag and TuneController.current, which
                    // code outside this activity can read.
                    TuneFlags.autoTuneActive = true;
                    TuneController.current = session;
                    // Restarts the update clock with elapsedRealtime, which keeps counting through
                    // deep sleep, and drops any queued messages.
                    this.activity.lastUpdateTime = SystemClock.elapsedRealtime();
                    this.activity.pendingMessages.clear();
                    // Adds four text views to a fresh panel in order: header, footer, hint, table
                    // header. The activity keeps each view in a field.
                    final ViewGroup panel = this.activity.newPanel();
                    this.activity.headerView2 = new TextView(this.activity);
                    this.activity.headerView2.setTextSize(22);
                    this.activity.headerView2.setTypeface(Typeface.DEFAULT_BOLD);
                    this.activity.headerView2.setTextColor(0xffe8eaed);
                    this.activity.footerView = new TextView(this.activity);
                    this.activity.footerView.setTextSize(15);
                    this.activity.footerView.setTextColor(0xffced4da);
                    this.activity.footerView.setPadding(0, this.activity.dp(6), 0, 0);
                    this.activity.hintView = new TextView(this.activity);
                    this.activity.hintView.setTextSize(24);
                    this.activity.hintView.setTextColor(0xff54d081);
                    this.activity.hintView.setPadding(0, this.activity.dp(6), 0, 0);
                    this.activity.tableHeaderView = new TextView(this.activity);
                    this.activity.tableHeaderView.setTextSize(13);
                    this.activity.tableHeaderView.setTextColor(0xffe8c65a);
                    this.activity.tableHeaderView.setPadding(0, this.activity.dp(6), 0, 0);
                    panel.addView(this.activity.headerView2);
                    panel.addView(this.activity.footerView);
                    panel.addView(this.activity.hintView);
                    panel.addView(this.activity.tableHeaderView);
                    // Built with setCancelable(false), so back or an outside touch cannot close
                    // it. The negative button, wired to code 9 (dismissAll), closes it.
                    this.activity.openDialog = new AlertDialog.Builder(this.activity)
                            .setTitle(TuneUtil.getStringOrFallback(this.activity, 478))
                            .setView(panel)
                            .setNegativeButton(TuneUtil.getStringOrFallback(this.activity, 188), new AutoTuneDialogClick(this.activity, 9))
                            .setCancelable(false).show();
                    // Removing before posting leaves exactly one pending dismissRunnable on the
                    // handler, so a repeated start does not queue copies.
                    this.activity.handler.removeCallbacks(this.activity.dismissRunnable);
                    this.activity.handler.post(this.activity.dismissRunnable);
                }
            }
            case 9 -> {
                this.activity.dismissAll();
            }
            default -> {
                VeAutoTuneActivity.confirmStart(this.activity);
            }
        }
    }
}
