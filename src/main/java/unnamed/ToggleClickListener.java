/*
 * Handles two kinds of button, chosen by which constructor built the listener: auto-tune bin
 * toggles (kind 0) and HUD role buttons (kind 1). Both write to the "dashforge" shared preferences
 * and then rebuild their screen, so the new state is read back from the preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import cc.mibevo.dashforge.AutoTuneActivity;
import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.HudActivity;

/**
 * Click handler for the auto-tune bin toggles (kind 0) and the HUD role buttons (kind 1).
 */
public final class ToggleClickListener implements View.OnClickListener {

    public final int kind;
    public final int role;
    public final boolean enabled;

    public final ForgeBaseActivity host;

    public ToggleClickListener(int role, AutoTuneActivity host, boolean enabled) {
        this.kind = 0;
        this.host = host;
        this.role = role;
        this.enabled = enabled;
    }

    public ToggleClickListener(HudActivity host, boolean enabled, int role) {
        this.kind = 1;
        this.host = host;
        this.enabled = enabled;
        this.role = role;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                AutoTuneActivity activity = (AutoTuneActivity) host;
                SharedPreferences prefs = activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
                // Stores the opposite of the current state under "atbin_" plus the role. For
                // example, role 3 shown enabled writes atbin_3 = false. The activity is recreated
                // so it reads the new value.
                prefs.edit().putBoolean("atbin_" + role, !enabled).apply();
                activity.recreate();
                break;
            default:
                HudActivity h = (HudActivity) host;
                // When the flag is set, the click only prompts to unlock the HUD feature and
                // changes no preference.
                if (enabled) {
                    InstallIds.promptUnlock(h, DashFeature.HUD, null);
                } else {
                    int current = DashPrefs.dashPrefs(h).getInt("role", 0);
                    if (current != role) {
                        SharedPreferences.Editor editor = h.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit();
                        editor.putInt("role", role);
                        // The editor is not applied yet, so this still reads the old stored role.
                        // hudDash is removed only when that old value differs from the new role.
                        if (role != h.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("role", 0))
                            editor.remove("hudDash");
                        editor.apply();
                        h.rebuildUi();
                        // Local-network permission is requested only for a non-zero role, when it
                        // is not granted and no request has been made yet.
                        if (role != 0 && !PermissionHelper.hasLocalNetwork(h) && !PermissionHelper.localNetRequested)
                            PermissionHelper.requestLocalNetwork(h);
                    }
                }
        }
    }

}
