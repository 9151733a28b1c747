/*
 * Runs a live performance meter that reads motion sensors and location fixes into a shared
 * PerfTracker and shows the results in a two-pane black layout built in code. onCreate picks the
 * available sensors, restores any calibrated vectors from saved state, builds the gauge, buttons
 * and text views, and asks for location permission. onResume registers the sensor listener, starts
 * location updates through refreshState and posts refreshTask. onPause undoes these steps. The
 * tracker's axes are cleared on rotation and saved across recreation under SAVE_KEYS.
 */
package cc.mibevo.dashforge;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.BackgroundTask5;
import unnamed.DashPrefs;
import unnamed.ForgeBaseActivity;
import unnamed.GaugeView;
import unnamed.LocationDispatcher;
import unnamed.PerfClickListener;
import unnamed.PerfTracker;
import unnamed.PermissionHelper;
import unnamed.Sample;
import unnamed.SensorHandler;
import unnamed.TuneUtil;
import unnamed.UnitDef;
import unnamed.UnitConverter;

/** Live performance meter. */
public class PerfActivity extends ForgeBaseActivity {

    /**
     * The order must match the snapshot array in onSaveInstanceState (gravity, rawSample,
     * forwardAxis, lateralAxis) and the index reads in onCreate, because both sides pair values
     * with keys by position.
     */
    public static final String[] SAVE_KEYS = {"perfUp", "perfRest", "perfFwd", "perfSide"};

    public SensorManager sensorManager;
    public Sensor linearAccel, gravitySensor, accelSensor;
    /**
     * True when linear acceleration or the raw accelerometer exists; a gravity sensor alone is not
     * enough. It decides whether the gauge or a hint is shown and whether the third action button
     * is added.
     */
    public boolean sensorsAvailable;
    // Accelerometer present but no gravity sensor.
    public boolean barometerOnly;
    /**
     * Set once in onCreate from the detected sensor combination and shown in sensorStatusText.
     */
    public String statusMessage = "";

    public LinearLayout rootLayout;

    @Override public final DashFeature getExtraConfig() { return DashFeature.PERF_METER; }

    public GaugeView gaugeView;
    public TextView headlineView;
    public TextView statusView;
    public TextView sensorStatusText;
    public TextView readingText;
    public TextView summaryText;

    /**
     * Created in onCreate, so it is null if the base onCreate finished the activity early;
     * onConfigurationChanged checks for that.
     */
    public PerfTracker state;

    /**
     * Guards refreshState against starting location updates twice; onPause clears it so the next
     * resume can start them again.
     */
    public boolean locating;
    public boolean gpsBlocked;
    public boolean gpsUnavailable;
    /**
     * Bound to the looper of the thread that constructs the activity; refreshTask is posted on it
     * in onResume and removed in onPause.
     */
    public final Handler handler = new Handler();
    /**
     * These three timestamps are reset to zero each time refreshState actually starts location
     * updates.
     */
    public long startTime;
    public long firstFixTime;
    public long lastFixTime;
    public long lastTimestamp;
    public boolean paused;
    public boolean refreshPending;
    public int lastOrientation;
    public double lastAltitude = Double.NaN;

