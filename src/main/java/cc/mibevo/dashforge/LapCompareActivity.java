/*
 * Compares two recorded laps, A and B, picked from a session list that a background thread named
 * lap-load fills after onCreate. A cursor given as a distance along the lap (cursorMeters, -1 when
 * unset) together with a time position drives the chart, graph and map views and a text readout.
 * refreshReadout repaints and rebuilds that text, throttled while playback runs; onPause stops
 * playback and drops the pending refresh task. buildReadout prints every logged column side by
 * side when lap A has a table, otherwise six fixed metrics from the sample nearest by distance.
 * Static helpers map values to colors, format numbers and search SampleBuffers by distance or
 * time.
 */
package cc.mibevo.dashforge;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.ActionTask2;
import unnamed.DialogClickHandler4;
import unnamed.ForgeBaseActivity;
import unnamed.LapCompareGraphView;
import unnamed.LapCompareView;
import unnamed.LapTracker;
import unnamed.MapTileRenderer;
import unnamed.MapTrackView;
import unnamed.SampleBuffer;
import unnamed.TableHandler;
import unnamed.TaskRunnable3;
import unnamed.TuneUtil;

public class LapCompareActivity extends ForgeBaseActivity {

    /**
     * One label id per tab; its length matches tabButtons, and selectedTab indexes both.
     */
    public static final int[] tabLabelIds = new int[]{2010, 2011, 2012, 2013};
    /**
     * Stop positions for colorForFraction, paired one-to-one with colors; both hold five entries
     * and the positions rise from 0 to 1.
     */
    public static final float[] fractions = new float[]{0.0f, 0.33f, 0.55f, 0.75f, 1.0f};
    public static final int[] colors = new int[]{-13931265, -15084603, -11739046, -11713, -50384};
    public String sessionId;
    public ArrayList sessions;
    public SampleBuffer lapA;
    public SampleBuffer lapB;
    public int state = 0;
    public int pendingMode = 1;
    /**
     * Bound to the main looper, so refreshTask2 and anything else posted here runs on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public double position;
    public boolean running;
    public long startTime;
    public long lastRefresh;
    public MapTrackView chartView;
    public TextView timeLabel;
    public TextView infoLabel;
    public Button lapButton;
    public TextView deltaLabel;
    public final TaskRunnable3 refreshTask2 = new TaskRunnable3(27, this);
    /**
     * Together with cachedDataB, identity keys for matchedRows; a change of either table makes
     * buildReadout rebuild the column mapping.
     */
    public TableHandler cachedDataA;
    public TableHandler cachedDataB;
    public int[] matchedRows;
    /**
     * -1 means no cursor is placed; buildReadout and refreshReadout then show prompt text instead
     * of values.
     */
    public float cursorMeters = -1.0f;
    public LapCompareView mapView;
    public LapCompareGraphView gaugeView;
    public int selectedTab = 1;
    public final Button[] tabButtons = new Button[4];

    /**
     * Piecewise-linear color ramp over the five stops. NaN or values up to 0 give the first color
     * and values from 1 up give the last. Example: 0.44 passes 0.33 but not 0.55, so it blends
     * colors 1 and 2 at t = (0.44 - 0.33) / 0.22 = 0.5. The loop always ends because any frac
     * below 1 is at most the last stop.
     */
    public static int colorForFraction(float frac) {
        int[] cs = colors;
        if (!(frac > 0.0f)) {
            return cs[0];
        }
        if (frac >= 1.0f) {
            return cs[4];
        }
        int i = 0;
        while (true) {
            float[] fs = fractions;
            if (frac > fs[i + 1]) {
                i++;
            } else {
                return MapTileRenderer.blendColor(cs[i], cs[i + 1],
                        Math.max(0.0f, Math.min(1.0f, (frac - fs[i]) / (fs[i + 1] - fs[i]))));
            }
        }
    }

