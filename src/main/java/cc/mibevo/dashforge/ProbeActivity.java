/*
 * Probes the handset's sensors and GPS, showing an on-screen inventory of every reported sensor
 * and writing the same list to the diagnostic log. onCreate logs device information, builds
 * headers and value views inside the scroll column from createScrollContent, adds an export button
 * and asks for location permission with request code 7. onResume resets the sample timing,
 * registers the accelerometer at the fastest rate, starts GPS through startGps and posts
 * refreshTask. onPause unregisters the listener, stops location updates and removes the task. The
 * fields below hold sample and fix tracking that is reset at these start points.
 */
package cc.mibevo.dashforge;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import unnamed.ActionClickListener;
import unnamed.FileUtil2;
import unnamed.DiagnosticLog;
import unnamed.ForgeBaseActivity;
import unnamed.LocationDispatcher;
import unnamed.PermissionHelper;
import unnamed.SensorHandler;
import unnamed.TaskRunner2;
import unnamed.TuneUtil;

/**
 * Sensor &amp; GPS probe. Lists every sensor the handset reports and writes the
 * same inventory to the diagnostic log.
 */
public class ProbeActivity extends ForgeBaseActivity {

    public static final int DEFAULT_MODE = 0;

    public SensorManager sensorManager;
    public Sensor accelerometer;
    /**
     * Looked up in onCreate, but onResume registers only the accelerometer.
     */
    public Sensor gyroscope;

    public TextView sensorSummary;
    public TextView gpsSummary;

    public final Handler handler = new Handler();
    public final SensorHandler sensorListener = new SensorHandler(this, 1);
    public final LocationDispatcher locationListener = new LocationDispatcher(6, this);
    public final TaskRunner2 refreshTask = new TaskRunner2(2, this);

    // Sensor sample tracking.
    public long startTime;
    public long lastEventTime;
    public float lastX;
    public float lastY;
    public float lastZ;
    public float minSample = Float.NaN;
    public float sampleInterval;
    public float peakX;
    public float peakY;
    /**
     * Tracking fields start at zero except minSample and lastReading, which start as NaN: the
     * first event seeds every extreme.
     */
    public float peakZ;
    public float lastReading = Float.NaN;
    public double magnitude;

    // GPS fix tracking.
    public long fixStartTime;
    /**
     * fixStartTime, firstFixTime and lastFixTime are zeroed each time startGps actually starts
     * updates.
     */
    public long firstFixTime;
    public long lastFixTime;
    public boolean gpsActive;
    /**
     * Guards startGps against starting twice; onPause clears it.
     */
    public boolean gpsStarted;
    /**
     * Start as NaN until a location value is stored.
     */
    public double lastLatitude = Double.NaN;
    public double lastLongitude = Double.NaN;

    @Override
    public final void addNote(LinearLayout list, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(0xFF6B7178);
        view.setTextSize(12);
        view.setPadding(0, dp(2), 0, dp(2));
        list.addView(view);
    }

    @Override
    public final void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Device information is logged before the probe marker line.
        DiagnosticLog.logDeviceInfo(this);
        DiagnosticLog.log("PROBE", "=== sensor & GPS probe opened ===");

        LinearLayout col = createScrollContent();

        addNote(col, TuneUtil.getStringOrFallback(this, 1267));

        // --- sensors ----------------------------------------------------------
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        addHeader(col, TuneUtil.getStringOrFallback(this, 1268));
        sensorSummary = addValueView(col);

        // --- GPS --------------------------------------------------------------
        addHeader(col, TuneUtil.getStringOrFallback(this, 1269));
        gpsSummary = addValueView(col);

