package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Suggested fuel table built from logged wideband AFR against the AFR target,
 * averaged over the table's RPM×load cells; each cell moves by at most the
 * given percentage of its current value.
 */
public final class FuelTrimTable {
    public float[][] values;
    public int adjustedCells, sampleCount, rejectedCount;
    /**
     * Every grid is fixed at 16×16 and indexed [load][rpm], so base and both bin arrays must cover
     * 16 cells.
     */
    public final float[][] corrected = new float[16][16], changePct = new float[16][16];
    public final int[][] hitCounts = new int[16][16];
    public float lowTarget = 9.0f, highTarget = 21.0f; //accepted AFR window (NaN when there is none)
    public double lambda = Double.NaN; //the log's AFR:lambda ratio (NaN = not derived)
    public String source = ""; //"the log" when the ratio came from the log, otherwise ""
    /** The log's rows, those used, and the cells with enough samples to change. */
    public int totalRows, usedRows, cellsHit;
    /** Mean closed-loop EGO correction over the used rows, in percent (NaN when the log has none), and the cells it touched. */
    public float egoCorrection = Float.NaN;
    public int egoCells;
    /** The rows left out and why, e.g. "12 without AFR data, 40 outside the AFR window". */
    public int skipCount;
    public String skipNote = "";

    /**
     * Returns the first alias that has a column, or null when none does.
     */
    public static float[] firstSeries(LogFile log, String... aliases) {
        for (String a : aliases) {
            float[] v = log.getColumnData(a);
            if (v != null) { return v; }
        }
        return null;
    }

    /**
     * AFR window that a sample's AFR and its target must both sit in.
     *
     * @param lambda the log's AFR:lambda ratio (NaN or outside 4..18 keeps the gasoline numbers)
     * @param minAfr low percentile of the logged targets (NaN = not checked)
     * @param maxAfr high percentile of the logged targets (NaN = not checked)
     * @return [low, high]: 9.0 and 21.0 scaled by lambda/14.7; [NaN, NaN] when
     * a target percentile lies outside them
     */
    public static float[] targetWindow(double lambda, float minAfr, float maxAfr) {
        // Example: lambda 7.35 gives scale 0.5, so the window is 4.5..10.5; 14.7 leaves 9.0..21.0.
        double sc = Double.isNaN(lambda) || lambda < 4 || lambda > 18 ? 1 : lambda / 14.7;
        float lo = (float) (9.0 * sc);
        float hi = (float) (sc * 21.0);
        if ((!Float.isNaN(minAfr) && minAfr < lo) || (!Float.isNaN(maxAfr) && maxAfr > hi)) { return new float[]{Float.NaN, Float.NaN}; }
        return new float[]{lo, hi};
    }

    /** Value at fraction {@code frac} of the sorted usable (AFR > 3) samples of the first {@code rows} rows; NaN when there are none. */
    public static float percentile(float[] v, int rows, double frac) {
        if (v == null) { return Float.NaN; }
        int n = Math.min(rows, v.length);
        float[] s = new float[n];
        int k = 0;
        for (int i = 0; i < n; i++) {
            if (!Float.isNaN(v[i]) && v[i] > 3) { s[k++] = v[i]; }
        }
        if (k == 0) { return Float.NaN; }
        Arrays.sort(s, 0, k);
        // The index is clamped because frac 1.0 would give k. Example: k = 10 and frac 0.9 picks
        // index 9.
        return s[Math.min(k - 1, (int) (k * frac))];
    }

    /**
     * A sample is usable when its AFR and target both sit inside the window.
     * Without a window (NaN ends) the AFR:target ratio must lie within
     * 0.75..1.33.
     */
    public static boolean inWindow(float afr, float target, float[] win) {
        // Both values must be positive, so the division is defined.
        if (Float.isNaN(win[0])) { return afr > 0 && target > 0 && afr / target >= 0.75f && afr / target <= 1.33f; }
        return afr >= win[0] && afr <= win[1] && target >= win[0] && target <= win[1];
    }