    /**
     * NaN gets a fixed color; otherwise the base color is blended toward one of two colors chosen
     * by sign, by the magnitude capped at 1, so -0.25 moves a quarter of the way and anything past
     * ±1 moves fully.
     */
    public static int deltaColor(float delta) {
        if (Float.isNaN(delta)) {
            return -9537919;
        }
        float mag = Math.min(1.0f, Math.abs(delta));
        return MapTileRenderer.blendColor(-1643021, delta < 0.0f ? -50384 : -12856977,
                Math.max(0.0f, Math.min(1.0f, mag)));
    }

    /**
     * Precision shrinks as magnitude grows, judged on the absolute value: 3.14159 gives "3.14",
     * -12.34 gives "-12.3", 2500.7 gives "2501"; NaN gives "--".
     */
    public static String formatDelta(float v) {
        if (Float.isNaN(v)) return "--";
        float a = Math.abs(v);
        String fmt = a < 10 ? "%.2f" : (a < 1000 ? "%.1f" : "%.0f");
        return String.format(Locale.US, fmt, v);
    }

    /**
     * Column numbering used by the legacy readout: column 0 comes from extras, scaled so 10 m/s
     * reads 36, and column c above 0 reads channels[c - 1]. NaN passes through unchanged.
     */
    public static float valueAt(SampleBuffer buf, int col, int i) {
        // Column 0 is speed in m/s, shown in km/h
        if (col == 0) {
            if (Float.isNaN(buf.extras[i])) {
                return Float.NaN;
            } else {
                return buf.extras[i] * 3.6f;
            }
        }
        return buf.channels[col - 1][i];
    }

