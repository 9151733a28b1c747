/*
 * Builds the lap timer screen and keeps it in step with the shared LapTimer2 instance and the
 * latest LocationState fix. onCreate lays out the views and picks the track to show. onResume
 * starts location updates, the g-force sensor and the GPS stream reader, adds updateListener to
 * the timer's listeners and posts refreshTask3 on the main-thread handler; onPause removes or
 * stops each of these before calling super. Static helpers start or stop timing, offer track
 * choices and drop start, sector or finish lines at the current position, saving tracks through
 * LapStorage and DashPrefs. updateViews takes one EcuSnapshot per call and rebuilds the lap list
 * only when the number of completed laps changes.
 */
package cc.mibevo.dashforge;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.Event;
import unnamed.SessionStats;
import unnamed.LocationDispatcher;
import unnamed.SampleBuffer;
import unnamed.DashPrefs;
import unnamed.LapTracker;
import unnamed.LapTimerTask;
import unnamed.DiagnosticLog;
import unnamed.GpsStreamReader;
import unnamed.LapTimerClickListener;
import unnamed.PrefToggleClickListener;
import unnamed.TimedRunnable;
import unnamed.EcuLink;
import unnamed.TuneUtil;
import unnamed.RunnableClickListener;
import unnamed.SyncUtil;
import unnamed.GeoSegment;
import unnamed.EcuConnection;
import unnamed.GForceSensor;
import unnamed.Track;
import unnamed.DialogButtonListener;
import unnamed.ForgeBaseActivity;
import unnamed.LapStorage;
import unnamed.SubscriptionManager;
import unnamed.LocationState;
import unnamed.BackgroundTask7;
import unnamed.EcuSnapshot;
import unnamed.PermissionHelper;
import unnamed.LapTimer2;

/**
 * 랩 타이머의 상태/실시간 표시를 조립하는 화면이다.
 */
public class LapTimerActivity extends ForgeBaseActivity {
    /**
     * Zero, used as the width of weighted buttons in addButton and as the code passed to their
     * click listener.
     */
    public static final int NONE = 0;

    public TextView statusLine;
    public TextView stateView;
    public TextView lapTimeView;
    public TextView deltaView;
    public TextView distanceView;
    public TextView statsView;
    public TextView messageView;
    public LinearLayout lapListLayout;
    public Button primaryButton;
    public Button lapLogButton;
    public Button gpsStatusButton;

    /** 현재 선택된 트랙. */
    public Track currentTrack;
    /**
     * Bound to the main looper so posted refresh work runs on the UI thread, where the views may
     * be touched.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Starts at -1, which no real count can equal, so the next updateViews always rebuilds the lap
     * list; applyTrack resets it for the same reason.
     */
    public int lastLapCount = -1;

    /** 위치 업데이트 요청 결과가 3 이었는지. */
    public boolean locationUnavailable;
    /** 선택된 트랙이 없을 때 보여 줄 가까운 트랙. */
    public Track nearestTrack;
    /**
     * elapsedRealtime of the last nearest-track search, used to run that search at most once every
     * 3000 ms while no track is selected.
     */
    public long lastTrackSearchTime;
    /**
     * Starts at 0 and every colour updateViews picks is nonzero, so the first call always sets the
     * state background; later calls rebuild it only when the colour changes.
     */
    public int lastBackgroundColor;
    /**
     * Set before a track-list fetch thread is started in toggleTimer, so repeated taps do not
     * start more fetches while it stays true.
     */
    public boolean trackListLoading;
    /**
     * Passed to PermissionHelper.startLocationUpdates in onResume and to stopLocationUpdates in
     * onPause, so the same object must be used for both calls.
     */
    public final LocationDispatcher sessionCallback = new LocationDispatcher(3, this);
    /**
     * Added to the timer's listeners in onResume only if absent, to avoid duplicates, and removed
     * in onPause.
     */
    public final LapTimerTask updateListener = new LapTimerTask(this, 5);
    /**
     * Posted to the handler in onResume and removed in onPause, so nothing queued by it stays
     * posted while the screen is paused.
     */
    public final LapTimerTask refreshTask3 = new LapTimerTask(this, 6);

