/*
 * Resolves the named columns of a LogFile into per-channel float arrays once, trying alias names
 * in order and leaving a field null when no alias exists. Unit strings set the temperature flags,
 * and preamble text plus a sample scan of accelEnrich decide Speeduino-specific handling. The
 * static helpers read a row from any of these arrays and treat null arrays, rows past the end, NaN
 * and zero as having no value, which lets callers test whole flag groups at once.
 */
package unnamed;

import java.util.Arrays;
import java.util.Locale;

public final class LogChannels {
    public final LogFile logFile;
    public final boolean wantsDefault;
    public final int variant;

    public final float[] timestamps;
    public int cachedIndex = -1;
    public double cachedValue = Double.NaN;
    public final float[] rpm;
    public final float[] map;
    public final float[] fuelLoad;
    public final float[] tps;
    public final float[] tpsFallback;
    public final float[] coolant;
    public final boolean coolantFahrenheit;
    public final float[] afr1;
    public final float[] afrTarget1;
    public final float[] lambda;
    public final float[] lambdaTarget;
    public final float[] egoCorrection1;
    public final float[] warmupEnrich;
    public final float[] airCorrection;
    public final float[] accelEnrich;
    public final float[] egt1;
    public final boolean egt1Fahrenheit;
    public final float[] veRaw1;
    public final float[] veCurr1;
    public final float[] fuel2Active;

    public final boolean isSpeeduino;
    public final float fuelPercentScale;
    public final float[] celStatusAfr0;
    public final float[] celStatus;
    public final float[] status6;
    public final float[] ve1;
    public final float[][] accelEnableRows;
    public final float[][] fuelCutFlags;
    public final float[][] startEnrichFlags;
    public final float[][] launchFlags;
    public final float[][] nitrousFlags;
    public final float[] tpsFuelCut;
    public final float[] knockRetard;
    public final float[] knockActive;
    public final float[] knockEventCount;
    public final float[] launchRetard;
    public final float[] nitrousDuty;
    public final float[] nitrousRetard;

    public LogChannels(LogFile source, boolean defaultChannels, int active) {
        logFile = source;
        wantsDefault = defaultChannels;
        variant = active;
        float[][] data = (float[][]) source.columnData;
        // Column 0 is taken as the time axis, and sampleRate reads it without a null check.
        timestamps = data.length > 0 ? data[0] : null;
        rpm = firstChannel("rpm");
        map = firstChannel("map");
        fuelLoad = firstChannel("fuelload", "fuelLoad");
        tps = firstChannel("tps");
        // The getChannelData lookup is only tried when no "tps" column was found.
        tpsFallback = tps == null ? source.getChannelData("tps") : null;
        coolant = firstChannel("coolant");
        // A missing column or a null unit also counts as Fahrenheit, because isCelsius returns
        // false in both cases.
        coolantFahrenheit = !isCelsius(source.indexOfColumn("coolant"));
        afr1 = firstChannel("afr1", "afr");
        afrTarget1 = firstChannel("afrtgt1", "afrTarget");
        lambda = firstChannel("lambda");
        lambdaTarget = firstChannel("lambdaTarget");
        egoCorrection1 = firstChannel("egoCorrection1", "egoCorrection");
        warmupEnrich = firstChannel("warmupEnrich");
        airCorrection = firstChannel("airCorrection");
        accelEnrich = firstChannel("accelEnrich");
        egt1 = firstChannel("egt1");
        egt1Fahrenheit = !isCelsius(source.indexOfColumn("egt1"));
        veRaw1 = firstChannel("ve_raw1", "VE1");
        veCurr1 = firstChannel("veCurr1", "veCurr");
        fuel2Active = firstChannel("fuel2Active");
        celStatusAfr0 = firstChannel("cel_status_afr0");
        // The preamble test lowercases with Locale.US, so "Speeduino" in any case suppresses this
        // channel.
        celStatus = celStatusAfr0 == null && !((String) source.preamble).toLowerCase(Locale.US).contains("speeduino") ? firstChannel("cel_status") : null;
        status6 = defaultChannels && !((String) source.preamble).toLowerCase(Locale.US).contains("speeduino") ? firstChannel("status6") : null;
        // Variants 1 and 2 reuse veRaw1 (ve_raw1, then VE1); every other variant also tries
        // veCurr1 before VE1.
        ve1 = active != 2 && active != 1 ? firstChannel("ve_raw1", "veCurr1", "VE1") : veRaw1;
        // Entries in these flag groups may be null; anyValidAt treats a null entry as inactive.
        accelEnableRows = new float[][]{firstChannel("tpsaccaen"), firstChannel("mapaccaen")};
        fuelCutFlags = new float[][]{firstChannel("DFCOOn"), firstChannel("engine_state_overrun"), firstChannel("boostCutFuel")};
        startEnrichFlags = new float[][]{firstChannel("startw"), firstChannel("ase")};
        launchFlags = new float[][]{firstChannel("launchHard"), firstChannel("launchSoft"), firstChannel("flatShiftHardActive"), firstChannel("flatShiftSoftActive")};
        nitrousFlags = new float[][]{firstChannel("nitrousOn")};
        tpsFuelCut = firstChannel("tpsfuelcut");
        knockRetard = firstChannel("knockRetard", "knockCor");
        knockActive = firstChannel("knockActive");
        knockEventCount = firstChannel("knockEventCount");
        launchRetard = firstChannel("launch_retard");
        nitrousDuty = firstChannel("nitrous1_duty");
        nitrousRetard = firstChannel("nitrous_retard");
        boolean speeduino = ((String) source.preamble).toLowerCase(Locale.US).contains("speeduino");
        // isSpeeduino reflects only the preamble; the accelEnrich check below affects
        // fuelPercentScale but not this flag.
        isSpeeduino = speeduino;
        // Without a preamble, a log whose accelEnrich mostly sits at 100 is treated like a Speeduino log.
        if (!speeduino && accelEnrich != null && ((String) source.preamble).trim().isEmpty()) {
            int finite = 0;
            int baseLike = 0;
            // The scan reads rowCount entries of accelEnrich, so that array must be at least
            // rowCount long.
            for (int row = 0; row < source.rowCount; row++) {
                float value = accelEnrich[row];
                if (!Float.isNaN(value)) {
                    finite++;
                    if (Math.abs(value - 100.0f) <= 1.0f) {
                        baseLike++;
                    }
                }
            }
            // More than half of the non-NaN samples must lie within 1 of 100. For example, 6 of 10
            // gives 12 > 10 and passes, while 5 of 10 gives 10, which does not.
            speeduino = finite > 0 && baseLike * 2 > finite;
        }
        fuelPercentScale = speeduino ? 100.0f : 0.0f;
    }

