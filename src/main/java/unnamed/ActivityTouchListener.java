package unnamed;

import android.view.MotionEvent;
import android.view.View;

import cc.mibevo.dashforge.DashActivity;

/**
 * Shows the activity's controls when a touch goes down; never consumes the event.
 */
public final class ActivityTouchListener implements View.OnTouchListener {

    public final DashActivity activity;

    public ActivityTouchListener(DashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        if (event.getActionMasked() ==
                MotionEvent.ACTION_DOWN) {
            activity.showTopBar();
        }
        return false;
    }

}
