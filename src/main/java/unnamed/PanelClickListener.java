/*
 * Maps an action index to a MenuController operation: 0 runs the activity's reloader check, 1
 * opens the auto-tune choice dialog with a TaskRunnable3 bound to this listener, 2 goes back, and
 * any other value hides the panel.
 */
package unnamed;

import android.view.View;

import cc.mibevo.dashforge.DashActivity;

/** Runs the panel action selected by its index. */
public final class PanelClickListener implements View.OnClickListener {
    public final int action;
    public final MenuController panel;

    public PanelClickListener(MenuController panel, int action) {
        this.action = action;
        this.panel = panel;
    }

    public final void onClick(View view) {
        int action = this.action;
        MenuController panel = this.panel;
        switch (action) {
            case 0:
                panel.activity.reloader.check();
                break;
            case 1:{
            DashActivity a = panel.activity;
                a.autoTune.showTuneChoiceDialog(a, new TaskRunnable3(16, this));
                break;
            }
            case 2:
                panel.goBack();
                break;
            default:
                panel.hidePanel();
        }

    }
}
