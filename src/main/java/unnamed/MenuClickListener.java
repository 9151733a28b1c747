/*
 * Carries out one menu dialog choice, fixed at construction by an action code, against the owning
 * MenuBuilder's activity and session. Codes 0 and 4 open the setup screen (at step 0) and the
 * credits screen through the session. Codes 1, 2, 3 and 5 hand the activity to UpdateManager
 * dialogs and flows, and any other code turns off the experimental features.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cc.mibevo.dashforge.CreditsActivity;
import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.SetupActivity;

public final class MenuClickListener implements DialogInterface.OnClickListener {
    /**
     * Set at construction and never changed; it alone selects the branch in onClick, and the
     * dialog's which argument is ignored.
     */
    public final int action;
    public final MenuBuilder owner;

    public MenuClickListener(MenuBuilder menuBuilder, int action) {
        this.action = action;
        this.owner = menuBuilder;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                this.owner.session.launchActivity(new Intent(this.owner.activity, SetupActivity.class).putExtra("step", 0));
                return;
            case 1:
                UpdateManager.showRestartDialog(this.owner.activity);
                return;
            case 2:
                UpdateManager.startUpdateFlow(this.owner.activity);
                return;
            case 3:
                UpdateManager.showUpdateDialog(this.owner.activity);
                return;
            case 4:
                this.owner.session.launchActivity(new Intent(this.owner.activity, CreditsActivity.class));
                return;
            case 5:
                UpdateManager.showWhatsNew(this.owner.activity);
                return;
            default:
                // Any code outside 0 to 5 clears experimentalUnlocked in the secure preferences
                // and clears outTestAdvanced, allowHighRpmSwap and autotune in the private
                // "dashforge" file, each with its own asynchronous apply. It then shows a toast
                // and rebuilds the session level named "experimental features".
                Context context = this.owner.activity;
                DashPrefs.securePrefs(context).edit().putBoolean("experimentalUnlocked", false).apply();
                context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("outTestAdvanced", false).apply();
                context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("allowHighRpmSwap", false).apply();
                context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("autotune", false).apply();
                DashActivity dashActivity = this.owner.activity;
                Utils.showToast(dashActivity, 806, dashActivity, 0);
                this.owner.session.rebuildLevel("experimental features");
                return;
        }
    }
}
