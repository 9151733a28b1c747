package unnamed;

import android.content.DialogInterface;

import cc.mibevo.dashforge.LapTimerActivity;

import java.util.List;

/**
 * Item picks in the lap timer's lists. Action 0: the GPS source (item 0 is the phone's own GPS,
 * paired device i is item i + 1); 1: a saved track, which the timer starts on; 2: a stored
 * session, whose laps are then loaded and shown.
 */
public final class SessionPickListener implements DialogInterface.OnClickListener {
    public final LapTimerActivity activity;
    public final List items;
    public final int action;

    public SessionPickListener(LapTimerActivity activity, List items, int action) {
        this.activity = activity;
        this.items = items;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0: {
                String address = which <= 0 ? "" : ((String[]) items.get(which - 1))[1];
                DashPrefs.dashPrefs(activity).edit().putString("", address).apply();
                // A running session reconnects to the new source.
                GpsStreamReader.stop();
                if (LapTimer2.instance.isActive()) {
                    GpsStreamReader.release();
                    GpsStreamReader.start(activity);
                }
                activity.updateViews();
                return;
            }
            case 1: {
                Track track = (Track) items.get(which);
                activity.currentTrack = track;
                DashPrefs.setLapTrack(activity, track.id);
                activity.applyTrack(track);
                return;
            }
            default:
                new Thread(new BackgroundTask7(10, activity, items.get(which)), "lap-session").start();
        }
    }
}