    /**
     * Averages the time-weighted AFR:target ratio per cell and scales the base
     * cell by it, capped at {@code maxCellCorrPct} percent and to 0..1500.
     * Cells marked in {@code shame} or with fewer than {@code minHits} samples
     * keep their base value.
     */
    public static FuelTrimTable build(LogFile log, float[] rpmBins, float[] loadBins, float[][] base, float maxCellCorrPct, int minHits, boolean[][] shame) {
        FuelTrimTable t = new FuelTrimTable();
        t.values = base;
        // The first column is read as time; the rows below treat it as rising.
        float[] timeCol = ((float[][]) log.columnData)[0];
        float[] rpmCol = log.getColumnData("rpm");
        float[] loadCol = firstSeries(log, "fuelload", "fuelLoad");
        float[] wb = firstSeries(log, "afr1", "afr");
        float[] targetCol = firstSeries(log, "afrtgt1", "afrTarget");
        float[] accelCol = log.getColumnData("accelEnrich");
        float[] tpsCol = log.getChannelData("tps");
        //an accel-enrichment channel that never drops below 99 is read as 100-based
        float accelBase;
        if (accelCol != null) {
            float lowest = Float.MAX_VALUE;
            for (float v : accelCol) {
                if (!Float.isNaN(v) && v < lowest) { lowest = v; }
            }
            // Example: a channel whose lowest value is 100 sets base 100, so 100.1 counts as
            // enrichment and the row is rejected.
            accelBase = lowest != Float.MAX_VALUE && lowest >= 99 ? 100 : 0;
        } else {
            accelBase = 0;
        }
        double[][] weight = new double[16][16], ratioSum = new double[16][16];
        //median AFR:lambda over the rows that log both
        float[] lam = firstSeries(log, "lambda1", "lambda");
        int rows = log.rowCount;
        double ratio = Double.NaN;
        if (wb != null && lam != null) {
            int n = Math.min(rows, Math.min(wb.length, lam.length));
            float[] ratios = new float[n];
            int k = 0;
            for (int r = 0; r < n; r++) {
                float a = wb[r], l = lam[r];
                if (!Float.isNaN(a) && !Float.isNaN(l) && a > 3 && l > 0.5f && l < 2) { ratios[k++] = a / l; }
            }
            // At least 10 rows are needed. With an even count the upper middle value is taken.
            if (k >= 10) {
                Arrays.sort(ratios, 0, k);
                ratio = ratios[k / 2];
                // The negated comparisons also turn NaN into "not derived".
                if (Double.isNaN(ratio) || !(ratio >= 4) || !(ratio <= 18)) { ratio = Double.NaN; }
            }
        }
        t.source = !Double.isNaN(ratio) ? "the log" : "";
        t.lambda = ratio;
        float[] win = targetWindow(ratio, percentile(targetCol, log.rowCount, 0.1), percentile(targetCol, log.rowCount, 0.9));
        t.lowTarget = win[0];
        t.highTarget = win[1];
        int[][] hits = t.hitCounts;
        int samples = 0, rejected = 0, noData = 0, outside = 0, moving = 0;
        float[] egoCol = firstSeries(log, "egoCorrection", "egoCorrection1", "ego1");
        double egoSum = 0.0;
        int egoRows = 0;
        boolean[][] egoHit = new boolean[16][16];
        if (rpmCol != null && loadCol != null && wb != null && targetCol != null) {
            // Columns are indexed up to rowCount, so each must hold at least that many entries.
            for (int r = 0; r < log.rowCount; r++) {
                float afr = wb[r], tgt = targetCol[r], rpm = rpmCol[r], load = loadCol[r];
                if (Float.isNaN(afr) || Float.isNaN(tgt) || Float.isNaN(rpm) || Float.isNaN(load)) { rejected++; noData++; continue; }
                if (!inWindow(afr, tgt, win) || rpm < 400 || accelCol != null && !Float.isNaN(accelCol[r]) && accelCol[r] - accelBase > 0.05f) { rejected++; outside++; continue; }
                // Row 0 has no previous time and gets 0.1. The 0.001 floor keeps the throttle-rate
                // division finite.
                float dt = r > 0 ? Math.max(0.001f, timeCol[r] - timeCol[r - 1]) : 0.1f;
                //throttle moving faster than 60 per unit of the time column: transient row
                if (tpsCol != null && r > 0 && !Float.isNaN(tpsCol[r]) && !Float.isNaN(tpsCol[r - 1]) && Math.abs(tpsCol[r] - tpsCol[r - 1]) / dt > 60) { rejected++; moving++; continue; }
                // Example: a 2.0 gap weighs 0.5, so log gaps cannot dominate a cell.
                float w = Math.min(0.5f, Math.max(0.02f, dt));
                // A negative index from nearestIndexF lands in cell 0.
                int c = Math.max(0, SyncUtil.nearestIndexF(rpmBins, rpm));
                int lc = Math.max(0, SyncUtil.nearestIndexF(loadBins, load));
                weight[lc][c] += w;
                ratioSum[lc][c] += w * (afr / tgt);
                hits[lc][c]++;
                samples++;
                if (egoCol != null && r < egoCol.length && !Float.isNaN(egoCol[r])) {
                    egoSum += egoCol[r] - 100.0;
                    egoRows++;
                    egoHit[lc][c] = true;
                }
            }
        }
        for (int lc = 0; lc < 16; lc++) {
            for (int c = 0; c < 16; c++) {
                float cur = base[lc][c];
                float[] outRow = t.corrected[lc];
                outRow[c] = cur;
                float[] pctRow = t.changePct[lc];
                pctRow[c] = 0;
                // A null shame array excludes no cell. Cells below minHits, or with zero weight,
                // keep their base value and 0%.
                if ((shame == null || !shame[lc][c]) && hits[lc][c] >= minHits) {
                    double w = weight[lc][c];
                    double v = 0.0;
                    if (w > 0.0) {
                        double avgRatio = ratioSum[lc][c] / w;
                        double old = cur;
                        // Example: cur 100, cap 10% and average ratio 1.2 give delta 20, capped to
                        // 10, so the cell becomes 110 (+10%).
                        double cap = cur * maxCellCorrPct / 100.0;
                        double delta = avgRatio * old - old;
                        if (delta > cap) { delta = cap; }
                        if (delta < -cap) { delta = -cap; }
                        double next = old + delta;
                        // A negative result leaves v at 0.
                        if (!(next < 0.0)) { v = next; }
                        double clamped = 1500.0;
                        if (!(v > 1500.0)) { clamped = v; }
                        outRow[c] = (float) clamped;
                        // A zero base cell reports 0% to avoid dividing by zero.
                        pctRow[c] = cur > 0 ? (float) ((clamped / old - 1.0) * 100.0) : 0f;
                        // Changes under 0.05 still get written but are not counted.
                        if (Math.abs(clamped - old) >= 0.05) { t.adjustedCells++; }
                    }
                }
            }
        }
        t.sampleCount = samples;
        t.rejectedCount = rejected;
        t.totalRows = log.rowCount;
        t.usedRows = samples;
        t.skipCount = rejected;
        ArrayList<String> why = new ArrayList<>();
        if (noData > 0) why.add(noData + " without AFR data");
        if (outside > 0) why.add(outside + " outside the AFR window, under 400 rpm or enriching");
        if (moving > 0) why.add(moving + " in throttle transients");
        t.skipNote = String.join(", ", why);
        for (int lc = 0; lc < 16; lc++) {
            for (int c = 0; c < 16; c++) {
                if (hits[lc][c] >= minHits && (shame == null || !shame[lc][c])) t.cellsHit++;
                if (egoHit[lc][c]) t.egoCells++;
            }
        }
        if (egoRows > 0) t.egoCorrection = (float) (egoSum / egoRows);
        return t;
    }
}
