/*
 * Draws a capsule with a small cap on top, an inner bar whose height follows level from 0 to 100,
 * and a bolt shape when checked is set. Every size is a fraction of the view's width or height, so
 * the drawing scales with its layout. One RectF, one Path and two Paints are reused on each
 * onDraw, so drawing allocates nothing. Callers set color, level and checked directly on the
 * public fields, and changes show on the next draw.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class LevelCheckView extends View {
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final Path path = new Path();

    public boolean checked;
    /**
     * Used for the cap, the outline, the bar and the bolt's outline; the bolt itself is filled
     * black.
     */
    public int color = -45720;
    /**
     * A negative level draws nothing at all; values above 100 are clamped to a full bar when
     * drawing.
     */
    public int level = -1;

    public LevelCheckView(Context context) {
        super(context);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (this.level < 0) return;

        int viewWidth = getWidth();
        int viewHeight = getHeight();
        // A zero width or height, as before layout, skips drawing so no size is computed from
        // zero.
        if (viewWidth == 0 || viewHeight == 0) return;

        float w = viewWidth;
        float h = viewHeight;

        // Example: at w = 100 the stroke is 9 and the corner radius is 16. Below about 22 px of
        // width, the 2 px floor takes over.
        float strokeW = Math.max(2.0F, 0.09F * w);
        float cornerRadius = 0.16F * w;

        // Configure stroke for capsule outline
        Paint stroke = this.strokePaint;
        stroke.setStrokeWidth(strokeW);
        stroke.setColor(this.color);

        // Top cap
        float capWidth = 0.42F * w;
        float capHeight = 0.08F * h;
        // The cap spans the middle 42% of the width and the top 8% of the height; the outline
        // starts at 10%, leaving a gap under the cap.
        this.rect.set((w - capWidth) / 2.0F, 0.0F, (w + capWidth) / 2.0F, capHeight);

        Paint filler = this.fillPaint;
        filler.setColor(this.color);
        float capRadius = strokeW * 0.6F;
        canvas.drawRoundRect(this.rect, capRadius, capRadius, filler);

        // Capsule outline
        float outerLeft = strokeW;
        float outerTop = 0.1F * h;
        float outerRight = w - strokeW;
        float outerBottom = h - strokeW;
        this.rect.set(outerLeft, outerTop, outerRight, outerBottom);
        canvas.drawRoundRect(this.rect, cornerRadius, cornerRadius, stroke);

        // Interior fill gauge
        int pct = Math.max(0, Math.min(100, this.level));
        // The bar is inset from the outline by 6% of the width plus 0.9 of the stroke, for example
        // 6 + 8.1 = 14.1 px at w = 100, so it clears the outline stroke.
        float gapOffset = 0.06F * w + strokeW * 0.9F;
        float fillLeft = outerLeft + gapOffset;
        float fillRight = outerRight - gapOffset;
        float fillTop = outerTop + gapOffset;
        float fillBottom = outerBottom - gapOffset;

        float fillHeight = fillBottom - fillTop;
        // Example: pct 50 with fillTop 24 and fillBottom 76 gives fillLevelY = 76 - 0.5 * 52 = 50.
        float fillLevelY = fillBottom - (pct / 100.0F) * fillHeight;

        // A bar under half a pixel tall, as at level 0, is not drawn.
        if ((fillBottom - fillLevelY) > 0.5F) {
            this.rect.set(fillLeft, fillLevelY, fillRight, fillBottom);
            filler.setColor(this.color);
            float fillCornerRadius = cornerRadius * 0.5F;
            canvas.drawRoundRect(this.rect, fillCornerRadius, fillCornerRadius, filler);
        }

        // Draw the bolt shape if checked
        if (this.checked) {
            // The bolt is centred on the bar area rather than the whole view, and its width is 55%
            // of the bar width.
            float centerX = w / 2.0F;
            float centerY = (fillTop + fillBottom) / 2.0F;
            float checkWidth = (fillRight - fillLeft) * 0.55F;

            Path checkPath = this.path;
            checkPath.reset();

            // Build bolt path
            checkPath.moveTo(centerX + checkWidth * 0.5F, fillTop);
            // The six points zig-zag from top right to bottom left, with the two inner steps 3% of
            // the height below and above the centre.
            checkPath.lineTo(centerX - checkWidth * 0.6F, centerY + 0.03F * h);
            checkPath.lineTo(centerX - checkWidth * 0.05F, centerY + 0.03F * h);
            checkPath.lineTo(centerX - checkWidth * 0.5F, fillBottom);
            checkPath.lineTo(centerX + checkWidth * 0.6F, centerY - 0.03F * h);
            checkPath.lineTo(centerX + checkWidth * 0.05F, centerY - 0.03F * h);
            checkPath.close();

            Paint fill = this.fillPaint;
            // The shared fill paint is left black after this; the next onDraw sets it back to
            // color before drawing the cap.
            fill.setColor(Color.BLACK);
            canvas.drawPath(checkPath, fill);

            // Stroke the bolt
            Paint strokePaint = this.strokePaint;
            // For the bolt edge the stroke is halved, but no thinner than 1.5 px; it is then set
            // back so the shared paint keeps the outline width.
            strokePaint.setStrokeWidth(Math.max(1.5F, strokeW * 0.5F));
            canvas.drawPath(checkPath, strokePaint);

            // Restore stroke width to original
            strokePaint.setStrokeWidth(strokeW);
        }
    }
}
