/*
 * Plots each series as a polyline whose horizontal position comes from its values and whose
 * vertical position comes from its axisValues, then draws axis labels and a touch cursor on top.
 * setSeries copies the data, computes the shared value range and a rounded rpm ceiling, and
 * requests a redraw; onDraw reads those fields on every frame. A touch only stores its x
 * coordinate and invalidates, so the cursor readout is built during drawing by calling the
 * listener. The Paint, Path and cursor lists are reused fields, so each draw sets the paint state
 * it needs before using it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Multi-trace plot: one horizontal range shared by all traces, an rpm or 8–18 AFR vertical scale per
    trace, and a touch cursor showing the listener's readout at the touched x. */
public class ChartView4 extends View {
    public static final int DEFAULT_MODE;
    public final ArrayList<ChartSeries> series = new ArrayList<>();
    public SeriesListener listener;
    // display ranges, recomputed from the data in setSeries
    public float minValue = 0f, maxValue = 1f, rpmMax = 1000f;
    /**
     * -1 means no touch yet; it lies left of the plot margin, so no cursor is drawn until the
     * first touch.
     */
    public float touchX = -1f;

    static {
        DEFAULT_MODE = 0;
    }

    public ChartView4(Context context) { super(context); }

    public final float dp(float v) { return TuneUtil.dpToPixelsFloat(getResources(), v); }

    public final void setSeries(List<ChartSeries> list, SeriesListener listener) {
        // Only the element references are copied, so later changes to the caller's list are not
        // seen until setSeries is called again.
        series.clear(); series.addAll(list); this.listener = listener;
        // one shared horizontal range = the union of every series' values (always covering 0..1)
        float mn = 0f, mx = 1f, xMax = 1000f;
        for (ChartSeries currentSeries : series) {
            if (currentSeries.values == null) continue;
            for (int i = 0; i < currentSeries.values.length; i++) {
                float v = currentSeries.values[i];
                // A NaN value is skipped for the range and also skips the rpm scan at that index.
                if (Float.isNaN(v)) continue;
                if (v < mn) mn = v; if (v > mx) mx = v;
                // the rpm scale only comes from series not drawn on the AFR scale
                if (!currentSeries.afrScale && currentSeries.axisValues != null && i < currentSeries.axisValues.length) {
                    if (currentSeries.axisValues[i] > xMax) xMax = currentSeries.axisValues[i];
                }
            }
        }
        minValue = mn; maxValue = mx;
        // Rounds up to the next multiple of 500: a peak axis value of 6240 gives 12.48, ceiling
        // 13, so rpmMax is 6500, while 6000 stays 6000.
        rpmMax = (float) (Math.ceil(xMax / 500d) * 500d);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas c) {
        int width = getWidth(), height = getHeight();
        float left = dp(38f), right = dp(38f), top = dp(10f), bot = dp(24f);
        float pw = width - left - right, ph = height - top - bot;
        c.drawColor(0xFF000000);
        Paint paint = this.paint;
        // With no series only the black background is drawn, with no grid or labels.
        if (series.isEmpty()) return;

        // 5 horizontal gridlines
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(1f)); paint.setColor(0xFF23272E);
        for (int g = 0; g <= 4; g++) { float gy = top + ph * g / 4f; c.drawLine(left, gy, left + pw, gy, paint); }
        // zero reference line when the range extends below zero
        if (minValue < 0) {
            // Value 0 maps to this x; with a range of -2..6, zero sits a quarter of the plot width
            // in from the left margin.
            float zx = left + (0 - minValue) / (maxValue - minValue) * pw;
            paint.setColor(0xFF3A4048);
            c.drawLine(zx, top, zx, top + ph, paint);
        }

