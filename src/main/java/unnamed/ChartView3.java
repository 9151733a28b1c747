/*
 * Plots samples as dots against a quadratic curve, with an optional marker at a reference point.
 * Callers set the public fields, and onDraw reads them on every pass. onDraw finds the data
 * bounds, pads them, then draws the axes, five y grid lines, the x labels, the sampled curve, the
 * marker, the dots and the axis captions, in that order. yValues is indexed by xValues' length, so
 * the two arrays must be the same length.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.Locale;

public class ChartView3 extends View {
    /**
     * Parallel arrays; a null or empty xValues draws only placeholder text.
     */
    public float[] xValues;
    public float[] yValues;
    public double linearCoef;
    public double quadraticCoef;
    public double constantCoef;
    /**
     * Controls whether the curve and the marker are drawn and whether the reference point widens
     * the bounds.
     */
    public boolean hasCurve;
    /**
     * NaN means no reference. referenceY widens the bounds only when referenceX is also set.
     */
    public double referenceX = Double.NaN;
    public double referenceY = Double.NaN;
    public String label = "fuel";
    public final Paint axisPaint;
    public final Paint gridPaint;
    public final Paint pointPaint;
    public final Paint curvePaint;
    public final Paint markerPaint;
    public final Paint textPaint;

    public ChartView3(Context context) {
        super(context);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.axisPaint = new Paint(1);
        this.gridPaint = new Paint(1);
        this.pointPaint = new Paint(1);
        this.curvePaint = new Paint(1);
        this.markerPaint = new Paint(1);
        this.textPaint = new Paint(1);
        setBackgroundColor(-16777216);
        this.axisPaint.setColor(-12959672);
        this.axisPaint.setStrokeWidth(toPx(1.5f));
        this.gridPaint.setColor(-15197151);
        this.gridPaint.setStrokeWidth(toPx(1.0f));
        this.pointPaint.setColor(-12723068);
        this.pointPaint.setStyle(Paint.Style.FILL);
        this.curvePaint.setColor(-1754827);
        this.curvePaint.setStrokeWidth(toPx(2.2f));
        this.curvePaint.setStyle(Paint.Style.STROKE);
        this.markerPaint.setColor(-16121);
        this.markerPaint.setStrokeWidth(toPx(1.6f));
        this.textPaint.setColor(-5196098);
        this.textPaint.setTextSize(toPx(12.0f));
    }

    public final float toPx(float dp) {
        return TuneUtil.dpToPixelsFloat(getResources(), dp);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // The plot insets leave 44 dp on the left for the y labels and 34 dp at the bottom for the
        // x labels and the caption row.
        float left = toPx(44.0f);
        float top = toPx(16.0f);
        float right = w - toPx(16.0f);
        float bottom = h - toPx(34.0f);

        if (this.xValues == null || this.xValues.length == 0) {
            // The colour is swapped only for the placeholder and restored, since later labels rely
            // on the default.
            this.textPaint.setColor(-7696231);
            canvas.drawText(TuneUtil.getStringOrFallback(getContext(), 3337), left, (top + bottom) / 2.0f, this.textPaint);
            this.textPaint.setColor(-5196098);
            return;
        }

        // The bounds start at opposite extremes so the first sample replaces them.
        double minX = Double.MAX_VALUE;
        double maxX = -1.7976931348623157E308d;
        double minY = Double.MAX_VALUE;
        double maxY = -1.7976931348623157E308d;

        for (int i = 0; i < this.xValues.length; i++) {
            minX = Math.min(minX, this.xValues[i]);
            maxX = Math.max(maxX, this.xValues[i]);
            minY = Math.min(minY, this.yValues[i]);
            maxY = Math.max(maxY, this.yValues[i]);
        }

        if (this.hasCurve && !Double.isNaN(this.referenceX)) {
            minX = Math.min(minX, this.referenceX);
            maxX = Math.max(maxX, this.referenceX);
            if (!Double.isNaN(this.referenceY)) {
                minY = Math.min(minY, this.referenceY);
                maxY = Math.max(maxY, this.referenceY);
            }
        }

        // Padding is 15% of the span. When that is under 1, for example when every x is 2000 and
        // the span is 0, it becomes max(1, 5% of maxX) = 100.
        double paddingX = (maxX - minX) * 0.15d;
        if (paddingX < 1.0d) paddingX = Math.max(1.0d, maxX * 0.05d);
        double paddingY = (maxY - minY) * 0.15d;
        // A y span under about 0.33 gives 15% below 0.05, so a fixed 0.1 is used instead.
        if (paddingY < 0.05d) paddingY = 0.1d;

        double minX2 = minX - paddingX;
        double maxX2 = maxX + paddingX;
        double minY2 = minY - paddingY;
        double maxY2 = maxY + paddingY;
        // The y axis never goes below zero.
        if (minY2 < 0.0d) minY2 = 0.0d;

        // Keeps the mapping divisors non-zero. On the y side this covers the case where every y is
        // negative and clamping lifts minY2 above maxY2.
        if (maxX2 - minX2 < 1.0E-6d) maxX2 = minX2 + 1.0d;
        if (maxY2 - minY2 < 1.0E-6d) maxY2 = minY2 + 1.0d;

        Canvas canvas2 = canvas;
        canvas2.drawLine(left, top, left, bottom, this.axisPaint);
        canvas2.drawLine(left, bottom, right, bottom, this.axisPaint);

        // Draws grid lines at 0, 25, 50, 75 and 100% of the y range. The mapping is inverted
        // because screen y grows downward.
        for (int g = 0; g <= 4; g++) {
            double yVal = minY2 + ((maxY2 - minY2) * g) / 4.0d;
            float y = (float) (bottom - (((yVal - minY2) / (maxY2 - minY2)) * (bottom - top)));
            canvas2.drawLine(left, y, right, y, this.gridPaint);
            canvas2.drawText(String.format(Locale.US, "%.1f", Double.valueOf(yVal)), toPx(4.0f), y + toPx(4.0f), this.textPaint);
        }

        // The x axis gets labels only, with no vertical grid lines.
        for (int g2 = 0; g2 <= 4; g2++) {
            double xVal = minX2 + (((maxX2 - minX2) * g2) / 4.0d);
            float x = (float) (left + (((xVal - minX2) / (maxX2 - minX2)) * (right - left)));
            canvas2.drawText(String.format(Locale.US, "%.0f", Double.valueOf(xVal)), x - toPx(8.0f), bottom + toPx(16.0f), this.textPaint);
        }

        if (this.hasCurve) {
            // linearCoef holds the x^2 coefficient, quadraticCoef the x coefficient
            Path path = new Path();
            boolean started = false;
            // 120 segments, so 121 samples span the padded x range.
            int steps = 120;
            for (int i2 = 0; i2 <= steps; i2++) {
                double xVal2 = minX2 + (((maxX2 - minX2) * i2) / steps);
                double yVal2 = ((this.quadraticCoef * xVal2) + (this.linearCoef * xVal2 * xVal2)) + this.constantCoef;
                float x2 = (float) (left + (((xVal2 - minX2) / (maxX2 - minX2)) * (right - left)));
                float y2 = (float) (bottom - (((yVal2 - minY2) / (maxY2 - minY2)) * (bottom - top)));
                if (!started) {
                    path.moveTo(x2, y2);
                    started = true;
                } else {
                    path.lineTo(x2, y2);
                }
            }
            canvas2.drawPath(path, this.curvePaint);
        }

        // The marker needs both reference coordinates, unlike the bounds, which can use x alone.
        if (this.hasCurve && !Double.isNaN(this.referenceX) && !Double.isNaN(this.referenceY)) {
            float cursorX = (float) (left + (((this.referenceX - minX2) / (maxX2 - minX2)) * (right - left)));
            float cursorY = (float) (bottom - (((this.referenceY - minY2) / (maxY2 - minY2)) * (bottom - top)));
            canvas2.drawLine(cursorX, top, cursorX, bottom, this.markerPaint);
            canvas2.drawCircle(cursorX, cursorY, toPx(5.0f), this.markerPaint);
        }

        // Dots are drawn last so they sit above the curve and the marker.
        for (int i3 = 0; i3 < this.xValues.length; i3++) {
            float px = (float) (left + ((right - left) * ((this.xValues[i3] - minX2) / (maxX2 - minX2))));
            float py = (float) (bottom - ((bottom - top) * ((this.yValues[i3] - minY2) / (maxY2 - minY2))));
            canvas2.drawCircle(px, py, toPx(4.5f), this.pointPaint);
        }

        // The caption colour is restored afterwards so the next onDraw starts from the default.
        this.textPaint.setColor(-9735816);
        StringBuilder xLabel = new StringBuilder();
        xLabel.append(this.label).append(" →");
        canvas2.drawText(xLabel.toString(), right - toPx(70.0f), bottom + toPx(30.0f), this.textPaint);
        canvas2.drawText("crank s", toPx(4.0f), (top - toPx(2.0f)) + toPx(8.0f), this.textPaint);
        this.textPaint.setColor(-5196098);
    }
}
