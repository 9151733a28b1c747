package unnamed;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded images by key, bounded by their total size in bytes; the least recently used go first.
 */
public final class BitmapLruCache extends LruCache<String, Bitmap> {
    public BitmapLruCache(int maxBytes) {
        super(maxBytes);
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
