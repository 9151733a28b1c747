/*
 * Handles a pick in a dash chooser dialog. The clicked row becomes a DashEntry name, or an empty
 * name for the "none" row. That name is stored either as the dash for one side slot or as the
 * active dash. The slot's button label is then refreshed and the dialog closed.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Button;

import cc.mibevo.dashforge.ConfigActivity;
import cc.mibevo.dashforge.InstallIds;

import java.util.ArrayList;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final ConfigActivity activity;
    public final boolean useOffset;
    public final ArrayList items;
    public final int slot;
    public final Button button;

    public ConfirmClickListener(ConfigActivity activity, boolean useOffset, ArrayList items, int slot, Button button) {
        this.activity = activity;
        this.useOffset = useOffset;
        this.items = items;
        this.slot = slot;
        this.button = button;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // With an offset, the first row stands for "none".
        int offset = which - (this.useOffset ? 1 : 0);

        // With the offset, which = 0 gives -1 and an empty name, while which = 3 reads items[2].
        String target = (offset < 0) ? "" : ((DashEntry) this.items.get(offset)).name;

        if (this.useOffset) {
            DashPrefs.setSideDash(this.slot, this.activity, target);
        }
        else {
            DashPrefs.setActiveDash(this.activity, target);

            // In install mode 2, choosing the active dash also clears the HUD dash.
            if (InstallIds.getMode(this.activity) == 2) {
                DashPrefs.setHudDash(this.activity, "");
            }
        }

        // If the side slot just cleared is the one DashPrefs.dashSide points at, that static is
        // reset to 1.
        if (this.useOffset && target.isEmpty() && DashPrefs.dashSide == this.slot) {
            DashPrefs.dashSide = 1;
        }

        this.button.setText(this.activity.describeSlot(this.slot));
        dialogInterface.dismiss();
    }
}
