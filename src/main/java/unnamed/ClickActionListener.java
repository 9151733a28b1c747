/*
 * Handles a click in one of four ways, chosen by an action code that the constructor sets. Each of
 * the four constructors stores its arguments in the same generic Object slots, but in a different
 * order. onClick casts the slots back to the types its constructor stored, so a slot's meaning
 * depends on the action. Action 0 opens a confirmation dialog. Action 1 saves an ECU variable and
 * drops every cached lookup. Action 2 opens a picker, and action 3 starts a calibration or, with
 * no log file given, a file listing first.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.mibevo.dashforge.NotificationsActivity;

/**
 * action picks the switch branch in onClick. The slots firstArg to fourthArg and activity are only
 * meaningful for that action's constructor.
 */
public final class ClickActionListener implements View.OnClickListener {
    public final int action;
    public final Object activity;
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;

    /**
     * Action 3, which onClick's default branch handles. The two EditTexts are stored but that
     * branch does not read them.
     */
    public ClickActionListener(EditText firstArg, EditText secondArg, Activity activity, LogFile fourthArg, VehicleParams thirdArg) {
        this.action = 3;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.activity = activity;
        this.fourthArg = fourthArg;
        this.thirdArg = thirdArg;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            case 0x0:
                // Only activity and firstArg, the type text, are read here. The positive button's
                // DialogActionListener gets this listener, so it can reach the stored slots.
                Activity activity1 = (Activity) activity;
                String tid = (String) firstArg;
                DialogActionListener callback = new DialogActionListener(1, this);
                new AlertDialog.Builder(activity1)
                    .setTitle(TuneUtil.formatText(activity1, 976, tid))
                    .setMessage(TuneUtil.getStringOrFallback(activity1, 977))
                    .setNegativeButton(TuneUtil.getStringOrFallback(activity1, 11), null)
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity1, 978), callback)
                    .show();
                return;
            case 0x2:
                // The action 2 constructor puts the NotificationsActivity in thirdArg and the
                // String array in the activity slot, so the cast reads thirdArg.
                NotificationsActivity acyivity = (NotificationsActivity) thirdArg;
                String where = TuneUtil.getStringOrFallback(acyivity, 1034);
                acyivity.showPicker(where, new MultiCallback(26, this));
                return;
            default:
                Activity activity2 = (Activity) activity;
                LogFile btn4 = ((LogFile) fourthArg);
                VehicleParams startLap = (VehicleParams) thirdArg;
                MultiCallback2 callback4 = new MultiCallback2(3, this);
                // With a log file, calibration starts at once. Without one, the user first picks
                // from a listing, and the VerificationCheck holds the same callback4 so the flow
                // can continue from there.
                if (btn4 != null) {
                    LocationState.calibrate(activity2, btn4, startLap, callback4);
                } else {
                    String msg = TuneUtil.getStringOrFallback(activity2, 1241);
                    VerificationCheck errStr = new VerificationCheck(5, activity2, startLap, callback4, false);
                    ShareFetcher listener = new ShareFetcher(activity2, 1);
                    LogFile.startListing(errStr, activity2, listener, msg);
                }
                return;
            case 0x1:
                Activity activity0 = (Activity) activity;
                String tid0 = (String) firstArg;
                String msg0 = (String) secondArg;
                Runnable cb0 = (Runnable) fourthArg;
                AlertDialog dlg0 = (AlertDialog) thirdArg;
                // The variable is written first so that the caches cleared below can only be
                // refilled from the new value.
                DashPrefs.setEcuVar(activity0, tid0, msg0);
                // Invalidate the cached variable lookups.
                VarCache cache = ChannelRegistry.varCache;
                // Both the cache's own generation and the global one are bumped, along with
                // clearing its snapshot and the registry's last lookup and result. Any copy made
                // before the write is then treated as stale.
                cache.generation.incrementAndGet();
                VarCache.globalGeneration.incrementAndGet();
                cache.snapshot = null;
                ChannelRegistry.lastLookup = null;
                ChannelRegistry.lastResult = null;
                // The three selection fields are reset together under the class lock, so no other
                // thread sees a half-reset selection. The key becomes a fixed marker string.
                synchronized (EcuVarSelection.class) {
                    EcuVarSelection.key = "\0none";
                    EcuVarSelection.value = null;
                    EcuVarSelection.entry = null;
                }
                // The callback runs last, after the dialog is gone and every cache is already
                // invalidated.
                dlg0.dismiss();
                cb0.run();
                return;
        }
    }

    /**
     * Action 1. The dialog goes to thirdArg and the callback to fourthArg, which is what case 1
     * casts.
     */
    public ClickActionListener(Activity activity1, String tid, String descText, AlertDialog dlg, Runnable cb) {
        this.action = 1;
        this.activity = activity1;
        this.firstArg = tid;
        this.secondArg = descText;
        this.thirdArg = dlg;
        this.fourthArg = cb;
    }

    public ClickActionListener(NotificationsActivity activity1, String[] idStr, EditText editText, Button button, EditText editText2) {
        this.action = 2;
        this.thirdArg = activity1;
        this.activity = idStr;
        this.firstArg = editText;
        this.secondArg = button;
        this.fourthArg = editText2;
    }

    /**
     * Action 0. The id string and dialog are stored, but case 0 reads only activity and typeText.
     */
    public ClickActionListener(Activity activity1, String typeText, String descText, String idStr, AlertDialog dlg) {
        this.action = 0;
        this.activity = activity1;
        this.firstArg = typeText;
        this.secondArg = descText;
        this.fourthArg = idStr;
        this.thirdArg = dlg;
    }
}
