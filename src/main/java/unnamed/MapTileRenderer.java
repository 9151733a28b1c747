/*
 * Renders decoded vector map tiles onto a Canvas in a chosen colour style. parseTile turns a
 * tile's layers once into grouped Paths and place labels, cached on the tile. applyStyle
 * precomputes the layer colours by blending an accent over a background. drawBase then fills parks
 * and water and strokes waterways and rails, and drawRoads strokes one road rank per call. All
 * drawing maps geometry through the caller's Matrix into a caller-supplied scratch Path and reuses
 * two shared Paints, overwriting them on each call.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class MapTileRenderer {
    public static final MapStyle defaultStyle = new MapStyle("VECTOR",         2584, 0f,    0f,    0f,   1f, 1f, 1f,   false);
    public static final MapStyle boldStyle    = new MapStyle("VECTOR:bold",    2585, 0.42f, 0.16f, 0.35f, 1f, 0f, 1.5f, true);
    public static final MapStyle lightStyle   = new MapStyle("VECTOR:light",   2586, 0.26f, 0.1f,  0.3f,  0.7f, 0.45f, 0.9f, true);

    public MapStyle style = defaultStyle;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public int waterColor;
    public int parkColor;
    public int railColor;

    private static final int ROAD_RANKS = 6;
    /**
     * Indexed by the rank that roadRank returns, 0 for motorways up to 5 for paths.
     */
    public final int[] roadColors = new int[ROAD_RANKS];

    /**
     * Base stroke widths per rank, widest for rank 0, scaled by the style's roadWidthScale and the
     * zoom.
     */
    public static final float[] lineWidthScales = {5f, 4f, 3f, 2.5f, 2f, 1.6f};

    public MapTileRenderer() {
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);

        applyStyle(style, 0xFFFF3B30, 0xFF000000);
    }

    public static MapStyle styleFor(String id) {
        if ("VECTOR:bold".equals(id)) return boldStyle;
        if ("VECTOR:light".equals(id)) return lightStyle;
        return defaultStyle;
    }

    public void applyStyle(MapStyle s, int accent, int bg) {
        style = s;
        waterColor = blendColor(bg, accent, s.waterAlpha);
        parkColor = blendColor(bg, accent, s.parkAlpha);
        railColor = blendColor(bg, accent, s.railAlpha);
        for (int i = 0; i < ROAD_RANKS; i++) {
            // Ranks 0 to 2 always use the full accent, rank 5 uses pathAlpha, and ranks 3 and 4
            // use roadAlpha.
            float alpha = i <= 2 ? 1f : (i == 5 ? s.pathAlpha : s.roadAlpha);
            roadColors[i] = blendColor(bg, accent, alpha);
        }
    }

    /**
     * Order sets stacking: parks, then water and waterways, then rails on top. Waterways are
     * stroked only inside the water branch, so a waterAlpha of 0 hides them too.
     */
    public void drawBase(Canvas canvas, DialPaths paths, Matrix matrix, Path query, float zoomForStroke) {
        if (style.parkAlpha > 0f) {
            Path arc = paths.tickPath;
            int fill = parkColor;
            if (arc != null) {
                query.reset();
                arc.transform(matrix, query);
                query.setFillType(Path.FillType.WINDING);
                fillPaint.setColor(fill);
                canvas.drawPath(query, fillPaint);
            }
        }
        if (style.waterAlpha > 0f) {
            Path arc = paths.arcPath;
            int fill = waterColor;
            if (arc != null) {
                query.reset();
                arc.transform(matrix, query);
                query.setFillType(Path.FillType.WINDING);
                fillPaint.setColor(fill);
                canvas.drawPath(query, fillPaint);
            }
            drawStroke(canvas, paths.needlePath, matrix, query, waterColor, Math.max(1f, zoomForStroke * 1.6f));
        }
        if (style.railAlpha > 0f)
            drawStroke(canvas, paths.textPath, matrix, query, railColor, Math.max(1f, zoomForStroke * 1.3f));
    }

    /**
     * rank must be 0 to 5 to index both arrays. Rank 0 with roadWidthScale 1.5 at zoom 1 gives 5 ×
     * 1.5 = 7.5. Rank 5 at scale 1 and zoom 0.5 gives 0.8, which is raised to 1.5.
     */
    public void drawRoads(Canvas canvas, DialPaths paths, int rank, Matrix matrix, Path query, float zoomForStroke) {
        if (rank == 5 && style.pathAlpha <= 0f) return;
        drawStroke(canvas, paths.segmentPaths[rank], matrix, query,
                roadColors[rank], Math.max(1.5f, lineWidthScales[rank] * style.roadWidthScale * zoomForStroke));
    }

    public void drawStroke(Canvas canvas, Path geom, Matrix matrix, Path query, int color, float strokeWidth) {
        if (geom == null) return;
        query.reset();
        // Transforming into query leaves the cached tile geometry untouched for redraws under
        // another matrix.
        geom.transform(matrix, query);
        strokePaint.setColor(color);
        strokePaint.setStrokeWidth(strokeWidth);
        canvas.drawPath(query, strokePaint);
    }

    /**
     * Source-over blend of overlay, its alpha scaled by alpha, onto base, giving non-premultiplied
     * ARGB. Over opaque black, an opaque overlay with red 255 at 0.42 gives outA 1 and red
     * round(107.1) = 107. The early return when outA is 0 avoids dividing by zero.
     */
    public static int blendColor(int base, int overlay, float alpha) {
        float oa = ((overlay >>> 24) / 255f) * alpha;
        float ba = (base >>> 24) / 255f;
        float outA = oa + ba * (1f - oa);
        if (outA <= 0f) return 0;
        int r = Math.round(((overlay >> 16 & 0xFF) * oa + (base >> 16 & 0xFF) * ba * (1f - oa)) / outA);
        int g = Math.round(((overlay >> 8 & 0xFF) * oa + (base >> 8 & 0xFF) * ba * (1f - oa)) / outA);
        int b = Math.round(((overlay & 0xFF) * oa + (base & 0xFF) * ba * (1f - oa)) / outA);
        return Math.round(outA * 255f) << 24 | r << 16 | g << 8 | b;
    }

    // Builds the tile's layer paths and place labels once and caches them on the tile.
    public static DialPaths parseTile(VectorTileDecoder tile) {
        // instanceof also fails on null, so only an unparsed tile goes on. Later calls return the
        // same object, and styles change without reparsing because no colours are stored in it.
        DialPaths cached = tile.tileSource;
        if (cached instanceof DialPaths) return cached;

        DialPaths p = new DialPaths();
        for (PayloadBuffer layer : tile.layers) {
            String name = layer.label;
            ArrayList<VectorFeature> feats = layer.entries;
            if ("transportation".equals(name)) {
                // Extent defaults to 4096 when the layer gives none; only this layer sets p.scale.
                float ext = layer.capacity > 0 ? layer.capacity : 4096f;
                p.scale = ext;
                for (VectorFeature f : feats) {
                    // Type 3 is a polygon in the vector tile encoding. Polygons are skipped here
                    // and in waterway, water and park keep only polygons, and place keeps only
                    // points (type 1).
                    if (f.geomType == 3) continue;
                    String cls = f.tags.get("class");
                    if ("rail".equals(cls) || "transit".equals(cls))
                        p.textPath = buildPath(p.textPath, f, false);
                    else {
                        int rank = roadRank(cls);
                        p.segmentPaths[rank] = buildPath(p.segmentPaths[rank], f, false);
                    }
                }
            } else if ("water".equals(name)) {
                for (VectorFeature f : feats)
                    if (f.geomType == 3) p.arcPath = buildPath(p.arcPath, f, true);
            } else if ("park".equals(name)) {
                for (VectorFeature f : feats)
                    if (f.geomType == 3) p.tickPath = buildPath(p.tickPath, f, true);
            } else if ("waterway".equals(name)) {
                for (VectorFeature f : feats)
                    if (f.geomType != 3) p.needlePath = buildPath(p.needlePath, f, false);
            } else if ("place".equals(name))
                for (VectorFeature f : feats) {
                    int ext2 = layer.capacity > 0 ? layer.capacity : 4096;
                    if (f.geomType != 1 || f.geometry.isEmpty()) continue;
                    String cls = f.tags.get("class");
                    int rank = -1;
                    for (int i = 0; i < placeClasses.length; i++)
                        if (placeClasses[i].equals(cls)) rank = i;
                    String label = f.tags.get("name");
                    if (label == null || label.isEmpty()) label = f.tags.get("name:latin");
                    if (rank < 0 || label == null || label.isEmpty()) continue;
                    int[] c = f.geometry.get(0);
                    // Points outside the 0 to extent square are skipped, so every stored label
                    // lies within the tile.
                    if (c[0] < 0 || c[1] < 0 || c[0] > ext2 || c[1] > ext2) continue;
                    int n = p.tickCount;
                    // The four parallel arrays grow together by doubling, with a minimum of 4: 0,
                    // then 4, then 8.
                    if (n == p.valueStops.length) {
                        int cap = Math.max(4, n * 2);
                        p.valueStops = Arrays.copyOf(p.valueStops, cap);
                        p.positions = Arrays.copyOf(p.positions, cap);
                        p.labels = Arrays.copyOf(p.labels, cap);
                        p.colors = Arrays.copyOf(p.colors, cap);
                    }
                    // Coordinates become fractions of the extent: with extent 4096, the point
                    // (1024, 3072) is stored as 0.25 and 0.75.
                    p.valueStops[n] = c[0] / (float) ext2;
                    p.positions[n] = c[1] / (float) ext2;
                    p.labels[n] = label.toUpperCase(Locale.ROOT);
                    p.colors[n] = rank;
                    p.tickCount = n + 1;
                }
        }
        tile.tileSource = p;
        return p;
    }

    /**
     * Each int[] part is a flat x, y list, appended as one subpath to a single Path. Parts with
     * fewer than four values are skipped, and the Path is created only for the first usable part,
     * so a feature with no usable part returns existing, possibly null.
     */
    public static Path buildPath(Path existing, VectorFeature f, boolean closed) {
        for (int[] c : f.geometry) {
            if (c.length < 4) continue;
            Path p = existing != null ? existing : new Path();
            existing = p;
            p.moveTo(c[0], c[1]);
            for (int j = 2; j + 1 < c.length; j += 2)
                p.lineTo(c[j], c[j + 1]);
            if (closed) p.close();
        }
        return existing;
    }

    /**
     * null and unknown classes fall into rank 3; service maps to 4 and path to 5.
     */
    public static int roadRank(String highway) {
        if (highway == null) return 3;
        if (highway.equals("motorway") || highway.equals("trunk")) return 0;
        if (highway.equals("primary") || highway.equals("raceway")) return 1;
        if (highway.equals("secondary") || highway.equals("tertiary")) return 2;
        if (highway.equals("service") || highway.equals("track")) return 4;
        if (highway.equals("path")) return 5;
        return 3;
    }

    /**
     * Array order gives the rank stored in colors, with city first.
     */
    public static final String[] placeClasses = {"city", "town", "village", "suburb", "hamlet"};
}
