/*
 * Turns each incoming data frame into what the dashboard view shows. updateReadout is the entry
 * point. With no wrap-dial profile it only caches the frame, refreshes the palette and gear, and
 * hands a snapshot to the view. Otherwise it builds eight cell readings plus tach range, shift
 * stops and speed text into a TuneConfig for the view. Cell keys and shift RPMs are re-resolved
 * only when the profile, dash key or DashPrefs.changeCount changes. gearText is written by
 * updateGear and read by both the cells and the snapshot.
 */
package unnamed;

import android.content.Context;
import android.os.BatteryManager;

import cc.mibevo.dashforge.DashActivity;

import java.util.Arrays;
import java.util.Locale;

public final class DashReadoutUpdater {

    public final DashActivity activity;
    /**
     * On the no-profile path these keep the last non-null frame, so a call without data redraws
     * with it.
     */
    public byte[] lastData;
    public boolean dataReceived;
    /**
     * NaN marks a value as unknown; NaN values end up shown as "--".
     */
    public double lastMpg = Double.NaN;
    public double lastFuel = Double.NaN;
    public double lastMpgAvg = Double.NaN;
    public double lastRange = Double.NaN;
    /**
     * "–" means no gear is known, as opposed to "N".
     */
    public String gearText = "–";
    /**
     * Together with lastProfile and lastDashKey, this records what labels and tachStops were last
     * resolved for.
     */
    public int lastRevision = -1;
    /**
     * One resolved cell key per slot of the eight readings built in updateReadout; null or empty
     * leaves that slot blank.
     */
    public final String[] labels = new String[8];
    /**
     * Per-stop shift RPM overrides; a value of 0 or less makes that stop derive from the redline.
     */
    public final int[] tachStops = new int[4];
    public TplElement lastProfile;
    public String lastDashKey;


    public DashReadoutUpdater(DashActivity activity) {
        this.activity = activity;
    }


    /**
     * These keys are computed from the device, GPS or lap timer rather than from a channel in the
     * frame, and they never get a warning state.
     */
    public static boolean isGaugeKey(String key) {
        return "clock".equals(key) || "gpsspeed".equals(key) || "devbatt".equals(key) || isTextKey(key);
    }


    /**
     * Text keys are rendered through GaugeReading.build with a snapshot that holds only the
     * current lap sample.
     */
    public static boolean isTextKey(String key) {
        return "longg".equals(key) || "latg".equals(key) || "combg".equals(key) || GaugeReading.isLapKey(key) || "lapnum".equals(key);
    }



    /**
     * Gear, average and range come from the cached fields, not from arguments, so they reflect the
     * last updateGear and whatever was stored in lastMpgAvg and lastRange.
     */
    public final ReadoutSnapshot createSnapshot(double mpg, double fuelGallons) {
        ReadoutSnapshot tpl = new ReadoutSnapshot();
        tpl.instantMpg = mpg;
        tpl.fuelGallons = fuelGallons;
        final DashActivity a = this.activity;
        tpl.tankGallons = TripFuelTracker.getInstance(a).tankGallons;
        tpl.gpsSpeedMs = a.gps.getSpeed();
        tpl.batteryLevel = readBatteryLevel();
        tpl.gear = gearText;
        tpl.avgMpg = lastMpgAvg;
        tpl.rangeMiles = lastRange;
        tpl.lapSnapshot = LapTimer2.currentSample(a);
        return tpl;
    }



    /**
     * With preference speedSource = 1, the frame's "vss" value is used when it is a number of 0 or
     * more. In every other case, including null data, the GPS lastSpeed is returned unchanged.
     */
    public final double readSpeed(byte[] data, boolean proceed) {
        double gpsSpeed = activity.gps.lastSpeed;
        android.content.SharedPreferences prefs = activity.getSharedPreferences("dashforge", Context.MODE_PRIVATE);
        if (prefs.getInt("speedSource", 0) == 1) {
            double canSpeed = data != null ? ChannelRegistry2.getValue("vss", data, proceed) : Double.NaN;
            if (!Double.isNaN(canSpeed) && canSpeed >= 0) {
                return canSpeed;
            }
        }
        return gpsSpeed;
    }


