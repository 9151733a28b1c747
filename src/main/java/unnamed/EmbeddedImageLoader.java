package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.LruCache;

public abstract class EmbeddedImageLoader {

    // Byte-capped bitmap cache: 24 MiB or an eighth of the heap, whichever is smaller.
    public static final BitmapLruCache bitmapCache =
            new BitmapLruCache((int) Math.min(24L * 1024 * 1024, Runtime.getRuntime().maxMemory() / 8));

    // Data URIs that failed to decode, so they are not decoded again.
    public static final LruCache failedDecodeCache =
            new LruCache<String, Boolean>(32);

    /**
     * Returns the cached bitmap, or decodes it once. Returns null on any failure and remembers the
     * failure.
     */
    public static Bitmap decodeDataUri(String s) {
        if (s == null) return null;
        Bitmap cachedBitmap = bitmapCache.get(s);
        if (cachedBitmap != null) return cachedBitmap;
        // Known-bad data URIs are skipped.
        if (failedDecodeCache.get(s) != null) return null;
        Bitmap result = null;
        int comma = s.indexOf(',');
        // A missing "data:image/" prefix or a missing comma fails with no decode attempt.
        if (!s.startsWith("data:image/") || comma < 0) failedDecodeCache.put(s, true);
        else try {
            // Everything after the first comma is decoded as Base64.
            byte[] raw = Base64.decode(s.substring(comma + 1), Base64.DEFAULT);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true; // probe dimensions first - never allocate a full frame for an absurd image
            BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
            int imageW = bounds.outWidth, imageH = bounds.outHeight;
            // Refuse images with an edge above 8192 px; the rest are downsampled by powers
            // of two until the long edge fits 2048 px.
            if (imageW <= 0 || imageH <= 0 || imageW > 8192 || imageH > 8192) {
                DiagnosticLog.log("DASH", "embedded image refused ("
                        + imageW + "×" + imageH + " px)");
                failedDecodeCache.put(s, true);
            } else {
                bounds.inJustDecodeBounds = false;
                int longEdge = Math.max(imageW, imageH), sample = 1;
                while (longEdge / sample > 2048) sample *= 2;
                bounds.inSampleSize = sample;
                result = BitmapFactory.decodeByteArray(raw, 0, raw.length, bounds);
                if (result != null) bitmapCache.put(s, result);
                else failedDecodeCache.put(s, true);
            }
        } catch (Throwable t) { failedDecodeCache.put(s, true); /* a malformed image is left blank */ }
        return result;
    }
}
