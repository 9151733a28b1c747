/*
 * Handles one button of the unburned-pages reminder dialog. The button is chosen by the mode given
 * at construction, not by the index passed to onClick. Mode 0 dismisses the reminder and records
 * the pending pages; any other mode starts a burn of the listed pages.
 */
package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.DashActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * The unburned-pages reminder's dialog buttons: mode 0 dismisses the reminder
 * and records the pending pages as acknowledged; any other mode burns them.
 */
public final class BurnReminderListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MenuBuilder prompt;
    public final EcuConfig ecu;
    public final ArrayList pages;

    public BurnReminderListener(MenuBuilder prompt, EcuConfig ecu, ArrayList pages, int which) {
        this.mode = which;
        this.prompt = prompt;
        this.ecu = ecu;
        this.pages = pages;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                String profile = ecu.profileName;
                // The record is keyed by profile name, or by an empty key when the profile has no
                // name. It holds the last burn time and a new LinkedHashSet built from the pending
                // pages, so later changes to the pending set leave this record unchanged.
                BurnHelper.burnedByKey.put(profile != null ? profile : "",
                        new Object[] { BurnHelper.lastBurnMillis,
                            new LinkedHashSet(BurnHelper.pendingPagesFor(profile)) });
                DiagnosticLog.log("BURN", "unburned-pages reminder dismissed: pages " + pages);
                prompt.session.rebuildLevel("unburned reminder dismissed");
                break;
            }
            default: {
                DashActivity activity = prompt.activity;
                // Burns the pages in SAFETY mode and reports to the activity's status text; this
                // listener goes to a MultiCallback of mode 24.
                BurnHelper.burnPages(activity, ecu, pages, activity.statusText,
                        TuneMode.SAFETY, new MultiCallback(24, this));
            }
        }
    }
}
