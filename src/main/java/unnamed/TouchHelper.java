/*
 * Pairs a gesture detector, wired to a chart gesture listener, with distance thresholds scaled to
 * screen density. It also offers a static recursive hit test that says whether a screen point
 * lands on a visible clickable view other than an excluded one.
 */
package unnamed;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;

public final class TouchHelper {
    public final GestureDetector detector;
    public final float largeDistance;
    public final float smallDistance;
    public final float swipeThreshold;

    public TouchHelper(Activity activity, ChartGestureListener chartGestureListener) {
        // dp values are scaled by density; at density 2.0 they become 112, 1200 and 80 px.
        float f = activity.getResources().getDisplayMetrics().density;
        this.smallDistance = 56.0f * f;
        this.largeDistance = f * 600.0f;
        this.swipeThreshold = f * 40.0f;
        this.detector = new GestureDetector(activity, new GestureHandler(this, chartGestureListener));
    }

    public static boolean isTouchInside(View view, View view2, float f, float f2) {
        // Rejects null, the excluded view, non-VISIBLE views (0 is View.VISIBLE) and views with
        // alpha under 0.05.
        if (view == null || view == view2 || view.getVisibility() != 0 || view.getAlpha() < 0.05f) {
            return false;
        }
        int[] iArr = new int[2];
        view.getLocationOnScreen(iArr);
        // The bounds are in screen coordinates; the right and bottom edges are exclusive.
        if (f < iArr[0] || f2 < iArr[1] || f >= iArr[0] + view.getWidth() || f2 >= iArr[1] + view.getHeight()) {
            return false;
        }
        if (view.isClickable()) {
            return true;
        }
        // A non-clickable group counts as hit when any descendant, searched depth-first, is a
        // clickable hit.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (isTouchInside(viewGroup.getChildAt(i), view2, f, f2)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
