/*
 * Static helpers that switch an ImageDecoder to software allocation and set an
 * AnimatedImageDrawable to repeat forever, with a repeat count of -1.
 */
package unnamed;

import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;

public abstract class ImageAnimationUtil {
    public static void configureDecoder(ImageDecoder decoder) {
        decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    public static void setInfiniteLoop(AnimatedImageDrawable drawable) {
        drawable.setRepeatCount(-1);
    }
}
