package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import cc.mibevo.dashforge.DashActivity;

/**
 * Reads the GPS speed component and handles the location permission request.
 * Owns the GPS fix cache and the one-shot permission-request flag.
 */
public final class GpsSpeedReader {

    // Static so the approximate-location warning is shown at most once per process.
    public static boolean approximateWarned;

    /** Set once location updates are registered and the last-known fix has been read. */
    public boolean lastFixQueried;
    /** One location permission request per instance. */
    public boolean permissionRequested;

    /**
     * NaN means no cached fix, so getSpeed() falls through to the other sources.
     */
    public double lastSpeed = Double.NaN;
    /** SystemClock.elapsedRealtime() when lastSpeed was captured, used to age it out. */
    public long lastSpeedTime = 0L;
    /** elapsedRealtimeNanos() of the fix lastSpeed came from. 0 = never. */
    public long lastFixElapsedNanos = 0L;
    public double pendingSpeed = 0.0;

    /** Receives location updates for this reader. */
    public final LocationDispatcher locationListener = new LocationDispatcher(0, this);

    public final DashActivity activity;

    public GpsSpeedReader(DashActivity activity) {
        this.activity = activity;
    }

    /** Shows the approximate-location warning once per process when only coarse
     * location is granted. */
    public final void showApproximateWarning() {
        if (!approximateWarned) {
            DashActivity activity = this.activity;
            if (PermissionHelper.hasCoarseLocationOnly(activity)) {
                // Set before the notice is shown, so a repeat call in this process never shows it
                // twice.
                approximateWarned = true;
                DiagnosticLog.log("GPS", "approximate location only — no GPS speed");
                Utils.showToast(activity, 2602, activity, 1);
            }
        }
    }

    /** Reads the last known location when fine location is granted; otherwise requests
     * fine and coarse location once, and warns on later calls. */
    public final void requestLocationAccess() {
        DashActivity activity = this.activity;
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            readLastKnownLocation();
            return;
        }
        if (!permissionRequested) {
            // Returns without setting permissionRequested, so a later call can still make this
            // reader's request.
            if (PermissionHelper.requestPending) return; // another prompt is already in flight
            // Set before asking, so later calls without fine location go to the coarse-only
            // warning instead of prompting again.
            permissionRequested = true;
            PermissionHelper.requestPermissionsSafe(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                                 Manifest.permission.ACCESS_COARSE_LOCATION},
                    42);
            return;
        }
        showApproximateWarning();
    }

    /**
     * GPS speed (m/s), or NaN when none is available.
     * Primary = the cached fix if at most 4 s old; fallback = the vehicle settings' speed
     * if at most 3 s old, then the shared location state.
     */
    public final double getSpeed() {
        // The cached fix is aged on elapsedRealtime(), the same clock lastSpeedTime is set from.
        if (!Double.isNaN(lastSpeed)
                && SystemClock.elapsedRealtime() - lastSpeedTime <= 4000L) {
            return lastSpeed;
        }
        TripFuelTracker settings = TripFuelTracker.getInstance(activity);
        double vSnap;
        // speedTime is compared with uptimeMillis(), so it must be recorded on that clock.
        if (!Double.isNaN(settings.speed)
                && SystemClock.uptimeMillis() - settings.speedTime <= 3000L) {
            vSnap = settings.speed;
        } else {
            vSnap = Double.NaN;
        }
        // Order is the cached fix, then the settings' speed, then the shared location state, else
        // NaN.
        if (!Double.isNaN(vSnap)) return vSnap;
        if (LocationState.hasRecentFix()) return LocationState.speed;
        return Double.NaN;
    }

    /** Registers for location updates and loads the last known GPS fix (at most 4 s old,
     * with speed) so a speed is available before the first callback. */
    public final void readLastKnownLocation() {
        if (lastFixQueried) return;
        Context context = activity;
        int reg = PermissionHelper.startLocationUpdates(context, locationListener, 500L);
        // Returns before lastFixQueried is set, so a later call retries registration.
        if (reg == 1 || reg == 2) return;
        // Set before the lookup, so a missing or failed last-known fix is never queried again.
        lastFixQueried = true;
        Location last = null;
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) last = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Throwable ignored) { }
        if (last == null || !last.hasSpeed()) return;
        // Age on the monotonic elapsedRealtimeNanos() clock.
        final long ageMs = (SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos()) / 1_000_000L;
        // A negative age (fix stamped ahead of now) is rejected like a stale one.
        if (ageMs < 0 || ageMs > 4000L) return;
        lastSpeed = last.getSpeed();
        // Back-date by its age so getSpeed() ages it out correctly.
        lastSpeedTime = SystemClock.elapsedRealtime() - ageMs;
        lastFixElapsedNanos = last.getElapsedRealtimeNanos();
    }
}
