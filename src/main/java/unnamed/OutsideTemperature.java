/*
 * Process-wide static state for the outside temperature fetched for a head unit. updateLocation
 * records each sensor position and, when shouldFetchTemp allows it, calls fetchForHeadUnit.
 * fetchForHeadUnit throttles by time and distance, then starts a weather-mode NavGeoTask on a new
 * thread. getOutsideTemp reports the stored reading only while it is fresh and returns NaN
 * otherwise.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public abstract class OutsideTemperature {
    public static Context appContext;
    public static final FetchLock fetchLock;
    public static final Handler mainHandler;
    public static boolean fetchInProgress;
    public static boolean started;
    // Set once "no location" has been logged, so it is logged once.
    public static boolean hasLocation;
    public static double lastLat;
    public static double lastLon;
    public static long tempTime;
    public static double sensorLat;
    public static double sensorLon;
    public static long locationTime;
    public static long sendTime;
    public static volatile double sensorTemp;
    public static volatile long sensorTime;
    public static volatile long requestTime;

    public static void fetchForHeadUnit(Context context, double lat, double lon) {
        String key;
        long now = SystemClock.elapsedRealtime();
        double prevLat = OutsideTemperature.lastLat;
        double prevLon = OutsideTemperature.lastLon;
        long prevTime = OutsideTemperature.tempTime;
        // refetch only when nothing was fetched yet, ten minutes have passed or the position moved far enough
        if (Double.isNaN(prevLat) || now - prevTime > 600000L || LapTracker.haversineDistance(prevLat, prevLon, lat, lon) > 5000.0) {
            // Position and time are recorded before the fetch starts, so a failed or slow fetch
            // still holds off the next one for ten minutes unless the position moves far enough.
            OutsideTemperature.lastLat = lat;
            OutsideTemperature.lastLon = lon;
            OutsideTemperature.tempTime = now;
            DiagnosticLog.log("NAV", "outside temperature: fetching on this phone, for the head unit");
            key = DashPrefs.getGoogleKey(context);
            MultiTask callback = new MultiTask(11);
            Handler handler = RoutingApi.mainHandler;
            // When the head unit is preferred, nothing is fetched, and the explanation is logged
            // once, guarded by RoutingApi.debugEnabled.
            if (!FileUtil2.isHeadUnitPreferred(context)) {
                new Thread(new NavGeoTask(key, lat, lon, callback, 2)).start();
            } else if (!RoutingApi.debugEnabled) {
                RoutingApi.debugEnabled = true;
                DiagnosticLog.log("NAV", "outside temperature: not fetched here \u2014 this device is a head unit (Google's terms don't allow its services in a car's own screen); a phone connected as the HUD device sends it instead");
            }
        }
    }

    public static void updateLocation(Context context, double lat, double lon) {
        // A null context or a NaN latitude drops the update; longitude is not checked.
        if (context != null && !Double.isNaN(lat)) {
            OutsideTemperature.sensorLat = lat;
            OutsideTemperature.sensorLon = lon;
            OutsideTemperature.locationTime = SystemClock.elapsedRealtime();
            if (shouldFetchTemp(context)) {
                fetchForHeadUnit(context.getApplicationContext(), lat, lon);
            }
        }
    }

    public static double getOutsideTemp() {
        double rawTemp = OutsideTemperature.sensorTemp;
        // a reading older than thirty minutes counts as missing
        if (!Double.isNaN(rawTemp) && SystemClock.elapsedRealtime() - sensorTime <= 1800000L) {
            // Example: a reading stored 29 minutes ago (1,740,000 ms) is returned. One 31 minutes
            // old gives NaN, and so does a NaN reading.
            return rawTemp;
        }
        return Double.NaN;
    }

    /**
     * Every condition must hold: access level 2, not the preferred head unit, navTemp on (default
     * true), navOffline off (default false), and a non-empty Google key.
     */
    public static boolean shouldFetchTemp(Context context) {
        return context != null && cc.mibevo.dashforge.InstallIds.getAccessLevel(context) == 2
                && !FileUtil2.isHeadUnitPreferred(context)
                && DashPrefs.dashPrefs(context).getBoolean("navTemp", true)
                && !DashPrefs.dashPrefs(context).getBoolean("navOffline", false)
                && !DashPrefs.getGoogleKey(context).isEmpty();
    }

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        // NaN marks values not yet known; lastLat being NaN makes the first fetchForHeadUnit call
        // fetch regardless of time or distance.
        sensorTemp = Double.NaN;
        requestTime = -2305843009213693952L;
        lastLat = Double.NaN;
        sensorLat = Double.NaN;
        locationTime = -2305843009213693952L;
        sendTime = -2305843009213693952L;
        fetchLock = new FetchLock();
    }
}
