/*
 * Paints the dashboard background. It first fills the background color. Then it draws the static
 * image, clipped to the design size DW×DH under the dashboard's offset and scale. Last, it draws
 * the moving media effect sized to the whole view in design units. A failing image or effect is
 * logged and switched off on the dashboard, so later frames skip it. After a full draw, the
 * dashboard is asked to schedule the next frame.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import java.util.HashMap;

// Draws the dashboard background (static image and moving effect), scaled to the view.
public final class PreviewCanvasView extends View {
    public final Dashboard state;

    public PreviewCanvasView(Dashboard dashboard, Context context) {
        super(context);
        state = dashboard;
    }


    @Override
    public final void onDraw(Canvas canvas) {
        int screenWidth = getWidth();
        int screenHeight = getHeight();
        Dashboard dashboard = state;
        MediaLayout fragment = dashboard.layout;
        // If any of these checks fails, nothing is drawn and scheduleFrame is not called.
        if (!dashboard.isOverlayVisible() || fragment == null || dashboard.palette == null || screenWidth <= 0 || screenHeight <= 0 || dashboard.currentScreen() == null) {
            return;
        }
        canvas.drawColor(dashboard.parseColor(fragment.backgroundMode, "background"));
        float scale = dashboard.computeScale(screenWidth, screenHeight);
        float offsetX = dashboard.offsetX;
        float offsetY = dashboard.offsetY;
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        // static background image first (under everything else)
        if (dashboard.backgroundBitmap != null && (dashboard.lastHead == null || !"wallpaper".equals(dashboard.lastHead.type))) {
            int save = canvas.save();
            try {
                canvas.clipRect(0.0F, 0.0F, dashboard.DW, dashboard.DH);
                dashboard.drawBackgroundImage(canvas, dashboard.backgroundBitmap, dashboard.DW, dashboard.DH, fragment.fitMode);
            } catch (Throwable ex) {
                Utils.logWithError("background image failed to draw and is dropped: ", "DASH", ex);
                // Clearing the bitmap keeps later frames from retrying it. The effect call below
                // then receives null as its bitmap.
                dashboard.backgroundBitmap = null;
            }
            // restoreToCount removes the clip even when drawing failed.
            canvas.restoreToCount(save);
        }
        // Undoes the offset in scaled units, so the effect starts at the view's top-left corner
        // while still drawn at scale. For example, an offset of 40 px at scale 2 translates by -20
        // units, which is -40 px.
        canvas.translate(-offsetX / scale, -offsetY / scale);
        try {
            WallpaperRenderer renderer = dashboard.elementRenderer;
            MediaSource effect = dashboard.lastHead;
            HashMap states = dashboard.elementStates;
            // The effect state under key "bg" is created once and then kept in elementStates
            // across frames.
            ShapeState state2 = (ShapeState) states.get("bg");
            if (state2 == null) {
                state2 = new ShapeState();
                states.put("bg", state2);
            }
            // The effect covers the whole view. For example, a 1080 px width at scale 2 gives 540
            // units.
            float effectWidth = screenWidth / scale;
            float effectHeight = screenHeight / scale;
            String suffix = dashboard.lastHead.channel;
            GaugeReading formatter;
            float fraction;
            // For a channel with a numeric reading, fraction is clamped to 0..1. An empty channel
            // or a NaN value passes NaN instead.
            if (!suffix.isEmpty() && !Double.isNaN((formatter = dashboard.createFormatter(suffix)).numericValue)) {
                fraction = SyncUtil.clamp01(formatter.fraction);
            } else {
                fraction = Float.NaN;
            }
            renderer.drawMediaEffect(canvas, effect, state2, effectWidth, effectHeight, 0f, fraction, scale, dashboard.backgroundBitmap, dashboard.fxCallback);
        } catch (Throwable ex) {
            Utils.logWithError("moving background failed and is turned off: ", "DASH", ex);
            // Clearing lastHead turns the effect off. invalidate redraws the view without it.
            dashboard.lastHead = null;
            dashboard.invalidate();
        }
        canvas.restore();
        dashboard.scheduleFrame();
    }
}
