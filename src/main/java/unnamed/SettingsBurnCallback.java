package unnamed;

import android.view.View;

import java.util.ArrayList;

import cc.mibevo.dashforge.SettingsViewerActivity;

/**
 * Ends a burn of the settings viewer's pending pages: the burned pages leave the pending set, Back
 * and the buttons work again, and the burn's message shows in the summary line.
 */
public final class SettingsBurnCallback implements DataUpdateListener {
    public final SettingsViewerActivity activity;

    public SettingsBurnCallback(SettingsViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDataUpdated(ArrayList burned, ArrayList notBurned, String text, boolean ok) {
        SettingsViewerActivity a = activity;
        a.editsPending = false;
        a.pendingChanges.removeAll(burned);
        a.clearButton.setVisibility(a.pendingChanges.isEmpty() ? View.GONE : View.VISIBLE);
        a.summaryView.setTextColor(ok ? 0xFF54D081 : 0xFFFF7A72);
        a.summaryView.setText(text);
    }
}
