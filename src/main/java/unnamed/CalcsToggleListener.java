package unnamed;

import android.content.Context;
import android.view.View;

import cc.mibevo.dashforge.CalcsActivity;

/**
 * Click handler for the filter toggles of CalcsActivity:
 *   - case 0 flips hiding of inactive calcs and stores the choice.
 *   - default flips showing only the selected calc, when it is on or a calc is selected.
 */
public final class CalcsToggleListener implements View.OnClickListener {

    public final int mode;
    public final CalcsActivity activity;

    public CalcsToggleListener(CalcsActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                activity.hideInactive = !activity.hideInactive;
                String key = "calcs.hideInactive";
                String prefsName = "dashforge";
                Context context = activity;
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, activity.hideInactive).apply();
                activity.applyFilters();
                activity.updateToggles();
                break;
            }
            default: {
                boolean toggled = !activity.showSelectedOnly;
                if (activity.showSelectedOnly || activity.selectedCalc != null)
                {
                    activity.showSelectedOnly = toggled;
                    activity.applyFilters();
                    activity.updateToggles();
                }
            }
        }


    }
}
