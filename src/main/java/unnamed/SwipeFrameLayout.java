package unnamed;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Intercepts horizontal swipes that do not start over the controller's
 * navigation bar and, on a leftward swipe past the slop, hides the panel.
 * Always consumes the touch events it receives.
 */
public final class SwipeFrameLayout extends FrameLayout {

    public final MenuController controller;
    public final int slop;
    /**
     * The first touch point (x, y).
     */
    public final float[] startCoords;
    /**
     * Whether the touch went down over the navigation bar.
     */
    public final boolean[] touchInside;
    public final boolean[] swipeStarted;

    public SwipeFrameLayout(MenuController controller, Context context, float[] startCoords, boolean[] swipeStarted, boolean[] touchInside, int slop) {
        super(context);
        this.controller = controller;
        this.startCoords = startCoords;
        this.swipeStarted = swipeStarted;
        this.touchInside = touchInside;
        this.slop = slop;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.startCoords[0] = event.getX();
                this.startCoords[1] = event.getY();
                this.swipeStarted[0] = false;
                this.touchInside[0] = this.controller.navBar != null &&
                        event.getY() >= this.controller.navBar.getTop() &&
                        event.getY() < this.controller.navBar.getBottom();
                return false;
            case MotionEvent.ACTION_MOVE:
                if (this.touchInside[0]) {
                    return false;
                }
                float deltaX = event.getX() - this.startCoords[0];
                float deltaY = event.getY() - this.startCoords[1];
                if (!this.swipeStarted[0] &&
                        Math.abs(deltaX) > this.slop &&
                        Math.abs(deltaX) > Math.abs(deltaY) * 1.3f) {
                    this.swipeStarted[0] = true;
                }
                return this.swipeStarted[0];
            default:
                return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Once no child holds the touch, moves come here without passing the intercept.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) onInterceptTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP &&
                this.swipeStarted[0] && event.getX() - this.startCoords[0] < -this.slop) {
            this.controller.hidePanel();
        }
        return true;
    }
}
