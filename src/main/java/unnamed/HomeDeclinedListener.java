/*
 * Handles a button on an onboarding dialog. Mode 0 records in the private "storage_grants"
 * preferences that home was declined, and any other mode opens the folder screen for "home". Both
 * cast the owner's target to OnboardUpgradeTask, so the owner must hold one.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;

import cc.mibevo.dashforge.FolderActivity;

public final class HomeDeclinedListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final TaskRunnable3 owner;

    public HomeDeclinedListener(TaskRunnable3 owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (mode) {
            case 0: {
                ((OnboardUpgradeTask) owner.target).context.getSharedPreferences("storage_grants", Context.MODE_PRIVATE).edit().putBoolean("homeDeclined", true).apply();
                return;
            }
            default:
                FolderActivity.launch(((OnboardUpgradeTask) owner.target).dashActivity, "home");
        }
    }
}