    /**
     * A broadcast value of 0 or more is used directly, and -2 reports unknown without asking the
     * system. Any other negative value falls back to the BatteryManager capacity, which is
     * accepted only within 0–100; otherwise -1 means unknown.
     */
    public final int readBatteryLevel() {
        int fromBroadcast = this.activity.reloader.batteryLevel;
        if (fromBroadcast >= 0) return fromBroadcast;
        if (fromBroadcast == -2) return -1;
        try {
            BatteryManager manager = (BatteryManager) this.activity.getSystemService(Context.BATTERY_SERVICE);
            if (manager != null) {
                int percent = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
                if (percent >= 0 && percent <= 100) return percent;
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }


    public final void updateReadout(byte[] data, boolean proceed, double mpg, double fuelLevel) {
        DashActivity a = this.activity;
        Dashboard render = a.dashView;
        // Without a profile, only caching, palette, gear and the raw frame reach the view; no cell
        // readings are built.
        if (render == null || render.wrapDialElement == null) {
            if (render != null) {
                // Null data leaves the cache untouched, so the setData call below resends the
                // previous frame.
                if (data != null) {
                    this.lastData = data;
                    this.dataReceived = proceed;
                    this.lastMpg = mpg;
                    this.lastFuel = fuelLevel;
                }
                if (a.themeColors == null) {
                    a.themeColors = ThemeColors.load(a);
                }
                a.dashView.setPalette(a.themeColors, a.reloader.isNight());
                if (data != null) {
                    double rpmValue = ChannelRegistry2.getValue("rpm", data, proceed);
                    float rpm = (float) rpmValue;
                    double spd = readSpeed(data, proceed);
                    updateGear(data, proceed, rpm, spd);
                }
                a.dashView.unitSystem = createSnapshot(lastMpg, lastFuel);
                a.dashView.setData(lastData, dataReceived);
            }
            return;
        }
        // On the profile path the cache always takes this call's values, even when data is null.
        lastData = data;
        dataReceived = proceed;
        lastMpg = mpg;
        lastFuel = fuelLevel;
        if (a.themeColors == null) {
            a.themeColors = ThemeColors.load(a);
        }
        boolean nightMode = a.reloader.isNight();
        // A missing frame counts as 0 rpm for gear matching.
        float rpm = data == null ? 0 : (float) ChannelRegistry2.getValue("rpm", data, proceed);
        double spd = readSpeed(data, proceed);
        updateGear(data, proceed, rpm, spd);
        Dashboard current = a.dashView;
        TplElement profile = current.wrapDialElement;
        String dashKey = current.dashKey;
        // The profile is compared by identity, and dashKey must be non-null here or equals throws.
        boolean profileChanged = profile != lastProfile           // different profile
                || !dashKey.equals(lastDashKey)
                || DashPrefs.changeCount != lastRevision; // a setting changed
        if (profileChanged) {
            lastProfile = profile;
            lastDashKey = dashKey;
            lastRevision = DashPrefs.changeCount;
            for (int digit = 0; digit < 8; ++digit) {
                labels[digit] = DashPrefs.resolveCell(a, dashKey, profile, digit);
            }
            for (int digit = 0; digit < 4; ++digit) {
                tachStops[digit] = DashPrefs.resolveShiftRpm(a, dashKey, profile, digit);
            }
        }
        // Each slot always receives a reading; an empty key leaves a default GaugeReading2 with
        // nothing set.
        GaugeReading2[] readings = new GaugeReading2[8];
        for (int i = 0; i < 8; i++) {
            GaugeReading2 r = new GaugeReading2();
            String key = labels[i];
            if (key == null || key.isEmpty()) {
                readings[i] = r;
                continue;
            }
            String name, value, unit;
            float frac = 0f;
            // A custom key has the form "ch:id|name|unit|decimals|lo|hi". Missing or unparsable
            // parts fall back to id, "", 0, 0 and 100. For example, "ch:oilp|Oil|psi|1|0|80" with
            // value 40 shows "40.0" at fraction 0.5.
            if (key.startsWith("ch:")) {
                String[] p = key.split("\\|", -1);
                String id = p[0].substring(3);
                name = (p.length > 1 && !p[1].isEmpty()) ? p[1] : id;
                String fmt = p.length > 2 && p[2] != null ? p[2] : "";
                int dec;
                try {
                    dec = p.length > 3 ? (int) Double.parseDouble(p[3]) : 0;
                } catch (Throwable t) {
                    dec = 0;
                }
                double lo;
                try {
                    lo = p.length > 4 ? Double.parseDouble(p[4]) : 0;
                } catch (Throwable t) {
                    lo = 0;
                }
                double hi;
                try {
                    hi = p.length > 5 ? Double.parseDouble(p[5]) : 100;
                } catch (Throwable t) {
                    hi = 100;
                }
                DataChannel ch = activity.channel(id);
                double cv = (data != null && ch != null)
                        ? ChannelRegistry.evaluateChannel(ch, data, proceed) : Double.NaN;
                // Decimals are clamped to 0–6 before building the format string.
                value = Double.isNaN(cv) ? "--"
                        : String.format(java.util.Locale.US,
                        "%." + Math.max(0, Math.min(6, dec)) + "f", cv);
                // The fraction is not clamped, so a value above hi gives more than 1. The 1e-6
                // floor avoids dividing by zero when hi equals lo.
                frac = Double.isNaN(cv) ? 0f
                        : (float) ((cv - lo) / Math.max(1e-6, hi - lo));
                unit = fmt;
            } else {
                // A key without a registry channel uses the key itself as its name.
                GaugeInfo ch = ChannelRegistry2.channelsByName.get(key);
                int dec;
                name = (ch == null) ? key : ChannelRegistry2.getLabel(a, ch);
                if ("gear".equals(key)) {
                    value = gearText;
                    unit = "";
                    frac = 0f;
                } else {
                    // As used here, rge[0] and rge[1] bound the fraction and rge[6] gives the
                    // decimals. rge[2] through rge[5] are the warning thresholds checked below.
                    double[] rge = GaugeRanges.lookup(key);
                    dec = (int) (rge[6]);
                    if (isGaugeKey(key)) {
                        DashActivity act = a;
                        if (isTextKey(key)) {
                            ReadoutSnapshot u = new ReadoutSnapshot();
                            u.lapSnapshot = LapTimer2.currentSample(act);
                            GaugeReading q = GaugeReading.build(a, key, null, false, Double.NaN, Double.NaN, -1, u);
                            value = q.text == null || q.text.isEmpty() ? "--" : q.text;
                            unit = q.unit == null ? "" : q.unit;
                            frac = q.fraction;
                        } else if ("clock".equals(key)) {
                            value = GaugeReading.currentTimeText(act);
                            unit = "";
                            frac = 0f;
                        } else if ("gpsspeed".equals(key)) {
                            boolean metric = UnitConverter.isMetric(act, "readout.speed");
                            unit = UnitConverter.unitLabel(2, metric);
                            // Negative GPS speeds are clamped to 0 both in the text and in the
                            // fraction.
                            double v = Double.isNaN(act.gps.lastSpeed)
                                    ? Double.NaN
                                    : UnitConverter.convertUnit(2, metric, Math.max(0, act.gps.lastSpeed));
                            value = Double.isNaN(v) ? "--"
                                    : String.format(java.util.Locale.US, "%.0f", v);
                            // m/s -> mph before placing within the range
                            frac = Double.isNaN(v)
                                    ? 0f
                                    : (float) ((Math.max(0,
                                    act.gps.lastSpeed) * 2.2369363) / Math.max(1e-6, rge[1]));
                        } else if ("devbatt".equals(key)) {
                            // The fraction is the percentage over 100, so 57 gives 0.57.
                            int pct = readBatteryLevel();
                            value = pct < 0 ? "--" : String.valueOf(pct);
                            unit = "%";
                            frac = pct < 0 ? 0f : pct / 100f;
                        } else {
                            value = "--";
                            unit = "";
                            frac = 0f;
                        }
                    } else {
                        double v;
                        // The "mpg" cell uses this call's mpg argument, while "mpgavg" and
                        // "fuelrange" use the cached fields; the range is multiplied by 1.609344
                        // first.
                        if (data != null) {
                            if ("mpg".equals(key))
                                v = mpg;
                            else if ("mpgavg".equals(key))
                                v = lastMpgAvg;
                            else if ("fuelrange".equals(key))
                                v = Double.isNaN(lastRange) ? Double.NaN : lastRange * 1.609344;
                            else
                                v = ChannelRegistry2.getValue(key, data, proceed);
                        } else
                            v = Double.NaN;
                        // Boost is the reading minus the barometer. A barometer that is NaN or
                        // outside 50–110 is replaced. For example, a reading of 151.325 with the
                        // fallback gives 50, shown as "0.50" bar or "7.3" psi; a difference of -20
                        // shows as "-5.9" inHg.
                        if ("boost".equals(key)) {
                            double baro = data == null ? Double.NaN
                                    : ChannelRegistry2.getValue("barometer", data, proceed);
                            // fall back to standard sea-level pressure (kPa)
                            if (Double.isNaN(baro) || baro < 50 || baro > 110)
                                baro = 101.325;
                            double bar = Double.isNaN(v) ? Double.NaN : v - baro;
                            boolean metric = UnitConverter.isMetric(a, "gauge.boost");
                            if (Double.isNaN(bar)) {
                                value = "--";
                                unit = metric ? "bar" : "psi";
                            } else if (metric) {
                                value = String.format(java.util.Locale.US, "%.2f", bar / 100.0);
                                unit = "bar";
                            } else if (bar < 0) {
                                value = String.format(java.util.Locale.US, "%.1f", 0.2953 * bar);
                                unit = "inHg";
                            } else {
                                value = String.format(java.util.Locale.US, "%.1f", 0.1450377 * bar);
                                unit = "psi";
                            }
                            // The fraction places the raw kPa difference within rge[0]–rge[1],
                            // whatever display unit is chosen.
                            frac = Double.isNaN(bar)
                                    ? 0f : (float) ((bar - rge[0])
                                    / Math.max(1e-6, rge[1] - rge[0]));
                        } else {
                            // unit conversion for the user's chosen display units
                            double shown;
                            if (Double.isNaN(v)) {
                                shown = Double.NaN;
                            } else if (UnitConverter.getUnitIndex(key) >= 0) {
                                String uk = UnitConverter.toUnitKey(key);
                                int ui = UnitConverter.getUnitIndex(key);
                                if (uk != null && ui >= 0) {
                                    double s = v;
                                    if (ui == 1) {
                                        boolean am = EcuConnection.current != null
                                                ? EcuConnection.current.sendFlag() : a.metric;
                                        s = UnitConverter.fahrenheitToCelsius(s, am);
                                    }
                                    shown = UnitConverter.convertUnit(ui, UnitConverter.isMetric(a, uk), s);
                                } else {
                                    shown = v;
                                }
                            } else {
                                shown = v;
                            }
                            String label;
                            // Without a unit index, the label is "°" for temperature channels, the
                            // channel's own unit otherwise, or "" for an unknown key.
                            if (UnitConverter.getUnitIndex(key) >= 0) {
                                String uk = UnitConverter.toUnitKey(key);
                                int ui = UnitConverter.getUnitIndex(key);
                                label = uk != null && ui >= 0
                                        ? UnitConverter.unitLabel(ui, UnitConverter.isMetric(a, uk)) : null;
                            } else {
                                label = ch == null ? "" : (ch.isTemperature ? "°" : ch.unit);
                            }
                            unit = label != null ? label : "";
                            // format with rge[6] decimals
                            value = Double.isNaN(shown) ? "--"
                                    : String.format(java.util.Locale.US, Utils.concatIntStrStr(dec, "%.", "f"), shown);
                            // Fuel level replaces the value computed above with the argument
                            // converted to litres. A tank size that is not positive, NaN included,
                            // counts as 12. For example, 6 gal in a 12 gal tank is 22.7 L of 45.4
                            // L, giving fraction 0.5. A NaN level shows "--" at fraction 0.
                            if ("fuellevel".equals(key)) {
                                double cap = TripFuelTracker.getInstance(a).tankGallons;
                                if (!(cap > 0)) cap = 12.0;
                                double capL = cap * 3.78541;
                                double gal = Double.isNaN(fuelLevel) ? 0.0 : fuelLevel;
                                double curL = gal * 3.78541;
                                boolean am = UnitConverter.isMetric(a, "gauge.fuel");
                                value = Double.isNaN(fuelLevel) ? "--"
                                        : String.format(Locale.US, "%.1f",
                                        UnitConverter.convertUnit(5, am, curL));
                                unit = UnitConverter.unitLabel(5, am);
                                frac = (float) (curL / Math.max(1e-6, capL));
                            } else {
                                // temperature channels are converted to °F before placing
                                // them within the range
                                if (ch != null && ch.isTemperature && !Double.isNaN(v)) {
                                    v = UnitConverter.fahrenheitToCelsius(
                                            v, proceed) * 9.0 / 5.0 + 32.0;
                                }
                                // The fraction uses the raw value, not the converted one shown as
                                // text.
                                frac = Double.isNaN(v)
                                        ? 0f : (float) ((v - rge[0])
                                        / Math.max(1e-6, rge[1] - rge[0]));
                            }
                        }
                    }
                }
            }
            r.label = name;
            r.displayValue = value;
            r.description = unit;
            r.value = frac;
            // Warning state applies only to registry channels in a non-null frame; custom, gauge,
            // boost, fuel level and mpg cells always stay 0.
            int wi = 0;
            if (data != null && !key.startsWith("ch:") && !isGaugeKey(key)
                    && !"boost".equals(key) && !"fuellevel".equals(key) && !"mpg".equals(key)) {
                double wv = ChannelRegistry2.getValue(key, data, proceed);
                if (!Double.isNaN(wv)) {
                    GaugeInfo wch = ChannelRegistry2.channelsByName.get(key);
                    if (wch != null && wch.isTemperature) {
                        wv = UnitConverter.fahrenheitToCelsius(wv, proceed) * 9.0 / 5.0 + 32.0;
                    }
                    double[] wb = GaugeRanges.lookup(key);
                    // Thresholds that are NaN are ignored, and the outer pair wins over the inner
                    // pair. With rge[4] = 220 and rge[5] = 240, a value of 230 gives 1 and 245
                    // gives 2.
                    if (!Double.isNaN(wb[2]) && wv <= wb[2]
                            || !Double.isNaN(wb[5]) && wv >= wb[5])
                        wi = 2;
                    else if (!Double.isNaN(wb[3]) && wv <= wb[3]
                            || !Double.isNaN(wb[4]) && wv >= wb[4])
                        wi = 1;
                }
            }
            r.state = wi;
            readings[i] = r;
        }

        // The tach maximum comes from rge[1] of "rpm", and the redline from rge[4], or from rge[5]
        // when rge[4] is NaN.
        double[] rpmRange = GaugeRanges.lookup("rpm");
        float rpmMax = (float) rpmRange[1];
        float redline = (float) ((Double.isNaN(rpmRange[4]) ? rpmRange[5] : rpmRange[4]));
        if (profile != null) {
            double pMax = profile.json.optDouble("max", Double.NaN);
            double pRed = profile.json.optDouble("redRpm", Double.NaN);
            // A profile maximum is accepted only as a whole thousand in 6000–12000, so 8500 is
            // ignored. A profile redline must be positive and not above the maximum. Otherwise a
            // range redline above the maximum becomes 85% of it rounded to 100: 7000 gives 5950,
            // which rounds to 6000.
            if (pMax >= 6000 && pMax <= 12000 && pMax % 1000 == 0) rpmMax = (float) pMax;
            if (pRed > 0 && pRed <= rpmMax) redline = (float) pRed;
            else if (redline > rpmMax)
                redline = Math.round(0.85f * rpmMax / 100f) * 100f;
        }
        boolean speedMetric = UnitConverter.isMetric(a, "readout.speed");
        double v0 = spd;
        // Speed comes from readSpeed, and a converted value below zero is shown as 0.
        String speedText = Double.isNaN(v0)
                ? "--" : String.format(java.util.Locale.US, "%.0f",
                Math.max(0, UnitConverter.convertUnit(2, speedMetric, v0)));
        String speedUnit = UnitConverter.unitLabel(2, speedMetric);
        float[] stops = new float[4];
        // Default shift stops sit 1500, 1000, 500 and 0 below the redline, floored at 0; redline
        // 6500 gives 5000, 5500, 6000 and 6500. Sorting keeps the stops ascending even when
        // overrides are out of order.
        int[] reset = {-1500, -1000, -500, 0};
        for (int i = 0; i < 4; ++i) {
            stops[i] = tachStops[i] > 0 ? tachStops[i] : Math.max(0, redline + reset[i]);
        }
        java.util.Arrays.sort(stops);
        a.dashView.setPalette(a.themeColors, nightMode);
        TuneConfig frame = new TuneConfig();
        frame.tables = readings;
        frame.separatorLabel = gearText;
        frame.emptyLabel = speedText;
        frame.label = speedUnit;
        frame.maxRpm = rpmMax;
        frame.redlineRpm = redline;
        frame.selectedIndex = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                .getInt("speedTachStyle", 0);
        frame.axisValues = stops;
        a.dashView.applyGaugeStyle(frame);
        // Unlike the no-profile path, the snapshot takes this call's mpg and fuel rather than the
        // cached values.
        a.dashView.unitSystem = createSnapshot(mpg, fuelLevel);
        a.dashView.setData(data, proceed);
    }

    /**
     * With no frame, gearText keeps its previous value. A reported gear that rounds into 1–15 is
     * shown directly, so 2.4 gives "2". Any other non-zero reported value gives "N". A reported 0
     * or NaN is shown as "N" or "–", unless gearOverride is set, in which case the gear is matched
     * from rpm and speed.
     */
    public final void updateGear(byte[] data, boolean proceed, float rpm, double speedMphFallback) {
        if (data == null) return;
        double rawGear = ChannelRegistry2.getValue("gear", data, proceed);
        int gear = Double.isNaN(rawGear) ? -1 : (int) Math.round(rawGear);
        if (gear >= 1 && gear <= 15) {
            gearText = String.valueOf(gear);
            return;
        }
        if (gear != 0 && !Double.isNaN(rawGear)) {
            gearText = "N";
            return;
        }
        DashActivity a = this.activity;
        if (!a.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                .getBoolean("gearOverride", false)) {
            gearText = Double.isNaN(rawGear) ? "–" : "N";
            return;
        }
        double mph = ChannelRegistry2.getValue("vss", data, proceed);
        // The frame's speed is used only from 0.3 upward; below that the caller's value is used,
        // or the GPS when that is NaN.
        if (Double.isNaN(mph) || !(mph >= 0.3)) {
            mph = Double.isNaN(speedMphFallback) ? a.gps.getSpeed() : speedMphFallback;
        }
        int n = DashPrefs.getGearCount(a);
        // Ratios are indexed by gear number from 1 to n, so slot 0 is unused.
        float[] ratios = new float[n + 1];
        for (int g = 1; g <= n; g++) ratios[g] = DashPrefs.getGearRatio(a, g);
        int matched = DashPrefs.matchGearIndex(rpm, mph, n, ratios);
        String text = matched == -1 ? "–" : (matched <= 0 ? "N" : String.valueOf(matched));
        // When matching fails but the frame reported a gear value, "N" is shown instead of "–".
        gearText = ("–".equals(text) && !Double.isNaN(rawGear)) ? "N" : text;
    }

}