    /**
     * One listener instance is registered for every chosen sensor in onResume and removed with a
     * single call in onPause.
     */
    public final SensorHandler sensorListener = new SensorHandler(this, 0);
    public final LocationDispatcher locationListener = new LocationDispatcher(5, this);
    public final BackgroundTask5 refreshTask = new BackgroundTask5(23, this);
    /**
     * Formats 24-hour hours and minutes using US locale rules.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real change of orientation value resets anything, so other configuration changes
        // leave the calibration alone.
        if (newConfig.orientation != lastOrientation) {
            lastOrientation = newConfig.orientation;
            if (state != null) {
                // Orientation change invalidates the calibrated axes.
                state.lateralAxis = null;
                state.forwardAxis = null;
                state.lastGravity = null;
                // Gravity is dropped only when the tracker holds no samples, so a tracker that
                // already has samples keeps its gravity reference while its axes are rebuilt.
                if (state.samples == null) {
                    state.gravity = null;
                }
                // Cleared together with the axes so that work marked as pending is not kept after
                // a rotation.
                refreshPending = false;
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The base onCreate may already have finished the activity; stopping here avoids setting
        // up sensors, views and permissions for it.
        if (isFinishing()) return;

        state = new PerfTracker(this);
        // Recorded so the first onConfigurationChanged compares against the orientation the
        // activity actually started in.
        lastOrientation = getResources().getConfiguration().orientation;

        if (savedState != null) {
            float[] up = savedState.getFloatArray(SAVE_KEYS[0]);
            float[] rest = savedState.getFloatArray(SAVE_KEYS[1]);
            float[] fwd = savedState.getFloatArray(SAVE_KEYS[2]);
            float[] side = savedState.getFloatArray(SAVE_KEYS[3]);
            // A gravity vector is restored only when it has exactly three values. rawSample
            // becomes null unless it also has three. The forward and lateral axes are restored
            // only as a pair, and lastGravity is set to the same gravity array. For example, a
            // bundle holding gravity and rawSample but no axes restores those two and leaves the
            // axes null.
            if (up != null && up.length == 3) {
                state.gravity = up;
                state.rawSample = rest == null || rest.length != 3 ? null : rest;
                if (fwd != null && fwd.length == 3 && side != null && side.length == 3) {
                    state.forwardAxis = fwd;
                    state.lateralAxis = side;
                    state.lastGravity = up;
                }
            }
        }

        // Each sensor lookup yields null when the sensor service is missing, and every later check
        // treats that the same as an absent sensor.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        linearAccel = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        gravitySensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        accelSensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        boolean hasLinear = linearAccel != null;
        boolean hasGravity = gravitySensor != null;
        boolean hasAccel = accelSensor != null;
        // Example: a phone with only an accelerometer gets sensorsAvailable true and barometerOnly
        // true, and falls through every test below to the last message.
        sensorsAvailable = hasLinear || hasAccel;
        barometerOnly = !hasGravity && hasAccel;
        // The tests run in order, so with both linear acceleration and gravity present the
        // accelerometer makes no difference to the message.
        if (!sensorsAvailable) statusMessage = TuneUtil.getStringOrFallback(this, 1961);
        else if (hasLinear && hasGravity) statusMessage = TuneUtil.getStringOrFallback(this, 1962);
        else if (hasAccel && hasGravity) statusMessage = TuneUtil.getStringOrFallback(this, 1963);
        else if (hasLinear && hasAccel) statusMessage = TuneUtil.getStringOrFallback(this, 1964);
        else if (hasLinear) statusMessage = TuneUtil.getStringOrFallback(this, 1965);
        else statusMessage = TuneUtil.getStringOrFallback(this, 1966);

        LinearLayout root = new LinearLayout(this);
        // Two panes of width 0 and weight 1 share the screen width equally.
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(Color.BLACK);
        rootLayout = root;

        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setPadding(dp(10), dp(10), dp(6), dp(10));
        left.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        // The gauge or the hint takes height 0 with weight 1, so it fills whatever height the
        // headline view below it leaves.
        if (sensorsAvailable) {
            gaugeView = new GaugeView(this);
            gaugeView.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            left.addView(gaugeView);
        } else {
            TextView hint = new TextView(this);
            hint.setText(TuneUtil.getStringOrFallback(this, 1940));
            hint.setTextColor(0xFFE8C65A);
            hint.setGravity(Gravity.CENTER);
            hint.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            left.addView(hint);
        }
        headlineView = addValueView(left);
        root.addView(left);

        // Only the right-hand column scrolls; the gauge pane stays fixed.
        ScrollView scroll = new ScrollView(this);
        scroll.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(6), dp(10), dp(10), dp(10));
        scroll.addView(col);
        root.addView(scroll);

        sensorStatusText = new TextView(this);
        sensorStatusText.setTextColor(0xFF6B7178);
        sensorStatusText.setTextSize(12);
        sensorStatusText.setPadding(0, dp(2), 0, dp(6));
        sensorStatusText.setText(statusMessage);
        col.addView(sensorStatusText);

        statusView = addValueView(col);

        readingText = new TextView(this);
        readingText.setTextColor(0xFFE8EAED);
        readingText.setTextSize(14);
        readingText.setTypeface(Typeface.MONOSPACE);
        readingText.setPadding(0, dp(6), 0, dp(6));
        col.addView(readingText);

        // Buttons are laid out in rows of up to two, each of equal weight. Each PerfClickListener
        // gets a distinct number from 0 to 6 that tells it which action to perform.
        LinearLayout r1 = addRow(col);
        addButton(r1, TuneUtil.getStringOrFallback(this, 1941), 0xFF1E3A5F, new PerfClickListener(this, 1));
        addButton(r1, TuneUtil.getStringOrFallback(this, 1943), 0xFF33341A, new PerfClickListener(this, 2));

        LinearLayout r2 = addRow(col);
        // The third action exists only when motion sensors are present.
        if (sensorsAvailable) addButton(r2, TuneUtil.getStringOrFallback(this, 1945), 0xFF12351C, new PerfClickListener(this, 3));
        UnitDef speedUnit = UnitConverter.getUnit("perf.speed");
        // The label carries the speed unit label for "perf.speed" in metric or imperial form, or
        // an empty string when no such unit is defined.
        addButton(r2, TuneUtil.formatText(this, 1986, speedUnit != null ? UnitConverter.unitLabel(speedUnit.unitType, UnitConverter.isMetric(this, "perf.speed")) : ""), 0xFF3A2A00, new PerfClickListener(this, 4));

        LinearLayout r3 = addRow(col);
        addButton(r3, TuneUtil.getStringOrFallback(this, 1948), 0xFF3A1414, new PerfClickListener(this, 5));
        addButton(r3, TuneUtil.getStringOrFallback(this, 1953), 0xFF23272E, new PerfClickListener(this, 6));
        // The extra row appears only on devices with an accelerometer but no gravity sensor.
        if (barometerOnly) {
            LinearLayout r4 = addRow(col);
            addButton(r4, TuneUtil.getStringOrFallback(this, 1957), 0xFF23272E, new PerfClickListener(this, 0));
        }

        TextView sumTitle = new TextView(this);
        sumTitle.setText(TuneUtil.getStringOrFallback(this, 1959));
        sumTitle.setTextColor(0xFFFFC107);
        sumTitle.setTextSize(15);
        sumTitle.setTypeface(sumTitle.getTypeface(), Typeface.BOLD);
        sumTitle.setPadding(0, dp(14), 0, dp(2));
        col.addView(sumTitle);
        summaryText = new TextView(this);
        summaryText.setTextColor(0xFFB9F6CA);
        summaryText.setTextSize(13);
        summaryText.setTypeface(Typeface.MONOSPACE);
        col.addView(summaryText);

        TextView hint = new TextView(this);
        hint.setText(TuneUtil.getStringOrFallback(this, 1960));
        hint.setTextColor(0xFF6B7178);
        hint.setTextSize(11);
        hint.setPadding(0, dp(8), 0, 0);
        col.addView(hint);

        setContentView(root);

        // Request code 9 is the one onRequestPermissionsResult checks; location updates start from
        // there once fine location is granted.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 9);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // rootLayout is null when onCreate returned early.
        if (rootLayout != null) DashPrefs.applyHudMirror(rootLayout, this);
        refreshPending = false;
        if (sensorManager != null) {
            // Sensors are registered at game rate.
            if (gravitySensor != null) {
                sensorManager.registerListener(sensorListener, gravitySensor,
                        SensorManager.SENSOR_DELAY_GAME);
            }
            if (linearAccel != null) {
                sensorManager.registerListener(sensorListener, linearAccel,
                        SensorManager.SENSOR_DELAY_GAME);
            }
            // The raw accelerometer is only needed when a fused sensor is missing.
            if (accelSensor != null && (linearAccel == null || gravitySensor == null)) {
                sensorManager.registerListener(sensorListener, accelSensor,
                        SensorManager.SENSOR_DELAY_GAME);
            }
        }
        // refreshState does nothing while updates are already running, so repeated resumes do not
        // restart them.
        refreshState();
        handler.post(refreshTask);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // A single unregister call removes this listener from every sensor it was registered for.
        if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
        PermissionHelper.stopLocationUpdates(this, locationListener);
        locating = false;
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null vectors are skipped, so on restore getFloatArray returns null for them and the
        // length checks in onCreate leave those fields null.
        float[][] snapshot = {
            state.gravity, state.rawSample, state.forwardAxis, state.lateralAxis
        };
        for (int i = 0; i < snapshot.length; i++) {
            if (snapshot[i] != null) outState.putFloatArray(SAVE_KEYS[i], snapshot[i]);
        }
    }

    @Override
    public final void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // If the user grants fine location, updates start. If only coarse location is granted, a
        // toast is shown. If both are denied, nothing happens.
        if (code == 9) {
            if (PermissionHelper.isGranted(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                refreshState();
            } else if (PermissionHelper.hasCoarseLocationOnly(this)) {
                Toast.makeText(this, TuneUtil.getStringOrFallback(this, 1967),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    public final void refreshState() {
        if (locating) return;
        startTime = 0L;
        firstFixTime = 0L;
        lastFixTime = 0L;
        int result = PermissionHelper.startLocationUpdates(this, locationListener, 0L);
        // A result of 1 changes no flag and leaves locating false, so a later call tries again. A
        // result of 2 sets gpsBlocked and leaves locating false. A result of 3 sets gpsUnavailable
        // but marks locating true. Any other value clears both flags and marks locating true.
        if (result != 1) {
            gpsBlocked = result == 2;
            gpsUnavailable = result == 3;
            locating = !gpsBlocked;
        }
    }

    /**
     * Multiplication binds tighter than XOR, so the seed is scaled first, with overflow wrapping,
     * and then XORed with the raw bits of the double. Example: value 0.0 has bits 0, so seed 1
     * gives 1000003.
     */
    public static long combineHash(double value, long seed) {
        return Double.doubleToLongBits(value) ^ seed * 1000003L;
    }

