/*
 * Saves a switch state to the "dashforge" preferences. Mode 0 writes navVoice, and any other mode
 * writes navMuteRadio. apply() commits the write in the background. When voice is switched on, the
 * owner's NavGestureListener makes the NavActivity speak a confirmation.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.widget.CompoundButton;

import cc.mibevo.dashforge.NavActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    public final Owner owner;

    public CheckedChangeListener(Owner s, int mode) {
        this.mode = mode;
        this.owner = s;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (mode) {
            default: {
                // owner.activity must be an Activity, or the cast throws ClassCastException.
                Activity s = (Activity) owner.activity;
                s.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("navMuteRadio", isChecked)
                        .apply();
                break;
            }
            case 0: {
                Context s = (Activity) owner.activity;
                s.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("navVoice", isChecked)
                        .apply();
                // Only switching voice on speaks the confirmation. owner.gesture must then be
                // a NavGestureListener.
                if (isChecked) {
                    NavGestureListener nav = (NavGestureListener) owner.gesture;
                    String ready = TuneUtil.getStringOrFallback(s, 772);
                    NavActivity navActivity = nav.activity;
                    navActivity.speak(ready);
                }
                break;
            }
        }
    }
}
