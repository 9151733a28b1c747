package unnamed;

import android.view.View;

import cc.mibevo.dashforge.ConfigActivity;
import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;

/**
 * The import button of the dashboard configuration: opens the file picker once dashboard import is
 * available, as the tune import does.
 */
public final class ConfigAction implements View.OnClickListener {
    public final ConfigActivity owner;

    public ConfigAction(ConfigActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        InstallIds.runWithFeature(owner, DashFeature.DASH_IMPORT, new TaskRunnable3(5, this));
    }
}
