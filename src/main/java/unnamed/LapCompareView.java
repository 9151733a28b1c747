/*
 * Draws three rings, crosshairs, two text labels and an optional summary line, then plots each
 * lap's non-NaN sample pairs as small dots, reading both laps from the owning LapCompareActivity
 * on every draw. All lengths pass through activity.dp.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import cc.mibevo.dashforge.LapCompareActivity;

// Plots the sample pairs of two laps on a circular grid with a ±1.5 range.
public final class LapCompareView extends View {
    public final LapCompareActivity activity;
    public final Paint gridPaint = new Paint(1);
    public final Paint pointPaint = new Paint(1);
    public final Paint textPaint = new Paint(1);

    public LapCompareView(LapCompareActivity activity, Context context) {
        super(context);
        this.activity = activity;
        setBackgroundColor(-16052718);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setColor(-13617603);
        gridPaint.setStrokeWidth(activity.dp(1.0f));
        textPaint.setColor(-7629666);
        textPaint.setTextSize(activity.dp(10.0f));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2.0f;
        float cy = h / 2.0f;
        // Keeps a 12 dp margin from the nearer edge: a 400×300 view with dp(12) returning 12 gives
        // r = 150 - 12 = 138.
        float r = Math.min(cx, cy) - activity.dp(12.0f);
        float clip = 1.5f;

        float[] fractions = {0.5f, 1.0f, 1.5f};
        for (float f : fractions) {
            // Each ring has radius f/1.5 of r, so the rings mark 0.5, 1.0 and 1.5 in data units
            // and the outer one is exactly r.
            canvas.drawCircle(cx, cy, (f * r) / clip, gridPaint);
        }
        canvas.drawLine(cx - r, cy, cx + r, cy, gridPaint);
        canvas.drawLine(cx, cy - r, cx, cy + r, gridPaint);
        canvas.drawText(TuneUtil.getStringOrFallback(activity, 2018), cx + activity.dp(3.0f), cy - r + activity.dp(10.0f), textPaint);
        canvas.drawText(TuneUtil.getStringOrFallback(activity, 2019), cx + activity.dp(3.0f), cy + r - activity.dp(2.0f), textPaint);

        SampleBuffer bufB = activity.lapB;
        SampleBuffer bufA = activity.lapA;
        // Lap B goes first and only when it is a different buffer, so lap A's dots end on top and
        // one shared buffer is not drawn twice.
        if (bufB != bufA) {
            drawPoints(canvas, bufB, 1621141680, cx, cy, r);
        }
        drawPoints(canvas, bufA, -1067931905, cx, cy, r);

        SessionStats owner = activity.lapA.owner;
        if (owner != null) {
            canvas.drawText(TuneUtil.formatText(activity, 2020, owner.distance, owner.fuelUsed, owner.elapsedTime),
                    activity.dp(4.0f), activity.dp(12.0f), textPaint);
        }
    }

    public final void drawPoints(Canvas canvas, SampleBuffer buf, int colour, float cx, float cy, float r) {
        Paint pt = pointPaint;
        pt.setColor(colour);
        // Only the first size entries are read, so the channel arrays may be longer than their
        // filled part.
        for (int i = 0; i < buf.size; i++) {
            float a = buf.channels[0][i];
            float b = buf.channels[1][i];
            if (!Float.isNaN(a) && !Float.isNaN(b)) {
                // Channel 1 drives x and channel 0 drives y, negated because canvas y grows
                // downward: a = 1.5, b = 0 lands at the top of the outer ring.
                float x = cx + ((b / 1.5f) * r);
                float y = cy - ((a / 1.5f) * r);
                canvas.drawCircle(x, y, activity.dp(2.0f), pt);
            }
        }
    }
}
