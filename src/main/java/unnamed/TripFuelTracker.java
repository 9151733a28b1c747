/*
 * Accumulates fuel used, distance and driving time for two trip counters plus a since-fill total,
 * and derives economy, remaining fuel and range from them. onFuelFlow drives the accounting: it
 * adds elapsed time, integrates flow into fuel and speed into distance, keeps a smoothed live
 * economy and autosaves every five seconds. onSpeedSample records speed and adds distance by
 * itself only while flow readings are missing. State is stored as strings in a dedicated
 * preferences file and loaded once by the instance that getInstance creates.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import cc.mibevo.dashforge.InstallIds;

public final class TripFuelTracker {
    public static TripFuelTracker instance;
    /**
     * These are the keys moved out of the default preferences on first run; the migration loop
     * relies on the array holding exactly 9 entries.
     */
    public static final String[] PREF_KEYS = {"tripA_fuel", "tripA_dist", "", "tripB_fuel", "tripB_dist", "", "tripActive", "fuelSinceFill", "fuelBaselineFull"};
    public final Context context;
    public final SharedPreferences defaultPrefs;
    public final SharedPreferences tripPrefs;
    /**
     * Index 0 is trip A and index 1 is trip B, matching the tripA_ and tripB_ keys; the
     * accumulators add each increment to both.
     */
    public final double[] tripFuel = new double[2];
    public final double[] tripDistance = new double[2];
    public final long[] tripTime = new long[2];
    public int activeTrip;
    public double fuelSinceFill;
    public boolean fuelBaselineFull = true;
    public double tankGallons;
    public double densityFactor;
    public boolean hasFuelData;
    public long lastFlowTime;
    public long lastSampleTime;
    /**
     * NaN until the first qualifying flow sample, after which it holds an exponential moving
     * average.
     */
    public double avgEconomy = Double.NaN;
    public long lastEconomyTime;
    public double minRange;
    public double speed;
    public long speedTime;
    public long lastSpeedSampleTime;
    public long lastNoFlowTime;
    public long lastTickTime;
    public long lastSaveTime;

    public TripFuelTracker(Context context) {
        this.minRange = Double.NaN;
        this.speed = Double.NaN;
        this.context = context;
        this.defaultPrefs = DashPrefs.dashPrefs(context);
        this.tripPrefs = context.getSharedPreferences("dashforge_trip", Context.MODE_PRIVATE);
        // One-time migration of the trip keys from the default preferences into their own file.
        if (!this.tripPrefs.getBoolean("moved", false)) {
            SharedPreferences.Editor tripEditor = this.tripPrefs.edit();
            SharedPreferences.Editor defaultEditor = this.defaultPrefs.edit();
            for (int i = 0; i < 9; i++) {
                String key = PREF_KEYS[i];
                String value = this.defaultPrefs.getString(key, null);
                if (value != null) {
                    tripEditor.putString(key, value);
                }
                // Every key is removed from the default file, whether or not it held a value.
                defaultEditor.remove(key);
            }
            tripEditor.putBoolean("moved", true);
            if (tripEditor.commit()) {
                defaultEditor.apply();
            }
        }
        SharedPreferences defaults = this.defaultPrefs;
        tankGallons = readDouble(defaults, "fuelTankGal", 0.0);
        densityFactor = readDouble(defaults, "", 1.0);
        // A zero or negative factor would zero or invert fuel totals, so it is reset to 1.
        if (densityFactor <= 0) {
            densityFactor = 1.0;
        }
        double[] fuel = this.tripFuel;
        SharedPreferences trip = this.tripPrefs;
        fuel[0] = readDouble(trip, "tripA_fuel", 0.0);
        double[] dist = this.tripDistance;
        dist[0] = readDouble(trip, "tripA_dist", 0.0);
        long[] times = this.tripTime;
        // Times are stored as decimal strings and read back through a double parse.
        times[0] = (long) readDouble(trip, "", 0.0);
        fuel[1] = readDouble(trip, "tripB_fuel", 0.0);
        dist[1] = readDouble(trip, "tripB_dist", 0.0);
        times[1] = (long) readDouble(trip, "", 0.0);
        activeTrip = (int) readDouble(trip, "tripActive", 0.0);
        fuelSinceFill = readDouble(trip, "fuelSinceFill", 0.0);
        // Saved as "1" or "0"; any non-zero number reads as true, and a missing key defaults to
        // true.
        fuelBaselineFull = readDouble(trip, "fuelBaselineFull", 1.0) != 0;
    }

    public static double readDouble(SharedPreferences prefs, String key, double fallback) {
        try {
            // A missing key parses the fallback's own text; a malformed string, or a non-string
            // value that makes getString throw, returns the fallback through the catch.
            return Double.parseDouble(prefs.getString(key, "" + fallback));
        } catch (Throwable error) {
            return fallback;
        }
    }

    public static TripFuelTracker getInstance(Context context) {
        // The application context is stored so that the singleton does not keep an activity alive;
        // creation is not synchronized.
        if (instance == null) {
            instance = new TripFuelTracker(context.getApplicationContext());
        }
        return instance;
    }

    public final double tripMpg(int which) {
        // Fuel is tracked in millilitres; 3785.41 mL per US gallon.
        double gallons = tripFuel[which] / 3785.41;
        // Below 0.0005 gallons the ratio is not meaningful, so NaN signals that there is no
        // reading yet.
        if (gallons > 0.0005) {
            return tripDistance[which] / gallons;
        }
        return Double.NaN;
    }

    public final double bestRange() {
        // minRange is only ever lowered, so the displayed range never climbs back as economy
        // fluctuates; it stays NaN until the first valid estimate.
        double range = estimatedRange();
        if (Double.isNaN(range)) {
            return minRange;
        }
        if (Double.isNaN(minRange) || range < minRange) {
            minRange = range;
        }
        return minRange;
    }

    public final double recentEconomy() {
        // The average counts as current only if it was updated within 3 s; this requires
        // onFuelFlow's now to come from the uptimeMillis clock.
        if (SystemClock.uptimeMillis() - lastEconomyTime > 3000) {
            return Double.NaN;
        }
        return avgEconomy;
    }

    public final double estimatedRange() {
        double remaining = remainingFuel();
        if (Double.isNaN(remaining)) {
            return Double.NaN;
        }
        // Once the active trip passes one mile, its average economy is used; before that, the live
        // economy is used. For example, 2 gallons left at 30 gives a range of 60.
        double mpg = tripDistance[activeTrip] > 1 ? tripMpg(activeTrip) : recentEconomy();
        if (mpg <= 0 || Double.isNaN(mpg)) {
            return Double.NaN;
        }
        return remaining * mpg;
    }

    public final double remainingFuel() {
        if (tankGallons > 0) {
            // Converts fuelSinceFill to gallons and clamps at zero; a 10 gallon tank with 18927.05
            // used leaves 5.
            return Math.max(0, tankGallons - fuelSinceFill / 3785.41);
        }
        return Double.NaN;
    }

    public final void saveFuelState() {
        defaultPrefs.edit()
                .putString("fuelTankGal", "" + tankGallons)
                .putString("", "" + densityFactor)
                .apply();
    }

    /**
     * With commit true the write is synchronous and blocks; with false it is queued through apply.
     * lastSaveTime resets either way, restarting the five-second autosave timer.
     */
    public final void saveTrips(boolean commit) {
        lastSaveTime = SystemClock.uptimeMillis();
        SharedPreferences.Editor editor = tripPrefs.edit();
        SharedPreferences.Editor pending = editor.putString("tripA_fuel", "" + tripFuel[0])
                .putString("tripA_dist", "" + tripDistance[0])
                .putString("", "" + tripTime[0])
                .putString("tripB_fuel", "" + tripFuel[1])
                .putString("tripB_dist", "" + tripDistance[1])
                .putString("", "" + tripTime[1])
                .putString("tripActive", "" + activeTrip)
                .putString("fuelSinceFill", "" + fuelSinceFill)
                .putString("fuelBaselineFull", fuelBaselineFull ? "1" : "0");
        if (commit) {
            pending.commit();
        } else {
            pending.apply();
        }
    }

    public final void onSpeedSample(double speed, long receivedAt) {
        if (Double.isNaN(speed) || speed < 0) {
            return;
        }
        this.speed = speed;
        this.speedTime = receivedAt;
        // With distance source 2 the speed is still recorded for onFuelFlow, but no distance is
        // added here.
        if (InstallIds.distanceSource(context) == 2) {
            return;
        }
        // Distance is integrated here only if a NaN flow was seen within the last 3 s; otherwise
        // onFuelFlow adds distance, and resetting lastSpeedSampleTime stops the gap from being
        // counted.
        if (receivedAt - lastNoFlowTime > 3000) {
            lastSpeedSampleTime = 0;
            return;
        }
        if (lastSpeedSampleTime > 0) {
            double sampleSeconds = (receivedAt - lastSpeedSampleTime) / 1000.0;
            // Gaps over 5 s are skipped; 25 m/s for 1 s gives 55.92 mph / 3600 ≈ 0.01553 miles.
            if (sampleSeconds > 0 && sampleSeconds <= 5) {
                // 2.2369363 converts m/s to mph.
                double miles = sampleSeconds / 3600.0 * (speed * 2.2369363);
                tripDistance[0] += miles;
                tripDistance[1] += miles;
            }
        }
        lastSpeedSampleTime = receivedAt;
    }

    public final void onFuelFlow(double flowLpm, long now) {
        if (lastTickTime > 0) {
            // Gaps over 5 s, such as pauses or sleep, are not counted as driving time.
            long tickMs = now - lastTickTime;
            if (tickMs > 0 && tickMs <= 5000) {
                tripTime[0] += tickMs;
                tripTime[1] += tickMs;
            }
        }
        // lastTickTime never moves backwards, so an out-of-order timestamp adds no time.
        if (now > lastTickTime) {
            lastTickTime = now;
        }
        // The first call only starts the autosave clock; after that, trips are saved
        // asynchronously every 5 s.
        if (lastSaveTime == 0) {
            lastSaveTime = now;
        } else if (now - lastSaveTime >= 5000) {
            saveTrips(false);
        }
        if (Double.isNaN(flowLpm)) {
            // A NaN flow records the no-flow time that lets onSpeedSample add distance, and it
            // clears the sample start so the next valid reading opens a fresh interval.
            lastNoFlowTime = now;
            lastSampleTime = 0;
            return;
        }
        hasFuelData = true;
        lastFlowTime = now;
        // The first valid sample after a gap only marks the start of the interval.
        if (lastSampleTime == 0) {
            lastSampleTime = now;
            return;
        }
        double dtSec = (now - lastSampleTime) / 1000.0;
        lastSampleTime = now;
        if (dtSec <= 0 || dtSec > 5) {
            return;
        }
        // Speed older than 3 s counts as standing still.
        double currentSpeed = (Double.isNaN(speed) || now - speedTime > 3000) ? 0 : speed;
        // Converts flow per minute to the amount used in dtSec, scaled by densityFactor: 1.2 over
        // 2 s gives 1.2 / 60 × 2 = 0.04.
        double litres = flowLpm / 60.0 * densityFactor * dtSec;
        tripFuel[0] += litres;
        tripFuel[1] += litres;
        fuelSinceFill += litres;
        double miles = dtSec / 3600.0 * (currentSpeed * 2.2369363);
        tripDistance[0] += miles;
        tripDistance[1] += miles;
        // Hourly consumption is on the same gallon scale as tripMpg; economy updates only above
        // 0.05 and above 1 mph, which avoids huge ratios at idle or crawl.
        double gph = flowLpm * 60.0 / 3785.41 * densityFactor;
        if (gph > 0.05 && currentSpeed * 2.2369363 > 1) {
            double mpgNow = currentSpeed * 2.2369363 / gph;
            // Each new reading gets weight 0.2; an average of 30 with a new reading of 40 becomes
            // 32.
            avgEconomy = Double.isNaN(avgEconomy) ? mpgNow : avgEconomy * 0.8 + mpgNow * 0.2;
            lastEconomyTime = now;
        }
    }
}
