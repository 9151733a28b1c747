package unnamed;

import android.widget.Toast;

import cc.mibevo.dashforge.NavActivity;

/**
 * The navigation screen's shared callback; index tells the user apart: 0 map drag, 1 map tap,
 * 2 street label, 3 the outside temperature, 4 the street looked up for a fix, 5 the settings sheet,
 * 6 the home search, 8 the relay, 9 screen gestures. A place found for index 6 becomes home, for
 * any other index the route's destination (NavGeoTask).
 */
public final class NavGestureListener implements ChartGestureListener, ValueCallback2 {
    public final NavActivity activity;
    public final int index;

    public NavGestureListener(NavActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    /** Looks the entered place up on a background thread; the result comes back to this listener. */
    public void sendFeedback(String text) {
        RequestHook client = DashForgeUtils.createMapProvider(activity);
        if (!client.isConnected()) {
            activity.showAccessDialog();
            return;
        }
        Toast.makeText(activity, TuneUtil.getStringOrFallback(activity, 733), Toast.LENGTH_SHORT).show();
        new Thread(new TaskRunnable(client, text, this, 21)).start();
    }

    // A double tap brings the map controls back for a while.
    @Override
    public void onPan(float x, float y) {
        activity.scheduleHideControls();
    }

    // A horizontal swipe either way leaves the map for the dashboard.
    @Override
    public void onFling() {
        activity.finishWithTransition();
    }

    @Override
    public void onZoom(float x) {
        activity.finishWithTransition();
    }

    @Override
    public void onReset() {
    }

    // A fetched outside temperature (NavGeoTask) goes to the screen.
    @Override
    public void onValue(double celsius) {
        activity.setTemperature(celsius);
    }
}