    /**
     * Builds the text for one completed lap: a header line, split times when there is more than
     * one, and with showDiagnostics the engine data from lap.owner. Each split is the gap between
     * consecutive sample timestamps, plus a last one up to lap.lastTime.
     */
    public static String buildLapSummary(Context context, SampleBuffer lap, boolean showDiagnostics) {
        StringBuilder builder = new StringBuilder();
        builder.append(TuneUtil.formatText(context, 1733, lap.count,
                LapTracker.formatLapTime(lap.lastTime), lap.dirty ? TuneUtil.getStringOrFallback(context, 1734) : ""));
        long previousTimestamp = 0;
        ArrayList samples = lap.samples;
        int sampleCount = samples.size();
        // One slot per sample, plus one more when the lap has a final time; for example samples
        // 30000 and 65000 with lastTime 100000 give splits 30000, 35000 and 35000.
        long[] sectorTimes = new long[sampleCount + (lap.lastTime > 0 ? 1 : 0)];
        for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {
            long timestamp = (Long)samples.get(sampleIndex);
            // A negative timestamp marks an unknown point, so the split into it and the split
            // after it both become -1, because previousTimestamp is then negative.
            sectorTimes[sampleIndex] = (timestamp < 0 || previousTimestamp < 0 ? -1L : timestamp - previousTimestamp);
            previousTimestamp = timestamp;
        }
        if (lap.lastTime > 0)
            sectorTimes[sampleCount] = (previousTimestamp >= 0 ? lap.lastTime - previousTimestamp : -1);
        // A single split would only repeat the lap time, so splits are listed only when there are
        // two or more.
        if (sectorTimes.length > 1) {
            builder.append(TuneUtil.getStringOrFallback(context, 1735));
            for (long sectorTime : sectorTimes)
                builder.append(' ').append(LapTracker.formatLapTime(sectorTime));
        }
        SessionStats stats = lap.owner;
        if (showDiagnostics && stats != null) {
            if (stats.elapsedTime > 0 || stats.distance > 0)
                builder.append(TuneUtil.formatText(context, 1736, stats.distance, stats.fuelUsed, stats.elapsedTime, lap.lastTime > 0 ? Math.round(stats.lastSampleTime * 100.0 / lap.lastTime) : 0));
            if (!Double.isNaN(stats.minLean))
                builder.append(String.format(Locale.US, "\n  AFR %.1f–%.1f%s", stats.minLean, stats.maxLean,
                        stats.leanDuration > 0 ? TuneUtil.formatText(context, 1737, stats.leanDuration / 1000.0) : ""));
            StringBuilder health = new StringBuilder();
            if (!Double.isNaN(stats.maxCoolantTemp))
                health.append(TuneUtil.formatText(context, 1738, stats.maxCoolantTemp));
            if (!Double.isNaN(stats.maxIntakeTemp))
                health.append(String.format(Locale.US, "  IAT %.0f °C", stats.maxIntakeTemp));
            // Oil temperature is shown only above 5, so readings at or below that are left out.
            if (!Double.isNaN(stats.maxOilTemp) && stats.maxOilTemp > 5)
                health.append(TuneUtil.formatText(context, 1739, stats.maxOilTemp));
            if (!Double.isNaN(stats.minOilPressure))
                health.append(TuneUtil.formatText(context, 1740, stats.minOilPressure));
            if (health.length() > 0)
                builder.append("\n ").append(health);
            int leanEvents = 0;
            int oilEvents = 0;
            ArrayList notes = stats.events;
            int noteCount = notes.size();
            // Counts the session events by their type string; types other than "lean" and "oil"
            // are ignored.
            for (int index = 0; index < noteCount; index++) {
                Event note = (Event)notes.get(index);
                if ("lean".equals(note.type))
                    leanEvents++;
                else if ("oil".equals(note.type))
                    oilEvents++;
            }
            // The comma is added only when both counts are nonzero, so a single kind of event
            // prints without a separator.
            if (leanEvents + oilEvents > 0)
                builder.append(TuneUtil.getStringOrFallback(context, 1741))
                        .append(leanEvents > 0 ? TuneUtil.formatText(context, 1742, leanEvents) : "")
                        .append(((leanEvents > 0) && (oilEvents > 0)) ? ", " : "")
                        .append(oilEvents > 0 ? TuneUtil.formatPlural(context, 1743, oilEvents, oilEvents) : "");
        }
        return builder.toString();
    }

