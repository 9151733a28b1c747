/*
 * Handles several HUD setup buttons through one listener class, choosing the behaviour from the
 * action code given at construction. Codes 0 and 1 store that value as brightMode in the
 * "dashforge" preferences and rebuild the HUD screen only when the stored value changes. Code 2
 * asks for confirmation before running a follow-up task, 3 clears the pairing code, logs it and
 * rebuilds, and 4 requests local-network access. Any other code opens the system
 * overlay-permission screen for this app.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import cc.mibevo.dashforge.HudActivity;

public final class HudBrightnessClickListener implements View.OnClickListener {
    public final HudActivity activity;
    public final int action;

    public HudBrightnessClickListener(HudActivity hudActivity, int i) {
        this.activity = hudActivity;
        this.action = i;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        HudActivity hudActivity = this.activity;
        switch (i) {
            case 0:
                // A missing brightMode reads as 0, so tapping action 0 on fresh preferences
                // changes nothing and skips the rebuild.
                if (hudActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("brightMode", 0) != 0) {
                    hudActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("brightMode", 0).apply();
                    hudActivity.rebuildUi();
                    break;
                }
                break;
            case 1:
                if (hudActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("brightMode", 0) != 1) {
                    hudActivity.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putInt("brightMode", 1).apply();
                    hudActivity.rebuildUi();
                    break;
                }
                break;
            case 2:
                hudActivity.showConfirmWithCancel(TuneUtil.getStringOrFallback(hudActivity, 2429), TuneUtil.getStringOrFallback(hudActivity, 2430), TuneUtil.getStringOrFallback(hudActivity, 2428), new TaskRunnable3(25, this));
                break;
            case 3:
                HudPairing.setPairCode(hudActivity, null);
                DiagnosticLog.log("", "HUD device: un-paired");
                int none = HudActivity.NONE;
                hudActivity.rebuildUi();
                break;
            case 4:
                PermissionHelper.ensureLocalNetwork(hudActivity);
                break;
            default:
                // If no activity can handle the overlay settings intent, or starting it throws for
                // any other reason, a long toast is shown instead.
                try {
                    hudActivity.startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + hudActivity.getPackageName())));
                    break;
                } catch (Throwable ignored) {
                    Toast.makeText(hudActivity, TuneUtil.getStringOrFallback(hudActivity, 2451), Toast.LENGTH_LONG).show();
                    break;
                }
        }
    }
}
