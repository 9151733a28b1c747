package unnamed;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * Reads NMEA sentences from an external Bluetooth GPS receiver and posts each position fix to the
 * main thread as a {@link Location}. start()/release() are reference-counted; stop() ends the
 * current session.
 */
public abstract class GpsStreamReader {

    public static final UUID serialPortUuid = UUID.fromString("");
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static volatile BluetoothSocket socket;
    public static volatile double speed; // fixes per second over the last measuring interval
    public static int sessionCount; // start() calls not yet released
    public static int connectionId; // bumped per session; a reader stops once it is no longer current
    public static Thread readerThread;
    public static volatile String lastSentence = "";

    public static synchronized void stop() {
        // Bump first so the reading loop unwinds on its next isCurrentSession() check.
        connectionId++;
        Thread t = readerThread; readerThread = null;
        if (t != null) t.interrupt();
        BluetoothSocket s = socket; socket = null;
        if (s != null) try { s.close(); } catch (Throwable th) {} // unblocks a pending readLine()
        lastSentence = "";
        speed = 0.0;
    }

    public static synchronized boolean isCurrentSession(int id) { return connectionId == id; }

    /**
     * Read lines until the socket ends or the session is superseded. Checksummed sentences give the
     * HDOP (used as accuracy) and position fixes, which are posted to the main thread.
     */
    public static void readNmea(Context ctx, BluetoothSocket s, int gen) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"), 4096);
        int n = 0; double hdop = Double.NaN;
        long intervalStart = SystemClock.elapsedRealtime();
        long prev = Long.MIN_VALUE; // last emitted timestamp, kept strictly increasing
        long clockOffset = Long.MAX_VALUE; // elapsed realtime minus the fix's time of day, in ms
        long lastFixTime = -1L;
        String line;
        while (isCurrentSession(gen) && (line = in.readLine()) != null) {
            if (line.length() > 200) continue; // too long for an NMEA sentence: ignore
            line = line.trim();

            // Sentence with fix quality (field 6) and HDOP (field 8), used only while there is a fix.
            double hdop1 = Double.NaN;
            if (line != null && FileScanHelper.hasValidNmeaChecksum(line)) {
                int star = line.lastIndexOf('*');
                String[] fields = (star > 0 ? line.substring(1, star) : line.substring(1)).split(",", -1);
                if (fields.length >= 9 && fields[0].endsWith("") && !fields[6].isEmpty() && !"0".equals(fields[6])) {
                    try {
                        hdop1 = Double.parseDouble(fields[8]);
                    } catch (NumberFormatException e) {
                        hdop1 = Double.NaN;
                    }
                }
            }
            if (!Double.isNaN(hdop1)) { hdop = hdop1; continue; }

            // Position sentence: time, status, latitude, longitude, speed in knots, course.
            GpsSample f = null;
            if (line != null && line.length() >= 10 && FileScanHelper.hasValidNmeaChecksum(line)) {
                int star = line.lastIndexOf('*');
                String[] fields = (star > 0 ? line.substring(1, star) : line.substring(1)).split(",", -1);
                if (fields.length >= 9 && fields[0].endsWith("") && "".equals(fields[2])) {
                    double lat = FileScanHelper.nmeaCoordinate(2, fields[3], fields[4]);
                    double lon = FileScanHelper.nmeaCoordinate(3, fields[5], fields[6]);
                    if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                        f = new GpsSample();
                        f.west = Double.NaN;
                        f.east = Double.NaN;
                        f.timeMillis = -1L;
                        f.north = lat;
                        f.south = lon;
                        try {
                            if (!fields[7].isEmpty()) {
                                f.west = Double.parseDouble(fields[7]) * 0.514444; // knots to m/s
                            }
                        } catch (NumberFormatException e) {}
                        try {
                            if (!fields[8].isEmpty()) {
                                f.east = Double.parseDouble(fields[8]);
                            }
                        } catch (NumberFormatException e) {}
                        // hhmmss[.sss] UTC time of day in ms, -1 when missing or invalid.
                        String time = fields[1];
                        long timeOfDay;
                        if (time != null && time.length() >= 6) {
                            try {
                                int hours = Integer.parseInt(time.substring(0, 2));
                                int minutes = Integer.parseInt(time.substring(2, 4));
                                double seconds = Double.parseDouble(time.substring(4));
                                if (hours <= 23 && minutes <= 59 && !(seconds >= 61.0)) {
                                    timeOfDay = (minutes * 60L + hours * 3600L) * 1000L + Math.round(seconds * 1000.0);
                                } else {
                                    timeOfDay = -1L;
                                }
                            } catch (NumberFormatException e) {
                                timeOfDay = -1L;
                            }
                        } else {
                            timeOfDay = -1L;
                        }
                        f.timeMillis = timeOfDay;
                    }
                }
            }
            if (f != null) {
                long nowElapsedMs = SystemClock.elapsedRealtime();
                // Fixes are stamped at their receiver time projected onto elapsed realtime.
                long ts;
                if (f.timeMillis < 0) {
                    ts = Math.max(nowElapsedMs, prev + 1);
                } else {
                    long off = nowElapsedMs - f.timeMillis;
                    // Resync unless this fix continues the previous one within 5s on both clocks.
                    boolean resync = !(clockOffset != Long.MAX_VALUE && lastFixTime >= 0L
                            && Math.abs(f.timeMillis - lastFixTime) <= 5000L && Math.abs(off - clockOffset) <= 5000L);
                    if (resync || off < clockOffset) {
                        clockOffset = off;
                    }
                    long stamped = f.timeMillis + clockOffset;
                    if (stamped <= prev && !resync) {
                        stamped = prev + 1;
                    }
                    prev = stamped;
                    lastFixTime = f.timeMillis;
                    ts = prev;
                }
                Location l = new Location("external");
                l.setLatitude(f.north); l.setLongitude(f.south);
                if (!Double.isNaN(f.west)) l.setSpeed((float) f.west);
                if (!Double.isNaN(f.east) && f.west > 0.5) l.setBearing((float) f.east);
                if (!Double.isNaN(hdop)) l.setAccuracy((float) Math.max(1.0, 4.0 * hdop));
                l.setTime(System.currentTimeMillis());
                l.setElapsedRealtimeNanos(ts * 1_000_000L);
                n++;
                long dt = nowElapsedMs - intervalStart;
                if (dt >= 2000) { speed = n * 1000.0 / dt; n = 0; intervalStart = nowElapsedMs; }
                final Location loc = l; final int g = gen; final Context c = ctx;
                mainHandler.post(new BackgroundTask4(g, c, loc));
            }
        }
    }

    public static synchronized void start(Context ctx) {
        // Ref-count first, paired with release().
        sessionCount++;
        if (readerThread != null) return;
        if (DashPrefs.dashPrefs(ctx).getString("", "").isEmpty()) return;
        final Context app = ctx.getApplicationContext();
        final String address = DashPrefs.dashPrefs(ctx).getString("", "");
        int gen = ++connectionId;
        Thread t = new Thread(new BackgroundTask4(gen, 3, app, address), "");
        t.setDaemon(true);
        readerThread = t;
        t.start();
    }

    public static synchronized void release() {
        if (sessionCount > 0) sessionCount--;
        if (sessionCount > 0) return;
        stop();
    }
}