        // --- full inventory: every sensor this handset reports ----------------
        addHeader(col, TuneUtil.getStringOrFallback(this, 1270));
        // A missing sensor service gives null here, which is handled the same as an empty list: a
        // note on screen and a "none reported" log line.
        List<Sensor> all = sensorManager != null ? sensorManager.getSensorList(Sensor.TYPE_ALL) : null;
        if (all == null || all.isEmpty()) {
            addNote(col, TuneUtil.getStringOrFallback(this, 1271));
            DiagnosticLog.log("PROBE", "sensor inventory: none reported");
        } else {
            // All sensors go into one log line. Example: two sensors give "sensor inventory (2):
            // A[rateA]; B[rateB]; ", with a trailing separator.
            StringBuilder line = new StringBuilder("sensor inventory (" + all.size() + "): ");
            for (int i = 0; i < all.size(); i++) {
                Sensor s = all.get(i);
                TextView row = addValueView(col);
                row.setText(FileUtil2.describeSensor(s));
                // Accelerometer, gyroscope, linear acceleration and gravity rows are shown green;
                // every other sensor type is grey.
                boolean wanted = s.getType() == Sensor.TYPE_ACCELEROMETER
                        || s.getType() == Sensor.TYPE_GYROSCOPE
                        || s.getType() == Sensor.TYPE_LINEAR_ACCELERATION
                        || s.getType() == Sensor.TYPE_GRAVITY;
                row.setTextColor(wanted ? 0xFF54D081 : 0xFF9AA0A6);
                line.append(s.getName()).append("[").append(FileUtil2.describeRate(s)).append("]; ");
            }
            DiagnosticLog.log("PROBE", line.toString());
        }

        // --- export + log -----------------------------------------------------
        Button export = new Button(this);
        export.setAllCaps(false);
        export.setText(TuneUtil.getStringOrFallback(this, 1272));
        export.setTextColor(0xFFFFFFFF);
        export.setBackgroundColor(0xFF1E3A5F);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        ep.topMargin = dp(16);
        export.setLayoutParams(ep);
        export.setOnClickListener(new ActionClickListener(8, this));
        col.addView(export);

        addNote(col, TuneUtil.getStringOrFallback(this, 1273));

        // Request code 7 is the one onRequestPermissionsResult matches before calling startGps.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 7);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        startTime = SystemClock.elapsedRealtime();
        lastEventTime = 0L;
        if (sensorManager != null && accelerometer != null) {
            // The fastest rate delivers events as quickly as the device allows, so the event
            // timing reflects the real sensor rate.
            sensorManager.registerListener(sensorListener, accelerometer,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
        startGps();
        handler.post(refreshTask);
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (sensorManager != null) sensorManager.unregisterListener(sensorListener);
        PermissionHelper.stopLocationUpdates(this, locationListener);
        gpsStarted = false;
        handler.removeCallbacks(refreshTask);
    }

    @Override
    public final void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        // Any other code, or a denial, is ignored.
        if (code == 7 && PermissionHelper.isGranted(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            startGps();
        }
    }

    public final void startGps() {
        if (gpsStarted) return;
        lastFixTime = 0L;
        firstFixTime = 0L;
        fixStartTime = 0L;
        int result = PermissionHelper.startLocationUpdates(this, locationListener, 0L);
        // A result of 2 is logged. gpsStarted becomes true only for results 0 or 3, so any other
        // result leaves it false and a later resume or permission grant tries again.
        if (result == 2) {
            DiagnosticLog.log("PROBE", "gps start failed: no GPS");
        }
        gpsStarted = result == 0 || result == 3;
    }

    /**
     * Bold amber section title with extra top padding to separate sections.
     */
    public final void addHeader(LinearLayout parent, String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(0xFFFFC107);
        tv.setTextSize(15);
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        tv.setPadding(0, dp(14), 0, dp(4));
        parent.addView(tv);
    }

    /**
     * Monospace 13 sp text view already attached to parent, returned for the caller to set its
     * text.
     */
    public final TextView addValueView(LinearLayout parent) {
        TextView tv = new TextView(this);
        tv.setTextColor(0xFFE8EAED);
        tv.setTextSize(13);
        tv.setTypeface(Typeface.MONOSPACE);
        tv.setPadding(0, dp(3), 0, dp(3));
        parent.addView(tv);
        return tv;
    }
}