        for (ChartSeries currentSeries : series) {
            float[] yData = currentSeries.values; boolean dashed = currentSeries.dashed;
            float[] xData = currentSeries.axisValues; if (yData == null || xData == null) continue;
            boolean projectedValues = currentSeries.afrScale;
            float xMin = projectedValues ? 8f : 0f, xMax = projectedValues ? 18f : rpmMax;
            paint.setStyle(Paint.Style.STROKE); paint.setColor(currentSeries.color); paint.setStrokeWidth(dp(dashed ? 1.2f : 2.0f));
            if (dashed) {
                // Created once, on the first dashed series drawn, and reused on every later draw.
                if (dashEffect == null) { float[] dashPattern = { dp(5f), dp(5f) }; dashEffect = new DashPathEffect(dashPattern, 0f); }
                paint.setPathEffect(dashEffect);
            } else paint.setPathEffect(null);
            Path curve = this.path; curve.reset(); boolean started = false;
            // Only indexes present in both arrays are plotted; extra entries in the longer array
            // are ignored.
            int pointCount = Math.min(yData.length, xData.length);
            for (int i = 0; i < pointCount; i++) {
                float x = xData[i];
                // NaN points (and, when clipped, AFR outside 9..21) break the line
                if (Float.isNaN(x) || Float.isNaN(yData[i]) || currentSeries.afrClip && (Float.isNaN(x) || x < 9f || x > 21f)) { started = false; continue; }
                float fx = (x - xMin) / (xMax - xMin);
                // Out-of-scale points are pinned to the plot edge: AFR 20 on the 8..18 scale gives
                // 1.2, clamped to 1, the top edge.
                if (fx < 0) fx = 0; if (fx > 1) fx = 1;
                float px = left + (yData[i] - minValue) / (maxValue - minValue) * pw;
                // Screen y grows downward, so fraction 0 lands on the bottom edge at top + ph and
                // fraction 1 on top.
                float py = top + ph - fx * ph;
                if (started) curve.lineTo(px, py); else { curve.moveTo(px, py); started = true; }
            }
            c.drawPath(curve, paint);
            paint.setPathEffect(null);
        }
        // axis labels: rpm top on the left, AFR 18 / 8 on the right
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL); paint.setTextSize(dp(11f));
        paint.setColor(0xFFE0E0E0); paint.setTextAlign(Paint.Align.LEFT);
        c.drawText(String.format(Locale.US, "%.0f rpm", rpmMax), dp(2f), top + dp(10f), paint);
        paint.setColor(0xFF3DDC84); paint.setTextAlign(Paint.Align.RIGHT);
        c.drawText("18 AFR", width - dp(2f), top + dp(10f), paint);
        c.drawText("8", width - dp(2f), top + ph, paint);

        // touch cursor: a vertical line plus the listener's readout at the touched x
        if (touchX >= left && touchX <= left + pw && listener != null) {
            // The touch position's fraction of the plot width is passed with the current value
            // range to Utils.lerpFloat, and the result is what the listener receives.
            float rpmAt = Utils.lerpFloat(maxValue, minValue, (touchX - left) / pw, minValue);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFF888888); paint.setStrokeWidth(dp(1f));
            c.drawLine(touchX, top, touchX, top + ph, paint);
            ArrayList<String> cursorLabels = this.cursorLabels; cursorLabels.clear();
            ArrayList<Integer> cursorColors = this.cursorColors; cursorColors.clear();
            // The listener must add one color per label, because drawing reads cursorColors at the
            // same index as cursorLabels.
            listener.onData(rpmAt, cursorLabels, cursorColors);
            paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.LEFT); paint.setTextSize(dp(12f));
            // Caps the text start at 230dp from the right edge, so near the right side the readout
            // shifts to the left of the cursor line.
            float lx = Math.min(touchX + dp(4f), width - dp(230f));   // keep readout on-screen
            for (int i = 0; i < cursorLabels.size(); i++) {
                paint.setColor(cursorColors.get(i).intValue());
                // Readout rows start 22dp below the plot top and are spaced 18dp apart.
                c.drawText(cursorLabels.get(i), lx, top + dp(22f) + i * dp(18f), paint);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        invalidate();
        // Returning true for every event keeps the view receiving the rest of the gesture, and
        // touchX stays set after the finger lifts, so the cursor remains.
        return true;
    }

    public DashPathEffect dashEffect;
    /**
     * Reused by every onDraw call: style, color, width and path effect are set again before each
     * use, and the path is reset for each series.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); public final Path path = new Path();
    public final ArrayList<String> cursorLabels = new ArrayList<>();
    public final ArrayList<Integer> cursorColors = new ArrayList<>();
}
