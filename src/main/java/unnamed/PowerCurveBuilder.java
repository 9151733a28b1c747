package unnamed;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Estimates engine power and torque from a log segment by binning samples on
 * RPM (100 RPM per bin) and computing the tractive power from speed, air
 * density and the vehicle parameters.
 *
 * Output: per-bin power and torque with their peaks, and a per-bin "flagged"
 * array (bins with more flagged than clean samples). Bins without clean
 * samples are filled from their neighbours.
 *
 * Optional density correction ({@link #densityMode}) from ambient pressure and
 * temperature:
 *   - 0: none.
 *   - 2: referenced to 293.15 K at 101.3 kPa, no multiplier.
 *   - other: referenced to 298.15 K at 99 kPa, with a 1.18 multiplier and a
 *        0.18 offset.
 * Correction factors outside 0.8 to 1.25 fall back to 1.0; without ambient
 * samples the curve stays uncorrected and the mode is reset to 0.
 */
public final class PowerCurveBuilder {

    private static final int BIN_RPM = 100;
    private static final int MAX_RPM = 80_000;
    private static final int RPM_BINS = MAX_RPM / BIN_RPM;
    private static final double G = 9.80665;
    private static final double HP_PER_KW = 0.745699;
    private static final double NM_PER_FTLB = 1.355818;
    private static final double MIN_GRADE = 0.05;
    private static final double MIN_SPEED_MS = 3;
    /** RPM of each bin. */
    public int[] binKeys;
    /**
     * Parallel arrays, indexed by bin.
     */
    public double[] power;
    public double[] torque;
    public double[] speed;
    public boolean[] flagged;
    /**
     * Peaks over the whole curve.
     */
    public double maxPower;
    public double maxPowerBin;
    public double maxTorque;
    public double maxTorqueBin;
    public double meanTemperature;
    public double temperatureRange;
    public double airDensity;
    public double mass;
    public double densityRatio;
    public int densityMode;
    public boolean hasHeadwind;
    public boolean hasGrade;
    public boolean drafting;
    /** Number of flagged samples that were left out of the curve. */
    public int sampleCount;

    // -----------------------------------------------------------------------
    /**
     * Builds a power curve over the given segment.
     *
     * @param dataLog    the log (rpm, temperature and ambient channels)
     * @param start      samples start (inclusive)
     * @param end        samples end (exclusive)
     * @param signals    the per-sample data bundle
     * @param vehicle    vehicle parameters
     */
    public static PowerCurveBuilder build(LogFile dataLog, int start, int end, DriveSignalSeries signals, VehicleParams vehicle) {
        PowerCurveBuilder result = new PowerCurveBuilder();
        result.densityRatio = 1.0;
        result.mass = signals.gearRatio;
        result.hasHeadwind = signals.hasGps;
        result.hasGrade = signals.hasVss;
        result.drafting = vehicle.crankEnabled;

        float[] rpm = dataLog.getColumnData("");
        float[] engineTemp = dataLog.getChannelData("");
        result.airDensity = computeAirDensity(dataLog, start, end);
        double dragFactor = vehicle.rotFactor * vehicle.massKg;
        double angularLoss = vehicle.crr * vehicle.massKg * G;
        // per-bin accumulators; flagged samples are only counted, never summed
        double[] forceWeightSum = new double[RPM_BINS];
        double[] powerSum = new double[RPM_BINS];
        double[] torqueSum = new double[RPM_BINS];
        double[] speedKphSum = new double[RPM_BINS];
        int[] binSampleCounts = new int[RPM_BINS];
        int[] flaggedSampleCounts = new int[RPM_BINS];
        double minTemp = 1e9, maxTemp = -1e9;
        double tempSum = 0;
        int tempSamples = 0;
        int flaggedSamples = 0;

        for (int i = 0; i < end - start; i++) {
            int sampleIndex = start + i;
            double engineRpm = rpm != null ? rpm[sampleIndex] : Double.NaN;
            double groundSpeedMps = signals.values[i];
            double gradeDegPerM = signals.slopes[i];
            if (Double.isNaN(engineRpm) || Double.isNaN(groundSpeedMps) || Double.isNaN(gradeDegPerM) ||
                    engineRpm < 800 || groundSpeedMps < MIN_SPEED_MS || gradeDegPerM <= 0.05) continue;
            double engineTempC = engineTemp != null ? engineTemp[sampleIndex] : Double.NaN;
            if (!Double.isNaN(engineTempC)) {
                tempSum += engineTempC;
                tempSamples++;
                if (engineTempC < minTemp) minTemp = engineTempC;
                if (engineTempC > maxTemp) maxTemp = engineTempC;
            }
            int bin = (int) Math.round(engineRpm / BIN_RPM);
            if (bin < 0 || bin >= RPM_BINS) continue;
            if (signals.flagged[i]) {
                flaggedSampleCounts[bin]++;
                flaggedSamples++;
                continue; // flagged samples are not accumulated
            }

            double tractivePowerW = vehicle.cdA * (result.airDensity * 0.5) * groundSpeedMps * groundSpeedMps + gradeDegPerM * dragFactor + angularLoss;
            tractivePowerW *= groundSpeedMps;
            if (vehicle.crankEnabled) tractivePowerW /= vehicle.driveEff;
            if (tractivePowerW < 0.0) continue;

            double angularVel = engineRpm * 2 * Math.PI / 60.0;
            double torqueNm;
            if (angularVel > 1.0) torqueNm = tractivePowerW / angularVel;
            else torqueNm = 0.0;

            double weight = Math.max(MIN_GRADE, signals.weights[i]);
            forceWeightSum[bin] += weight;
            powerSum[bin] += (tractivePowerW / 745.699) * weight;
            torqueSum[bin] += (torqueNm / NM_PER_FTLB) * weight;
            speedKphSum[bin] += signals.weights[i];
            binSampleCounts[bin]++;
        }

        // collect bins that saw any sample, clean or flagged
        ArrayList<Integer> occupiedBins = new ArrayList<>();
        for (int bin = 0; bin < RPM_BINS; bin++) {
            if (binSampleCounts[bin] > 0 || flaggedSampleCounts[bin] > 0) {
                occupiedBins.add(bin);
            }
        }

        int binCount = occupiedBins.size();
        result.binKeys = new int[binCount];
        result.power = new double[binCount];
        result.torque = new double[binCount];
        result.speed = new double[binCount];
        result.flagged = new boolean[binCount];

        for (int idx = 0; idx < binCount; idx++) {
            int bin = occupiedBins.get(idx);
            result.binKeys[idx] = bin * BIN_RPM;

            boolean hasData = binSampleCounts[bin] > 0 && forceWeightSum[bin] > 0;
            if (hasData) {
                result.power[idx] = powerSum[bin] / forceWeightSum[bin];
                result.torque[idx] = torqueSum[bin] / forceWeightSum[bin];
                result.speed[idx] = speedKphSum[bin] / binSampleCounts[bin];
            } else {
                result.power[idx] = Double.NaN;
                result.torque[idx] = Double.NaN;
                result.speed[idx] = 0.0;
            }
            // a bin is flagged when it has more flagged than clean samples
            result.flagged[idx] = flaggedSampleCounts[bin] > binSampleCounts[bin];
        }

        // interpolate empty bins from their nearest occupied neighbours
        for (int idx = 0; idx < binCount; idx++) {
            if (Double.isNaN(result.power[idx])) {
                int prev = idx - 1, next = idx + 1;
                while (prev >= 0 && Double.isNaN(result.power[prev])) prev--;
                while (next < binCount && Double.isNaN(result.power[next])) next++;
                if (prev >= 0 && next < binCount) {
                    double f = (double) (idx - prev) / (double) (next - prev);
                    result.power[idx] = Utils.lerp(
                            result.power[next], result.power[prev], f, result.power[prev]);
                    result.torque[idx] = Utils.lerp(
                            result.torque[next], result.torque[prev], f, result.torque[prev]);
                    result.speed[idx] = Math.min(result.speed[prev], result.speed[next]) * 0.5;
                } else if (prev >= 0) {
                    result.power[idx] = result.power[prev];
                    result.torque[idx] = result.torque[prev];
                } else if (next < binCount) {
                    result.power[idx] = result.power[next];
                    result.torque[idx] = result.torque[next];
                }
            }
        }
        // density correction; mode 0 leaves the curve as measured
        result.densityMode = vehicle.correction;
        double densityCorrectionRatio = 1.0;
        if (vehicle.correction != 0) {
            double[] amb = readAmbient(dataLog, start, end);
            boolean haveAmbient = amb[2] != 0.0 && amb[3] != 0.0;
            if (haveAmbient) {
                double pressureKpa = amb[0], tempK = amb[1] + 273.15;
                switch (vehicle.correction) {
                    case 2:
                        densityCorrectionRatio = Math.sqrt(tempK / 293.15) * (101.3 / pressureKpa);
                        break;
                    default:
                        densityCorrectionRatio = Math.sqrt(tempK / 298.15) * (99.0 / pressureKpa) * 1.18 - 0.18;
                        break;
                }
                if (densityCorrectionRatio < 0.8 || densityCorrectionRatio > 1.25) {
                    densityCorrectionRatio = 1.0;
                }
            } else {
                densityCorrectionRatio = Double.NaN;
            }
        }
        result.densityRatio = densityCorrectionRatio;
        if (Double.isNaN(result.densityRatio)) {
            // no ambient samples: leave the curve uncorrected
            result.densityRatio = 1.0;
            result.densityMode = 0;
        }
        if (result.densityRatio != 1.0) {
            for (int idx = 0; idx < binCount; idx++) {
                if (!Double.isNaN(result.power[idx])) result.power[idx] *= result.densityRatio;
                if (!Double.isNaN(result.torque[idx])) result.torque[idx] *= result.densityRatio;
            }
        }

        // find peaks
        for (int idx = 0; idx < binCount; idx++) {
            if (!Double.isNaN(result.power[idx]) && result.power[idx] > result.maxPower) {
                result.maxPower = result.power[idx];
                result.maxPowerBin = result.binKeys[idx];
            }
            if (!Double.isNaN(result.torque[idx]) && result.torque[idx] > result.maxTorque) {
                result.maxTorque = result.torque[idx];
                result.maxTorqueBin = result.binKeys[idx];
            }
        }

        result.meanTemperature = tempSamples > 0 ? tempSum / tempSamples : Double.NaN;
        result.temperatureRange = tempSamples > 0 && maxTemp >= minTemp ? maxTemp - minTemp : Double.NaN;
        result.sampleCount = flaggedSamples;
        return result;
    }

    /**
     * Reads the mean ambient pressure (kPa) and ambient temperature (deg C)
     * over the segment. Returns [pressureKpa, tempC, pressureSamples,
     * tempSamples]; without valid samples the defaults are 101.3 kPa and 20 deg C.
     */
    public static double[] readAmbient(LogFile dataSource, int start, int end) {
        float[] barometerColumn = dataSource.getChannelData("barometer");
        int ambTempIdx = dataSource.indexOfChannel("");
        float[] ambTempColumn;
        if (ambTempIdx >= 0 && ambTempIdx < ((float[][]) dataSource.columnData).length) {
            String[] units = (String[]) dataSource.columnUnits;
            String gtUnit = ambTempIdx < units.length
                    ? units[ambTempIdx] : "";
            String unit = gtUnit != null ? gtUnit.trim().toUpperCase(Locale.US) : "";
            float[] raw = ((float[][]) dataSource.columnData)[ambTempIdx];
            // values are converted from deg F to deg C unless the unit carries the expected suffix
            if (unit.endsWith("")) {
                ambTempColumn = raw;
            } else {
                float[] c = new float[raw.length];
                for (int idx = 0; idx < raw.length; idx++) {
                    c[idx] = Float.isNaN(raw[idx]) ? Float.NaN : (float) ((raw[idx] - 32.0) / 1.8);
                }
                ambTempColumn = c;
            }
        } else {
            ambTempColumn = null;
        }

        double pressureSum = 0;
        int pressureSamples = 0;
        if (barometerColumn != null) {
            for (int idx = start; idx < end; idx++) {
                if (Double.isNaN(barometerColumn[idx])) continue;
                if (barometerColumn[idx] > 50 && barometerColumn[idx] < 110) {
                    pressureSum += barometerColumn[idx];
                    pressureSamples++;
                }
            }
        }

        double ambTempSum = 0;
        int ambTempSamples = 0;
        if (ambTempColumn != null) {
            for (int idx = start; idx < end; idx++) {
                if (Double.isNaN(ambTempColumn[idx])) continue;
                if (ambTempColumn[idx] > -40 && ambTempColumn[idx] < 90) {
                    ambTempSum += ambTempColumn[idx];
                    ambTempSamples++;
                }
            }
        }

        double pressureKpa = pressureSamples > 0 ? pressureSum / pressureSamples : 101.3;
        double tempC = ambTempSamples > 0 ? ambTempSum / ambTempSamples : 20.0;
        return new double[]{pressureKpa, tempC, pressureSamples, ambTempSamples};
    }

    /**
     * Air density in kg/m3 from the segment's ambient pressure and temperature;
     * values below 0.8 or above 1.5 fall back to 1.2.
     */
    public static double computeAirDensity(LogFile dataSource, int start, int end) {
        double[] ambient = readAmbient(dataSource, start, end);
        double measuredDensity = ambient[0] * 1000.0 / ((ambient[1] + 273.15) * 287.05);
        if (measuredDensity < 0.8 || measuredDensity > 1.5) {
            return 1.2;
        }
        return measuredDensity;
    }

    // -----------------------------------------------------------------------

    /**
     * Convert horsepower to kilowatts if {@code metric} is true, else return
     * the value unchanged.
     */
    public static double hpToKw(double hp, boolean metric) {
        return metric ? hp * HP_PER_KW : hp;
    }

    /**
     * Unit label for the chosen unit system.
     */
    public static String unitSuffix(boolean metric) {
        return metric ? "" : "";
    }

    /**
     * Convert ft-lb to Newton-metres if {@code metric} is true, else return
     * the value unchanged.
     */
    public static double ftLbToNm(double ftLb, boolean metric) {
        return metric ? ftLb * NM_PER_FTLB : ftLb;
    }
}
