/*
 * Stores a HUD switch's checked state into the "dashforge" shared preferences under a key chosen
 * by mode. Writes use apply, so they reach memory at once and disk in the background.
 */
package unnamed;

import android.content.Context;
import android.widget.CompoundButton;

import cc.mibevo.dashforge.HudActivity;

public final class HudToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final HudActivity activity;

    public HudToggleListener(HudActivity hudActivity, int i) {
        this.mode = i;
        this.activity = hudActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        int i = this.mode;
        HudActivity hudActivity = this.activity;
        // Mode 0 maps to hideNavMenuBar, 1 to hudCoach and 2 to hudAutoStart. Any other value maps
        // to hud.
        switch (i) {
            case 0:
                hudActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("hideNavMenuBar", z).apply();
                return;
            case 1:
                hudActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("hudCoach", z).apply();
                return;
            case 2:
                hudActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("hudAutoStart", z).apply();
                // Only the hudAutoStart and hud keys rebuild the activity's UI after saving. The
                // first two only store the value.
                hudActivity.rebuildUi();
                return;
            default:
                hudActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("hud", z).apply();
                hudActivity.rebuildUi();
                return;
        }
    }

}