    /** One result line: label, main value and optional extra. */
    public final String formatReading(Sample sample, boolean imperial) {
        // An em dash stays as the main value whenever the relevant number is NaN.
        String head = "\u2014", tail = "";

        // Kind 3 shows a distance pair via formatAltitude. Every other kind shows a time to two
        // decimals, and kind 1 also shows a trap speed.
        if (sample.kind == 3) {
            if (!Double.isNaN(sample.brakeDistance)) {
                head = formatAltitude(sample.brakeDistance, imperial);
            }
            if (!Double.isNaN(sample.peak)) {
                tail = TuneUtil.formatText(this, 1984,
                        formatAltitude(sample.peak, imperial));
            }
        } else {
            if (!Double.isNaN(sample.resultTime)) {
                head = String.format(java.util.Locale.US, "%.2f s", sample.resultTime);
            }
            // The trap speed is in metres per second. Example: 26.8224 / 0.44704 gives "60 mph",
            // and 26.8224 / 0.27778 gives "97 km/h". If resultTime is NaN, the head becomes "— @
            // 60 mph".
            if (sample.kind == 1
                    && !Double.isNaN(sample.trap)) {
                head += " @ " + (imperial
                            ? String.format(java.util.Locale.US, "%.0f mph", sample.trap / 0.44704)
                            : String.format(java.util.Locale.US, "%.0f km/h", sample.trap / 0.2777777777777778));
            }
            if (!Double.isNaN(sample.peak)) {
                tail = TuneUtil.formatText(this, 1985, sample.peak);
            }
        }
        // The name is left-justified and padded to 12 characters. Example: a sample named "0-100"
        // with time 5.234 yields "0-100" plus seven spaces, then a separating space, then "5.23 s"
        // and any tail.
        return String.format(java.util.Locale.US, "%-12s %s%s", sample.name, head, tail);
    }

