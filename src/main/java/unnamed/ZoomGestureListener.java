package unnamed;

import android.view.ScaleGestureDetector;

/*  Pinch-to-zoom for MapView.
 *  Each scale step changes the zoom by log2 of the scale factor,
 *  clamped to the range 3..19.
 */
public final class ZoomGestureListener
        extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final MapView target;

    public ZoomGestureListener(MapView mapView) {
        super();
        target = mapView;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector det) {
        // log2 of the scale factor: a factor of 2.0 adds one zoom level, and 0.5 removes one.
        double logs = Math.log(det.getScaleFactor());
        logs = logs / Math.log(2.0d);
        MapView m = this.target;
        m.zoom = m.zoom + logs;

        double m2 =  m.zoom;
        if(! (3.0d > m2) ) {
            if ( 19 < m2 ) {
                m.zoom = 19.0d;
            }
        } else {

            m.zoom = 3.0d;
        }

        m.invalidate();
        // Returning true makes the next factor relative to this event, so steps do not compound.
        return true;
    }
}
