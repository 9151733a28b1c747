package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import cc.mibevo.dashforge.LapTimerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class LapTimerTask implements Runnable {
    
    public final int action;

    public final LapTimerActivity activity;

    public LapTimerTask(final LapTimerActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (this.action) {
            case 0: {
                final LapTimerActivity lapActivity = this.activity;
                final ArrayList<Track> list = LapStorage.listTracks(lapActivity);
                // With no stored tracks, only a toast is shown.
                if (list.isEmpty()) {
                    lapActivity.showLongToast(TuneUtil.getStringOrFallback(lapActivity, 1693));
                    return;
                }
                final String[] array = new String[list.size()];
                for (int j = 0; j < list.size(); ++j) {
                    final Track card = list.get(j);
                    // A distance is added only with a recent location fix. The haversine result is
                    // divided by 1000 and printed with one decimal, so 12345 becomes "  (12.3
                    // km)".
                    final String format = LocationState.hasRecentFix() ? String.format(Locale.US, "  (%.1f km)", LapTracker.haversineDistance(LocationState.latitude, LocationState.longitude, card.start.centerLat(), card.start.centerLng()) / 1000.0) : "";
                    String s;
                    if ("list".equals(card.source)) {
                        s = TuneUtil.getStringOrFallback(lapActivity, 1694);
                    }
                    else if ("submitted".equals(card.source)) {
                        s = TuneUtil.getStringOrFallback(lapActivity, 1695);
                    }
                    else {
                        s = "";
                    }
                    String text;
                    if (card.hasNoFinish()) {
                        text = "";
                    }
                    else {
                        text = TuneUtil.getStringOrFallback(lapActivity, 1696);
                    }
                    String string;
                    if (card.sectors.isEmpty()) {
                        string = "";
                    }
                    else {
                        // The label receives sectors.size() + 1, for example 3 for two entries.
                        string = TuneUtil.formatText(lapActivity, 1697, card.sectors.size() + 1);
                    }
                    // A check mark prefixes the entry whose id matches the current track.
                    array[j] = Utils.appendTwoTo(new StringBuilder().append((lapActivity.currentTrack != null && card.id.equals(lapActivity.currentTrack.id)) ? "✓ " : "").append(card.name).append(s).append(text), string, format);
                }
                // The same list backs the item listener and the neutral-button listener, so a
                // tapped index maps straight to its Track; the negative button only dismisses.
                new AlertDialog.Builder(lapActivity).setTitle(TuneUtil.getStringOrFallback(lapActivity, 1698)).setItems(array, new SessionPickListener(lapActivity, list, 1)).setNeutralButton(TuneUtil.getStringOrFallback(lapActivity, 1699), new DialogButtonListener(lapActivity, list, array, 10)).setNegativeButton(TuneUtil.getStringOrFallback(lapActivity, 1700), null).show();
                return;
            }
            case 1: {
                final LapTimerActivity activity = this.activity;
                new Thread(new LapTimerTask(activity, 4), "lap-sessions").start();
                return;
            }
            case 2: {
                final LapTimerActivity lapActivity = this.activity;
                new Thread(new LapTimerTask(lapActivity, 3), "lap-last").start();
                return;
            }
            case 3: {
                try {
                    // Blocks this background thread for up to 10 s on the executor task before
                    // reading the session id.
                    LapTimer2.executor.submit(new BackgroundTask6(4)).get(10L, TimeUnit.SECONDS);
                }
                catch (Exception ex) {
                    // goes on with whatever is already on disk
                }
                String sessionId = LapTimer2.instance.sessionId;
                // If there is no current session, or its .json.gz file is missing, the first
                // stored summary's title is used; with no summaries the id is null.
                if (sessionId == null || !new File(LapStorage.getSubDir(this.activity, "sessions"), sessionId.concat(".json.gz")).isFile()) {
                    final ArrayList list = LapStorage.listSessionSummaries(this.activity);
                    sessionId = !list.isEmpty() ? ((RouteInfo) list.get(0)).title : null;
                }
                this.activity.runOnUiThread(new BackgroundTask7(4, this, sessionId));
                return;
            }
            case 4: {
                final Activity activity2 = this.activity;
                activity2.runOnUiThread(new BackgroundTask7(8, this, LapStorage.listSessionSummaries(activity2)));
                return;
            }
            case 5: {
                final LapTimerActivity activity = this.activity;
                activity.updateViews();
                return;
            }
            case 6: {
                final LapTimerActivity lapActivity = this.activity;
                lapActivity.updateViews();
                // Re-posts itself, so the refresh repeats every 100 ms while it stays posted.
                lapActivity.handler.postDelayed(this, 100L);
                return;
            }
            case 7:
                LapTimerActivity.toggleTimer(activity);
                return;
            case 8:
                LapTimerActivity.dropLine(activity, 0);
                return;
            case 9:
                LapTimerActivity.dropLine(activity, 1);
                return;
            default:
                LapTimerActivity.dropLine(activity, 2);
                return;
        }
    }
}
