/*
 * Supplies gauge tile images through the TileCache base, using a sanitized gauge name and a .png
 * suffix. Tile addresses come from the hook's formatDate, given the gauge name and the rpm, load
 * and value. The bytes handed to decode become bitmaps.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class GaugeImageLoader extends TileCache {
	public final String gaugeName;

	public GaugeImageLoader(Context context, String gaugeName, RequestHook unsafe) {
		// Strip gauge names to a deterministic ID-safe cache directory component.
		super(context, gaugeName.replaceAll("[^a-zA-Z0-9_-]", "_"), ".png", 140, 48, unsafe);
		this.gaugeName = gaugeName;
	}

	@Override public final Object decode(byte[] bytes) {
		BitmapFactory.Options bo = new BitmapFactory.Options();
		// RGB_565 uses two bytes per pixel and drops alpha.
		bo.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bo);
	}

	@Override public final String tileUrl(int rpm, int load, int value) {
		return hook.formatDate(gaugeName, rpm, load, value);
	}
}
