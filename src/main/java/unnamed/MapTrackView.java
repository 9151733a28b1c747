/*
 * Draws one lap's route on a rotated, scaled map with a tile background, colouring each segment by
 * the metric of the selected tab, with the other lap's route, track events, a compass, a colour
 * legend and a cursor marker drawn with it. updateTransform takes rotation, scale and centre from
 * computeFit and builds canvasMatrix and its inverse. drawMap renders into cacheBitmap, which
 * onDraw reuses until tileCacheDirty is set, while drawMarker runs on every frame on top.
 * toScreenX/Y produce unrotated pixels, and canvasMatrix rotates them about the view centre. The
 * constructor picks a vector or raster tile source, and onDetachedFromWindow releases it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import cc.mibevo.dashforge.LapCompareActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class MapTrackView extends View {
    public final LapCompareActivity activity;
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final int sidePadding;
    public final int topPadding;
    public final int bottomPadding;
    public final MapTileRenderer tileRenderer = new MapTileRenderer();
    public final Matrix tileMatrix = new Matrix();
    public final Path tilePath = new Path();
    public final Path routePath = new Path();
    /**
     * Parallel to tileKeys: entry i of each describes the same tile. Both are refilled on every
     * vector render.
     */
    public final ArrayList parsedTiles = new ArrayList();
    /**
     * Holds {x, y} with x left unwrapped, so tiles just across the wrap seam are still placed next
     * to their neighbours.
     */
    public final ArrayList tileKeys = new ArrayList();
    /**
     * Passed as the callback argument to every getTile call of both tile sources.
     */
    public final MultiCallback tileWarmupCache = new MultiCallback(20, this);
    /**
     * When true, the next onDraw re-renders drawMap into cacheBitmap. It starts true, and it is
     * set again on size changes and when the bitmap is recreated.
     */
    public boolean tileCacheDirty = true;
    public Bitmap cacheBitmap;
    public VectorTileSource tileLayer;
    public GaugeImageLoader darkMatterTiles;
    /**
     * Per-sample metric for lapA. It is rebuilt only when lapA or selectedTab differs from
     * lastRoute/lastMode.
     */
    public float[] smoothedValues;
    public float minValue;
    public float maxValue;
    public SampleBuffer lastRoute;
    /**
     * -1 matches no tab, so the first drawMap always computes smoothedValues.
     */
    public int lastMode = -1;
    /**
     * The zoom formulas read this as world width in pixels: 2^24 / 256 = 2^16 gives vector zoom
     * 16, clamped to 14.
     */
    public double scale = 1L << 24;
    /**
     * Subtracted after scaling so that the fitted route centre lands at the view centre.
     */
    public double offsetX;
    public double offsetY;
    /**
     * Rotation in degrees applied about the view centre. When it is non-zero, the compass is
     * drawn.
     */
    public float heading;
    public final Matrix canvasMatrix = new Matrix();
    public final Matrix inverseMatrix = new Matrix();
    /**
     * Half the difference between bottom and top padding. The content moves up by this so it sits
     * centred between the paddings.
     */
    public float verticalShift;
    /**
     * Reusable buffer for the four view corners in getMapBounds, so no array is allocated per
     * render.
     */
    public final float[] corners = new float[8];
    /**
     * These fields hold the key and the result of the last computeFit call, compared by lap
     * identity and exact size values.
     */
    public SampleBuffer cachedRoute;
    public SampleBuffer cachedOtherRoute;
    public double cachedWidth;
    public double cachedHeight;
    public double[] cachedFit;

    public MapTrackView(LapCompareActivity lapCompareActivity, Context context) {
        super(context);
        activity = lapCompareActivity;
        // The bottom padding is larger to leave room for the legend and compass row.
        sidePadding = lapCompareActivity.dp(14f);
        topPadding = lapCompareActivity.dp(14f);
        bottomPadding = lapCompareActivity.dp(40f);
        setBackgroundColor(-16052718);
        MapStyle style = MapTileRenderer.lightStyle;
        tileRenderer.applyStyle(style, -7695197, -16052718);
        RequestHook mapProvider = DashForgeUtils.createMapProvider(context);
        // When no provider connection exists, neither tile source is created and drawMap draws the
        // routes over the plain background.
        if (!mapProvider.isConnected()) {
            return;
        }
        // The raster loader is used when the provider's formatTime(14, 0, 0) yields an empty
        // string; otherwise the vector source is used.
        if (mapProvider.formatTime(14, 0, 0).isEmpty()) {
            darkMatterTiles = new GaugeImageLoader(context, "dark-matter", mapProvider);
            // Math.max(16, 64) always gives 64 as the starting capacity. drawMap raises it as
            // needed.
            darkMatterTiles.limit = Math.max(16, 16 * 4);
        } else {
            tileLayer = new VectorTileSource(context, mapProvider, style);
        }
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only one of the two sources is ever created, so the null checks pick the one in use.
        if (tileLayer != null) {
            tileLayer.close();
        }
        if (darkMatterTiles != null) {
            darkMatterTiles.close();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // With no lapA samples or no size yet, nothing is drawn, not even the background tiles.
        if (activity.lapA.size == 0 || width == 0 || height == 0) {
            return;
        }
        // A size change needs a new bitmap. Marking it dirty makes sure the fresh, empty bitmap
        // gets rendered.
        if (cacheBitmap == null || cacheBitmap.getWidth() != width || cacheBitmap.getHeight() != height) {
            try {
                cacheBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                tileCacheDirty = true;
            } catch (Throwable th) {
                cacheBitmap = null;
                drawMap(canvas);
                canvas.save();
                canvas.concat(canvasMatrix);
                drawMarker(canvas);
                canvas.restore();
                return;
            }
        }
        if (tileCacheDirty) {
            tileCacheDirty = false;
            // drawMap does not clear, so the bitmap is erased to the view background first.
            cacheBitmap.eraseColor(-16052718);
            drawMap(new Canvas(cacheBitmap));
        }
        canvas.drawBitmap(cacheBitmap, 0f, 0f, null);
        canvas.save();
        // The marker uses the same unrotated coordinates as the routes, so it needs canvasMatrix.
        // It stays out of the cache so moving the cursor needs no re-render.
        canvas.concat(canvasMatrix);
        drawMarker(canvas);
        canvas.restore();
    }

    // Visible area in map coordinates as {minX, minY, maxX, maxY}.
    public final float[] getMapBounds() {
        // Until updateTransform runs, inverseMatrix is the identity and this returns the plain
        // view rectangle.
        int width = getWidth();
        int height = getHeight();
        float ox0 = 0;
        float oy0 = 0;
        float ox1 = width;
        float oy1 = 0;
        float ox2 = width;
        float oy2 = height;
        float ox3 = 0;
        float oy3 = height;
        float[] fArr = corners;
        fArr[0] = ox0;
        fArr[1] = oy0;
        fArr[2] = ox1;
        fArr[3] = oy1;
        fArr[4] = ox2;
        fArr[5] = oy2;
        fArr[6] = ox3;
        fArr[7] = oy3;
        // Undoes the rotation and shift, so the corners land in the space toScreenX/Y produce.
        // With rotation, the box that holds them is larger than the view.
        inverseMatrix.mapPoints(fArr);
        float left = Float.MAX_VALUE;
        float bottom = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float top = -Float.MAX_VALUE;
        for (int i = 0; i < 8; i += 2) {
            left = Math.min(left, fArr[i]);
            right = Math.max(right, fArr[i]);
            bottom = Math.min(bottom, fArr[i + 1]);
            top = Math.max(top, fArr[i + 1]);
        }
        return new float[]{left, bottom, right, top};
    }

    public final void drawMap(Canvas canvas) {
        TileCache darkMatterTiles = this.darkMatterTiles;
        MultiCallback multiCallback = tileWarmupCache;
        Path routePath = this.routePath;
        Paint fillPaint = this.fillPaint;
        Paint textPaint = this.textPaint;
        Paint strokePaint = this.strokePaint;
        LapCompareActivity activity = this.activity;
        canvas.save();
        // Tiles, routes and events are drawn in unrotated coordinates through canvasMatrix. The
        // restore further down returns to screen axes for the compass and legend.
        canvas.concat(canvasMatrix);
        if (tileLayer != null) {
            Path tilePath = this.tilePath;
            Matrix tileMatrix = this.tileMatrix;
            // floor(log2(scale / 256)) clamped to 0..14. For example, scale 2^24 gives 16, which
            // is clamped to 14.
            int zoom = Math.max(0, Math.min(14, (int) Math.floor(Math.log(scale / 256.0) / Math.log(2.0))));
            double mapScale = scale;
            int z = 1 << zoom;
            // Pixels per tile at that zoom: 2^24 / 2^14 = 1024.
            double tileSize = mapScale / (double) z;
            float[] mapBounds = getMapBounds();
            // Adding offsetX turns view coordinates back into world pixels. For example, bounds 0
            // and offset 5000 with tile size 1024 give floor(4.88) = 4.
            int startTileX = (int) Math.floor((double) (mapBounds[0] + offsetX) / tileSize);
            int startTileY = (int) Math.floor((double) (mapBounds[1] + offsetY) / tileSize);
            int visibleTilesX = (int) Math.floor((double) (mapBounds[2] + offsetX) / tileSize) - startTileX + 1;
            int visibleTilesY = (int) Math.floor((double) (mapBounds[3] + offsetY) / tileSize) - startTileY + 1;
            // The visible tile count plus 48, clamped to 128..1024. For example, 6 x 4 + 48 = 72
            // becomes 128.
            int requiredSize = (visibleTilesX * visibleTilesY) + 48;
            tileLayer.limit = requiredSize >= 128 ? requiredSize > 1024 ? 1024 : requiredSize : 128;
            // Horizontal tile index wraps around the world.
            tileLayer.centerX = ((startTileX + (visibleTilesX / 2)) % z + z) % z;
            // Rows are not wrapped, unlike centerX.
            tileLayer.centerY = startTileY + (visibleTilesY / 2);
            // Half the visible span plus one on each side of the centre.
            tileLayer.rangeX = (visibleTilesX / 2) + 1;
            tileLayer.rangeY = (visibleTilesY / 2) + 1;
            tileLayer.lastZoom = zoom;
            parsedTiles.clear();
            tileKeys.clear();
            for (int y = startTileY; y < startTileY + visibleTilesY; y++) {
                for (int x = startTileX; x < startTileX + visibleTilesX; x++) {
                    // Rows outside 0..z-1 are skipped, while columns wrap. For example, x = -1
                    // with z = 16 gives (-1 + 16) % 16 = 15.
                    if (y >= 0 && y < z) {
                        VectorTileDecoder mapTile = (VectorTileDecoder) tileLayer.getOrFetch(zoom, ((x % z) + z) % z, y, multiCallback);
                        // Tiles that getTile does not return are left out of this render.
                        if (mapTile != null) {
                            parsedTiles.add(mapTile);
                            tileKeys.add(new int[]{x, y});
                        }
                    }
                }
            }
            float lineScale = 0.5f * getResources().getDisplayMetrics().density;
            // First pass draws the base layers, then road levels from 5 down to 0.
            int s = -1;
            // Seven passes: s = -1 draws the base layers, then s = 0..5 draws road levels 5 down
            // to 0. Each pass covers every tile, so a level is stacked over the lower passes of
            // all tiles at once rather than one tile at a time.
            while (s < 6) {
                int roadLevel;
                if (s < 0) {
                    roadLevel = -1;
                } else {
                    roadLevel = 5 - s;
                }
                for (int tileIndex = 0; tileIndex < parsedTiles.size(); tileIndex++) {
                    // Every tile is parsed again in each of the seven passes.
                    DialPaths decoded = MapTileRenderer.parseTile((VectorTileDecoder) parsedTiles.get(tileIndex));
                    // Maps tile-local units to on-screen tile size. For example, a tile size of
                    // 1024 over a decoded.scale of 4096 gives 0.25.
                    float layerScale = (float) (tileSize / decoded.scale);
                    tileMatrix.setScale(layerScale, layerScale);
                    // Moves the tile to its world position (unwrapped index times tile size),
                    // minus the view offset.
                    tileMatrix.postTranslate((float) ((((int[]) tileKeys.get(tileIndex))[0] * tileSize) - offsetX), (float) ((((int[]) tileKeys.get(tileIndex))[1] * tileSize) - offsetY));
                    if (roadLevel < 0) {
                        tileRenderer.drawBase(canvas, decoded, tileMatrix, tilePath, lineScale);
                    } else {
                        tileRenderer.drawRoads(canvas, decoded, roadLevel, tileMatrix, tilePath, lineScale);
                    }
                }
                s++;
            }
        } else if (darkMatterTiles != null) {
            double tileSize = scale;
            // Rounded rather than floored, and clamped to 3..18. For example, scale 2^24 gives 16,
            // so each tile spans 2^24 / 2^16 = 256 pixels.
            int zoom = Math.max(3, Math.min(18, (int) Math.round(Math.log(tileSize / 256.0) / Math.log(2.0))));
            double tileSizez = tileSize / (double) (1 << zoom);
            float[] bounds = getMapBounds();
            int startX = (int) Math.floor((double) (bounds[0] + offsetX) / tileSizez);
            int startY = (int) Math.floor((double) (bounds[1] + offsetY) / tileSizez);
            int visibleCols = ((int) Math.floor((double) (bounds[2] + offsetX) / tileSizez)) - startX + 1;
            int visibleRows = ((int) Math.floor((double) (bounds[3] + offsetY) / tileSizez)) - startY + 1;
            // The capacity only ever grows here, and never above 400.
            int requiredCache = (visibleCols * visibleRows) + 8;
            if (requiredCache > darkMatterTiles.limit) {
                darkMatterTiles.limit = Math.min(requiredCache, 400);
            }
            // Unlike the vector branch, indices are not wrapped, and the ranges are full counts
            // rather than halves.
            darkMatterTiles.centerX = (visibleCols / 2) + startX;
            darkMatterTiles.centerY = (visibleRows / 2) + startY;
            darkMatterTiles.rangeX = visibleCols;
            darkMatterTiles.rangeY = visibleRows;
            darkMatterTiles.lastZoom = zoom;
            RectF tileRect = new RectF();
            for (int y = startY; y < startY + visibleRows; y++) {
                for (int x = startX; x < startX + visibleCols; x++) {
                    Bitmap drawableTile = (Bitmap) darkMatterTiles.getOrFetch(zoom, x, y, multiCallback);
                    if (drawableTile != null) {
                        // Each bitmap is stretched to exactly tileSizez pixels at its world
                        // position minus the offset.
                        tileRect.set((float) ((x * tileSizez) - offsetX), (float) ((y * tileSizez) - offsetY), (float) ((x * tileSizez) - offsetX) + ((float) tileSizez), (float) ((y * tileSizez) - offsetY) + ((float) tileSizez));
                        canvas.drawBitmap(drawableTile, null, tileRect, null);
                    }
                }
            }
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        // The other lap is drawn first and thinner, and only when it is a different object from
        // lapA.
        if (activity.lapB != activity.lapA) {
            strokePaint.setColor(-1331648336);
            strokePaint.setStrokeWidth((float) activity.dp(3f));
            buildPath(activity.lapB, routePath);
            canvas.drawPath(routePath, strokePaint);
        }
        buildPath(activity.lapA, routePath);
        // This wide dark stroke is later overdrawn by the 5dp coloured segments, which leaves a
        // dark outline along lapA.
        strokePaint.setColor(-16447734);
        strokePaint.setStrokeWidth((float) activity.dp(8f));
        canvas.drawPath(routePath, strokePaint);
        // The metric is recomputed only when the lap or the tab changes.
        if (lastRoute != activity.lapA || lastMode != activity.selectedTab) {
            lastRoute = activity.lapA;
            lastMode = activity.selectedTab;
            int mode = lastMode;
            float[] rawValues = new float[lastRoute.size];
            for (int sampleIndex = 0; sampleIndex < lastRoute.size; sampleIndex++) {
                float speed = lastRoute.channels[0][sampleIndex];
                float throttle = lastRoute.channels[1][sampleIndex];
                // NaN marks a missing value. It stays NaN through smoothing and is drawn in the
                // no-data colour.
                float value = 0f / 0f;
                // Tab 0 uses extras times 3.6, so 20 becomes 72 to match the km/h label. Tab 1
                // combines channels 0 and 1 as a magnitude, so 0.3 and 0.4 give 0.5. Tab 2 uses
                // channel 0 with its sign. Any other tab uses the absolute value of channel 1.
                if (mode == 0) {
                    if (!Float.isNaN(lastRoute.extras[sampleIndex])) {
                        value = 3.6f * lastRoute.extras[sampleIndex];
                    }
                } else if (mode == 1) {
                    if (!Float.isNaN(speed) && !Float.isNaN(throttle)) {
                        value = (float) Math.hypot(speed, throttle);
                    }
                } else if (mode != 2) {
                    if (!Float.isNaN(throttle)) {
                        value = Math.abs(throttle);
                    }
                } else if (!Float.isNaN(speed)) {
                    value = speed;
                }
                rawValues[sampleIndex] = value;
            }
            // For example, [1, 2, 6] gives the middle sample (1 + 2 + 6) / 3 = 3. For [1, NaN, 3],
            // the end samples average only themselves and the middle stays NaN, so gaps are never
            // filled in.
            if (mode != 0) {
                // Three-sample moving average over the valid neighbours.
                float[] smoothedRaw = new float[rawValues.length];
                for (int sampleIndex = 0; sampleIndex < rawValues.length; sampleIndex++) {
                    float valueSum = 0f;
                    int matchCount = 0;
                    for (int neighbor = Math.max(0, sampleIndex - 1); neighbor <= Math.min(rawValues.length - 1, sampleIndex + 1); neighbor++) {
                        if (!Float.isNaN(rawValues[neighbor])) {
                            valueSum += rawValues[neighbor];
                            matchCount++;
                        }
                    }
                    smoothedRaw[sampleIndex] = Float.isNaN(rawValues[sampleIndex]) || matchCount == 0 ? 0f / 0f : valueSum / matchCount;
                }
                rawValues = smoothedRaw;
            }
            smoothedValues = rawValues;
            // Tabs 0 and 2 track the true minimum. Other tabs pin the minimum at 0, and their
            // values are never negative.
            minValue = (mode == 0 || mode == 2) ? Float.MAX_VALUE : 0.0f;
            maxValue = -Float.MAX_VALUE;
            int matchCount = 0;
            for (int valueIndex = 0; valueIndex < smoothedValues.length; valueIndex++) {
                float value = smoothedValues[valueIndex];
                if (!Float.isNaN(value)) {
                    minValue = Math.min(minValue, value);
                    maxValue = Math.max(maxValue, value);
                    matchCount++;
                }
            }
            // With no valid values, min 1 above max 0 acts as a flag that the legend shows as
            // "--".
            if (matchCount == 0) {
                minValue = 1.0f;
                maxValue = 0.0f;
            } else if (activity.selectedTab == 1 || activity.selectedTab == 3) {
                // A floor of 0.5 stops tiny values from stretching across the full colour scale.
                maxValue = Math.max(0.5f, maxValue);
            } else if (activity.selectedTab == 2) {
                // The tab 2 range always spans at least -0.2..0.1, so both signs have a non-zero
                // reference for the colouring below.
                minValue = Math.min(-0.2f, minValue);
                maxValue = Math.max(0.1f, maxValue);
            }
        }
        strokePaint.setStrokeWidth((float) activity.dp(5f));
        // Guards against dividing by zero when all values are equal, and against the negative
        // range of the no-data case.
        float range = Math.max(0.001f, maxValue - minValue);
        int segment = 1;
        // Segment i runs from sample i-1 to sample i and takes sample i's colour. Sample 0's value
        // only matters as a neighbour during smoothing.
        while (segment < activity.lapA.size) {
            final float value = smoothedValues[segment];
            int color;
            if (Float.isNaN(value)) {
                color = -9537919;
            } else if (activity.selectedTab == 2) {
                // Each sign is scaled against its own end of the range, giving -1..1. For example,
                // -0.1 against a minimum of -0.2 gives -0.5, and 0.05 against a maximum of 0.1
                // gives 0.5.
                float referenceValue = value < 0.0f ? minValue : maxValue;
                color = LapCompareActivity.deltaColor((value < 0.0f ? -value : value) / referenceValue);
            } else {
                // A position in 0..1 within the range. For example, value 1 with minimum 0 and
                // range 2 gives 0.5.
                color = LapCompareActivity.colorForFraction((value - minValue) / range);
            }
            strokePaint.setColor(color);
            // doubleValues feed the x axis and doubleTimes the y axis, the same as in buildPath
            // and computeFit.
            float startX = toScreenX(activity.lapA.doubleValues[segment - 1]);
            float startY = toScreenY(activity.lapA.doubleTimes[segment - 1]);
            float endX = toScreenX(activity.lapA.doubleValues[segment]);
            float endY = toScreenY(activity.lapA.doubleTimes[segment]);
            canvas.drawLine(startX, startY, endX, endY, strokePaint);
            segment++;
        }
        fillPaint.setStyle(Paint.Style.FILL);
        // Events are read through the lap's owner, and a lap without an owner shows none. Only
        // type "oil" gets the first colour.
        if (activity.lapA.owner != null) {
            for (Object item : activity.lapA.owner.events) {
                Event event = (Event) item;
                fillPaint.setColor("oil".equals(event.type) ? -44462 : -16121);
                canvas.drawCircle(toScreenX(event.longitude), toScreenY(event.latitude), activity.dp(6f), fillPaint);
            }
        }
        canvas.restore();
        // The compass appears only when the map is rotated. It turns by the same angle as
        // canvasMatrix, so its arrow follows the rotated north.
        if (heading != 0.0f) {
            // It sits 172dp from the right edge, to the left of the legend box, which reaches
            // 148dp in from the right.
            float compassX = getWidth() - activity.dp(172f);
            float compassY = getHeight() - activity.dp(27f);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(-653586926);
            canvas.drawCircle(compassX, compassY, activity.dp(12f), fillPaint);
            canvas.save();
            canvas.rotate(heading, compassX, compassY);
            Path arrow = new Path();
            arrow.moveTo(compassX, compassY - activity.dp(11f));
            arrow.lineTo(compassX + activity.dp(5f), compassY + activity.dp(1f));
            arrow.lineTo(compassX - activity.dp(5f), compassY + activity.dp(1f));
            arrow.close();
            fillPaint.setColor(-44462);
            canvas.drawPath(arrow, fillPaint);
            textPaint.setColor(-1643021);
            textPaint.setTextSize((float) activity.dp(9f));
            textPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("N", compassX, compassY + activity.dp(10f), textPaint);
            canvas.restore();
        }
        int width = getWidth();
        int height = getHeight();
        float legendWidth = activity.dp(130f);
        float legendHeight = activity.dp(7f);
        float legendLeft = width - legendWidth - activity.dp(12f);
        float legendTop = height - activity.dp(30f);
        fillPaint.setColor(-653586926);
        canvas.drawRoundRect(legendLeft - activity.dp(6f), legendTop - activity.dp(22f), legendLeft + legendWidth + activity.dp(6f), legendTop + legendHeight + activity.dp(6f), activity.dp(6f), activity.dp(6f), fillPaint);
        for (int step = 0; step < 32; step++) {
            // The centre of each of the 32 strips. For example, step 0 gives 0.5 / 32 = 0.015625.
            float normalizedValue = (step + 0.5f) / 32.0f;
            // Tab 2 maps the strips to -1..1, the same scale the segments use for deltaColor.
            fillPaint.setColor(activity.selectedTab == 2 ? LapCompareActivity.deltaColor((normalizedValue * 2.0f) - 1.0f) : LapCompareActivity.colorForFraction(normalizedValue));
            // The extra half pixel overlaps the next strip to hide seams between rectangles.
            canvas.drawRect((step / 32.0f) * legendWidth + legendLeft, legendTop, ((step + 1) / 32.0f) * legendWidth + legendLeft + 0.5f, legendTop + legendHeight, fillPaint);
        }
        textPaint.setColor(-3550759);
        textPaint.setTextSize((float) activity.dp(10f));
        String minLabel;
        String maxLabel;
        // This holds only for the no-data values set above.
        if (maxValue < minValue) {
            minLabel = "--";
            maxLabel = "--";
        } else if (activity.selectedTab == 0) {
            minLabel = String.format(Locale.US, "%.0f km/h", new Object[]{Float.valueOf(minValue)});
            maxLabel = String.format(Locale.US, "%.0f km/h", new Object[]{Float.valueOf(maxValue)});
        } else if (activity.selectedTab == 2) {
            // minValue is negative for tab 2, so it is negated before formatting.
            minLabel = TuneUtil.formatText(activity, 2014, -minValue);
            maxLabel = TuneUtil.formatText(activity, 2015, maxValue);
        } else {
            // Matches the minimum pinned at 0 for these tabs.
            maxLabel = String.format(Locale.US, "%.2f g", new Object[]{Float.valueOf(maxValue)});
            minLabel = "0 g";
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(minLabel, legendLeft, legendTop - activity.dp(5f), textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(maxLabel, legendLeft + legendWidth, legendTop - activity.dp(5f), textPaint);
        // This notice is drawn top left, only outside tab 0, when hasGpsFix reports false for
        // lapA.
        if (activity.selectedTab != 0 && !LapCompareActivity.hasGpsFix(activity.lapA)) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setColor(-16121);
            canvas.drawText(TuneUtil.getStringOrFallback(activity, 2016), (float) activity.dp(6f), (float) activity.dp(16f), textPaint);
        }
        textPaint.setColor(-1711276033);
        textPaint.setTextSize((float) activity.dp(10f));
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText("© OpenStreetMap contributors · © OpenMapTiles · Powered by Geoapify", (float) activity.dp(4f), getHeight() - activity.dp(4f), textPaint);
    }

    public final void drawMarker(Canvas canvas) {
        LapCompareActivity activity = this.activity;
        // A negative cursor means nothing is drawn, and at least two samples are needed to
        // interpolate.
        if (activity.cursorMeters < 0.0f || activity.lapA.size < 2) {
            return;
        }
        int lowerIndex = 0;
        int upperIndex = activity.lapA.size - 1;
        // Binary search for the pair around the cursor, which relies on lapA.values never
        // decreasing. For example, with [0, 10, 20, 30] and cursor 14, middle 1 moves lower to 1
        // and middle 2 moves upper to 2, so frac = 4 / 10 = 0.4.
        while (upperIndex - lowerIndex > 1) {
            int middle = (lowerIndex + upperIndex) >>> 1;
            if (activity.lapA.values[middle] <= activity.cursorMeters) {
                lowerIndex = middle;
            } else {
                upperIndex = middle;
            }
        }
        float denom = activity.lapA.values[upperIndex] - activity.lapA.values[lowerIndex];
        // Equal neighbouring values would give a zero denominator, so frac falls back to 0. A
        // cursor past the last sample is clamped to 1.
        float frac = denom <= 0.0f ? 0.0f : Math.max(0.0f, Math.min(1.0f, (activity.cursorMeters - activity.lapA.values[lowerIndex]) / denom));
        double ty = activity.lapA.doubleTimes[lowerIndex] + (activity.lapA.doubleTimes[upperIndex] - activity.lapA.doubleTimes[lowerIndex]) * frac;
        // The x counterpart comes from Utils.lerp over the same index pair and fraction.
        double lon = Utils.lerp(activity.lapA.doubleValues[upperIndex], activity.lapA.doubleValues[lowerIndex], frac, activity.lapA.doubleValues[lowerIndex]);
        Paint.Style fillStyle = Paint.Style.FILL;
        fillPaint.setStyle(fillStyle);
        fillPaint.setColor(-16447734);
        // A 9dp dark disc under a 7dp white one gives the marker a ring.
        canvas.drawCircle(toScreenX(lon), toScreenY(ty), activity.dp(9f), fillPaint);
        fillPaint.setColor(-1);
        canvas.drawCircle(toScreenX(lon), toScreenY(ty), activity.dp(7f), fillPaint);
    }

    public final void updateTransform() {
        int width = getWidth();
        int height = getHeight();
        // Without a size or with fewer than two samples, the previous transform is kept.
        if (width == 0 || height == 0 || activity.lapA.size < 2) {
            return;
        }
        // The area the route must fit inside, after padding is removed.
        double mapPaddingLeft = width - sidePadding * 2;
        double mapPaddingVertical = height - topPadding - bottomPadding;
        double[] fitResult = computeFit(mapPaddingLeft, mapPaddingVertical);
        heading = (float) fitResult[0];
        scale = fitResult[1];
        // Places the fit centre, in projected units, at the view centre. For example, 0.5 times
        // 2^20 minus 540 gives 523748.
        offsetX = (fitResult[3] * scale) - width / 2.0;
        offsetY = (fitResult[4] * scale) - height / 2.0;
        verticalShift = (bottomPadding - topPadding) / 2.0f;
        // Rotation about the view centre comes first, then the upward shift. The inverse is kept
        // for getMapBounds.
        canvasMatrix.setRotate(heading, width / 2.0f, height / 2.0f);
        canvasMatrix.postTranslate(0.0f, -verticalShift);
        canvasMatrix.invert(inverseMatrix);
    }

    // Tries rotations in 5 degree steps and keeps the one giving the largest scale;
    // no rotation is kept unless another angle gains more than 15%.
    // Result: {angle, scale, rotated height, center x, center y}.
    public final double[] computeFit(double x, double y) {
        double[] fit = cachedFit;
        // Returns the cached array itself when both laps are the same objects and the size matches
        // exactly.
        if (fit != null && cachedRoute == activity.lapA && cachedOtherRoute == activity.lapB && cachedWidth == x && cachedHeight == y) {
            return fit;
        }
        // lapB's samples count only when it is a different object from lapA.
        int totalSamples = activity.lapA.size + (activity.lapB == activity.lapA ? 0 : activity.lapB.size);
        double[] sampleX = new double[totalSamples];
        double[] sampleY = new double[totalSamples];
        SampleBuffer[] buffers = activity.lapB == activity.lapA ? new SampleBuffer[]{activity.lapA} : new SampleBuffer[]{activity.lapA, activity.lapB};
        double sumX = 0.0;
        double sumY = 0.0;
        int index = 0;
        for (SampleBuffer buffer : buffers) {
            for (int sampleIndex = 0; sampleIndex < buffer.size; sampleIndex++) {
                sampleX[index] = SyncUtil.lonToTileX(buffer.doubleValues[sampleIndex]);
                sampleY[index] = SyncUtil.latToTileY(buffer.doubleTimes[sampleIndex]);
                sumX += sampleX[index];
                sumY += sampleY[index];
                index++;
            }
        }
        // The mean of all projected points is the rotation pivot.
        double centerX = sumX / totalSamples;
        double centerY = sumY / totalSamples;
        for (int i = 0; i < totalSamples; i++) {
            sampleX[i] = sampleX[i] - centerX;
            sampleY[i] = sampleY[i] - centerY;
        }
        double[] bestFit = null;
        double[] noRotationFit = null;
        // 0..175 covers every orientation, since a box turned by 180 degrees has the same size.
        for (int angle = 0; angle < 180; angle += 5) {
            double radians = Math.toRadians(angle);
            double cosTheta = Math.cos(radians);
            double sinTheta = Math.sin(radians);
            double minX = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            for (int i = 0; i < totalSamples; i++) {
                double rotatedX = (sampleX[i] * cosTheta) - (sampleY[i] * sinTheta);
                double rotatedY = (sampleY[i] * cosTheta) + (sampleX[i] * sinTheta);
                if (rotatedX < minX) {
                    minX = rotatedX;
                }
                if (rotatedX > maxX) {
                    maxX = rotatedX;
                }
                if (rotatedY < minY) {
                    minY = rotatedY;
                }
                if (rotatedY > maxY) {
                    maxY = rotatedY;
                }
            }
            // The floor avoids division by zero when the points span no width or height, for
            // example a single point.
            double boundsWidth = Math.max(1.0E-9, maxX - minX);
            double boundsHeight = Math.max(1.0E-9, maxY - minY);
            // The scale is capped at 2^28, so a tiny route cannot zoom without limit.
            double fittedScale = Math.min(Math.min(x / boundsWidth, y / boundsHeight), 268435456.0);
            double rotatedCenterX = (minX + maxX) / 2.0;
            double rotatedCenterY = (minY + maxY) / 2.0;
            // Rotates the box centre back and adds the mean, giving the centre in unrotated
            // projected coordinates. boundsHeight is kept for onMeasure.
            double[] candidate = {angle, fittedScale, boundsHeight, (rotatedCenterY * sinTheta) + ((rotatedCenterX * cosTheta) + centerX), (rotatedCenterY * cosTheta) + (centerY - (rotatedCenterX * sinTheta))};
            if (angle == 0) {
                noRotationFit = candidate;
            }
            if (bestFit == null || fittedScale > bestFit[1]) {
                bestFit = candidate;
            }
        }
        // For example, scale 1000 unrotated against a best of 1100: 1100 < 1150, so no rotation is
        // kept.
        if (bestFit[1] < noRotationFit[1] * 1.15) {
            bestFit = noRotationFit;
        }
        // Angles above 90 become negative, so 135 becomes -45, the same box with a smaller turn.
        if (bestFit[0] > 90.0) {
            bestFit[0] = bestFit[0] - 180.0;
        }
        cachedFit = bestFit;
        cachedRoute = activity.lapA;
        cachedOtherRoute = activity.lapB;
        cachedWidth = x;
        cachedHeight = y;
        return bestFit;
    }

    public final void buildPath(SampleBuffer samples, Path path) {
        // Rewinding clears the shared path while keeping its storage for reuse.
        path.rewind();
        for (int i = 0; i < samples.size; i++) {
            if (i == 0) {
                // Points are unrotated, so the path must be drawn through canvasMatrix.
                path.moveTo(toScreenX(samples.doubleValues[i]), toScreenY(samples.doubleTimes[i]));
            } else {
                path.lineTo(toScreenX(samples.doubleValues[i]), toScreenY(samples.doubleTimes[i]));
            }
        }
    }

    public final float toScreenX(double value) {
        // Projected coordinate times scale, minus the offset. Rotation is not applied here.
        return (float) (SyncUtil.lonToTileX(value) * scale - offsetX);
    }

    public final float toScreenY(double value) {
        return (float) (SyncUtil.latToTileY(value) * scale - offsetY);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A new size changes the fit and makes the cached bitmap stale.
        updateTransform();
        tileCacheDirty = true;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        LapCompareActivity activity = this.activity;
        // Upper bound on the height: at least 240dp, otherwise 72% of the screen height.
        int fallbackHeight = Math.max(activity.dp(240f), (int) (getResources().getDisplayMetrics().heightPixels * 0.72f));
        int desiredHeight = fallbackHeight;
        if (width > 0 && activity.lapA != null && activity.lapA.size > 1) {
            double mapPaddingLeft = width - sidePadding * 2;
            // The fit uses this fallback height, not the final one, so updateTransform's later
            // call with the real height misses the cache.
            double mapPaddingVertical = fallbackHeight - topPadding - bottomPadding;
            double[] bounds = computeFit(mapPaddingLeft, mapPaddingVertical);
            // The height the rotated route needs at the fitted scale, plus padding. For example,
            // 0.001 x 300000 = 300 px plus both paddings.
            desiredHeight = (int) Math.ceil(bounds[2] * bounds[1]) + topPadding + bottomPadding;
        }
        // Clamped between 200dp and the fallback height.
        setMeasuredDimension(width, Math.max(activity.dp(200f), Math.min(fallbackHeight, desiredHeight)));
    }
}