    /**
     * True as soon as one sample has both of its first two channels non-NaN; an empty buffer gives
     * false.
     */
    public static boolean hasGpsFix(SampleBuffer buf) {
        for (int i = 0; i < buf.size; i++) {
            if (!Float.isNaN(buf.channels[0][i]) && !Float.isNaN(buf.channels[1][i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binary search over values, which must be non-decreasing; returns -1 for an empty buffer and
     * 0 for a single sample. Ties go to the lower index. Example: values 0, 10, 20 with meters 14
     * narrow to lo 1, hi 2, and |10 - 14| <= |20 - 14| picks 1.
     */
    public static int findNearestIndex(SampleBuffer buf, float meters) {
        if (buf.size - 1 < 0) {
            return -1;
        }
        int lo = 0;
        int hi = buf.size - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (buf.values[mid] <= meters) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        if (Math.abs(buf.values[lo] - meters) <= Math.abs(buf.values[hi] - meters)) {
            return lo;
        }
        return hi;
    }

    /**
     * Linear interpolation of values against times, which must be non-decreasing; outside the time
     * range the end values are returned, and an empty buffer gives 0. Example: times 0 and 100
     * with values 0 and 50 at timeMs 40 give 20.
     */
    public static float interpolateValue(SampleBuffer buf, double timeMs) {
        float[] vs = buf.times;
        int n = buf.size;
        if (n == 0) {
            return 0.0f;
        }
        if (timeMs <= vs[0]) {
            return buf.values[0];
        }
        if (timeMs >= vs[n - 1]) {
            return buf.values[n - 1];
        }
        int lo = 0;
        int hi = n - 1;
        while (hi - lo > 1) {
            int mid = (lo + hi) >>> 1;
            if (vs[mid] <= timeMs) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // Equal neighbouring times would divide by zero, so the lower sample's value is used
        // instead.
        if (vs[hi] <= vs[lo]) {
            return buf.values[lo];
        }
        return (float) ((buf.values[lo])
                + (timeMs - (vs[lo])) * ((double) (buf.values[hi] - buf.values[lo])) / ((double) (vs[hi] - vs[lo])));
    }

    /**
     * Each dialog item shows a session's count and last lap time, plus string 1734 when the
     * session is dirty; forA picks the title and, with both buttons, is passed to the click
     * handler so the choice updates the right side.
     */
    public static void showSessionPicker(LapCompareActivity activity, boolean forA, Button bA, Button bB) {
        String[] items = new String[activity.sessions.size()];
        for (int i = 0; i < activity.sessions.size(); i++) {
            items[i] = TuneUtil.formatText(activity, 2004, ((SampleBuffer) activity.sessions.get(i)).count,
                    LapTracker.formatLapTime(((SampleBuffer) activity.sessions.get(i)).lastTime),
                    ((SampleBuffer) activity.sessions.get(i)).dirty ? TuneUtil.getStringOrFallback(activity, 1734) : "");
        }
        new AlertDialog.Builder(activity)
                .setTitle(TuneUtil.getStringOrFallback(activity, forA ? 2005 : 2006))
                .setItems(items, new DialogClickHandler4(activity, forA, bA, bB, 0))
                .show();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = createScrollContent();
        TextView status = addText(root, TuneUtil.getStringOrFallback(this, 1991), 14.0f, -6643546);
        String targetSession = getIntent().getStringExtra("session");
        // Loading runs off the UI thread; the status text stays until the task fills root. The
        // session extra is null when the intent does not carry one.
        new Thread(new ActionTask2(this, targetSession, root, status, 4), "lap-load").start();
    }

    /**
     * Call after lapA or lapB changes: it relabels both buttons, shows B's time minus A's, blank
     * when both are the same lap, and resets cursor, position and playback. chartView, gaugeView,
     * mapView and deltaLabel must already exist, while lapButton, timeLabel and infoLabel may not
     * yet.
     */
    public final void updateLabels(Button bA, Button bB) {
        bA.setText(TuneUtil.formatText(this, 2007,
                lapA.count, LapTracker.formatLapTime(lapA.lastTime)));
        bB.setText(TuneUtil.formatText(this, 2008,
                lapB.count, LapTracker.formatLapTime(lapB.lastTime)));
        deltaLabel.setText((lapA == lapB) ? "" : TuneUtil.formatText(this,
                2009,
                LapTracker.formatDelta(lapB.lastTime - lapA.lastTime)));
        cursorMeters = -1.0f;
        position = 0.0;
        running = false;
        if (lapButton != null) {
            lapButton.setText(TuneUtil.getStringOrFallback(this, 1994));
            timeLabel.setText("");
            infoLabel.setText(buildReadout());
        }
        chartView.updateTransform();
        chartView.requestLayout();
        chartView.tileCacheDirty = true;
        chartView.invalidate();
        gaugeView.invalidate();
        mapView.invalidate();
    }

    @Override
    public final void onPause() {
        super.onPause();
        running = false;
        // Removing the pending task keeps refreshTask2 from firing while the screen is paused.
        handler.removeCallbacks(refreshTask2);
        if (lapButton != null) {
            lapButton.setText(TuneUtil.getStringOrFallback(this, 1994));
        }
    }

    public final void refreshReadout() {
        chartView.invalidate();
        gaugeView.invalidate();
        long now = SystemClock.elapsedRealtime();
        // While playing, refresh the text at most every 200 ms
        if (!running || now - lastRefresh >= 200) {
            lastRefresh = now;
            timeLabel.setText(cursorMeters < 0 ? "" :
                    String.format(Locale.US, "  %s / %s   %.0f m", LapTracker.formatLapTime((long) position), LapTracker.formatLapTime(lapA.lastTime), cursorMeters));
            infoLabel.setText(buildReadout());
        }
    }

    public final String buildReadout() {
        if (cursorMeters < 0) {
            return TuneUtil.getStringOrFallback(this, lapA.listener != null ? 1999 : 2000);
        }
        StringBuilder sb = new StringBuilder();
        // Lap B's time at the cursor distance; NaN when A and B are the same lap, which also
        // leaves B's column empty.
        double atB = (lapB != lapA) ? lapB.interpolate(cursorMeters) : Double.NaN;
        TableHandler tableA = lapA.listener;
        if (tableA != null) {
            // Full-fidelity readout — every column they logged
            TableHandler tableB = (lapB == lapA) ? null : lapB.listener;
            // Lap A's row comes from the time position and lap B's from the interpolated time, so
            // both rows describe the same point on track.
            int rowA = tableA.findIndex(position);
            int rowB = (tableB == null || Double.isNaN(atB)) ? -1 : tableB.findIndex(atB);
            // Both name arrays come from table A: contextRef holds column names and dataRef a
            // second string per column, printed at the end of each line.
            String[] namesA = (String[]) tableA.contextRef, namesB = (String[]) tableA.dataRef;
            sb.append(String.format(Locale.US, "%-14s %10s %10s%n", "", "A", tableB != null ? "B" : ""));
            // Per-column B index cache — rebuilt once per compare pair change
            if (cachedDataA != tableA || cachedDataB != tableB) {
                cachedDataA = tableA; cachedDataB = tableB;
                matchedRows = new int[namesA.length];
                for (int j = 0; j < matchedRows.length; j++)
                    matchedRows[j] = tableB == null ? -1 : tableB.indexOf(namesA[j]);
            }
            for (int c = 0; c < namesA.length; c++) {
                float valA = rowA < 0 ? Float.NaN : ((float[][]) tableA.holder)[c][rowA];
                int matchedCol = matchedRows[c];
                float valB = (matchedCol < 0 || rowB < 0) ? Float.NaN : ((float[][]) tableB.holder)[matchedCol][rowB];
                sb.append(String.format(Locale.US, "%-14s %10s %10s %s%n",
                        namesA[c].length() > 14 ? namesA[c].substring(0, 13) + "…" : namesA[c],
                        formatDelta(valA), tableB != null ? formatDelta(valB) : "", namesB[c]));
            }
        } else {
            // Legacy synthetic rows
            int idxA = findNearestIndex(lapA, cursorMeters);
            int idxB = (lapB == lapA) ? -1 : findNearestIndex(lapB, cursorMeters);
            for (int c = 0; c < 6; c++)
                sb.append(String.format(Locale.US, "%-10s %10s %10s%n", metricName(c),
                        formatDelta(valueAt(lapA, c, idxA)),
                        idxB < 0 ? "" : formatDelta(valueAt(lapB, c, idxB))));
            // Six rows match the columns of valueAt and metricName, followed by the note in string
            // 2001.
            sb.append(TuneUtil.getStringOrFallback(this, 2001));
        }
        return sb.toString();
    }

    /**
     * Names follow valueAt's column order; any column past 4 is labelled AFR.
     */
    public final String metricName(int col) {
        switch (col) {
            case 0:  return TuneUtil.getStringOrFallback(this, 1987);
            case 1:  return TuneUtil.getStringOrFallback(this, 1988);
            case 2:  return TuneUtil.getStringOrFallback(this, 1989);
            case 3:  return "RPM";
            case 4:  return TuneUtil.getStringOrFallback(this, 1990);
            default: return "AFR";
        }
    }

    public final Button addTabButton(LinearLayout target, String label) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(13);
        ForgeBaseActivity.enforceMinTouchSize(b);
        // Buttons wrap their content with 6 dp to the right, after enforceMinTouchSize has applied
        // its minimum.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(6);
        target.addView(b, lp);
        return b;
    }

    public final void updateTabStyles() {
        for (int i = 0; i < tabButtons.length; i++) {
            if (tabButtons[i] == null) {
                continue;
            }
            // The selected tab gets white text and a tint; every other tab has its tint cleared
            // with null, so switching tabs leaves no stale highlight. Empty slots are skipped.
            tabButtons[i].setTextColor(i == selectedTab ? 0xFFFFFFFF : 0xFFCED4DA);
            tabButtons[i].setBackgroundTintList(i == selectedTab ? ColorStateList.valueOf(0xFF1F6FEB) : null);
        }
    }
}
