/*
 * Tile cache for vector tiles stored as .pbf, decoding each tile's bytes into layer data. The
 * layer set is fixed at construction from the MapStyle: visible water, park or rail, or labels
 * along paths, select the full set, and otherwise only the two transportation layers are kept.
 * decode inflates gzip payloads first and returns null for empty or undecodable tiles. Tile URLs
 * are built by the hook's formatTime.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public final class VectorTileSource extends TileCache {

    public static final Set FULL_LAYERS = Collections.unmodifiableSet(new HashSet(
            Arrays.asList("transportation", "transportation_name",
                    "water",  "waterway",  "park", "place")));

    public static final Set BASIC_LAYERS = Collections.unmodifiableSet(new HashSet(
            Arrays.asList("transportation", "transportation_name")));

    public final Set layers;

    public VectorTileSource(Context context, RequestHook httpAccess, MapStyle style) {
        super(context, "vector", ".pbf", 128, 32, httpAccess);
        boolean anyBasemap = style.waterAlpha > 0.0f
                          || style.parkAlpha  > 0.0f
                          || style.railAlpha > 0.0f
                          || style.labelAlongPath;
        this.layers = anyBasemap ? FULL_LAYERS : BASIC_LAYERS;
    }

    @Override
    public final Object decode(byte[] raw) {
        Set layers = this.layers;
        try {
            byte[] decoded = raw;
            // gzip magic bytes: tiles may arrive compressed
            if (raw.length > 2 && (raw[0] & 0xff) == 0x1f && (raw[1] & 0xff) == 0x8b) {
                GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(raw));
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] tmp = new byte[8192];
                try {
                    int n;
                    while ((n = gis.read(tmp)) > 0) buf.write(tmp, 0, n);
                } finally { gis.close(); }
                decoded = buf.toByteArray();
            }
            // An empty payload, including one that inflates to nothing, yields null without
            // calling the decoder.
            return decoded.length == 0 ? null : VectorTileDecoder.decode(decoded, layers);
        } catch (Throwable t) {
            // Any failure, including malformed gzip data, is logged under the NAV tag and the tile
            // becomes null.
            Utils.logThrowable(t, new StringBuilder("vector decode failed: "), "NAV");
            return null;
        }
    }

    @Override
    public final String tileUrl(int z, int x, int y) { return hook.formatTime(z, x, y); }
}
