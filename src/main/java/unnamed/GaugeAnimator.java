package unnamed;

import android.os.SystemClock;
import android.view.View;

/**
 * A single Runnable with two roles chosen by mode. Mode 0 reposts itself each frame until nothing
 * is moving.
 */
public final class GaugeAnimator implements Runnable {
    public final int mode; // 0 = animation frame, otherwise label redraw
    public final MapView view;

    public GaugeAnimator(MapView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            default:
                // The flag is cleared before invalidating so that another label redraw can be
                // scheduled.
                view.labelRedrawPending = false;
                view.invalidate();
                return;
            case 0:
                // Returning without reposting ends the frame loop.
                if (!view.attached) return;
                boolean moving = false;
                // A NaN fixLat means there is no fix. The view only redraws, and the loop stops
                // because moving stays false.
                if (!Double.isNaN(view.fixLat)) {
                    long now = SystemClock.uptimeMillis();
                    // Capped dt keeps the prediction bounded during data stalls.
                    final double dt = Math.min(now - view.lastUpdateTime, 3000L) / 1000.0;
                    // Dead reckoning: project ahead along the velocity.
                    double goalLat = view.fixLat + view.latVelocity * dt;
                    double goalLng = view.fixLng + view.lngVelocity * dt;
                    view.centerLat = Utils.lerp(goalLat, view.centerLat, 0.22, view.centerLat);
                    view.centerLng = Utils.lerp(goalLng, view.centerLng, 0.22, view.centerLng);
                    // Rotate toward the predicted heading along the shortest arc.
                    final double goalRot = view.bearing + view.turnRate * dt;
                    // Wraps the difference into [-180, 180). For example, goal 10 and current 350
                    // give +20, not -340.
                    double rotDiff = ((goalRot - view.rotationDegrees) % 360.0 + 540.0) % 360.0 - 180.0;
                    view.rotationDegrees += 0.22 * rotDiff;
                    // Ease the offset toward the snap target.
                    view.latOffset = Utils.lerp(view.snapLat, view.latOffset, 0.12, view.latOffset);
                    view.lngOffset = Utils.lerp(view.snapLng, view.lngOffset, 0.12, view.lngOffset);
                    // Both axes are scaled by 111,320 m per degree, so the 0.3 and 0.2 thresholds
                    // below are in metres.
                    double d = Math.hypot((goalLat - view.centerLat) * 111_320.0, (goalLng - view.centerLng) * 111_320.0);
                    double snapDist = Math.hypot((view.snapLat - view.latOffset) * 111_320.0,
                            (view.snapLng - view.lngOffset) * 111_320.0);
                    // Keep ticking while the velocity is recent or anything is still converging.
                    moving = ((view.latVelocity != 0.0 || view.lngVelocity != 0.0)
                            && now - view.lastUpdateTime < 3000L)
                            || d > 0.3 || snapDist > 0.2 || Math.abs(rotDiff) > 0.5;
                }
                view.invalidate();
                if (moving && (view.hostView != null ? view.hostView : view).isAttachedToWindow()) {
                    View ho = view.hostView != null ? view.hostView : view;
                    // While not turning, pace frames by speed (8 to 60 per second); otherwise
                    // tick every frame.
                    double rotRem = Math.abs(((view.bearing - view.rotationDegrees) % 360.0 + 540.0) % 360.0 - 180.0);
                    long delay = (rotRem > 1.0 || Math.abs(view.turnRate) > 2.0)
                            ? 0L : Math.max(0L, Math.round(1000.0 / Math.min(Math.max(10.0 + view.speed * 2.0, 8.0), 60.0)) - 16L);
                    ho.postOnAnimationDelayed(this, delay);
                } else {
                    // With attached cleared, any run of this already queued exits at once.
                    view.attached = false;
                }
                return;
        }
    }
}
