/*
 * A custom Android view that draws a navigation map around a GPS fix, using either vector tiles
 * (drawn by drawMap) or bitmap tiles, and overlays a trail, a route, a track, a heading arrow,
 * road labels and an error banner. updatePosition takes each fix and derives speed, turn rate and
 * velocities from it. It also appends to the trail ring buffer, snaps the fix to a nearby road,
 * and posts frameCallback once while the view is attached. onDraw works out the tile grid from
 * zoom and the followed or panned center, tells the tile source which window to keep, and draws
 * layers back to front. onTouchEvent leaves follow mode on the first drag and moves
 * targetLat/targetLng. Label placement is throttled and reused across frames.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import cc.mibevo.dashforge.NavActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The view passes itself as the callback to every getOrFetch call, and onDone is its
 * ActionCallback hook.
 */
public class MapView extends View implements ActionCallback {

	/**
	 * When non-null, this view is used instead of the map view to post frameCallback and the
	 * delayed label pass.
	 */
	public Dashboard hostView;
	public final ScaleGestureDetector scaleDetector;
	/**
	 * Last touch position; each single-finger MOVE pans by the difference from it.
	 */
	public float lastX, lastY;
	/**
	 * Position at ACTION_DOWN; moving more than 16 px away from it marks the gesture as a drag
	 * rather than a tap.
	 */
	public float startX, downY;
	public boolean moved;
	/**
	 * Only the activity field of these listeners is read: a tap schedules hiding the controls, a
	 * label change sets the street text, and a drag updates the recenter button.
	 */
	public NavGestureListener tapListener;
	public NavGestureListener labelListener;
	public NavGestureListener dragListener;

	// map state
	public double centerLat = Double.NaN;
	/**
	 * A NaN centerLat means there is no position: onDraw then paints only the background, and the
	 * first real fix sets both center fields.
	 */
	public double centerLng = Double.NaN;
	/**
	 * Set from the bearing only on the first fix here; it drives the heading-up canvas rotation,
	 * the arrow angle and the road-alignment test for street names.
	 */
	public double rotationDegrees = 0;

	/**
	 * Fractional zoom: the floor picks the tile level and the remainder scales the tile size. For
	 * example, 16.5 gives level 16 and 256·2^0.5 ≈ 362 px tiles.
	 */
	public double zoom = 16.0;
	/**
	 * The previous fix. fixLat stays NaN until the first fix, which disables speed derivation,
	 * turn rate and snapping until then.
	 */
	public double fixLat = Double.NaN, fixLng;
	public double bearing;
	/**
	 * latVelocity and lngVelocity are degrees per second, derived from speed and bearing in
	 * updatePosition.
	 */
	public double speed, latVelocity, lngVelocity, turnRate;
	public long lastUpdateTime;
	/**
	 * Guards against posting frameCallback more than once; onDetachedFromWindow clears it so that
	 * the next fix posts it again.
	 */
	public boolean attached;
	/**
	 * Tint used by updateColors for the tile filter, marker, trail, labels and route; changes only
	 * take effect after updateColors runs.
	 */
	public int color = 0xFFFF3B30;
	public boolean trailEnabled = false;
	public boolean nightMode = true;

	/**
	 * Chooses between tileSource (vector) and rasterSource (bitmap); onDraw returns early when the
	 * chosen source is null.
	 */
	public boolean useVectorTiles;
	public VectorTileSource tileSource;
	public GaugeImageLoader rasterSource;

	public final RectF tileRect = new RectF();

	// ui state - follow location vs free panning
	// followLocation: auto-center on gps. false = user panned away
	// targetLat/Lng: the fixed center when not following
	public boolean followLocation = true;
	/**
	 * The fixed map center used once the user has panned and followLocation is false.
	 */
	public double targetLng, targetLat;
	/**
	 * Added to centerLat/centerLng wherever the followed center or the arrow position is computed.
	 */
	public double lngOffset, latOffset;

	/**
	 * The street name currently reported; it stays in place while its road remains close to the
	 * screen center.
	 */
	public String lastLabel = "";

	/**
	 * Always true, so snapping depends only on the other conditions in updatePosition.
	 */
	public final boolean routingEnabled = true;

	/**
	 * Scratch slots for the up to 9 tiles of the 3×3 block around the fix at zoom 14, cleared
	 * after each snap search.
	 */
	public final VectorTileDecoder[] nearbyTiles = new VectorTileDecoder[9];
	public final int[] tileXs = new int[9], tileYs = new int[9];
	/**
	 * The road feature the fix was last snapped to. snapLat/snapLng hold the offset in degrees
	 * from the fix to the snapped point, and are zero when nothing is snapped.
	 */
	public VectorFeature snapWay;
	public double snapLat, snapLng;

	public final MapTileRenderer renderer = new MapTileRenderer();

