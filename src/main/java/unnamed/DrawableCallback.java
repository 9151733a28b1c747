package unnamed;

import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * Drawable.Callback for AnimatedImageState: throttles invalidation of the view
 * to one every 50 ms and forwards scheduling to the view.
 */
public final class DrawableCallback implements Drawable.Callback {
    public final Dashboard view;
    public final AnimatedImageState drawable;

    public DrawableCallback(AnimatedImageState drawable, Dashboard view) {
        this.drawable = drawable;
        this.view = view;
    }

    @Override
    public final void invalidateDrawable(Drawable d) {
        drawable.dirty = true;
        long now = SystemClock.uptimeMillis();
        // Delay is 50 ms minus the time since the previous redraw. Last redraw 1000, now 1020: redraw
        // in 30 ms. Now 1060: delay is -10, redraw next frame.
        long delay = 50L - (now - drawable.nextFrameTime);
        // Stored as the time of the posted redraw; calls before that time are covered by it.
        if (drawable.nextFrameTime > now) {
            return;
        }
        drawable.nextFrameTime = now + Math.max(0L, delay);
        View target = view;
        if (delay <= 0) {
            target.postInvalidateOnAnimation();
        } else {
            target.postInvalidateDelayed(delay);
        }
    }

    @Override
    public final void scheduleDrawable(Drawable d, Runnable what, long when) {
        // Past-due times clamp to zero and run at once.
        view.postDelayed(what, Math.max(0, when - SystemClock.uptimeMillis()));
    }

    @Override
    public final void unscheduleDrawable(Drawable d, Runnable what) {
        view.removeCallbacks(what);
    }
}
