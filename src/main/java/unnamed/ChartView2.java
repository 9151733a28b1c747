/*
 * Draws one or more dyno runs as power and torque curves against rpm on a dark canvas. setData
 * loads a single run and switches to compact mode. onDraw then derives shared axis scales from
 * every series, draws the grid, rpm labels and unit labels, and calls drawSeries once per curve.
 * All drawing goes through the one shared paint, so each step sets the style, color, alpha and
 * path effect it needs, and drawSeries resets alpha and dash when it is done. The metric and
 * imperial flags choose the units that values are converted to before scaling.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ChartView2 extends View {
    /**
     * Compact mode uses wider margins and larger axis text, labels the peaks of both curves, and
     * hides the no-data message.
     */
    public boolean compact;
    public int[] colors;
    /**
     * Per-series alpha, indexed like series; a null or too-short array gives 255 for the missing
     * entries.
     */
    public int[] alphas;
    public boolean metric, imperial;
    public boolean showRightAxis = true;
    public List series; // list of DynoRun
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView2(Context context) { super(context); }

    /**
     * A null run clears the series, so onDraw shows only the background in compact mode; colors
     * resets to one entry and alphas to null, so every series gets that color at full alpha.
     */
    public final void setData(DynoRun run, boolean metric, boolean imperial) {
        this.series = run == null ? null : Collections.singletonList(run);
        this.colors = new int[]{0xFFE6511F};
        this.alphas = null;
        this.metric = metric;
        this.imperial = imperial;
        this.showRightAxis = true;
        this.compact = true;
        invalidate();
    }

    public final float dp(float v) { return TuneUtil.dpToPixelsFloat(getResources(), v); }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF0A0C0E);
        // With no data, only non-compact mode draws a centered fallback message, and the axes are
        // skipped entirely.
        if (series == null || series.isEmpty()) {
            if (!compact) {
                paint.setColor(0xFF8A9099);
                paint.setTextSize(dp(14));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(TuneUtil.getStringOrFallback(getContext(), 2041), getWidth() / 2f, getHeight() / 2f, paint);
            }
            return;
        }

        float left = dp(compact ? 46 : 44);
        // When the torque axis is hidden, the right margin narrows to 12dp and the plot takes that
        // width.
        float right = dp(showRightAxis ? (compact ? 46 : 44) : 12);
        float top = dp(16);
        float bottom = dp(compact ? 26 : 24);
        int axisPowerColor = compact ? 0xFFE6511F : 0xFFE0863F;
        int axisTorqueColor = compact ? 0xFF1FA6C0 : 0xFF57B6C8;
        float axisSize = dp(compact ? 10 : 9);
        float chartW = getWidth() - left - right;
        float chartH = getHeight() - top - bottom;

        // Scale from data bounds across all series
        double maxHp = 1.0, maxTq = 1.0;
        int minRpm = Integer.MAX_VALUE, maxRpm = Integer.MIN_VALUE;
        // Both scales start at 1.0, so the ratios in drawSeries never divide by zero, even when
        // every value is NaN or zero.
        for (DynoRun run : (List<DynoRun>) series) {
            if (run.cellIds.length == 0) continue;
            // Only the first and last cellIds set the rpm bounds, so each run's cellIds must be in
            // ascending order.
            minRpm = Math.min(minRpm, run.cellIds[0]);
            maxRpm = Math.max(maxRpm, run.cellIds[run.cellIds.length - 1]);
            for (int i = 0; i < run.cellIds.length; i++) {
                // NaN cells are gaps and don't affect the scale; each value is converted to the
                // display unit before it is compared.
                if (!Double.isNaN(run.cellAvgs[i])) {
                    double pv = PowerCurveBuilder.hpToKw(run.cellAvgs[i], metric);
                    maxHp = Math.max(maxHp, pv);
                }
                if (!Double.isNaN(run.cellSpreads[i])) {
                    double tv = PowerCurveBuilder.ftLbToNm(run.cellSpreads[i], imperial);
                    maxTq = Math.max(maxTq, tv);
                }
            }
        }
        // Equal bounds would make the x span zero, so the span is widened to 1000; for example,
        // one cell at 3000 gives a range of 3000 to 4000.
        if (maxRpm <= minRpm) maxRpm = minRpm + 1000;
        // Both maxima are rounded up so the top grid line lands on a round step; for example, 137
        // becomes 150.
        maxHp = roundUpScale(maxHp);
        maxTq = roundUpScale(maxTq);
        // Grid lines
        paint.setStrokeWidth(dp(1));
        // Five lines split the height into quarters, and line i gets the value max*(4-i)/4, so a
        // scale of 150 runs 150, 112.5, 75, 37.5 and 0 from the top down.
        for (int i = 0; i <= 4; i++) {
            float y = top + chartH * i / 4f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xFF1B2129);
            canvas.drawLine(left, y, left + chartW, y, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(axisPowerColor);
            paint.setTextSize(axisSize);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.format(Locale.US, "", maxHp * (4 - i) / 4.0),
                    left - dp(3), y + dp(3), paint);
            if (showRightAxis) {
                paint.setColor(axisTorqueColor);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(String.format(Locale.US, "", maxTq * (4 - i) / 4.0),
                        left + chartW + dp(3), y + dp(3), paint);
            }
        }
        // RPM axis labels
        paint.setColor(0xFF8A9099);
        paint.setTextSize(axisSize);
        paint.setTextAlign(Paint.Align.CENTER);
        // Labels start at the first whole thousand at or above minRpm (2350 starts at 3000) and
        // print rpm in thousands, so 3000 shows as 3.
        for (int r = ((minRpm + 999) / 1000) * 1000; r <= maxRpm; r += 1000) {
            float x = left + chartW * (r - minRpm) / (maxRpm - minRpm);
            canvas.drawText((r / 1000) + "", x, getHeight() - dp(6), paint);
        }

        // Unit labels
        paint.setColor(axisPowerColor);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(axisSize);
        canvas.drawText(PowerCurveBuilder.unitSuffix(metric), left, top - dp(4), paint);
        if (showRightAxis) {
            paint.setColor(axisTorqueColor);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(imperial ? "" : "lb·ft", left + chartW, top - dp(4), paint);
        }
        // Draw each series
        for (int si = 0; si < series.size(); si++) {
            DynoRun run = (DynoRun) series.get(si);
            int color = colors[si % colors.length];
            int alpha = (alphas != null && si < alphas.length) ? alphas[si] : 255;
            drawSeries(canvas, run, true, color, alpha, left, top, chartW, chartH, minRpm, maxRpm, maxHp);
            if (showRightAxis) {
                // Compact mode draws torque in the fixed torque-axis color at the series alpha;
                // otherwise it reuses the series color at 70% alpha, so 255 becomes 178.
                int trqColor = compact ? 0xFF1FA6C0 : color;
                int trqAlpha = compact ? alpha : (int) (alpha * 0.7);
                drawSeries(canvas, run, false, trqColor, trqAlpha, left, top, chartW, chartH, minRpm, maxRpm, maxTq);
            }
        }
    }

    /**
     * Draws one curve of a run as consecutive path segments, then its peak dot. isHp selects
     * cellAvgs and peakHp, otherwise cellSpreads and peakTq. Values are converted to display units
     * and divided by maxVal, which must be the axis maximum for the same quantity.
     */
    public final void drawSeries(Canvas canvas, DynoRun run, boolean isHp, int color, int alpha,
                            float left, float top, float chartW, float chartH,
                            int minRpm, int maxRpm, double maxVal) {
        int n = run.cellIds.length;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(compact ? (isHp ? 2.6f : 2.2f) : (isHp ? 2.4f : 1.8f)));
        paint.setColor(color);
        // Torque curves are dashed, 6dp on and 5dp off; power curves are solid.
        paint.setPathEffect(isHp ? null : new DashPathEffect(
                new float[]{dp(6), dp(5)}, 0));

        int i = 0;
        // Each outer pass skips NaN points, then builds one path over the longest stretch of
        // non-NaN points that share the same cellEnabled value, so a gap or an enabled change
        // starts a new segment with its own alpha.
        while (i < n) {
            double v = isHp ? run.cellAvgs[i] : run.cellSpreads[i];
            if (Double.isNaN(v)) { i++; continue; }
            boolean enabled = run.cellEnabled[i];

            // Collect contiguous run of same-enabled non-NaN points
            Path segment = new Path();
            int start = i;
            boolean started = false;
            double corrSum = 0;
            int corrCount = 0;

            while (i < n) {
                double pv = isHp ? run.cellAvgs[i] : run.cellSpreads[i];
                if (Double.isNaN(pv)) break;
                if (run.cellEnabled[i] != enabled) break;

                // Maps rpm linearly across the plot width, so minRpm lands at left and maxRpm at
                // left + chartW.
                float x = left + chartW * (run.cellIds[i] - minRpm) / (maxRpm - minRpm);
                double val = isHp
                        ? PowerCurveBuilder.hpToKw(pv, metric)
                        : PowerCurveBuilder.ftLbToNm(pv, imperial);
                float y = Utils.lerpFloat(1f, (float) ((float) val / maxVal), chartH, top);
                if (!started) {
                    segment.moveTo(x, y);
                    started = true;
                } else {
                    segment.lineTo(x, y);
                }
                // Corrections are summed only when the array exists; without it the average falls
                // back to 1.0 below.
                if (run.cellCorrections != null) {
                    corrSum += run.cellCorrections[i];
                    corrCount++;
                }
                i++;
            }

            // Set alpha for this segment based on avg correction factor
            double avgCorr = corrCount > 0 ? corrSum / corrCount : 1.0;
            int segAlpha;
            // Enabled segments are capped at alpha 70. Disabled ones keep 50% to 100% of the
            // alpha, scaled by the average correction clamped to 0..1; for example, alpha 255 with
            // an average of 0.4 gives 178.
            if (enabled) {
                segAlpha = Math.min(alpha, 70);
            } else {
                // alpha range: 0.5× to 1.0× based on correction magnitude
                double applied = avgCorr;
                if (applied < 0) applied = 0;
                if (applied > 1) applied = 1;
                segAlpha = (int)(alpha * (0.5 + 0.5 * applied));
            }
            paint.setAlpha(segAlpha);
            canvas.drawPath(segment, paint);

            // Makes sure i moves past start, so the outer loop always advances.
            if (i == start) i++; // guard against an empty segment
        }
        // Resets alpha and dash on the shared paint so the peak dot and any later drawing aren't
        // affected.
        paint.setAlpha(255);
        paint.setPathEffect(null);

        // Peak dot + label
        double peakVal = isHp ? run.peakHp : run.peakTq;
        double peakRpm = isHp ? run.peakHpRpm : run.peakTqRpm;
        // A dot marks the power peak in every mode but the torque peak only in compact mode; a
        // peak of zero or less draws nothing.
        if ((isHp || compact) && peakVal > 0) {
            float px = (float) (peakRpm - minRpm) * chartW / (maxRpm - minRpm) + left;
            double dv = (float) (isHp ? PowerCurveBuilder.hpToKw(peakVal, metric)
                    : PowerCurveBuilder.ftLbToNm(peakVal, imperial));
            float py = Utils.lerpFloat(1f, (float)(dv / maxVal), chartH, top);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            paint.setAlpha(alpha);
            canvas.drawCircle(px, py, dp(compact ? 3.5f : 3), paint);
            paint.setAlpha(255);
            // Compact mode adds a label 8dp above the dot with the converted peak value and the
            // peak rpm truncated to an int.
            if (compact) {
                paint.setColor(0xFFE8EAED);
                paint.setTextSize(dp(11));
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(String.format(Locale.US, "", dv) + " @ " + (int) peakRpm, px, py - dp(8), paint);
            }
        }
    }

    /** Rounds the maximum data value up to the next axis step. */
    public static double roundUpScale(double maxVal) {
        // The step grows with magnitude: 10 up to 50, 25 up to 200, 50 up to 500, else 100; so 42
        // gives 50 and 512 gives 600.
        double step = maxVal <= 50 ? 10 : maxVal <= 200 ? 25 : maxVal <= 500 ? 50 : 100;
        return Math.ceil(maxVal / step) * step;
    }
}
