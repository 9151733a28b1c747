/*
 * Holds the mutable state one image view needs to draw and play an image: the playing and dirty
 * flags, frame size, two offscreen canvas and bitmap pairs, and frame timing. All of these are
 * public fields that drawing code reads and writes directly. setPlaying is the one method here
 * that changes playback, and it keeps the drawable's running state and the movie clock in step
 * with the flag. decodeDataUriSize is a standalone helper that measures a data URI without
 * allocating a bitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.Base64;

/**
 * Playback state of a still or animated image: an {@link AnimatedImageDrawable}
 * (API 28+) or a {@link Movie}, plus the bitmaps and canvases used to draw it.
 */
public final class AnimatedImageState {

    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    public final RectF bounds = new RectF();

    public Bitmap bitmap;

    public Drawable drawable;
    public Movie movie;
    public boolean playing;
    public boolean dirty = true;                // needs redraw
    public int width, height;

    public Canvas bufferCanvas;
    public Bitmap bufferBitmap;
    public Canvas movieCanvas;
    public Bitmap movieBitmap;

    public long nextFrameTime;
    /**
     * Uptime in milliseconds at which movie playback last started. setPlaying(true) sets it, and
     * only when a movie is present.
     */
    public long playStartMillis;

    /**
     * Reads an image's width and height out of a base64 data URI by decoding
     * only the image bounds (at most 65536 characters of payload are used).
     * Returns a two-element array, or null if the string isn't a valid image.
     */
    public static int[] decodeDataUriSize(String dataUri) {
        try {
            int comma;
            if (dataUri == null) {
                comma = -1;
            } else {
                comma = dataUri.indexOf(',');
            }
            if (comma < 0) return null;
            if (!AlertConfig.isValidImageData(dataUri)) return null;
            // The end index is capped so that at most 65536 payload characters after the comma are
            // used.
            int cap = Math.min(dataUri.length(), comma + 65537);
            // The payload is trimmed to a multiple of 4 so the decoder sees only whole base64
            // groups. Example: comma at 21 and length 120 give cap 120 and payload length 98; 98 %
            // 4 is 2, so the end is 118 and 96 characters are decoded.
            String rawB64 = dataUri.substring(comma + 1, cap - (cap - (comma + 1)) % 4);
            byte[] bytes = Base64.decode(rawB64, Base64.DEFAULT);
            if (bytes == null) return null;
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the decode returns no bitmap and only fills outWidth
            // and outHeight.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            // A failed decode leaves the sizes at zero or below, which yields null instead of an
            // array.
            return (o.outWidth > 0 && o.outHeight > 0) ? new int[]{o.outWidth, o.outHeight} : null;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Starts or pauses playback. A no-op if the requested state already
     * matches; otherwise marks the state dirty and starts or stops the
     * animated drawable, and restarts the movie clock when playing.
     */
    public final void setPlaying(boolean newState) {
        // Repeating the current state returns early, so the dirty flag and the movie start time
        // stay untouched.
        if (newState == playing) return;
        playing = newState;
        dirty = true;
        // The SDK check comes before the instanceof test because AnimatedImageDrawable exists only
        // from API 28.
        if (drawable != null && Build.VERSION.SDK_INT >= 28
                && drawable instanceof AnimatedImageDrawable) {
            AnimatedImageDrawable animated = (AnimatedImageDrawable) drawable;
            // isRunning is checked so start and stop are called only when the drawable's state
            // actually differs.
            if (newState && !animated.isRunning()) animated.start();
            else if (!newState && animated.isRunning()) animated.stop();
        }
        // Only resuming resets the movie clock; pausing leaves playStartMillis as it was.
        if (movie != null && newState) playStartMillis = SystemClock.uptimeMillis();
    }

}