    /**
     * Converts metres to feet when imperial and rounds to whole units. Example: 100 m gives "328
     * ft" imperial or "100 m" metric.
     */
    public static String formatAltitude(double meters, boolean imperial) {
        if (imperial) {
            return String.format(java.util.Locale.US, "%.0f ft", meters * 3.28084);
        }
        return String.format(java.util.Locale.US, "%.0f m", meters);
    }

    /**
     * Each button has width 0 and weight 1 so the buttons in a row split it evenly, with a 6 dp
     * gap on the right. The button is attached to the row here.
     */
    public final void addButton(LinearLayout row, String label, int color,
                           View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setBackgroundColor(color);
        b.setTextSize(13);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.rightMargin = dp(6);
        b.setLayoutParams(lp);
        b.setOnClickListener(listener);
        row.addView(b);
    }

    /**
     * The row is already attached to parent when it is returned.
     */
    public final LinearLayout addRow(LinearLayout parent) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(6);
        row.setLayoutParams(lp);
        parent.addView(row);
        return row;
    }

    /**
     * Returns a monospace 15 sp text view already added to parent, for callers to fill later.
     */
    public final TextView addValueView(LinearLayout parent) {
        TextView tv = new TextView(this);
        tv.setTextColor(0xFFE8EAED);
        tv.setTextSize(15);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setPadding(0, dp(6), 0, dp(4));
        parent.addView(tv);
        return tv;
    }
}
