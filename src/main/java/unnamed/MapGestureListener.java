/*
 * Turns touch gestures on a HeatmapView into cell events. A long press reports the hit cell
 * through onRangeInserted, and a single tap reports it through onRangeRemoved.
 */
package unnamed;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class MapGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final HeatmapView owner;

    public MapGestureListener(HeatmapView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        HeatmapView owner = this.owner;
        int[] cell = HeatmapView.hitTestCell(owner, e);
        // Touches outside any cell, where hitTestCell returns null, do nothing; so do touches when
        // no listener is set.
        if (cell != null && owner.cellListener != null) {
            owner.cellListener.onRangeInserted(cell[0], cell[1]);
        }
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        HeatmapView owner = this.owner;
        int[] cell = HeatmapView.hitTestCell(owner, e);
        if (cell != null && owner.cellListener != null) {
            owner.cellListener.onRangeRemoved(cell[0], cell[1]);
        }
        return true;
    }
}
