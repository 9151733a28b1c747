/*
 * Turns double taps and flings into ChartGestureListener calls. TouchHelper supplies the distance,
 * velocity and start-position thresholds, and every handler returns false so the event is not
 * consumed.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    public final ChartGestureListener listener;
    public final TouchHelper settings;

    public GestureHandler(TouchHelper touchSettings, ChartGestureListener listener) {
        super();
        settings = touchSettings;
        this.listener = listener;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent ev) {
        // A double tap reports raw screen coordinates to onPan.
        listener.onPan(ev.getRawX(), ev.getRawY());
        return false;
    }

    @Override
    public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        // largeDistance acts as the minimum fling velocity and smallDistance as the minimum travel
        // in pixels.
        float threshold = settings.largeDistance;
        float threshold2 = settings.smallDistance;
        // The framework can pass a null start event, and in that case the fling is ignored.
        if (start == null) {
            return false;
        }
        if (end != null) {
            float dx = end.getX() - start.getX();
            float dy = end.getY() - start.getY();
            // The dominant axis decides the gesture. A horizontal fling to the left calls onFling
            // and one to the right calls onZoom with the start x. A vertical fling counts only if
            // it moves down, travels far and fast enough, and starts at a raw y greater than
            // swipeThreshold.
            if (Math.abs(dx) > Math.abs(dy)) {
                if (!(Math.abs(dx) < threshold2) && !(Math.abs(velocityX) < threshold)) {
                    if (dx < 0.0f) {
                        start.getX();
                        listener.onFling();
                    } else {
                        listener.onZoom(start.getX());
                    }
                }
            } else if (dy > 0.0f && dy >= threshold2 && velocityY >= threshold && start.getRawY() > settings.swipeThreshold) {
                listener.onReset();
            }
        }
        return false;
    }
}