    /**
     * If timing is running and any listed track has the timed track's id, only a toast is shown
     * and no dialog opens. Otherwise the dialog carries a checkbox, and the positive button passes
     * the checkbox and the whole list to DialogButtonListener.
     */
    public static void showTrackPicker(LapTimerActivity activity, List list) {
        LapTimer2 timer = LapTimer2.instance;
        // 측정 중인 트랙이 목록에 있으면 알려만 준다.
        if (timer.isActive() && timer.currentTrack() != null) {
            for (Track track : (List<Track>) list) {
                if (track.id.equals(timer.currentTrack().id)) {
                    activity.showLongToast(TuneUtil.formatText(activity, 1704, track.name));
                    return;
                }
            }
        }
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setText(TuneUtil.getStringOrFallback(activity, 1705));
        checkBox.setTextColor(0xFFCED4DA);
        LinearLayout layout = new LinearLayout(activity);
        layout.setPadding(activity.dp(20), activity.dp(4), activity.dp(20), 0);
        layout.addView(checkBox);
        // With one track the title uses its name; with more it uses the count of tracks.
        String title = list.size() == 1 ? ((Track) list.get(0)).name
                : TuneUtil.formatText(activity, 1706, list.size());
        boolean premium = SubscriptionManager.isActive(activity);
        new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.formatText(activity, 1707, title))
                .setMessage(TuneUtil.getStringOrFallback(activity, premium ? 1708 : 1709))
                .setView(layout)
                .setPositiveButton(TuneUtil.getStringOrFallback(activity, 1710),
                        new DialogButtonListener(activity, checkBox, list, 12))
                .setNegativeButton(TuneUtil.getStringOrFallback(activity, 11), null)
                .show();
    }

    /**
     * Stops with a confirmation when timing is running. Otherwise it picks a track, giving the
     * nearest one priority when a recent fix exists, fetches the track list once if none is found
     * and a subscription is active, shows a dialog if still none, and finally stores the track and
     * starts it through applyTrack.
     */
    public static void toggleTimer(LapTimerActivity activity) {
        LapTimer2 timer = LapTimer2.instance;
        // 측정 중이면 중지를 확인받는다.
        if (timer.isActive()) {
            activity.showConfirmWithCancel(TuneUtil.getStringOrFallback(activity, 1663),
                    TuneUtil.getStringOrFallback(activity, 1664),
                    TuneUtil.getStringOrFallback(activity, 1665),
                    new BackgroundTask7(5, activity, timer));
            return;
        }
        boolean hasFix = LocationState.hasRecentFix();
        Track track = activity.currentTrack;
        if (hasFix) {
            // The selected track's id is stored before the nearest search runs; the variable is
            // then replaced by the search result, which can be null even when a track was
            // selected.
            if (track != null)
                DashPrefs.setLapTrack(activity, track.id);
            track = LapTimer2.findNearestLap(activity);
            if (track != null) {
                Track current = activity.currentTrack;
                if (current == null || !track.id.equals(current.id))
                    activity.showToast(TuneUtil.formatText(activity, 1674, track.name));
            }
        }
        // 가까운 트랙이 없으면 한 번만 목록을 받아 온다.
        if (track == null && LocationState.hasRecentFix() && SubscriptionManager.isActive(activity)
                && !activity.trackListLoading) {
            activity.trackListLoading = true;
            activity.showToast(TuneUtil.getStringOrFallback(activity, 1667));
            // The fetch runs on its own thread with the fix position at the time of the tap; the
            // return means timing is not started by this tap.
            new Thread(new TimedRunnable(activity, LocationState.latitude, LocationState.longitude, 0), "track-list").start();
            return;
        }
        if (track == null) {
            new AlertDialog.Builder(activity)
                    .setTitle(TuneUtil.getStringOrFallback(activity, 1669))
                    .setMessage(TuneUtil.getStringOrFallback(activity, 1670))
                    .setPositiveButton(TuneUtil.getStringOrFallback(activity, 10), null)
                    .show();
            return;
        }
        activity.currentTrack = track;
        DashPrefs.setLapTrack(activity, track.id);
        activity.applyTrack(track);
    }

    /**
     * mode 0 drops a start line, 1 a sector line and any other value a finish line, each built
     * across the direction of travel at the current fix. While timing runs, only sector lines on
     * the timed track are accepted.
     */
    public static void dropLine(final LapTimerActivity activity, int mode) {
        final LapTimer2 timer = LapTimer2.instance;
        // 측정 중에는 측정 중인 트랙의 섹터만 놓을 수 있다.
        if (timer.isActive()) {
            if (mode != 1 || timer.currentTrack() == null) {
                activity.showLongToast(TuneUtil.getStringOrFallback(activity, 1675));
                return;
            }
            activity.currentTrack = timer.currentTrack();
        }
        if (!LocationState.hasRecentFix()) {
            activity.showLongToast(TuneUtil.getStringOrFallback(activity, 1676));
            return;
        }
        // 두 속도 중 높은 쪽을 쓴다.
        double speed = LocationState.speed, historySpeed = LocationState.speedFromHistory();
        if (!Double.isNaN(speed)) {
            if (!Double.isNaN(historySpeed))
                speed = Math.max(speed, historySpeed);
        } else {
            speed = historySpeed;
        }
        // 계산된 방위가 3초 안의 것이면 그것을, 아니면 GPS 방위를 쓴다.
        double heading = (Double.isNaN(LocationState.derivedBearing) || (LocationState.fixTimeMs - LocationState.bearingTimeMs) > 3000)
                ? LocationState.bearing : LocationState.derivedBearing;
        // Below 3.0 m/s, or without a heading, the direction of travel is not reliable enough to
        // set the line's angle, so nothing is dropped and the values are logged.
        if (Double.isNaN(speed) || (speed < 3.0)
                || Double.isNaN(heading)) {
            DiagnosticLog.log("LAP", String.format(Locale.US,
                    "line not dropped: moving %.1f m/s (GPS's own %.1f, by position %.1f), heading %.0f",
                    speed, LocationState.speed, LocationState.speedFromHistory(), heading));
            activity.showLongToast(TuneUtil.getStringOrFallback(activity, 1677));
            return;
        }
        // 현재 위치를 중심으로 폭 30m 의 수직 선을 만든다
        double lat = LocationState.latitude;
        double lon = LocationState.longitude;
        // Turning the heading by 90 degrees makes the line cross the path. For heading 90 (east),
        // heading2 is 0, so c1 is 15 and c2 is 0, and the ends lie 15 m north and 15 m south of
        // the fix.
        double heading2 = Math.toRadians(heading - 90);
        double c1 = 15.0 * Math.cos(heading2);
        double c2 = 15.0 * Math.sin(heading2);
        // Metres per degree of longitude at this latitude; 111320 m per degree is used for
        // latitude, so dividing the metre offsets by these turns them into degree offsets.
        double c3 = Math.cos(Math.toRadians(lat)) * 111320.0;

        GeoSegment line = new GeoSegment(lat + c1 / 111320.0, lon + c2 / c3,
                lat - c1 / 111320.0, lon - c2 / c3, heading);

        // 트랙의 출발선이 2 km 밖이면 다른 곳으로 본다.
        if (activity.currentTrack != null && activity.currentTrack.start != null
                && (LapTracker.haversineDistance(LocationState.latitude, LocationState.longitude,
                activity.currentTrack.start.centerLat(), activity.currentTrack.start.centerLng()) > 2000)) {
            // For sector and finish lines, being more than 2000 m from the start line is an error;
            // for a start line, currentTrack is cleared so that a new track is created here.
            if (mode != 0) {
                activity.showLongToast(TuneUtil.formatText(activity, 1678, activity.currentTrack.name));
                return;
            }
            activity.currentTrack = null;
        }

        if (mode == 0) {
            // 출발선: 트랙이 없으면 기본 이름의 새 트랙을 만든다
            boolean replacing = activity.currentTrack != null && activity.currentTrack.start != null;
            if (replacing) {
                // 출발선이 바뀌면 저장된 베스트 랩을 지운다.
                LapStorage.deleteBestLap(activity, activity.currentTrack.id);
                activity.showLongToast(TuneUtil.formatText(activity, 1679, activity.currentTrack.name));
            }
            if (activity.currentTrack == null) {
                activity.currentTrack = new Track();
                activity.currentTrack.id = LapStorage.newId();
                activity.currentTrack.name = "Track " + new SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(new Date());
            }
            activity.currentTrack.start = line;
            LapStorage.saveTrack(activity, activity.currentTrack);
            DashPrefs.setLapTrack(activity, activity.currentTrack.id);
            activity.applyTrack(activity.currentTrack);
            // 기록 세션이 있으면 선이 놓인 곳에서 랩을 시작한다.
            LapTracker session = timer.session;
            if (session != null && LocationState.hasRecentFix()) {
                long time = LocationState.fixTimeMs;
                double latitude = LocationState.latitude;
                double longitude = LocationState.longitude;
                float speedValue = (float)LocationState.speed;
                // Only when the session has no start sample and no samples yet is a first lap
                // seeded at the fix, with count taken from sampleWindow, which is then
                // incremented.
                if (session.startSample == null && session.samples.isEmpty()) {
                    session.lapActive = true;
                    session.lapStartTime = time;
                    session.distanceSum = latitude;
                    session.speedSum = longitude;
                    session.lastSpeed = speedValue;
                    session.timeOffset = time;
                    session.startSample = new SampleBuffer();
                    session.startSample.count = session.sampleWindow++;
                    session.startSample.startTime = time;
                    session.startSample.append(0, 0, latitude, longitude, speedValue, session.sink == null ? null : session.sink.sample());
                    session.samples.add(session.startSample);
                    session.sampleCount = 0;
                    session.lastDistanceStamp = time;
                }
                SampleBuffer startSample = session.startSample;
                // When a start sample exists, the timer's clock and status message are reset and
                // the listeners are notified, so the lap counts from this moment.
                if (startSample != null) {
                    if (startSample.owner == null)
                        startSample.owner = new SessionStats();
                    timer.startRealtime = SystemClock.elapsedRealtime();
                    timer.active = false;
                    timer.statusText = TuneUtil.formatText(timer.appContext, 2047, new Object[] {startSample.count});
                    timer.statusTime = SystemClock.elapsedRealtime();
                    DiagnosticLog.log("LAP", "lap " + startSample.count + " started where the line was dropped");
                    timer.notifyListeners();
                }
            }
            // The toast differs depending on whether an existing start line was replaced or a new
            // one was set.
            activity.showLongToast(TuneUtil.formatText(activity, replacing ? 1683 : 1682, activity.currentTrack.name));
        } else {
            // 섹터 또는 결승선
            if ((activity.currentTrack == null) || (activity.currentTrack.start == null)) {
                activity.showLongToast(TuneUtil.getStringOrFallback(activity, 1684));
                return;
            }
            if (mode == 1) {
                // At most 8 sector lines are kept per track.
                if (activity.currentTrack.sectors.size() >= 8) {
                    activity.showLongToast(TuneUtil.formatText(activity, 1685, 8));
                    return;
                }
                activity.currentTrack.sectors.add(line);
                activity.showToast(TuneUtil.formatText(activity, 1686, activity.currentTrack.sectors.size()));
            } else {
                // The stored best lap is deleted only when an existing finish line is replaced,
                // not when the first one is set.
                if (activity.currentTrack.finish != null)
                    LapStorage.deleteBestLap(activity, activity.currentTrack.id);
                activity.currentTrack.finish = line;
                activity.showToast(TuneUtil.formatText(activity, 1687, activity.currentTrack.name));
            }
            LapStorage.saveTrack(activity, activity.currentTrack);
            DashPrefs.setLapTrack(activity, activity.currentTrack.id);
            activity.updateViews();
        }
    }

    /**
     * Below 1000 it shows whole metres, otherwise kilometres with one decimal; for example 850
     * gives "850 m" and 1234 gives "1.2 km".
     */
    public static String formatDistance(double value) {
        if (value < 1000.0)
            return String.format(Locale.US, "%.0f m", value);
        return String.format(Locale.US, "%.1f km", value / 1000.0);
    }

    public final Button addButton(LinearLayout parent, Runnable action, String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setMinHeight(dp(48));
        button.setMinimumHeight(dp(48));
        // A zero width with weight 1.0 makes the buttons in one row share its width equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(NONE, -2, 1.0f);
        params.rightMargin = dp(6);
        params.topMargin = dp(6);
        button.setLayoutParams(params);
        button.setOnClickListener(new RunnableClickListener(NONE, action));
        parent.addView(button);
        return button;
    }

    public final TextView addTextView(LinearLayout parent, float textSize, int color) {
        TextView view = new TextView(this);
        view.setTextSize(textSize);
        view.setTextColor(color);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        // Gravity value 1 centres the text horizontally; the view fills the parent's width.
        view.setGravity(1);
        view.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        parent.addView(view);
        return view;
    }

    /** 이 화면의 기능 식별자. */
    @Override
    public final DashFeature getExtraConfig() {
        return DashFeature.LAP_TIMER;
    }

    /**
     * 기록 화면을 조립한다.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns when the base class has already begun finishing the activity, so no views are
        // built.
        if (isFinishing()) return;
        // 트랙 위에 서 있는 동안에도 화면은 켜져 있어야 한다.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        LinearLayout page = createScrollContent();

        // ---- 상단: 트랙 · GPS · G 요약 한 줄 ----
        statusLine = addText(page, "", 13, 0xFF9AA0A6);

        // ---- 대기 상태 / 측정 중 상태 ----
        stateView = addText(page, "", 19, 0xFFE8EAED);
        stateView.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams stateParams = new LinearLayout.LayoutParams(-1, -2);
        stateParams.topMargin = dp(6);
        stateParams.bottomMargin = dp(6);
        stateView.setLayoutParams(stateParams);

        // ---- 현재 랩 타이머 ----
        lapTimeView = addTextView(page, 64, 0xFFE8EAED);
        deltaView = addTextView(page, 44, 0xFF9AA0A6);
        distanceView = addText(page, "", 18, 0xFFCED4DA);
        statsView = addText(page, "", 16, 0xFFCED4DA);
        statsView.setTypeface(Typeface.MONOSPACE);
        messageView = addText(page, "", 16, 0xFFFFC107);

        LinearLayout row1 = addRow(page);
        primaryButton = addButton(row1, new LapTimerTask(this, 7),
                TuneUtil.getStringOrFallback(this, 1626));
        addButton(row1, new LapTimerTask(this, 8),
                TuneUtil.getStringOrFallback(this, 1628));
        lapLogButton = addFullButton(page, "");
        lapLogButton.setOnClickListener(new LapTimerClickListener(this, 1));
        lapLogButton.setText(TuneUtil.getStringOrFallback(this, DashPrefs.dashPrefs(this).getBoolean("lapLog", false)
                ? 1661 : 1662));
        Button dashButton = addFullButton(page, "");
        dashButton.setOnClickListener(new PrefToggleClickListener(this, dashButton, 1));
        dashButton.setText(TuneUtil.getStringOrFallback(this, DashPrefs.dashPrefs(this).getBoolean("lapDashBtn", false)
                ? 1659 : 1660));

        LinearLayout row2 = addRow(page);
        addButton(row2, new LapTimerTask(this, 9),
                TuneUtil.getStringOrFallback(this, 1630));
        addButton(row2, new LapTimerTask(this, 10),
                TuneUtil.getStringOrFallback(this, 1631));

        LinearLayout row3 = addRow(page);
        addButton(row3, new LapTimerTask(this, 0),
                TuneUtil.getStringOrFallback(this, 1632));
        addButton(row3, new LapTimerTask(this, 1),
                TuneUtil.getStringOrFallback(this, 1633));
        LinearLayout row4 = addRow(page);
        addButton(row4, new LapTimerTask(this, 2), TuneUtil.getStringOrFallback(this, 1634));

        // ---- GPS 연결 ----
        gpsStatusButton = addFullButton(page, "");
        gpsStatusButton.setOnClickListener(new LapTimerClickListener(this, 0));
        // 위치 기록 토글
        Button mapButton = addFullButton(page, "");
        mapButton.setOnClickListener(new PrefToggleClickListener(this, mapButton, 0));
        mapButton.setText(TuneUtil.getStringOrFallback(this, DashPrefs.dashPrefs(this).getBoolean("logPosition", false)
                ? 1638 : 1639));

        // ---- 완료된 랩 목록 ----
        addText(page, TuneUtil.getStringOrFallback(this, 1635), 12, 0xFF6EA0FF);
        lapListLayout = new LinearLayout(this);
        lapListLayout.setOrientation(LinearLayout.VERTICAL);
        page.addView(lapListLayout);

        addNote(page, TuneUtil.getStringOrFallback(this, 1636));

        // 측정 중이면 그 트랙을, 아니면 마지막으로 쓴 트랙을 불러온다.
        LapTimer2 timer = LapTimer2.instance;
        // During timing the screen follows the timed track; otherwise it loads the id stored under
        // "lapTrack", with an empty string when none is stored.
        currentTrack = timer.isActive() ? timer.currentTrack()
                : LapStorage.loadTrack(this, DashPrefs.dashPrefs(this).getString("lapTrack", ""));
    }

    @Override
    public final void onPause() {
        handler.removeCallbacks(refreshTask3);
        LapTimer2 timer = LapTimer2.instance;
        LapTimerTask updateListener = this.updateListener;
        timer.listeners.remove(updateListener);
        PermissionHelper.stopLocationUpdates(this, this.sessionCallback);
        GForceSensor.unregister();
        GpsStreamReader.release();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Result 1 shows a toast, and result 3 is kept in locationUnavailable for the GPS part of
        // the status line.
        int permission = PermissionHelper.startLocationUpdates(this, sessionCallback, 0L);
        if (permission == 1)
            showLongToast(TuneUtil.getStringOrFallback(this, 1640));
        locationUnavailable = (permission == 3);
        GForceSensor.register(this);
        GpsStreamReader.start(this);

        LapTimer2 timer = LapTimer2.instance;
        LapTimerTask updateListener = this.updateListener;
        if (!timer.listeners.contains(updateListener))
            timer.listeners.add(updateListener);
        // 조건이 맞으면 주변 트랙 목록을 백그라운드에서 받아 온다.
        if (SubscriptionManager.isActive(this) && LocationState.hasRecentFix()
                && (!SyncUtil.isExpired()
                        || (System.currentTimeMillis() - getSharedPreferences("dashforge", Context.MODE_PRIVATE).getLong("trackListWall", 0)) >= 86400000)) {
            long now = System.currentTimeMillis();
            // The time is stored before the thread starts, so a resume right afterwards does not
            // pass the 24-hour check again.
            getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putLong("trackListWall", now).apply();
            new Thread(new TimedRunnable(this, LocationState.latitude, LocationState.longitude, 1), "track-list").start();
        }
        handler.post(refreshTask3);
    }

    /** 선택된 트랙을 백그라운드 LapTimer2 에 알려 측정을 시작한다. */
    public final void applyTrack(Track track) {
        LapTimer2 timer = LapTimer2.instance;
        boolean logEnabled = getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("lapLog", false);
        if (!timer.start(this, track, logEnabled))
            return;
        if (logEnabled && !EcuLink.getInstance().datalog.running)
            showLongToast(EcuConnection.isConnected() || SystemClock.elapsedRealtime() - timer.lastEcuTime < 3000
                    ? TuneUtil.getStringOrFallback(this, 1671)
                    : TuneUtil.getStringOrFallback(this, 1672));
        else if (logEnabled && timer.datalogRunning)
            showToast(TuneUtil.getStringOrFallback(this, 1673));
        lastLapCount = -1;
        updateViews();
    }

    public final LinearLayout addRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        parent.addView(row);
        return row;
    }

    /**
     * Reads one snapshot from the timer and fills every view from it and from LocationState,
     * GForceSensor and GpsStreamReader. The state text, background and lap list are reset only
     * when their value changes.
     */
    public final void updateViews() {
        LapTimer2 timer = LapTimer2.instance;
        boolean metric = InstallIds.isDiagnosticsEnabled(this);
        EcuSnapshot session = timer.buildSample(SystemClock.elapsedRealtime(), metric);

        // 외부 GPS 상태
        if (gpsStatusButton != null)
            gpsStatusButton.setText(DashPrefs.dashPrefs(this).getString("extGps", "").isEmpty()
                    ? TuneUtil.getStringOrFallback(this, 1688)
                    : TuneUtil.formatText(this, 1689, getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("extGpsName", ""),
                    GpsStreamReader.lastSentence.isEmpty() ? "" : " · " + GpsStreamReader.lastSentence,
                    GpsStreamReader.speed > 0 ? String.format(Locale.US, " · %.0f Hz", GpsStreamReader.speed) : ""));

        // 상단 한 줄: 트랙 · GPS · G
        String gpsText;
        if (LocationState.hasRecentFix()) {
            String mock = LocationState.fromExternal ? TuneUtil.getStringOrFallback(this, 1745) : "";
            long now = SystemClock.elapsedRealtime();
            // Counts the fixes received in the last 2000 ms across the 64 stored times, under the
            // array's own lock; dividing by 2.0 gives a rate, for example 20 fixes give 10 Hz.
            int recentFixes = 0;
            long[] receiveTimes = LocationState.fixReceiveTimes;
            synchronized (receiveTimes) {
                for (int index = 0; index < 64; index++) {
                    long receiveTime = receiveTimes[index];
                    if ((receiveTime > 0) && (now - receiveTime) <= 2000)
                        recentFixes++;
                }
            }
            double hertz = recentFixes / 2.0;
            String accuracyText = Double.isNaN(LocationState.accuracy) ? ""
                    : String.format(Locale.US, " ±%.0f m", LocationState.accuracy);
            gpsText = TuneUtil.formatText(this, 1744, mock, hertz, accuracyText);
        } else {
            gpsText = TuneUtil.getStringOrFallback(this, locationUnavailable ? 1974 : 1746);
        }
        String gText;
        if (!GForceSensor.hasFreshGForce())
            gText = TuneUtil.getStringOrFallback(this, 1747);
        else {
            GForceSensor sensor = GForceSensor.INSTANCE;
            if ((sensor.forwardWorld == null) && !sensor.isHudActive()) {
                gText = TuneUtil.getStringOrFallback(this, 1750);
            } else {
                gText = TuneUtil.formatText(this, 1748, sensor.getForwardG(), sensor.getLateralG())
                        + (sensor.isHudActive() ? TuneUtil.getStringOrFallback(this, 1749) : "");
            }
        }
        String trackText = (currentTrack == null) ? TuneUtil.getStringOrFallback(this, 1751)
                : currentTrack.name
                + (currentTrack.hasNoFinish() ? "" : TuneUtil.getStringOrFallback(this, 1752))
                + (currentTrack.sectors.isEmpty() ? "" : TuneUtil.formatText(this, 1697, currentTrack.sectors.size() + 1));
        statusLine.setText(trackText + "   ·   " + gpsText + "   ·   " + gText);

        // 가동 중이면 출발선 방향과 거리, 대기 중이면 가까운 트랙과의 거리.
        String stateText;
        int backgroundColor;
        int stateColor;
        boolean hasFresh = LocationState.hasRecentFix();
        if (timer.isActive()) {
            Track activeTrack = timer.currentTrack();
            // Distance to the start line is NaN without a recent fix or without a track, and that
            // NaN picks the other message below.
            double gateDistance = (activeTrack == null || !hasFresh) ? Double.NaN :
                    LapTracker.haversineDistance(LocationState.latitude, LocationState.longitude,
                            activeTrack.start.centerLat(), activeTrack.start.centerLng());
            if (session.lapNumber <= 0) {
                String trackName = activeTrack != null ? activeTrack.name : TuneUtil.getStringOrFallback(this, 1649);
                String direction;
                if (activeTrack != null) {
                    // 출발선 방위를 8방위 이름으로 바꾼다
                    int[] directionIds = {1641, 1642, 1643, 1644, 1645, 1646, 1647, 1648};
                    // Turns the start line's bearing into one of eight names: -30 becomes 330, 330
                    // / 45 rounds to 7, and 350 rounds to 8, which % 8 wraps to 0.
                    double bearing = activeTrack.start.bearing % 360.0;
                    direction = TuneUtil.getStringOrFallback(this,
                            directionIds[(int) Math.round((bearing < 0.0 ? bearing + 360.0 : bearing) / 45.0) % 8]);
                } else {
                    direction = "—";
                }
                stateText = TuneUtil.formatText(this, 1650, trackName, direction,
                        Double.isNaN(gateDistance) ? TuneUtil.getStringOrFallback(this, 1651) : TuneUtil.formatText(this, 1652, formatDistance(gateDistance)),
                        (!Double.isNaN(gateDistance) && gateDistance > 400) ? TuneUtil.getStringOrFallback(this, 1653) : "");
                stateColor = 0xFFFFD23F;
                backgroundColor = 0xFF3A2F05;
            } else {
                stateText = TuneUtil.formatText(this, 1654,
                        activeTrack != null ? activeTrack.name : TuneUtil.getStringOrFallback(this, 1649),
                        session.lapNumber);
                stateColor = 0xFF3DDC84;
                backgroundColor = 0xFF0E2E1C;
            }
        } else {
            long now = SystemClock.elapsedRealtime();
            Track lastLap = currentTrack;
            // Without a selected track, the nearest stored track is shown instead; the search is
            // limited to once every 3000 ms and its last result is reused in between.
            if (lastLap == null) {
                // 가까운 트랙 탐색은 3초에 한 번만 한다.
                if (now - lastTrackSearchTime > 3000) {
                    lastTrackSearchTime = now;
                    nearestTrack = LapTimer2.findNearestLap(this);
                }
                lastLap = nearestTrack;
            }
            double gateDistance = (lastLap == null || !hasFresh) ? Double.NaN :
                    LapTracker.haversineDistance(LocationState.latitude, LocationState.longitude,
                            lastLap.start.centerLat(), lastLap.start.centerLng());
            if ((lastLap != null) && lastLap.start != null
                    && (Double.isNaN(gateDistance) || gateDistance < 3000) /* 3 km 안쪽만 추천 */) {
                stateText = TuneUtil.formatText(this, 1656, lastLap.name,
                        (Double.isNaN(gateDistance) ? "" : TuneUtil.formatText(this, 1657, formatDistance(gateDistance))));
                backgroundColor = 0xFF1A2027;
                stateColor = 0xFFE8EAED;
            } else {
                stateText = TuneUtil.getStringOrFallback(this, 1658);
                backgroundColor = 0xFF1A2027;
                stateColor = 0xFFCED4DA;
            }
        }
        // 텍스트가 같으면 다시 설정하지 않는다.
        if (!stateText.contentEquals(stateView.getText()))
            stateView.setText(stateText);
        stateView.setTextColor(stateColor);
        if (backgroundColor != lastBackgroundColor) {
            lastBackgroundColor = backgroundColor;
            stateView.setBackground(buildButtonBackground(this, backgroundColor));
        }

        // 시작/중지 버튼
        primaryButton.setText(TuneUtil.getStringOrFallback(this, timer.isActive() ? 1627 : 1626));

        // 큰 랩 타이머
        lapTimeView.setText(session.lapElapsed >= 0 ? LapTracker.formatLapTime(session.lapElapsed)
                : timer.isActive() ? "--" : TuneUtil.getStringOrFallback(this, 1753));

        // 델타
        if (!Double.isNaN(session.delta)) {
            deltaView.setText(LapTracker.formatDelta(session.delta));
            // A delta of zero or less is shown in green, and a positive delta in red.
            deltaView.setTextColor((session.delta <= 0) ? 0xFF54D081 : 0xFFFF7A72);
        } else {
            deltaView.setText(metric ? " " : TuneUtil.getStringOrFallback(this, 1754));
            deltaView.setTextColor(0xFF6B7178);
        }

        distanceView.setText(!Double.isNaN(session.predictedLapTime)
                ? TuneUtil.formatText(this, 1755, LapTracker.formatLapTime(session.predictedLapTime)) : "");

        // 요약 통계
        String summary = TuneUtil.formatText(this, 1756,
                (session.lapNumber > 0 ? String.valueOf(session.lapNumber) : "-"),
                LapTracker.formatLapTime(session.pendingLapTime),
                LapTracker.formatLapTime(session.lastLapTime),
                (session.sampleCount >= 0 && currentTrack != null && !currentTrack.sectors.isEmpty())
                        ? TuneUtil.formatText(this, 1757, session.sampleCount + 1) : "");
        statsView.setText(summary);

        // 상태 메시지 — 8 초 후 사라진다
        boolean showMessage = !timer.statusText.isEmpty() && SystemClock.elapsedRealtime() - timer.statusTime < 8000;
        messageView.setText(showMessage ? timer.statusText : "");

        // 완료된 랩이 바뀌었으면 목록을 다시 그린다
        LapTracker session2 = timer.session;
        // Completed laps are the samples with a final time above 0; the list is rebuilt only when
        // this count differs from lastLapCount.
        int completedLapCount = 0;
        if (session2 != null) {
            ArrayList samples = session2.samples;
            int sampleCount = samples.size();
            for (int index = 0; index < sampleCount; index++) {
                if (((SampleBuffer)samples.get(index)).lastTime > 0)
                    completedLapCount++;
            }
        }
        if (completedLapCount != lastLapCount) {
            lastLapCount = completedLapCount;
            lapListLayout.removeAllViews();
            if (session2 != null) {
                // Iterates from the end, so the newest completed lap appears at the top and laps
                // marked dirty are drawn in green.
                for (int sampleIndex = session2.samples.size() - 1; sampleIndex >= 0; sampleIndex--) {
                    SampleBuffer lap = (SampleBuffer)session2.samples.get(sampleIndex);
                    if (lap.lastTime > 0)
                        addText(lapListLayout, buildLapSummary(this, lap, metric), 13,
                                lap.dirty ? 0xFF54D081 : 0xFFCED4DA).setTypeface(Typeface.MONOSPACE);
                }
            }
        }
    }

}
