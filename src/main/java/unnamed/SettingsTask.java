/*
 * Runs one of two actions for a SettingsViewerActivity. Kind 0 burns the pending changes unless
 * warnIfEditsPending returns true; any other kind runs the viewer's back-press handling.
 */
package unnamed;

import cc.mibevo.dashforge.SettingsViewerActivity;

import java.util.ArrayList;
import java.util.regex.Pattern;

public final class SettingsTask implements Runnable {
    public final int kind;
    public final SettingsViewerActivity viewer;

    public SettingsTask(SettingsViewerActivity settingsViewerActivity, int i) {
        this.kind = i;
        this.viewer = settingsViewerActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:

                Pattern pattern = SettingsViewerActivity.IDENTIFIER_PATTERN;
                SettingsViewerActivity settingsViewerActivity = this.viewer;
                if (!settingsViewerActivity.warnIfEditsPending()) {
                    // Set before the burn starts. BurnHelper gets a copy of pendingChanges, so
                    // edits made during the burn do not alter the list being written, and
                    // SettingsBurnCallback receives the outcome.
                    settingsViewerActivity.editsPending = true;
                    BurnHelper.burnPages(settingsViewerActivity, settingsViewerActivity.database, new ArrayList(settingsViewerActivity.pendingChanges), settingsViewerActivity.summaryView, TuneMode.TUNE, new SettingsBurnCallback(settingsViewerActivity));
                }
                return;
            default:
                SettingsViewerActivity viewerActivity = this.viewer;
                SettingsViewerActivity.invokeBackPressed(viewerActivity);
                return;
        }
    }
}