	public final Matrix matrix = new Matrix();
	public final Path labelPath = new Path();
	public final Paint labelTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint labelStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * tilePaint carries the color-matrix filter from updateColors and is used for bitmap tiles
	 * only.
	 */
	public final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG), routeStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG), routeOutlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint markerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG), markerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint trailPaint = new Paint(Paint.ANTI_ALIAS_FLAG), backgroundPaint = new Paint();
	/**
	 * A ring buffer of the last 300 trail samples in normalized world coordinates (0..1 across the
	 * world); multiplying by worldSize gives pixels.
	 */
	public final double[] trailXs = new double[300], trailYs = new double[300];
	public int trailSampleIndex, trailSampleCount;
	public final Path routePath = new Path(), trailPath = new Path(), markerPath = new Path();
	/**
	 * -1 forces the arrow path to be built on the first draw.
	 */
	public float markerSize = -1f;

	/**
	 * Reset every frame. If no tile is drawn and a nonzero status was recorded, the first such
	 * status selects the banner text.
	 */
	public int drawnTileCount;
	public int missingTileError;

	/**
	 * Posted once per attachment from updatePosition.
	 */
	public final GaugeAnimator frameCallback = new GaugeAnimator(this, 0);

	public final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint trackCasingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Path trackPath = new Path();
	public final Path overlayPath = new Path();
	public final Path segmentPath = new Path();
	/**
	 * Set by setTrack. While trackXs or segmentXs is non-null, road snapping is skipped and its
	 * offsets are zeroed.
	 */
	public double[] trackXs, trackYs, overlayXs, overlayYs, segmentXs, segmentYs;

	/**
	 * Rebuilt on each drawMap call; nearbyCoords holds arrays from coordPool, so they are
	 * overwritten on the next frame and must not be kept.
	 */
	public final ArrayList<VectorTileDecoder> nearbyTileList = new ArrayList<>();
	public final ArrayList<int[]> nearbyCoords = new ArrayList<>();
	public int[][] coordPool = new int[64][];

	/**
	 * -1 makes sure the first drawMap call runs a full label pass.
	 */
	public int lastLabelZoom = -1;

	/**
	 * Marks the labels stale so that the next throttled pass rebuilds them even if the camera has
	 * not moved, then redraws.
	 */
	@Override
	public final void onDone(){
		labelsDirty = true;
		invalidate();
	}

	/**
	 * labelCount counts the road labels in labelXs/labelYs. labelVertexCount counts the floats
	 * used in labelBoxes, three per box.
	 */
	public int trackPointCount, labelCount, labelVertexCount;

	// road name labels drawn along way geometry
	public double[] labelXs = new double[32], labelYs = new double[32];
	/**
	 * Parallel arrays of road labels in tile coordinates at the render zoom; all four double
	 * together when full.
	 */
	public String[] labelTexts = new String[32];
	public float[] labelAngles = new float[32];
	/**
	 * A snapshot of the camera at the last full label pass, compared on each frame to decide
	 * whether another pass is needed.
	 */
	public long lastLabelTime;
	public double lastCenterX, lastCenterY, lastZoomScale;
	public int lastWidth, lastHeight;
	/**
	 * Set when a delayed label pass is posted, so that further frames inside the throttle window
	 * do not post more.
	 */
	public boolean labelRedrawPending;
	public final GaugeAnimator labelRunnable = new GaugeAnimator(this, 1);
	/**
	 * Starts true so that labels are built on the first pass; onDone sets it again.
	 */
	public boolean labelsDirty = true;

	// reusable projection buffers - avoids GC pressure from per-frame allocs
	public float[] screenXs = new float[256], screenYs = new float[256];
	/**
	 * Point labels from the along-path pass, capped at 8 by that pass's budget.
	 */
	public final double[] placedLabelXs = new double[8], placedLabelYs = new double[8];
	public final String[] placedLabelTexts = new String[8];
	public final boolean[] placedLabelMajor = new boolean[8];
	public int placedLabelCount;
	public final Paint placedLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint placedLabelHaloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// label collision avoidance - track placed label boxes
	public float[] labelBoxes = new float[96]; // x, y, halfWidth per label

	/**
	 * Appends one collision circle (center and half width), doubling the array when three more
	 * floats would not fit. The count is reset at the start of each label pass.
	 */
	public final void addLabelBox(float cx, float cy, float hw){
		if(labelVertexCount + 3 > labelBoxes.length)
			labelBoxes = Arrays.copyOf(labelBoxes, labelBoxes.length * 2);
		labelBoxes[labelVertexCount++] = cx;
		labelBoxes[labelVertexCount++] = cy;
		labelBoxes[labelVertexCount++] = hw;
	}

	/**
	 * Route polyline in normalized world coordinates; null when the route has fewer than two
	 * points.
	 */
	public double[] routeXs, routeYs;

	public final void updatePosition(double lat, double lng, double bearingDeg, double speedMps){
		// A NaN latitude hides the map and arrow but keeps the previous fix, trail and snap state
		// unchanged.
		if(Double.isNaN(lat)){
			centerLat = Double.NaN;
			invalidate();
			return;
		}
		long now = SystemClock.uptimeMillis();
		// derive speed from consecutive fixes when none is given
		if(Double.isNaN(speedMps) && !Double.isNaN(fixLat)){
			// Uses 111320 m per degree. For example, 0.0001° of latitude in 1 s gives about 11.1
			// m/s. Intervals of 0.05 s or less are ignored to avoid dividing by near-zero time.
			double secs = (now - lastUpdateTime) / 1000.0;
			if(secs > 0.05){
				double dy = (lat - fixLat) * 111320;
				double dx = (lng - fixLng) * 111320 * Math.cos(Math.toRadians(lat));
				speedMps = Math.hypot(dy, dx) / secs;
			}
		}
		// Unknown or negative speed counts as 0, which also turns off turn-rate estimation and
		// snapping below their thresholds.
		if(Double.isNaN(speedMps) || speedMps < 0)
			speedMps = 0;

		// estimate turn rate. wrap azimuth delta to -180..180 range, smooth with EMA
		if(!Double.isNaN(fixLat) && speedMps > 1){
			double dt = (now - lastUpdateTime) / 1000.0;
			if(dt > 0.05 && dt < 3){
				// Wraps the bearing change into -180..180. For example, going from 350° to 10°:
				// ((−340 % 360) + 540) % 360 − 180 = 20. Changes under 2° count as zero, rates are
				// clamped to ±120°/s, and 60% of the new value is blended in. Gaps outside 0.05–3
				// s keep the old rate.
				double delta = ((bearingDeg - bearing) % 360 + 540) % 360 - 180;
				double rawRate = Math.abs(delta) < 2 ? 0 : delta / dt;
				double clamped = Math.max(-120, Math.min(120, rawRate));
				turnRate = turnRate * 0.4 + clamped * 0.6;
			}
		} else {
			turnRate = 0;
		}

		speed = speedMps;
		double rad = Math.toRadians(bearingDeg);
		// Converts speed along the bearing into degrees per second. The longitude term clamps
		// cos(lat) at 0.01 so that it never divides by zero near the poles.
		latVelocity = speedMps * Math.cos(rad) / 111320;
		lngVelocity = speedMps * Math.sin(rad) / (111320 * Math.max(0.01, Math.cos(Math.toRadians(lat))));
		fixLat = lat;
		fixLng = lng;
		bearing = bearingDeg;
		lastUpdateTime = now;

		// Only the first fix after a NaN center moves centerLat/centerLng and rotationDegrees
		// here.
		if(Double.isNaN(centerLat)){
			centerLat = lat;
			centerLng = lng;
			rotationDegrees = bearingDeg;
		}

		// append to trail ring buffer
		if(trailEnabled){
			// The write index wraps at 300, and the count stops at 300 once the buffer is full,
			// after which the oldest sample is overwritten.
			trailXs[trailSampleIndex] = SyncUtil.lonToTileX(lng);
			trailYs[trailSampleIndex] = SyncUtil.latToTileY(lat);
			trailSampleIndex = (trailSampleIndex + 1) % trailXs.length;
			if(trailSampleCount < trailXs.length)
				trailSampleCount++;
		}

		// snap the position to the nearest road running along the heading
		if(routingEnabled && useVectorTiles && tileSource != null && !(zoom < 14) && trackXs == null && segmentXs == null && !Double.isNaN(fixLat)){
			// Below 1.5 m/s this whole block is skipped and the previous snapWay and snap offsets
			// are kept unchanged.
			if(!(speed < 1.5)){
				double snapZoom = 14;
				// Fix position in tile units at zoom 14 (16384 tiles across). Despite its name, my
				// is the x value.
				double my = SyncUtil.lonToTileX(fixLng) * 16384;
				double ty = SyncUtil.latToTileY(fixLat) * 16384;
				// Meters per zoom-14 tile at this latitude. At the equator that is about 2446 m,
				// so the 15 m search range is about 0.0061 tile.
				double metersPerTile = Math.cos(Math.toRadians(fixLat)) * 4.0075016686E7 / 16384;
				double searchRange = 15 / metersPerTile;
				int tx = (int)Math.floor(my), ty2 = (int)Math.floor(ty);
				int count = 0;
				for(int dy = -1; dy <= 1; dy++)
					for(int dx = -1; dx <= 1; dx++){
						// Neighbouring tiles are fetched only when the fix lies within searchRange
						// of the shared edge.
						if(dx < 0 && my - tx > searchRange) continue;
						if(dx > 0 && tx + 1 - my > searchRange) continue;
						if(dy < 0 && ty - ty2 > searchRange) continue;
						if(dy > 0 && ty2 + 1 - ty > searchRange) continue;
						int tileX = tx + dx, tileY = ty2 + dy;
						if(tileY < 0 || tileY >= 16384) continue;
						// Rows outside the world are skipped, and columns wrap so that tiles
						// across the antimeridian are found.
						VectorTileDecoder dec = (VectorTileDecoder)tileSource.getOrFetch((int)snapZoom, (tileX % 16384 + 16384) % 16384, tileY, this);
						if(dec != null){
							nearbyTiles[count] = dec;
							tileXs[count] = tileX;
							tileYs[count] = tileY;
							count++;
						}
					}
				double heading = bearing;
				VectorFeature prevSnap = snapWay;
				// the way snapped last time gets a small bonus so the snap doesn't jump between close roads
				double stickiness = 3 / metersPerTile;
				double cos = Math.cos(Math.toRadians(heading));
				double sin = Math.sin(Math.toRadians(heading));
				VectorFeature best = null;
				// Starting bestDist at searchRange means only roads within 15 m (plus the bonus)
				// can win.
				double bestDist = searchRange;
				double bestX = 0, bestY = 0;
				for(int tileIdx = 0; tileIdx < count; tileIdx++){
					int tileX = tileXs[tileIdx], tileY = tileYs[tileIdx];
					for(PayloadBuffer layer : nearbyTiles[tileIdx].layers){
						if(!"transportation".equals(layer.label))
							continue;
						int ext = layer.capacity;
						double scale = ext <= 0 ? 4096 : ext;
						for(VectorFeature feat : layer.entries){
							if(feat.geomType == 3)
								continue;
							String cls = feat.tags.get("class");
							// Rail, transit and rank-5 classes are never snapped to.
							if("rail".equals(cls) || "transit".equals(cls) || MapTileRenderer.roadRank(cls) == 5)
								continue;
							double bonus = feat == prevSnap ? stickiness : 0;
							for(int[] line : feat.geometry){
								// Walks consecutive point pairs (k, k+1) → (k+2, k+3) of each line
								// in tile extent units.
								for(int k = 0; k + 3 < line.length; k += 2){
									double x0 = line[k] / scale + tileX;
									double y0 = line[k + 1] / scale + tileY;
									double segX = line[k + 2] / scale + tileX - x0;
									double segY = line[k + 3] / scale + tileY - y0;
									double lenSq = segY * segY + segX * segX;
									// skip segments that don't run roughly along the heading
									if(lenSq <= 0 || Math.abs((segX * sin - segY * cos) / Math.sqrt(lenSq)) < 0.82)
										continue;
									// Projects the fix onto the segment, clamped to its ends, and
									// measures the distance to that closest point.
									double t = Math.max(0, Math.min(1, ((ty - y0) * segY + (my - x0) * segX) / lenSq));
									double px = segX * t + x0;
									double py = t * segY + y0;
									double dist = Math.hypot(my - px, ty - py) - bonus;
									if(dist < bestDist){
										best = feat;
										bestDist = dist;
										bestY = py;
										bestX = px;
									}
								}
							}
						}
					}
				}
				double[] result = best == null ? null : new double[]{bestX, bestY};
				// Drops the decoder references so that the scratch array does not keep tiles
				// alive.
				Arrays.fill(nearbyTiles, null);
				snapWay = best;
				double rawX = result == null ? 0 : result[0], rawY = result == null ? 0 : result[1];
				if(snapWay == null){
					snapLng = 0;
					snapLat = 0;
				} else {
					// Inverse Web Mercator from normalized y back to latitude. Both offsets are
					// stored relative to the fix rather than as absolute positions.
					snapLat = Math.toDegrees(Math.atan(Math.sinh(Math.PI - rawY / 16384 * 2 * Math.PI))) - fixLat;
					snapLng = rawX / 16384 * 360 - 180 - fixLng;
				}
			}
		} else {
			// When snapping is not possible at all, the snap state is cleared rather than kept.
			snapLng = 0;
			snapLat = 0;
			snapWay = null;
		}

		// Posts the frame callback once per attachment, through hostView when one is set.
		if(!attached){
			attached = true;
			(hostView != null ? hostView : this).postOnAnimation(frameCallback);
		}
	}

	@Override
	public final void invalidate(){
		// Every redraw request also runs invalidateCallback, so whatever it drives is refreshed
		// together with this view.
		super.invalidate();
		if(invalidateCallback != null)
			invalidateCallback.run();
	}

	/**
	 * The point count is clamped to both array lengths, and is 0 when xs is null. Setting any
	 * track or segment array turns road snapping off.
	 */
	public final void setTrack(double[] xs, double[] ys, int count, double[] overlayX, double[] overlayY, double[] segX, double[] segY){
		trackXs = xs;
		trackYs = ys;
		trackPointCount = xs == null ? 0 : Math.min(count, Math.min(xs.length, ys.length));
		overlayXs = overlayX;
		overlayYs = overlayY;
		segmentXs = segX;
		segmentYs = segY;
		invalidate();
	}

	public TaskRunnable2 invalidateCallback;

	/**
	 * Sets up the stroke styles, then runs updateColors so the tinted paints are ready before the
	 * first draw.
	 */
	public MapView(Context ctx){
		super(ctx);
		Paint[] trackPaints = {trackPaint, trackCasingPaint, overlayPaint, segmentPaint};
		for(Paint paint : trackPaints){
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeJoin(Paint.Join.ROUND);
		}
		// Fixed track colors; they do not follow the tint color.
		trackPaint.setColor(0xFF3DDC84);
		trackCasingPaint.setColor(0xCC000000);
		overlayPaint.setColor(0x66FFFFFF);
		segmentPaint.setColor(Color.WHITE);
		backgroundPaint.setColor(Color.BLACK);
		markerFillPaint.setStyle(Paint.Style.FILL);
		markerStrokePaint.setStyle(Paint.Style.STROKE);
		markerStrokePaint.setColor(Color.BLACK);
		markerStrokePaint.setStrokeWidth(3);
		trailPaint.setStyle(Paint.Style.STROKE);
		trailPaint.setStrokeWidth(6);
		routeStrokePaint.setStyle(Paint.Style.STROKE);
		routeStrokePaint.setStrokeCap(Paint.Cap.ROUND);
		routeStrokePaint.setStrokeJoin(Paint.Join.ROUND);
		routeStrokePaint.setStrokeWidth(10);
		// same style, translucent, wider -> shows as casing
		routeOutlinePaint.setStyle(Paint.Style.STROKE);
		routeOutlinePaint.setStrokeCap(Paint.Cap.ROUND);
		routeOutlinePaint.setStrokeJoin(Paint.Join.ROUND);
		routeOutlinePaint.setStrokeWidth(20);
		// Road label text is centered on its anchor; the stroke paint draws a dark 5 px halo under
		// the fill.
		labelTextPaint.setTextAlign(Paint.Align.CENTER);
		labelTextPaint.setTextSize(28);
		labelTextPaint.setFakeBoldText(true);
		labelStrokePaint.setTextAlign(Paint.Align.CENTER);
		labelStrokePaint.setTextSize(28);
		labelStrokePaint.setFakeBoldText(true);
		labelStrokePaint.setStyle(Paint.Style.STROKE);
		labelStrokePaint.setStrokeWidth(5);
		labelStrokePaint.setColor(0xe6000000);
		placedLabelPaint.setTextAlign(Paint.Align.CENTER);
		placedLabelPaint.setFakeBoldText(true);
		placedLabelHaloPaint.setTextAlign(Paint.Align.CENTER);
		placedLabelHaloPaint.setFakeBoldText(true);
		placedLabelHaloPaint.setStyle(Paint.Style.STROKE);
		placedLabelHaloPaint.setStrokeWidth(6);
		updateColors();
		scaleDetector = new ScaleGestureDetector(ctx, new ZoomGestureListener(this));
	}

	/**
	 * Rebuilds every tint-dependent paint. It must be called again after changing color, nightMode
	 * or the background color.
	 */
	public final void updateColors(){
		int c = color;
		float r = Color.red(c) / 255f, g = Color.green(c) / 255f, b = Color.blue(c) / 255f;
		float[] mat;
		if(nightMode){
			float intensity = 2.4f;
			float kr = -0.299f * intensity, kg = -0.587f * intensity, kb = -0.114f * intensity;
			// Night matrix: each output channel is tint × (572 − 2.4·luma). White pixels drop to
			// 0, and black pixels reach 572×tint, clamped to 255 for tint channels of 0.45 or
			// more. Bright map areas therefore turn dark and dark ones take the tint.
			mat = new float[]{kr * r, kg * r, kb * r, 0, 572 * r, kr * g, kg * g, kb * g, 0, 572 * g, kr * b, kg * b, kb * b, 0, 572 * b, 0, 0, 0, 1, 0};
		} else {
			float intensity = 5f;
			float kr = 0.299f * intensity, kg = 0.587f * intensity, kb = 0.114f * intensity;
			// Day matrix: each channel is tint × (5·luma − 45). Pixels with luma below 9 go black,
			// and most others saturate toward the tint.
			mat = new float[]{kr * r, kg * r, kb * r, 0, -45 * r, kr * g, kg * g, kb * g, 0, -45 * g, kr * b, kg * b, kb * b, 0, -45 * b, 0, 0, 0, 1, 0};
		}
		tilePaint.setColorFilter(new ColorMatrixColorFilter(mat));
		markerFillPaint.setColor(color);
		// The trail uses the tint at alpha 0xCC.
		trailPaint.setColor(0xCC << 24 | (color & 0xFFFFFF));
		renderer.applyStyle(renderer.style, color, backgroundPaint.getColor());
		labelTextPaint.setColor(color);
		int blend = MapTileRenderer.blendColor(backgroundPaint.getColor(), color, 0.8f);
		placedLabelPaint.setColor(blend);
		// The halo uses near-opaque black when the background is mostly transparent, and otherwise
		// the background color itself.
		int haloColor = (backgroundPaint.getColor() >>> 24 < 128 ? 0xe6000000 : backgroundPaint.getColor());
		placedLabelHaloPaint.setColor(haloColor);

		int rr = Color.red(color), bb = Color.blue(color), gg = Color.green(color);
		// Moves each channel halfway to white. For the default 0xFF3B30, this gives 255, 157 and
		// 151, which is 0xFFFF9D97.
		int top = rr + (int)((255 - rr) * 0.5f), blu = bb + (int)((255 - bb) * 0.5f), grn = gg + (int)((255 - gg) * 0.5f);
		routeStrokePaint.setColor(0xFF << 24 | top << 16 | grn << 8 | blu);
		// The wide route casing is the tint at alpha 0x55.
		int outline = color & 0xFFFFFF | 0x55 << 24;
		routeOutlinePaint.setColor(outline);
	}

	@Override
	public final void onDetachedFromWindow(){
		// Clearing the flag lets the next updatePosition post frameCallback again once the view is
		// back on screen.
		attached = false;
		super.onDetachedFromWindow();
	}

	@Override
	public final void onDraw(Canvas canvas){
		Paint trackPaint = this.trackPaint, segmentPaint = this.segmentPaint;
		Path overlayPath = this.overlayPath, trailPath = this.trailPath, trackPath = this.trackPath;
		Path routePath = this.routePath, segmentPath = this.segmentPath, markerPath = this.markerPath;
		RectF tileRect = this.tileRect;
		Paint overlayPaint = this.overlayPaint, trackCasingPaint = this.trackCasingPaint;

		int w = getWidth(), h = getHeight();
		// The background is always painted first; the map is skipped until there is a fix and the
		// chosen source exists.
		canvas.drawRect(0, 0, w, h, backgroundPaint);
		if(Double.isNaN(centerLat))
			return;
		if(useVectorTiles ? tileSource == null : rasterSource == null)
			return;

		int zoomInt = (int)Math.floor(zoom);
		// For example, zoom 16.5 gives level 16, a 362 px tile size and a world of 65536 tiles per
		// side.
		double tileSize = 256 * Math.pow(2, zoom - zoomInt);
		// The center is the followed fix plus offsets, or the panned target once the user has
		// dragged.
		double centerX = SyncUtil.lonToTileX(followLocation ? centerLng + lngOffset : targetLng);
		double tileCount = 1 << zoomInt;
		double centerPx = centerX * tileCount;
		double centerPy = SyncUtil.latToTileY(followLocation ? centerLat + latOffset : targetLat) * tileCount;
		int baseTileX = (int)Math.floor(centerPx), baseTileY = (int)Math.floor(centerPy);
		// Heading-up mode applies only while following a fix with a known rotation.
		rotated = headingUp && followLocation && !Double.isNaN(rotationDegrees);
		// In heading-up mode the map center sits at 66% of the height, leaving more map ahead of
		// the arrow.
		float centerY = rotated ? h * 0.66f : h / 2f;
		int tilesPerSide, rowDim;
		if(rotated){
			float maxOffset = Math.max(centerY, h - centerY);
			// When rotated, the tile radius must cover the farthest corner from the pivot, so the
			// diagonal is used plus one extra tile.
			tilesPerSide = (int)Math.ceil(Math.hypot(w / 2.0, maxOffset) / tileSize) + 1;
			rowDim = tilesPerSide;
		} else {
			tilesPerSide = (int)Math.ceil(w / 2.0 / tileSize);
			rowDim = (int)Math.ceil(h / 2.0 / tileSize);
		}

		if(!useVectorTiles && rasterSource != null){
			// The raster cache limit only grows here, up to 400. For example, 3 tiles per side and
			// 2 rows give 5×7+8 = 43.
			int neededTiles = (rowDim * 2 + 1) * (tilesPerSide * 2 + 1) + 8;
			if(neededTiles > rasterSource.limit)
				rasterSource.limit = Math.min(neededTiles, 400);
			// Tells the raster source the window of tiles in view, with x wrapped into the world.
			rasterSource.centerX = ((baseTileX % (int)tileCount) + (int)tileCount) % (int)tileCount;
			rasterSource.centerY = baseTileY;
			rasterSource.rangeX = tilesPerSide;
			rasterSource.rangeY = rowDim;
			rasterSource.lastZoom = zoomInt;
		}
		canvas.save();
		if(rotated){
			// Rotates about the pivot, then shifts down so that the map center (drawn at h/2)
			// lands on that pivot.
			canvas.rotate((float)(-rotationDegrees), w / 2f, centerY);
			canvas.translate(0, centerY - h / 2f);
		}
		// Reset before drawing; drawMap or the raster loop below add to both.
		drawnTileCount = 0;
		missingTileError = 0;
		// fast path vector tiles skip bitmap pipeline entirely
		if(useVectorTiles && tileSource != null)
			drawMap(canvas, w, h);
		else if(rasterSource != null){
			for(int dx = -tilesPerSide; dx <= tilesPerSide; dx++){
				for(int dy = -rowDim; dy <= rowDim; dy++){
					int tx = baseTileX + dx;
					int ty = baseTileY + dy;
					// Rows beyond the poles are skipped; columns wrap so the map repeats
					// east–west.
					if(ty < 0 || ty >= tileCount)
						continue;
					int wrappedTx = ((tx % (int)tileCount) + (int)tileCount) % (int)tileCount;
					float screenX = (float)Utils.lerp(tx, centerPx, tileSize, w / 2.0);
					float screenY = (float)Utils.lerp(ty, centerPy, tileSize, h / 2.0);
					Bitmap bmp = (Bitmap)rasterSource.getOrFetch(zoomInt, wrappedTx, ty, this);
					if(bmp != null){
						tileRect.set(screenX, screenY, (float)(screenX + tileSize), (float)(screenY + tileSize));
						canvas.drawBitmap(bmp, null, tileRect, tilePaint);
						drawnTileCount++;
					} else {
						// Only the first nonzero status of the frame is kept for the banner.
						int err = rasterSource.statusOf(zoomInt, wrappedTx, ty);
						if(err != 0 && missingTileError == 0)
							missingTileError = err;
					}
				}
			}
		}
		// world-to-screen transform: translate + tileSize scale
		double originX = w / 2.0 - centerPx * tileSize;
		double originY = h / 2.0 - centerPy * tileSize;
		// Pixel size of the whole world at this zoom. Normalized coordinates times worldSize plus
		// the origin give screen pixels; at zoom 16 with 256 px tiles that is 16,777,216 px.
		double worldSize = tileCount * tileSize;
		// The clip bounds extend one tile past the drawn grid, so segments there are still kept.
		float clipLeft = (float)(w / 2.0 - (tilesPerSide + 1) * tileSize);
		float clipRight = (float)(w / 2.0 + (tilesPerSide + 1) * tileSize);
		float clipTop = (float)(h / 2.0 - (rowDim + 1) * tileSize);
		float clipBottom = (float)(h / 2.0 + (rowDim + 1) * tileSize);
		if(trailEnabled && trailSampleCount > 1){
			// Index of the oldest sample. For example, writing index 10 with 10 samples gives 0,
			// and writing index 5 with 300 samples gives 5.
			int start = (trailSampleIndex - trailSampleCount + trailXs.length) % trailXs.length;
			buildClippedPath(trailPath, trailXs, trailYs, start, trailSampleCount, trailXs.length, worldSize, originX, originY, clipLeft, clipTop, clipRight, clipBottom);
			canvas.drawPath(trailPath, trailPaint);
		}
		if(routeXs != null){
			buildClippedPath(routePath, routeXs, routeYs, 0, routeXs.length, routeXs.length, worldSize, originX, originY, clipLeft, clipTop, clipRight, clipBottom);
			// The casing is drawn first so that the narrower stroke sits on top of it.
			canvas.drawPath(routePath, routeOutlinePaint);
			canvas.drawPath(routePath, routeStrokePaint);
		}
		// At least 5 px, otherwise 1.2% of the height; for example, 1080 px gives about 13 px.
		float lineWidth = Math.max(5, h * 0.012f);
		if(overlayXs != null && overlayXs.length > 1){
			overlayPaint.setStrokeWidth(lineWidth * 0.8f);
			buildClippedPath(overlayPath, overlayXs, overlayYs, 0, overlayXs.length, overlayXs.length, worldSize, originX, originY, clipLeft, clipTop, clipRight, clipBottom);
			canvas.drawPath(overlayPath, overlayPaint);
		}
		// A segment is drawn only when it has exactly two points: a black casing 4 px wider, then
		// white.
		if(segmentXs != null && segmentXs.length == 2){
			segmentPath.rewind();
			segmentPath.moveTo((float)(segmentXs[0] * worldSize + originX), (float)(segmentYs[0] * worldSize + originY));
			segmentPath.lineTo((float)(segmentXs[1] * worldSize + originX), (float)(segmentYs[1] * worldSize + originY));
			float sw = lineWidth * 0.9f;
			trackCasingPaint.setStrokeWidth(sw + 4);
			canvas.drawPath(segmentPath, trackCasingPaint);
			segmentPaint.setStrokeWidth(sw);
			canvas.drawPath(segmentPath, segmentPaint);
		}
		if(trackXs != null && trackPointCount > 1){
			// Only trackPointCount points are used even if the arrays are longer.
			buildClippedPath(trackPath, trackXs, trackYs, 0, trackPointCount, trackXs.length, worldSize, originX, originY, clipLeft, clipTop, clipRight, clipBottom);
			trackCasingPaint.setStrokeWidth(lineWidth + 4);
			canvas.drawPath(trackPath, trackCasingPaint);
			trackPaint.setStrokeWidth(lineWidth);
			canvas.drawPath(trackPath, trackPaint);
		}
		// Restored before the arrow so that the arrow is not rotated with the map.
		canvas.restore();

		float arrowX, arrowY, arrowAngle;
		// In heading-up mode the arrow is fixed at the pivot pointing up; otherwise it is
		// projected and turned by rotationDegrees.
		if(rotated){
			arrowX = w / 2f;
			arrowY = centerY;
			arrowAngle = 0;
		} else {
			// The arrow always uses the followed position, so after panning it can move
			// off-screen.
			arrowX = (float)(SyncUtil.lonToTileX(centerLng + lngOffset) * worldSize + originX);
			arrowY = (float)(SyncUtil.latToTileY(centerLat + latOffset) * worldSize + originY);
			arrowAngle = (float)rotationDegrees;
		}
		canvas.save();
		canvas.translate(arrowX, arrowY);
		canvas.rotate(arrowAngle);
		float arrowSize = Math.max(16, h * 0.032f);
		// The arrow path is rebuilt only when its size changes, which happens when the view height
		// changes.
		if(arrowSize != markerSize){
			markerSize = arrowSize;
			markerPath.rewind();
			markerPath.moveTo(0, -arrowSize);
			markerPath.lineTo(arrowSize * 0.62f, arrowSize * 0.72f);
			markerPath.lineTo(0, arrowSize * 0.34f);
			markerPath.lineTo(-arrowSize * 0.62f, arrowSize * 0.72f);
			markerPath.close();
		}
		// The stroke is drawn before the fill, so only the outer half of the 3 px outline shows.
		canvas.drawPath(markerPath, markerStrokePaint);
		canvas.drawPath(markerPath, markerFillPaint);
		canvas.restore();

		// The banner appears only when no tile was drawn and a fetch status was recorded. Status 2
		// and the track-source check choose among the title and detail strings.
		if(drawnTileCount == 0 && missingTileError != 0){
			boolean track = DashForgeUtils.isTrackMapSource(getContext());
			String title = TuneUtil.getStringOrFallback(getContext(), missingTileError == 2 ? (track ? 2587 : 2588) : 2589);
			String detail = missingTileError == 1 ? TuneUtil.getStringOrFallback(getContext(), 2590) : missingTileError == 2 ? (track ? SubscriptionManager.getStatusMessage(getContext()) : TuneUtil.getStringOrFallback(getContext(), 2591)) : TuneUtil.getStringOrFallback(getContext(), 2592);
			// On small views only the title is shown, because the detail wrapping below is
			// skipped.
			boolean compact = w < 480 || h < 260;
			float titleSize = Math.max(14, Math.min(w, h) * (compact ? 0.075f : 0.05f));
			bannerTextPaint.setColor(0xFFE8EAED);
			bannerTextPaint.setTextSize(titleSize);
			bannerTextPaint.setTextAlign(Paint.Align.CENTER);
			bannerTextPaint.setFakeBoldText(true);
			bannerSubPaint.setColor(0xFFA4ABB4);
			bannerSubPaint.setTextSize(titleSize * 0.62f);
			bannerSubPaint.setTextAlign(Paint.Align.CENTER);
			bannerPaint.setColor(0xCC11151A);
			bannerLines.clear();
			if(!compact){
				float maxW = w * 0.72f;
				StringBuilder line = new StringBuilder();
				// Greedy word wrap to 72% of the width. A single word wider than that still gets
				// its own line.
				for(String word : detail.split(" ")){
					String next = line.length() == 0 ? word : line + " " + word;
					if(bannerSubPaint.measureText(next) > maxW && line.length() > 0){
						bannerLines.add(line.toString());
						line.setLength(0);
						line.append(word);
					} else {
						line.setLength(0);
						line.append(next);
					}
				}
				if(line.length() > 0)
					bannerLines.add(line.toString());
			}
			float lineHeight = bannerSubPaint.getTextSize() * 1.35f;
			float boxWidth = bannerTextPaint.measureText(title);
			for(String l : bannerLines)
				boxWidth = Math.max(boxWidth, bannerSubPaint.measureText(l));
			float pad = titleSize * 0.7f;
			// Padding above and below, the wrapped lines, and 1.2× the title size.
			float boxHeight = pad * 2 + (bannerLines.size() * lineHeight + titleSize * 1.2f);
			// The box is centered at 30% of the view height.
			float boxTop = h * 0.3f - boxHeight / 2;
			canvas.drawRoundRect(w / 2f - boxWidth / 2 - pad, boxTop, w / 2f + boxWidth / 2 + pad, boxTop + boxHeight, pad, pad, bannerPaint);
			float textY = boxTop + pad + titleSize;
			canvas.drawText(title, w / 2f, textY, bannerTextPaint);
			for(String l : bannerLines){
				textY += lineHeight;
				canvas.drawText(l, w / 2f, textY, bannerSubPaint);
			}
		}
	}

	public final ArrayList<String> bannerLines = new ArrayList<>();
	public final Paint bannerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint bannerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint bannerSubPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public boolean headingUp, rotated;

	/**
	 * Draws vector tiles on the canvas as onDraw left it (possibly rotated), then runs or reuses
	 * the label pass and draws the labels.
	 */
	public final void drawMap(Canvas canvas, int canvasWidth, int canvasHeight){
		Paint textPaint = this.labelTextPaint;

		final boolean[] labelMajor = this.placedLabelMajor;

		final double[] placeX = this.placedLabelXs, placeY = this.placedLabelYs;
		Path path = this.labelPath;
		String[] placeTexts = this.placedLabelTexts;
		Matrix transform = this.matrix;
		ArrayList<int[]> tileCoords = this.nearbyCoords;
		ArrayList<VectorTileDecoder> visibleTileDecoders = this.nearbyTileList;
		int renderZoom = (int)Math.floor(zoom);
		// Tiles are never requested above level 14; higher zooms enlarge them instead. At zoom 17
		// each tile spans 256·8 = 2048 px.
		if(renderZoom > 14)
			renderZoom = 14;
		else if(renderZoom < 0)
			renderZoom = 0;
		double zoomScale = Math.pow(2, zoom - renderZoom) * 256;
		double centerX = SyncUtil.lonToTileX(followLocation ? centerLng + lngOffset : targetLng);
		double worldScale = 1 << renderZoom;
		double centerPx = centerX * worldScale;
		double centerPy = SyncUtil.latToTileY(followLocation ? centerLat + latOffset : targetLat) * worldScale;
		int minTileX = (int)Math.floor(centerPx), minTileY = (int)Math.floor(centerPy);

		int horizontalTiles, verticalTiles;
		if(rotated){
			float displayBase = canvasHeight * 0.66f;
			float maxVisible = Math.max(displayBase, canvasHeight - displayBase);
			// The extra tile on each side keeps edges filled while panning between frames.
			horizontalTiles = verticalTiles = (int)Math.ceil(Math.hypot(canvasWidth / 2.0, maxVisible) / zoomScale) + 1;
		} else {
			horizontalTiles = (int)Math.ceil(canvasWidth / 2.0 / zoomScale) + 1;
			verticalTiles = (int)Math.ceil(canvasHeight / 2.0 / zoomScale) + 1;
		}
		// cache holds every visible tile plus slack, kept within 128..1024
		int cacheSize = (verticalTiles * 2 + 1) * (horizontalTiles * 2 + 1) + 48;
		// For example, 3 horizontal and 4 vertical tiles give 9×7+48 = 111, which is raised to
		// 128.
		if(cacheSize < 128)
			cacheSize = 128;
		else if(cacheSize > 1024)
			cacheSize = 1024;
		// Unlike the raster path, the limit is reset every frame, so it can shrink too.
		tileSource.limit = cacheSize;

		tileSource.centerX = (minTileX % (int)worldScale + (int)worldScale) % (int)worldScale;
		tileSource.centerY = minTileY;
		tileSource.rangeX = horizontalTiles;
		tileSource.rangeY = verticalTiles;
		tileSource.lastZoom = renderZoom;

		// The label scale doubles per zoom level around 17 and is clamped: zoom 16 gives 0.5 and
		// zoom 18 gives 2.
		float labelScale = (float)Math.max(0.5, Math.min(2, Math.pow(2, zoom - 17)));

		visibleTileDecoders.clear();
		tileCoords.clear();
		// collect the visible tiles first
		for(int relX = -horizontalTiles; relX <= horizontalTiles; relX++)
			for(int relY = -verticalTiles; relY <= verticalTiles; relY++){
				int tileX = minTileX + relX, tileY = minTileY + relY;
				if(tileY < 0 || tileY >= worldScale)
					continue;
				int wrappedTileX = ((tileX % (int)worldScale) + (int)worldScale) % (int)worldScale;
				VectorTileDecoder decoderIn = (VectorTileDecoder)tileSource.getOrFetch(renderZoom, wrappedTileX, tileY, this);
				// missing tile: remember the first error for the banner
				if(decoderIn == null){
					int err = tileSource.statusOf(renderZoom, wrappedTileX, tileY);
					if(err != 0 && missingTileError == 0)
						missingTileError = err;
					continue;
				}
				drawnTileCount++;
				// pooled coordinate pairs avoid allocating per tile per frame
				int idx = visibleTileDecoders.size();
				// The pool doubles as needed, and its int[2] entries are reused across frames
				// instead of being allocated.
				if(idx >= coordPool.length)
					coordPool = Arrays.copyOf(coordPool, coordPool.length * 2);
				int[] coord = coordPool[idx];
				if(coord == null)
					coord = coordPool[idx] = new int[2];
				coord[0] = tileX;
				coord[1] = tileY;
				visibleTileDecoders.add(decoderIn);
				tileCoords.add(coord);
			}

		// base layer first, then road passes 5..0
		for(int p = -1; p < 6; p++){
			// p = −1 draws every tile's base first. Then factor runs from 5 down to 0, so lower
			// factors end up on top and neighbouring tiles' bases never cover roads.
			int factor = p < 0 ? -1 : 5 - p;
			for(int id = 0; id < visibleTileDecoders.size(); id++){
				VectorTileDecoder decoderIn = visibleTileDecoders.get(id);
				DialPaths paths = MapTileRenderer.parseTile(decoderIn);
				int tileX = tileCoords.get(id)[0], tileY = tileCoords.get(id)[1];
				// Scales the tile's internal units (paths.scale per tile) to pixels at this zoom.
				float tileSpan = (float)(zoomScale / paths.scale);
				transform.setScale(tileSpan, tileSpan);
				transform.postTranslate((float)Utils.lerp(tileX, centerPx, zoomScale, canvasWidth / 2.0), (float)Utils.lerp(tileY, centerPy, zoomScale, canvasHeight / 2.0));
				if(factor < 0)
					renderer.drawBase(canvas, paths, transform, path, labelScale);
				else
					renderer.drawRoads(canvas, paths, factor, transform, path, labelScale);
			}
		}
		// label placement is throttled to ~3 per second; a delayed pass picks up camera moves or new tiles

		long nowMs = SystemClock.uptimeMillis();
		// Any change in level, center, scale or view size counts as a camera move.
		boolean camChanged = lastLabelZoom != renderZoom || centerPx != lastCenterX || centerPy != lastCenterY || zoomScale != lastZoomScale || canvasWidth != lastWidth || canvasHeight != lastHeight;
		long elapsed;
		// The pass is skipped when the level is the same, a pass has already run, the scale
		// changed by at most 15%, and less than 333 ms have passed. A pending change then
		// schedules one delayed pass; for example, 100 ms elapsed posts it after 238 ms.
		if(lastLabelZoom == renderZoom && lastLabelTime != 0 && !(Math.abs(zoomScale - lastZoomScale) > lastZoomScale * 0.15) && (elapsed = nowMs - lastLabelTime) < 333){
			if((camChanged || labelsDirty) && !labelRedrawPending){
				labelRedrawPending = true;
				(hostView != null ? hostView : this).postDelayed(labelRunnable, 338 - elapsed);
			}
		} else {
			// Full pass: record the camera and clear all label state before placing anything.
			lastLabelTime = SystemClock.uptimeMillis();
			labelsDirty = false;
			lastLabelZoom = renderZoom;
			lastCenterX = centerPx;
			lastCenterY = centerPy;
			lastZoomScale = zoomScale;
			lastWidth = canvasWidth;
			lastHeight = canvasHeight;
			labelCount = 0;
			labelVertexCount = 0;
			placedLabelCount = 0;
			// Point labels come from the parsed tile, walking ranks 0 to 4 and stopping at 8
			// labels in total.
			if(renderer.style.labelAlongPath){
				int alongPathLabelBudget = 8;
				// Minimum spacing between point labels; for a 1920 px view that is about 538 px.
				float placeDist = 0.28f * Math.max(canvasWidth, canvasHeight);
				for(int rank = 0; rank < 5 && placedLabelCount < alongPathLabelBudget; rank++)
					for(int id = 0; id < visibleTileDecoders.size() && placedLabelCount < alongPathLabelBudget; id++){
						VectorTileDecoder decoderIn = visibleTileDecoders.get(id);
						DialPaths paths = MapTileRenderer.parseTile(decoderIn);
						int tileX = tileCoords.get(id)[0], tileY = tileCoords.get(id)[1];
						for(int tickIdx = 0; tickIdx < paths.tickCount && placedLabelCount < alongPathLabelBudget; tickIdx++){
							if(paths.colors[tickIdx] != rank)
								continue;
							double tx = tileX + paths.valueStops[tickIdx], ty = tileY + paths.positions[tickIdx];
							float sx = (float)Utils.lerp(tx, centerPx, zoomScale, canvasWidth / 2.0);
							float sy = (float)Utils.lerp(ty, centerPy, zoomScale, canvasHeight / 2.0);
							float drx, dry;
							if(rotated){
								// Maps the unrotated screen point through the heading-up rotation
								// and pivot offset, so that visibility is tested where the label
								// will actually appear.
								double ang = Math.toRadians(-rotationDegrees);
								double cos = Math.cos(ang), sinv = Math.sin(ang);
								float cxp = canvasWidth / 2f, cyp = canvasHeight / 2f;
								double relX = sx - cxp, relY = sy - cyp;
								// rotate around the canvas center, rotation origin sits at 0.66 of the height
								drx = (float)(cos * relX + cxp - sinv * relY);
								dry = (float)(cos * relY + (sinv * relX + canvasHeight * 0.66f));
							} else {
								drx = sx;
								dry = sy;
							}
							if(drx < 0 || drx > canvasWidth || dry < 0 || dry > canvasHeight)
								continue;
							boolean tooClose = false;
							for(int i = 0; i < placedLabelCount; i++){
								// A label is rejected if the same text was already placed or if it
								// lies within placeDist pixels of one.
								if(placedLabelTexts[i].equals(paths.labels[tickIdx]) || Math.hypot((placedLabelXs[i] - tx) * zoomScale, (placedLabelYs[i] - ty) * zoomScale) < placeDist){
									tooClose = true;
									break;
								}
							}
							if(!tooClose){
								placeX[placedLabelCount] = tx;
								placeY[placedLabelCount] = ty;
								placedLabelTexts[placedLabelCount] = paths.labels[tickIdx];
								// Labels of rank 0 or 1 count as major and are drawn at full size.
								placedLabelMajor[placedLabelCount] = rank <= 1;
								placedLabelCount++;
								float fontSize = Math.max(24, Math.min(canvasWidth, canvasHeight) * 0.05f);
								// A rough width estimate; the box reserves space so that road
								// labels avoid this point label.
								float boxWidth = fontSize * paths.labels[tickIdx].length() * 0.32f;
								addLabelBox(sx, sy, boxWidth);
							}
						}
					}
			}
			// street labels along way geometry
			float[] screenX = this.screenXs;
			float[] screenY = this.screenYs;
			// Road labels are spaced at most one screen length apart along a line.
			float maxLabelSpacing = Math.max(canvasWidth, canvasHeight);
			float maxLineLenForOnce = 0.8f * maxLabelSpacing;
			// Positions already used for each street name in this pass; rebuilt on every pass.
			HashMap<String, ArrayList<float[]>> baitLabels = new HashMap<>();
			// Road labels allow more classes as zoom rises. For example, zoom 15 allows ranks up
			// to 3, and zoom 16.5 and above allows all ranks up to 5.
			int maxRank = zoom >= 16.5d ? 5 : zoom >= 15.5d ? 4 : zoom >= 14.5d ? 3 : zoom >= 13.5d ? 2 : 1;
			float halfW = canvasWidth / 2f, halfH = canvasHeight / 2f;
			// margin for off-screen label positions, larger when rotated
			float edgeBuffer = rotated ? (float)Math.hypot(canvasWidth, canvasHeight) : 40f;
			// Distances from the screen center: to the current street, to the nearest
			// heading-aligned road, and to the nearest road of any kind.
			float closestSnapped = Float.MAX_VALUE;
			float closestOmni = Float.MAX_VALUE;
			float closestOmniDist = Float.MAX_VALUE;
			String omniName = null;
			// select highest priority candidate: persistence > alignment > proximity
			String candidate = null;
			for(int tIdx = 0; tIdx < visibleTileDecoders.size(); tIdx++){
				VectorTileDecoder tile = visibleTileDecoders.get(tIdx);
				int originX = tileCoords.get(tIdx)[0], originY = tileCoords.get(tIdx)[1];
				for(PayloadBuffer layer : tile.layers){
					if(!"transportation_name".equals(layer.label))
						continue;
					int ext = layer.capacity;
					double scale = ext <= 0 ? 4096 : ext;
					for(VectorFeature feat : layer.entries){
						// The name falls back from name to name:latin to ref, and ref gets a
						// network prefix when the network matches.
						String name = feat.tags.get("name");
						if(name == null || name.length() == 0)
							name = feat.tags.get("name:latin");
						if(name == null || name.length() == 0){
							String network = feat.tags.get("network"), ref = feat.tags.get("ref");
							if(ref != null && ref.length() != 0){
								name = ref;
								if(network != null){
									if(network.contains("interstate"))
										name = "I-" + ref;
									else if(network.contains("us-highway"))
										name = "US " + ref;
									else if(network.contains("us-state"))
										name = "SR " + ref;
								}
							} else
								name = null;
						}
						if(name == null || name.length() == 0)
							continue;
						int featureRank = MapTileRenderer.roadRank(feat.tags.get("class"));
						// allowRoad only limits label placement; every named road still counts for
						// the street-name choice.
						boolean allowRoad = featureRank <= maxRank;
						float halfWidth = -1;
						for(int[] line : feat.geometry){
							if(line.length < 4)
								continue;
							int numPts = line.length / 2;
							// The projection buffers grow to twice the needed size and are kept
							// for later passes.
							if(numPts > screenX.length){
								screenX = new float[numPts * 2];
								screenY = new float[numPts * 2];
								this.screenXs = screenX;
								this.screenYs = screenY;
							}
							for(int i = 0; i < numPts; i++){
								screenX[i] = (float)((line[i * 2] / scale + originX - centerPx) * zoomScale + canvasWidth / 2.0);
								screenY[i] = (float)((line[i * 2 + 1] / scale + originY - centerPy) * zoomScale + canvasHeight / 2.0);
							}
							float lineLen = 0;
							for(int i = 0; i + 1 < numPts; i++){
								float deltaX = screenX[i + 1] - screenX[i];
								float deltaY = screenY[i + 1] - screenY[i];
								lineLen += (float)Math.hypot(deltaX, deltaY);
								float ax = screenX[i], ay = screenY[i];
								float bx = screenX[i + 1], by = screenY[i + 1];
								float lensq = (bx - ax) * (bx - ax) + (by - ay) * (by - ay);
								// Projects the screen center onto each segment, clamped to the
								// segment, to find how close the road passes to the view center.
								float t = lensq <= 0 ? 0 : ((halfW - ax) * (bx - ax) + (halfH - ay) * (by - ay)) / lensq;
								if(t < 0)
									t = 0;
								else if(t > 1)
									t = 1;
								float cx = ax + t * (bx - ax), cy = ay + t * (by - ay);
								float dist = (float)Math.hypot(halfW - cx, halfH - cy);
								// track absolute closest for omni fallback
								if(dist < closestOmniDist){
									omniName = name;
									closestOmniDist = dist;
								}
								if(name.equals(lastLabel) && dist < closestSnapped)
									closestSnapped = dist;
								// Screen angle of the segment with 0 meaning up and angles
								// increasing clockwise. |cos| ≥ 0.707 accepts roads within 45° of
								// the heading in either direction.
								double segAngle = Math.toDegrees(Math.atan2(deltaX, -deltaY));
								double angleDiff = segAngle - rotationDegrees;
								double align = Math.cos(Math.toRadians(angleDiff));
								if(Math.abs(align) >= 0.707 && dist < closestOmni){
									candidate = name;
									closestOmni = dist;
								}
							}
							// Labels are placed only on allowed roads at least 30 px long on
							// screen.
							if(!allowRoad || lineLen < 30)
								continue;
							// One sample per screen length of line. For example, 3000 px on a 1920
							// px view gives 2 samples, at 25% and 75% of the line.
							int samplePositions = Math.max(1, Math.round(lineLen / maxLabelSpacing));
							for(int p = 0; p < samplePositions; p++){
								float targetDist = (p + 0.5f) * lineLen / samplePositions, traveled = 0;
								for(int i = 0; i + 1 < numPts; i++){
									float dx = screenX[i + 1] - screenX[i], dy = screenY[i + 1] - screenY[i];
									float segLen = (float)Math.hypot(dx, dy);
									if(segLen < 0.001f)
										continue;
									float reached = traveled + segLen;
									if(reached < targetDist){
										traveled = reached;
										continue;
									}
									float s = (targetDist - traveled) / segLen;
									float lx = dx * s + screenX[i], ly = dy * s + screenY[i];
									// A sample outside the edge buffer is dropped rather than
									// moved.
									if(lx < -edgeBuffer || lx > canvasWidth + edgeBuffer || ly < -edgeBuffer || ly > canvasHeight + edgeBuffer)
										break;
									ArrayList<float[]> existingLabels = baitLabels.get(name);
									boolean tooClose = false;
									if(existingLabels != null)
										for(float[] eLoc : existingLabels){
											double hypot = Math.hypot(lx - eLoc[0], ly - eLoc[1]);
											// The same name is not repeated within 80% of the
											// spacing.
											if(hypot < maxLineLenForOnce){
												tooClose = true;
												break;
											}
										}
									if(tooClose)
										break;

									double angle = Math.atan2(dy, dx);
									float offX = (float)(-Math.sin(angle)), offY = (float)(Math.cos(angle));
									// The label is shifted 16 px to one side of the line,
									// perpendicular to the segment.
									float labelX = offX * 16 + lx, labelY = offY * 16 + ly;
									if(halfWidth < 0)
										halfWidth = textPaint.measureText(name) * 0.5f;
									boolean overlaps = false;
									for(int j = 0; j < labelVertexCount; j += 3){
										// Circles overlap when their centers are closer than 80%
										// of the summed half widths.
										if(Math.hypot(labelX - labelBoxes[j], labelY - labelBoxes[j + 1]) < (labelBoxes[j + 2] + halfWidth) * 0.8f){
											overlaps = true;
											break;
										}
									}
									if(!overlaps){
										addLabelBox(labelX, labelY, halfWidth);
										if(existingLabels == null){
											existingLabels = new ArrayList<>();
											baitLabels.put(name, existingLabels);
										}
										existingLabels.add(new float[]{lx, ly});
										float angDeg = (float)Math.toDegrees(angle);
										// Folds the angle into −90..90 so that text is never
										// upside down.
										if(angDeg > 90)
											angDeg -= 180;
										else if(angDeg < -90)
											angDeg += 180;
										// Stores the label in tile coordinates, so that frames
										// reusing a throttled pass still place it correctly after
										// panning.
										double wx = (labelX - canvasWidth / 2.0) / zoomScale + centerPx, baitWorldY = (labelY - canvasHeight / 2.0) / zoomScale + centerPy;
										if(labelCount == labelXs.length){
											labelXs = Arrays.copyOf(labelXs, labelCount * 2);
											labelYs = Arrays.copyOf(labelYs, labelCount * 2);
											labelAngles = Arrays.copyOf(labelAngles, labelCount * 2);
											labelTexts = Arrays.copyOf(labelTexts, labelCount * 2);
										}
										labelXs[labelCount] = wx;
										labelYs[labelCount] = baitWorldY;
										labelAngles[labelCount] = angDeg;
										labelTexts[labelCount] = name;
										labelCount++;
									}
									// Only the first segment that reaches the target distance is
									// tried, whether or not a label was placed.
									break;
								}
							}
						}
					}
				}
			}
			// resolve street name: keep the current one while it's close, else a heading-aligned road, else the nearest
			float bufPx = Math.max(40, Math.min(canvasWidth, canvasHeight) * 0.1f);
			// The current name is kept while its road is within 2.5×bufPx. For example, a
			// 1080×1920 view gives bufPx 108, so the limit is 270 px. Otherwise an aligned road
			// within bufPx wins, then any road within bufPx, and if none qualify the old name
			// stays.
			String finalStreet = lastLabel;
			if(finalStreet.length() <= 0 || !(closestSnapped <= 2.5f * bufPx)){
				if(candidate != null && closestOmni <= bufPx)
					finalStreet = candidate;
				else if(omniName != null && closestOmniDist <= bufPx)
					finalStreet = omniName;
			}
			if(!finalStreet.equals(lastLabel)){
				lastLabel = finalStreet;
				// Empty names are never pushed, and nothing is shown while the activity's
				// hudActive is set.
				if(labelListener != null && finalStreet.length() > 0){
					NavActivity activity = labelListener.activity;
					if(!activity.hudActive && finalStreet.length() > 0){
						activity.speedText.setText(finalStreet);
						activity.updateInfoPanel();
					}
				}
			}
		}

		// draw placed labels, then road name labels
		float clipMargin = rotated ? (float)Math.hypot(canvasWidth, canvasHeight) : 40f;
		// Major point labels use the base size; the others use 82% of it.
		float baseFontSize = Math.max(24, Math.min(canvasWidth, canvasHeight) * 0.05f);
		float fontSize = baseFontSize * 0.82f;
		for(int i = 0; i < placedLabelCount; i++){
			// Stored labels are re-projected every frame, including frames where the label pass
			// was throttled.
			float sx = (float)Utils.lerp(placeX[i], centerPx, zoomScale, canvasWidth / 2.0);
			float sy = (float)Utils.lerp(placeY[i], centerPy, zoomScale, canvasHeight / 2.0);
			if(sx < -clipMargin || sx > canvasWidth + clipMargin || sy < -clipMargin || sy > canvasHeight + clipMargin)
				continue;
			float sz = labelMajor[i] ? baseFontSize : fontSize;
			placedLabelPaint.setTextSize(sz);
			placedLabelHaloPaint.setTextSize(sz);
			canvas.save();
			canvas.translate(sx, sy);
			// The canvas is already rotated by −rotationDegrees, so rotating back keeps point
			// labels level on screen.
			if(rotated)
				canvas.rotate((float)rotationDegrees);
			// The halo is drawn first so that the fill sits on top.
			canvas.drawText(placeTexts[i], 0, sz * 0.35f, placedLabelHaloPaint);
			canvas.drawText(placeTexts[i], 0, sz * 0.35f, placedLabelPaint);
			canvas.restore();
		}

		for(int i = 0; i < labelCount; i++){
			float sx = (float)Utils.lerp(labelXs[i], centerPx, zoomScale, canvasWidth / 2.0);
			float sy = (float)Utils.lerp(labelYs[i], centerPy, zoomScale, canvasHeight / 2.0);
			if(sx < -clipMargin || sx > canvasWidth + clipMargin || sy < -clipMargin || sy > canvasHeight + clipMargin)
				continue;
			float angle = labelAngles[i];
			// In heading-up mode the angle is folded relative to the screen, so road names stay
			// upright after the canvas rotation.
			if(rotated){
				angle -= (float)rotationDegrees;
				while(angle > 90)
					angle -= 180;
				while(angle < -90)
					angle += 180;
				angle += (float)rotationDegrees;
			}
			canvas.save();
			canvas.translate(sx, sy);
			canvas.rotate(angle);
			canvas.drawText(labelTexts[i], 0, 0, labelStrokePaint);
			canvas.drawText(labelTexts[i], 0, 0, textPaint);
			canvas.restore();
		}
	}

	/** build a polyline path, skipping segments that lie entirely outside the clip bounds */
	public static void buildClippedPath(Path outPath, double[] xs, double[] ys, int startIdx, int numSamples, int bufLen, double zoomScale, double centerX, double centerY, float minX, float minY, float maxX, float maxY){
		outPath.rewind();
		boolean drawing = false;
		float firstScreenX = 0, firstScreenY = 0;
		int lastOut = 0;
		for(int i = 0; i < numSamples; i++){
			int idx = (startIdx + i) % bufLen;
			float screenX = (float)(xs[idx] * zoomScale + centerX), screenY = (float)(ys[idx] * zoomScale + centerY);

			int out = (screenX < minX ? 1 : 0) | (screenX > maxX ? 2 : 0) | (screenY < minY ? 4 : 0) | (screenY > maxY ? 8 : 0);
			if(i > 0){
				if((lastOut & out) != 0)
					drawing = false;
				else {
					if(!drawing){
						outPath.moveTo(firstScreenX, firstScreenY);
						drawing = true;
					}
					outPath.lineTo(screenX, screenY);
				}
			}
			lastOut = out;
			firstScreenX = screenX;
			firstScreenY = screenY;
		}
	}

	public final void setRoute(NavStep route){
		// lengths is passed through latToTileY and times through lonToTileX. Fewer than two
		// points, or a null route, clears the route.
		int cnt = route == null ? 0 : route.lengths.length;
		double[] rxs = cnt > 1 ? new double[cnt] : null;
		double[] rys = cnt > 1 ? new double[cnt] : null;
		for(int i = 0; rxs != null && i < cnt; i++){
			rxs[i] = SyncUtil.lonToTileX(route.times[i]);
			rys[i] = SyncUtil.latToTileY(route.lengths[i]);
		}
		routeXs = rxs;
		routeYs = rys;
		invalidate();
	}

	@Override
	public final boolean onTouchEvent(MotionEvent e){
		// The scale detector sees every event before the pan handling, so isInProgress is current
		// below.
		if(scaleDetector != null)
			scaleDetector.onTouchEvent(e);
		switch(e.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				lastX = e.getX();
				lastY = e.getY();
				startX = e.getX();
				downY = e.getY();
				moved = false;
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger marks the gesture as moved, so lifting it never counts as a tap.
				moved = true;
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				// re-anchor remaining finger so next MOVE doesn't jump
				int remaining = e.getActionIndex() == 0 ? 1 : 0;
				lastX = e.getX(remaining);
				lastY = e.getY(remaining);
				return true;
			case MotionEvent.ACTION_MOVE:
				// Pans only with one finger while no pinch is in progress.
				if(!scaleDetector.isInProgress() && e.getPointerCount() == 1){
					float nx = e.getX(), ny = e.getY();
					float dx = nx - lastX, dy = ny - lastY;
					if(!Double.isNaN(centerLat) && (dx != 0 || dy != 0)){
						// The first drag copies the followed center into the target and leaves
						// follow mode, so the map stays put instead of jumping.
						if(followLocation){
							targetLat = centerLat + latOffset;
							targetLng = centerLng + lngOffset;
							followLocation = false;
							if(dragListener != null){
								NavActivity activity = dragListener.activity;
								activity.scheduleHideControls();
								View recenter = activity.recenterButton;
								if(recenter != null)
									recenter.setVisibility(!activity.controlsVisible || activity.mapView.followLocation ? View.GONE : View.VISIBLE);
							}
						}
						// Converts the target to tile pixels at this zoom, subtracts the finger
						// delta, and converts back through inverse Mercator. At zoom 16.0,
						// dragging 256 px right moves the center one tile west.
						int z = (int)Math.floor(zoom);
						double viewSize = 256 * Math.pow(2, zoom - z);
						double panX = SyncUtil.lonToTileX(targetLng), panY = SyncUtil.latToTileY(targetLat);
						double n = 1 << z;
						panX *= n;
						panX -= dx / viewSize;
						panX /= n;
						targetLng = panX * 360 - 180;
						panY *= n;
						panY -= dy / viewSize;
						panY /= n;
						double a = Math.PI - panY * 2 * Math.PI;
						targetLat = Math.toDegrees(Math.atan(Math.sinh(a)));
						invalidate();
					}
					lastX = nx;
					lastY = ny;
				}
				// More than 16 px from the down point turns the gesture into a drag.
				if(Math.hypot(e.getX() - startX, e.getY() - downY) > 16)
					moved = true;
				return true;
			case MotionEvent.ACTION_UP:
				// A tap that never moved only reschedules hiding the controls.
				if(!moved && tapListener != null){
					NavActivity activity = tapListener.activity;
					activity.scheduleHideControls();
				}
				return true;
		}
		// Every other action is consumed as well, so the parent never receives this view's
		// touches.
		return true;
	}
}
