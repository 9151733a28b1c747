/*
 * Holds the animated image currently shown for an AlertConfig host, together with its label and a
 * ThresholdTracker built from the same host. reset releases the image's resources.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import java.util.HashSet;

public final class ImageHolder {
    public AnimatedImageState current;
    public final AlertConfig host;
    public String label = "";
    public final HashSet pending = new HashSet();
    public final ThresholdTracker painter;

    public ImageHolder(AlertConfig notifications) {
        this.host = notifications;
        this.painter = new ThresholdTracker(notifications);
    }

    /**
     * Stops playback, detaches the drawable's callback so the drawable no longer refers back to
     * its holder, and drops every bitmap, canvas and movie reference. With no current image it
     * only clears the label.
     */
    public final void reset() {
        AnimatedImageState state = this.current;
        if (state != null) {
            state.setPlaying(false);
            Drawable animatedDrawable = state.drawable;
            if (animatedDrawable != null) {
                animatedDrawable.setCallback(null);
            }
            state.drawable = null;
            state.movie = null;
            state.bitmap = null;
            state.movieBitmap = null;
            state.movieCanvas = null;
            state.bufferBitmap = null;
            state.bufferCanvas = null;
        }
        this.current = null;
        this.label = "";
    }
}
