/*
 * Holds one saved dyno run and converts it to and from a line-based text form. fromRun copies the
 * results of a PowerCurveBuilder and falls back to summary() for a blank label. serialize() writes
 * the header fields and one row per curve cell. parse() reads that text back tolerantly: unknown
 * keys are ignored, short rows are dropped, and bad numbers become NaN. The cell count comes from
 * the rows actually read, not from the n= value.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// One dyno run as text: a `#MS3DYNO1` line, `key=value` header lines up to the `n=` line, then one
// comma-separated row per cell of the curve.
public final class DynoRun {

    public String id;
    public long created;
    public String label;
    public String sourceLog;
    public double avgTps;
    public double tpsSpread;
    public double rho;
    public double kFactor;
    public boolean crank;
    public boolean haveGps;
    public boolean haveVss;
    public int correction;
    /**
     * The defaults cf 1.0 and tuneId "" survive parse when those header lines are absent; other
     * fields keep Java defaults (0, false, null).
     */
    public double cf = 1.0;
    public double peakHp;
    public double peakHpRpm;
    public double peakTq;
    public double peakTqRpm;
    public String tuneId = "";

    // Parallel arrays - cell index `i` of the curve.
    public int[] cellIds;
    public double[] cellAvgs;
    public double[] cellSpreads;
    public double[] cellCorrections;
    public boolean[] cellEnabled;

    public static DynoRun fromRun(PowerCurveBuilder curve, String label, String sourceLog, long created, boolean metric) {
        DynoRun dynoRun = new DynoRun();
        dynoRun.id = Long.toString(created);
        dynoRun.created = created;
        // A null or blank label is replaced by summary(); otherwise the label is trimmed. A null
        // sourceLog is stored as "".
        dynoRun.label = label == null || label.trim().isEmpty() ? summary(curve, metric) : label.trim();
        dynoRun.sourceLog = sourceLog == null ? "" : sourceLog;
        dynoRun.avgTps = curve.meanTemperature;
        dynoRun.tpsSpread = curve.temperatureRange;
        dynoRun.rho = curve.airDensity;
        dynoRun.kFactor = curve.mass;
        dynoRun.crank = curve.drafting;
        dynoRun.haveGps = curve.hasHeadwind;
        dynoRun.haveVss = curve.hasGrade;
        dynoRun.correction = curve.densityMode;
        dynoRun.cf = curve.densityRatio;
        dynoRun.peakHp = curve.maxPower;
        dynoRun.peakHpRpm = curve.maxPowerBin;
        dynoRun.peakTq = curve.maxTorque;
        dynoRun.peakTqRpm = curve.maxTorqueBin;
        // The arrays are cloned, so later changes to the builder's arrays leave this run
        // unchanged.
        dynoRun.cellIds = curve.binKeys.clone();
        dynoRun.cellAvgs = curve.power.clone();
        dynoRun.cellSpreads = curve.torque.clone();
        dynoRun.cellCorrections = curve.speed.clone();
        dynoRun.cellEnabled = curve.flagged.clone();
        return dynoRun;
    }

    // One-line summary used as the default label: peak power plus mean throttle.
    public static String summary(PowerCurveBuilder curve, boolean metric) {
        // Suppose hpToKw gives 112.4 and meanTemperature is 87.6. The result is "112", a space,
        // the unit suffix, then " 88%". A NaN mean drops the percent part.
        String tpsText = Double.isNaN(curve.meanTemperature) ? "" :
                String.format(Locale.US, " %.0f%%", curve.meanTemperature);
        return String.format(Locale.US, "%.0f %s%s",
                PowerCurveBuilder.hpToKw(curve.maxPower, metric), PowerCurveBuilder.unitSuffix(metric), tpsText);
    }

    public final String serialize() {
        StringBuilder out = new StringBuilder();
        out.append("#MS3DYNO1\n");
        out.append("id=").append(id).append('\n');
        out.append("created=").append(created).append('\n');
        // Line breaks are replaced so that one value cannot spill into extra lines that parse
        // would treat as headers or rows.
        out.append("label=").append(sanitize(label)).append('\n');
        out.append("sourceLog=").append(sanitize(sourceLog)).append('\n');
        // Header doubles use Java's default conversion, which keeps full precision and writes NaN
        // as "NaN"; parseNumber reads "NaN" back as NaN.
        out.append("avgTps=").append(avgTps).append('\n');
        out.append("tpsSpread=").append(tpsSpread).append('\n');
        out.append("rho=").append(rho).append('\n');
        out.append("K=").append(kFactor).append('\n');
        out.append("crank=").append(crank ? 1 : 0).append('\n');
        out.append("haveGps=").append(haveGps ? 1 : 0).append('\n');
        out.append("haveVss=").append(haveVss ? 1 : 0).append('\n');
        out.append("correction=").append(correction).append('\n');
        out.append("cf=").append(cf).append('\n');
        out.append("peakHp=").append(peakHp).append('\n');
        out.append("peakHpRpm=").append(peakHpRpm).append('\n');
        out.append("peakTq=").append(peakTq).append('\n');
        out.append("peakTqRpm=").append(peakTqRpm).append('\n');
        out.append("tuneId=").append(sanitize(tuneId)).append('\n');
        out.append("n=").append(cellIds.length).append('\n');
        // All five arrays must be at least cellIds.length long. Cell 12 with avg 1.5, spread 0.3,
        // NaN correction and enabled writes "12,1.50,0.30,NaN,1".
        for (int i = 0; i < cellIds.length; i++) {
            out.append(cellIds[i]).append(',')
                    .append(formatDouble(cellAvgs[i])).append(',')
                    .append(formatDouble(cellSpreads[i])).append(',')
                    .append(formatDouble(cellCorrections[i])).append(',')
                    .append(cellEnabled[i] ? 1 : 0).append('\n');
        }
        return out.toString();
    }

    public static DynoRun parse(String text) {
        DynoRun dynoRun = new DynoRun();
        String[] lines = text.split("\n");
        List keys = new ArrayList();
        List rows = new ArrayList();
        // Headers first (until the `n=` line); every other non-empty line is read as a curve row.
        boolean inRows = false;
        for (String line : lines) {
            if (line.startsWith("#")) continue;
            int eq = line.indexOf('=');
            // The line is split at the first '=', so a value may itself contain '='. Before n=, a
            // line with no '=' (or with '=' at position 0) falls through to the row branch.
            if (!inRows && eq > 0) {
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1);
                if (key.equals("id")) dynoRun.id = value;
                else if (key.equals("created")) {
                    long created = 0L;
                    try { created = Long.parseLong(value.trim()); }
                    catch (Throwable t) { /* unparsable timestamp stays 0 */ }
                    dynoRun.created = created;
                }
                else if (key.equals("label")) dynoRun.label = value;
                else if (key.equals("sourceLog")) dynoRun.sourceLog = value;
                else if (key.equals("avgTps")) dynoRun.avgTps = parseNumber(value);
                else if (key.equals("tpsSpread")) dynoRun.tpsSpread = parseNumber(value);
                else if (key.equals("rho")) dynoRun.rho = parseNumber(value);
                else if (key.equals("K")) dynoRun.kFactor = parseNumber(value);
                else if (key.equals("crank")) dynoRun.crank = value.equals("1");
                else if (key.equals("haveGps")) dynoRun.haveGps = value.equals("1");
                else if (key.equals("haveVss")) dynoRun.haveVss = value.equals("1");
                else if (key.equals("correction")) dynoRun.correction = (int) parseNumber(value);
                else if (key.equals("cf")) dynoRun.cf = parseNumber(value);
                else if (key.equals("peakHp")) dynoRun.peakHp = parseNumber(value);
                else if (key.equals("peakHpRpm")) dynoRun.peakHpRpm = parseNumber(value);
                else if (key.equals("peakTq")) dynoRun.peakTq = parseNumber(value);
                else if (key.equals("peakTqRpm")) dynoRun.peakTqRpm = parseNumber(value);
                else if (key.equals("tuneId")) dynoRun.tuneId = value;
                else if (key.equals("n")) inRows = true;
            } else if (line.length() > 0) {
                String[] parts = line.split(",");
                // Rows with fewer than five fields are dropped, and fields past the fifth are
                // ignored. A NaN id casts to 0 on the next line.
                if (parts.length < 5) continue;
                keys.add(new int[]{(int) parseNumber(parts[0])});
                rows.add(new double[]{
                        parseNumber(parts[1]),
                        parseNumber(parts[2]),
                        parseNumber(parts[3]),
                        parts[4].equals("1") ? 1.0 : 0.0});
            }
        }
        int cellCount = keys.size();
        dynoRun.cellIds = new int[cellCount];
        dynoRun.cellAvgs = new double[cellCount];
        dynoRun.cellSpreads = new double[cellCount];
        dynoRun.cellCorrections = new double[cellCount];
        dynoRun.cellEnabled = new boolean[cellCount];
        for (int k = 0; k < cellCount; k++) {
            dynoRun.cellIds[k] = ((int[]) keys.get(k))[0];
            double[] row = (double[]) rows.get(k);
            dynoRun.cellAvgs[k] = row[0];
            dynoRun.cellSpreads[k] = row[1];
            dynoRun.cellCorrections[k] = row[2];
            dynoRun.cellEnabled[k] = row[3] == 1.0;
        }
        return dynoRun;
    }

    public static double parseNumber(String value) {
        // Any failure, including a null value, yields NaN rather than an exception.
        try { return Double.parseDouble(value.trim()); }
        catch (Throwable t) { return Double.NaN; }
    }

    public static String formatDouble(double value) {
        if (Double.isNaN(value)) return "NaN";
        // Values are rounded to two decimals, so 3.14159 is written "3.14" and row values lose
        // precision on a round trip.
        return String.format(Locale.US, "%.2f", value);
    }

    public static String sanitize(String a) {
        // Null becomes "", and CR and LF become spaces.
        if (a == null) return "";
        return a.replace('\n', ' ').replace('\r', ' ');
    }
}