    /**
     * Returns the first alias that has data, so the order of ids sets the priority; null means
     * none matched.
     */
    public final float[] firstChannel(String... ids) {
        for (String id : ids) {
            float[] values = logFile.getColumnData(id);
            if (values != null) {
                return values;
            }
        }
        return null;
    }

    public final double sampleRate() {
        // At most the first 2000 consecutive time differences are used; with fewer than 2 rows the
        // default of 50 is returned.
        int pairs = Math.min(logFile.rowCount - 1, 2000);
        if (pairs >= 1) {
            float[] deltasMs = new float[pairs];
            for (int i = 0; i < pairs; i++) {
                deltasMs[i] = timestamps[i + 1] - timestamps[i];
            }
            Arrays.sort(deltasMs);
            // For an even count this takes the upper of the two middle values, such as index 2 of
            // 4.
            double median = deltasMs[pairs / 2];
            if (median > 0.0 && median < 2.0) {
                // Example: a median delta of 0.5 gives 1000 * 0.5 / 2 = 250; a median at or beyond
                // the range (0, 2) falls through to 50.
                return 1000.0 * median / 2.0;
            }
        }
        return 50.0;
    }

    public final boolean isCelsius(int column) {
        if (column >= 0 && column < ((String[]) logFile.columnUnits).length) {
            String unit = ((String[]) logFile.columnUnits)[column];
            if (unit != null) {
                // The unit is trimmed and uppercased first, so " degc " counts as Celsius.
                return unit.trim().toUpperCase(Locale.US).endsWith("C");
            }
        }
        return false;
    }

    /**
     * The row must not be negative, since only the upper bound is checked.
     */
    public static double valueAt(int row, float[] channel) {
        if (channel != null && row < channel.length) {
            return channel[row];
        }
        return Double.NaN;
    }

    public static boolean isValidAt(int row, float[] channel) {
        double value = valueAt(row, channel);
        // value == value is false only for NaN, so a valid sample is any number other than NaN or
        // zero.
        return value == value && value != 0.0;
    }

    /**
     * An empty group returns false.
     */
    public static boolean anyValidAt(float[][] channels, int row) {
        for (float[] channel : channels) {
            if (isValidAt(row, channel)) {
                return true;
            }
        }
        return false;
    }

}
