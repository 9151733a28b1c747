/*
 * Toggles one boolean in the dashforge shared preferences on each click and relabels the button
 * from the stored value. Mode 0 flips logPosition, and any other mode flips lapDashBtn.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import cc.mibevo.dashforge.LapTimerActivity;

public final class PrefToggleClickListener implements View.OnClickListener {
    public final int mode;
    public final LapTimerActivity activity;
    public final Button button;

    public PrefToggleClickListener(LapTimerActivity activity, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        int mode = this.mode;
        Button button = this.button;
        Context context = this.activity;
        switch (mode) {
            case 0: {
                // The old value is read through DashPrefs.dashPrefs, while the write goes straight
                // to the dashforge preferences.
                boolean newValue = !DashPrefs.dashPrefs(context).getBoolean("logPosition", false);
                context.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("logPosition", newValue)
                        .apply();
                // apply updates the in-memory copy at once, so this re-read already sees newValue
                // when DashPrefs.dashPrefs returns the dashforge preferences. It shows 1638 when
                // logging is on and 1639 when it is off.
                button.setText(TuneUtil.getStringOrFallback(context,
                        DashPrefs.dashPrefs(context).getBoolean("logPosition", false) ? 1638 : 1639));
                break;
            }
            default: {
                // This branch reads lapDashBtn from the dashforge preferences directly. After the
                // write, the label is 1659 when the flag is now on and 1660 when it is off.
                boolean newValue = !context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("lapDashBtn", false);
                context.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("lapDashBtn", newValue)
                        .apply();
                button.setText(TuneUtil.getStringOrFallback(context,
                        DashPrefs.dashPrefs(context).getBoolean("lapDashBtn", false) ? 1659 : 1660));
                break;
            }
        }
    }
}
