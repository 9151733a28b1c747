package unnamed;

import android.graphics.ImageDecoder;

// shrink images as they decode so a large source does not cost a decode
// buffer anywhere near its full size.
public final class ImageHeaderScaler implements ImageDecoder.OnHeaderDecodedListener {
    public final int maxSize;

    public ImageHeaderScaler(int maxSize) {
        this.maxSize = maxSize;
    }

    public final void onHeaderDecoded(
            final ImageDecoder decoder,
            final ImageDecoder.ImageInfo info,
            final ImageDecoder.Source source) {
        final int w = info.getSize().getWidth();
        final int h = info.getSize().getHeight();
        // Never enlarges; max(1, ...) avoids dividing by zero. 4000 x 3000 with maxSize 1000
        // decodes at 1000 x 750.
        final float scale = Math.min(1f,
                maxSize / (float) Math.max(1, Math.max(w, h)));
        // Each side stays at least one pixel.
        decoder.setTargetSize(Math.max(1, Math.round(w * scale)),
                Math.max(1, Math.round(h * scale)));
        ImageAnimationUtil.configureDecoder(decoder);
    }
}
