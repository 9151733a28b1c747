/*
 * Click handler that stores value under one of three keys in the "dashforge" preferences, chosen
 * by kind, and rebuilds the HUD activity's UI.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import cc.mibevo.dashforge.HudActivity;

public final class HudClickListener implements View.OnClickListener {
    public final int kind; // 0 = flip   1 = device kind   else = start screen
    public final HudActivity activity;
    public final int value;
    public HudClickListener(HudActivity activity, int value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }
    @Override public void onClick(View v) {
        switch (kind) {
            case 0:
                // Flip is written and the UI rebuilt on every click, even when the stored value
                // already matches.
                activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("hudFlip", value).apply();
                activity.rebuildUi();
                break;
            case 1:
                // Device kind and start screen skip the write and the rebuild when the stored
                // value (default 0) already equals value.
                if (activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("deviceKind", 0) != value) {
                    activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("deviceKind", value).apply();
                    activity.rebuildUi();
                }
                break;
            default:
                if (activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("hudStartScreen", 0) != value) {
                    // The value is written through DashPrefs, while the comparison above reads
                    // hudStartScreen from the "dashforge" preferences directly.
                    DashPrefs.setHudStartScreen(activity, value);
                    activity.rebuildUi();
                }
        }
    }
}
