/*
 * Draws a round gauge: a cross-hair, three rings and a "1g" label, then either live markers and a
 * dot for the acceleration values or, when not live, one circle sized by rpmLevel.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class GaugeView extends View {
    /**
     * Flag 1 turns on anti-aliasing for each paint.
     */
    public final Paint ringPaint = new Paint(1);
    public final Paint axisPaint = new Paint(1);
    public final Paint needlePaint = new Paint(1);
    public final Paint markerPaint = new Paint(1);
    public final Paint labelPaint = new Paint(1);
    public final Paint barPaint = new Paint(1);
    public double accelX;
    public double accelY;
    public double auxX;
    public double auxY;
    public double accelYAux;
    public double rpmLevel;
    public boolean live;

    public GaugeView(Context context) {
        super(context);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setStrokeWidth(this.toPixels(1.5f));
        this.ringPaint.setColor(-14012617);
        this.axisPaint.setStyle(Paint.Style.STROKE);
        this.axisPaint.setStrokeWidth(this.toPixels(1.0f));
        this.axisPaint.setColor(-14473426);
        this.needlePaint.setColor(-12723068);
        this.markerPaint.setColor(-16121);
        this.markerPaint.setStyle(Paint.Style.STROKE);
        this.markerPaint.setStrokeWidth(this.toPixels(2.0f));
        this.labelPaint.setColor(-9538179);
        this.labelPaint.setTextSize(this.toPixels(11.0f));
        this.barPaint.setStyle(Paint.Style.STROKE);
        this.barPaint.setStrokeWidth(this.toPixels(4.0f));
        this.barPaint.setColor(-12723068);
    }

    public final float toPixels(float dp) {
        return TuneUtil.dpToPixelsFloat(this.getResources(), dp);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int w = this.getWidth();
        int h = this.getHeight();
        float cx = (float)w / 2.0f;
        float cy = (float)h / 2.0f;
        // The outer ring stands for 1.2, because every value is divided by 1.2 before it is scaled
        // by r. The rings at 0.8333 r and 0.41666 r therefore mark 1.0, where "1g" is drawn, and
        // 0.5. In a 300 by 200 view, r is 84 and the centre is (150, 100).
        float r = 0.42f * Math.min(w, h);
        canvas.drawLine(cx - r, cy, cx + r, cy, this.axisPaint);
        canvas.drawLine(cx, cy - r, cx, cy + r, this.axisPaint);
        canvas.drawCircle(cx, cy, r, this.ringPaint);
        canvas.drawCircle(cx, cy, r * 0.8333333f, this.ringPaint);
        canvas.drawCircle(cx, cy, r * 0.41666666f, this.ringPaint);
        canvas.drawText("1g", cx + r * 0.8333333f + this.toPixels(2.0f), cy - this.toPixels(2.0f), this.labelPaint);
        if (this.live) {
            // The dot is clamped on each axis to the square around the ring, so it can reach a
            // corner outside the circle; with r at 84, accelX 0.6 gives dx = 150 + 42 = 192.
            float dx = cx + (float)(this.accelX / 1.2000000476837158) * r;
            if (dx < cx - r) {
                dx = cx - r;
            } else if (dx > cx + r) {
                dx = cx + r;
            }
            // Canvas y grows downward, so a positive accelY moves the dot up.
            float dy = cy - (float)(this.accelY / 1.2000000476837158) * r;
            if (dy < cy - r) {
                dy = cy - r;
            } else if (dy > cy + r) {
                dy = cy + r;
            }
            // The four markers are not clamped: accelYAux is plotted above the centre, auxY below
            // it, and auxX mirrored to the left and right.
            canvas.drawCircle(cx, cy - (float)(this.accelYAux / 1.2000000476837158) * r, this.toPixels(4.0f), this.markerPaint);
            canvas.drawCircle(cx, cy + (float)(this.auxY / 1.2000000476837158) * r, this.toPixels(4.0f), this.markerPaint);
            canvas.drawCircle(cx + (float)(this.auxX / 1.2000000476837158) * r, cy, this.toPixels(4.0f), this.markerPaint);
            canvas.drawCircle(cx - (float)(this.auxX / 1.2000000476837158) * r, cy, this.toPixels(4.0f), this.markerPaint);
            canvas.drawCircle(dx, dy, this.toPixels(9.0f), this.needlePaint);
        } else {
            // When not live, the circle's radius follows rpmLevel, clamped to 0..r, and is never
            // drawn smaller than 2 dp.
            float len = (float)(this.rpmLevel / 1.2000000476837158) * r;
            if (len < 0.0f) {
                len = 0.0f;
            } else if (len > r) {
                len = r;
            }
            canvas.drawCircle(cx, cy, Math.max(this.toPixels(2.0f), len), this.barPaint);
        }
    }
}
