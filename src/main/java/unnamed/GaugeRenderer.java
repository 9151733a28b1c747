/*
 * Draws dashboard template elements onto an Android Canvas, converting each element's normalized
 * rect into pixels using the design width and height. draw copies the design size and a panel
 * color from the Dashboard, optionally mirrors the canvas around the element, and hands off to
 * drawByType. drawByType either draws the element inline (tile, readout, lamp, quicktune,
 * shiftlights, text, image) or calls a helper: bar shapes, nav arrow, notify pill, or the
 * GaugeRenderer2 instance for gauges, dials and cutouts. All drawing shares one Paint, scratch
 * Paths and RectFs, so calls must run one at a time, and each helper sets the paint state it needs
 * before drawing. Per-element geometry (tile shapes, wrap cutouts, ribbon samples, gradients) is
 * cached by element identity and is not rebuilt when a rect or the design size changes until
 * clearCaches empties it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;

public final class GaugeRenderer {
    /**
     * Ratio of a regular hexagon's apothem to its circumradius; the hexH and hexV tile shapes use
     * it to fit a hexagon inside the element rect.
     */
    public static final float hexRatio = (float) (Math.sqrt(3.0) / 2.0);
    /**
     * Soft shadow bands for shaded ribbons, as rows of {half-extent, alpha fraction}. Each row
     * draws a black strip spanning -v[0]..v[0] half-widths across the bar, so the first row
     * reaches 2.2 half-widths out on each side at alpha round(0.06*255) = 15 when shadeStrength is
     * 1.
     */
    public static final float[][] barInsets = {{2.2f, 0.06f}, {1.6f, 0.08f}, {1.1f, 0.1f}, {0.6f, 0.1f}};
    /**
     * Highlight and shade bands, as rows of {from, to, alpha fraction}, with offsets in
     * half-widths where -1..1 covers the bar. The right rows are drawn in white and the left rows
     * in black; row {0.55, 0.99, 0.2} fills the band between 0.55 and 0.99 of the half-width at
     * alpha 51.
     */
    public static final float[][] rightArcPoints = {{0.55f, 0.99f, 0.2f}, {0.2f, 0.7f, 0.12f}, {-0.05f, 0.35f, 0.06f}};
    public static final float[][] leftArcPoints = {{-0.99f, -0.55f, 0.3f}, {-0.7f, -0.2f, 0.16f}, {-0.35f, 0.05f, 0.07f}};
    /**
     * Arrow body polylines in units of half the arrow size, relative to the arrow center (y grows
     * downward). drawNavArrow picks a row by statusCode, and row 5 has four points, forming a
     * U-turn.
     */
    public static final float[][][] navArrowShapes = {
            {{0f, 0.85f}, {0f, -0.35f}},
            {{-0.05f, 0.85f}, {-0.05f, -0.05f}, {0.35f, -0.05f}},
            {{0.05f, 0.85f}, {0.05f, -0.05f}, {-0.35f, -0.05f}},
            {{-0.05f, 0.85f}, {-0.05f, 0.15f}, {0.32f, -0.4f}},
            {{0.05f, 0.85f}, {0.05f, 0.15f}, {-0.32f, -0.4f}},
            {{0.3f, 0.85f}, {0.3f, -0.15f}, {-0.3f, -0.15f}, {-0.3f, 0.45f}}};
    /**
     * Arrowhead placement for each row of navArrowShapes at the same index: {tipX, tipY, angle in
     * degrees}, with the angle giving the direction the tip points in canvas coordinates.
     */
    public static final float[][] navArrowPositions = {{0f, -0.85f, -90f}, {0.78f, -0.05f, 0f}, {-0.78f, -0.05f, 180f}, {0.6f, -0.72f, -49f}, {-0.6f, -0.72f, -131f}, {-0.3f, 0.82f, 90f}};
    public Typeface regularTypeface = Typeface.DEFAULT;
    public Typeface boldTypeface = Typeface.DEFAULT_BOLD;
    public float designWidth = 1280.0f;
    public float designHeight = 720.0f;
    /**
     * Shared by every draw method; each method sets style, color and shader itself because earlier
     * calls leave their settings behind.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF tmpRect = new RectF();
    public final Path shapePath = new Path();
    public final Path wrapPath = new Path();
    /**
     * Keyed by element identity, so two distinct elements with equal content still get separate
     * cached paths; emptied only by clearCaches.
     */
    public final IdentityHashMap wrapPathCache = new IdentityHashMap();
    public final IdentityHashMap shapePathCache = new IdentityHashMap();
    /**
     * Gauge, dial, image and cutout drawing is delegated here; draw copies the design size into it
     * before each element.
     */
    public final GaugeRenderer2 widgetCache = new GaugeRenderer2(this);
    public int panelColor = -14670290;
    /**
     * Set to -1 on a mirrored axis only while draw renders a flipped element; drawText reads them
     * to un-mirror glyphs, and draw's finally block resets them to 1.
     */
    public float flipScaleX = 1.0f;
    public float flipScaleY = 1.0f;
    /**
     * Holds one threshold per shift light; its length of 5 matches the cap shiftlights puts on the
     * light count.
     */
    public final double[] thresholdBuf = new double[5];
    /**
     * Reused by every buildBarData call, which overwrites all of its fields, so the returned
     * object is valid only until the next bar is built.
     */
    public final ValueRange barData = new ValueRange();
    public final IdentityHashMap ribbonCache = new IdentityHashMap();
    public final IdentityHashMap gradientCache = new IdentityHashMap();
    public final Path scratchPath = new Path();
    public final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    public final RectF arcRect = new RectF();
    /**
     * Scratch storage for the second edge of a ribbon strip; drawRibbonStrip replaces it with a
     * larger array when a strip needs more room.
     */
    public float[] ribbonBuf = new float[1024];
    public final RectF layerRect = new RectF();
    public final RectF tileRect = new RectF();

    /**
     * Converts a JSON array of [u, v] pairs given as fractions of the rect (origin f,f2, size
     * f3,f4) into absolute points u*f3+f and v*f4+f2. Entries that are not arrays or have fewer
     * than two items are skipped, and non-numeric coordinates become 0. The optional fArr and
     * fArr2 are added first and last unchanged. Example: origin (100, 50), size 200x40, pair [0.5,
     * 1] gives (200, 90).
     */
    public static ArrayList buildPoints(JSONArray array, float f, float f2, float f3, float f4, float[] fArr, float[] fArr2) {
        ArrayList list = new ArrayList();
        if (fArr != null) {
            list.add(fArr);
        }
        for (int i = 0; i < array.length(); i++) {
            JSONArray optJSONArray = array.optJSONArray(i);
            if (optJSONArray != null && optJSONArray.length() >= 2) {
                list.add(new float[]{(((float) optJSONArray.optDouble(0, 0.0d)) * f3) + f, (((float) optJSONArray.optDouble(1, 0.0d)) * f4) + f2});
            }
        }
        if (fArr2 != null) {
            list.add(fArr2);
        }
        return list;
    }

    /**
     * Returns null when the key is absent, so callers can tell "no custom label" apart from a
     * present but empty one, which comes back as "".
     */
    public static String readLabel(TplElement el, String str) {
        return el.hasValue(str) ? el.getRawStringOr(str, "") : null;
    }

    /**
     * Places a rect for quicktune buttons: the element size is clamped to between 8% and 25% of
     * the design size on each axis, re-centered on the element's original center, and then pushed
     * back inside [0, f] x [0, f2]. Example with f = 1280: x 0.1 and width 0.5 give 128 and 640;
     * the width caps at 320, and left = 128 + (640-320)/2 = 288.
     */
    public static void layoutRect(TplElement el, RectF rectF, float f, float f2) {
        float f3 = el.rect[0] * f;
        float f4 = el.rect[1] * f2;
        float f5 = el.rect[2] * f;
        float f6 = el.rect[3] * f2;
        float min2 = Math.min(f5, 0.25f * f);
        float min3 = Math.min(f6, 0.25f * f2);
        float min4 = Math.max(0.08f * f, min2);
        float min5 = Math.max(0.08f * f2, min3);
        float min6 = Math.max(0.0f, Math.min(f - min4, f3 + ((f5 - min4) / 2.0f)));
        float min7 = Math.max(0.0f, Math.min(f2 - min5, f4 + ((f6 - min5) / 2.0f)));
        rectF.set(min6, min7, min4 + min6, min5 + min7);
    }

    /**
     * Picks a segment color from its fraction along the bar. Without zones, fractions at or above
     * the red threshold y use columnSpan, and the rest use rowSpan when lit or depth when unlit.
     * With zones, offset and scale split the bar into third, second and first colors. Unlit zone
     * colors are darkened through ThemeColors.scaleColor. Example: zoneMidAt 0.6 and zoneHighAt
     * 0.82 with 48 segments put segment 40 (40/48 ≈ 0.83) in the third color.
     */
    public static int zoneColor(ValueRange ValueRange, float value, boolean highlight) {
        if (!ValueRange.enabled) {
            if (value >= ValueRange.y) {
                // Unlit red segments are scaled by 0.28, while unlit zone segments use 0.22.
                return highlight ? ValueRange.columnSpan : ThemeColors.scaleColor(0.28d, ValueRange.columnSpan);
            }
            return highlight ? ValueRange.rowSpan : ValueRange.depth;
        }
        int fallback = value >= ValueRange.offset ? ValueRange.third : value >= ValueRange.scale ? ValueRange.second : ValueRange.first;
        return highlight ? fallback : ThemeColors.scaleColor(0.22d, fallback);
    }

    /**
     * Keeps the low 24 RGB bits and replaces the alpha byte. alpha must be 0..255, since larger
     * values spill past bit 31. withAlpha(c, 102) gives the same color at 40% opacity.
     */
    public static int withAlpha(int baseColor, int alpha) {
        return (baseColor & 16777215) | (alpha << 24);
    }

    /**
     * Draws a "bar" element in one of three layouts chosen by barShape: "ribbon" (a thick band
     * along a polyline or Bezier curve), "segArc" (segments around an arc), or anything else,
     * which gives straight segments drawn horizontally here or vertically via drawVerticalBar.
     */
    public final void drawBarShape(Canvas canvas, TplElement tplElement, Dashboard renderContext) {
        String string = tplElement.getRawStringOr("barShape", "segments");
        JSONObject overrides = tplElement.json;
        float[] rect = tplElement.rect;
        if ("ribbon".equals(string)) {
            float f = rect[0] * this.designWidth;
            float f2 = rect[1] * this.designHeight;
            float f3 = rect[2] * this.designWidth;
            float f4 = rect[3] * this.designHeight;
            // Refreshes the shared value data every frame, while the ribbon geometry below is only
            // built when no cached entry exists.
            ValueRange barData = buildBarData(tplElement, renderContext);
            // Ribbon samples depend only on the rect and the JSON, so they are computed on first
            // draw and reused until clearCaches.
            RibbonPath ribbonPath = (RibbonPath) this.ribbonCache.get(tplElement);
            if (ribbonPath == null) {
                ribbonPath = new RibbonPath();
                JSONArray optJSONArray = overrides.optJSONArray("pathPts");
                // pathPts needs at least two entries, and must still have two usable points after
                // malformed ones are dropped; otherwise the code falls back to waypoints or the
                // curve.
                ArrayList buildPoints = (optJSONArray == null || optJSONArray.length() < 2) ? null : buildPoints(optJSONArray, f, f2, f3, f4, null, null);
                if (buildPoints != null && buildPoints.size() < 2) {
                    buildPoints = null;
                }
                // Default endpoints in rect fractions: vertical bars run bottom-center to
                // top-center, and horizontal ones run left-middle to right-middle.
                boolean z = "vertical".equals(tplElement.getRawStringOr("orientation", "horizontal"));
                float startX = (float) overrides.optDouble("startX", z ? 0.5d : 0.0d);
                float startY = (float) overrides.optDouble("startY", z ? 1.0d : 0.5d);
                float endX = (float) overrides.optDouble("endX", z ? 0.5d : 1.0d);
                float endY = (float) overrides.optDouble("endY", z ? 0.0d : 0.5d);
                float[] fArr = {startX * f3 + f, startY * f4 + f2};
                float[] fArr2 = {endX * f3 + f, endY * f4 + f2};
                // Waypoints are used only when pathPts gave nothing, and they are framed by the
                // start and end points so the band still begins and ends there.
                if (buildPoints == null) {
                    JSONArray waypoints = overrides.optJSONArray("waypoints");
                    if (waypoints != null && waypoints.length() > 0) {
                        buildPoints = buildPoints(waypoints, f, f2, f3, f4, fArr, fArr2);
                    }
                }
                // Each array holds 201 samples, indices 0..200, and every later lookup assumes
                // that count.
                float[] dirYs = ribbonPath.dirY;
                float[] dirXs = ribbonPath.dirX;
                float[] ys = ribbonPath.ys;
                float[] xs = ribbonPath.xs;
                if (buildPoints != null) {
                    // Resample the polyline at 201 evenly spaced arc-length positions.
                    int size = buildPoints.size();
                    // Cumulative arc length at each vertex, with the first vertex at 0.
                    float[] fArr5 = new float[size];
                    float f6 = 0.0f;
                    for (int i = 1; i < size; i++) {
                        f6 += (float) Math.hypot(((float[]) buildPoints.get(i))[0] - ((float[]) buildPoints.get(i - 1))[0], ((float[]) buildPoints.get(i))[1] - ((float[]) buildPoints.get(i - 1))[1]);
                        fArr5[i] = f6;
                    }
                    // If all points coincide, the total is forced to 1 so sample targets stay
                    // finite; every segment then has zero length and gets the default direction
                    // (1, 0).
                    if (f6 == 0.0f) {
                        f6 = 1.0f;
                    }
                    int i2 = 1;
                    // Sample targets grow monotonically, so the segment index i2 only moves
                    // forward and never passes the last segment. Example: points (0,0), (30,0),
                    // (30,40) give a total of 70; sample 100 targets 35, lands on the second
                    // segment at offset 5, and yields (30, 5) with direction (0, 1).
                    for (int i3 = 0; i3 <= 200; i3++) {
                        float f7 = (i3 * f6) / 200.0f;
                        while (i2 < size - 1 && f7 > fArr5[i2]) {
                            i2++;
                        }
                        float[] fArr6 = (float[]) buildPoints.get(i2 - 1);
                        float[] fArr7 = (float[]) buildPoints.get(i2);
                        float f8 = fArr5[i2];
                        float f9 = fArr5[i2 - 1];
                        float f10 = f8 - f9;
                        float f11 = fArr7[0] - fArr6[0];
                        float f12 = fArr7[1] - fArr6[1];
                        // A segment shorter than 1e-6 has no usable direction, so it is given (1,
                        // 0) instead of dividing by nearly zero.
                        float f13 = f10 > 1.0E-6f ? f11 / f10 : 1.0f;
                        float f14 = f10 > 1.0E-6f ? f12 / f10 : 0.0f;
                        // Clamping the offset to the segment length keeps rounding at the last
                        // sample from extrapolating past the final vertex.
                        float max = Math.max(0.0f, Math.min(f10, f7 - f9));
                        xs[i3] = (f13 * max) + fArr6[0];
                        ys[i3] = (max * f14) + fArr6[1];
                        dirXs[i3] = f13;
                        dirYs[i3] = f14;
                    }
                } else {
                    // Cubic Bezier from start to end, control points bent sideways by arcStart/arcEnd.
                    float f16 = fArr2[0] - fArr[0];
                    // (f18, f19) is the unit chord direction and (f19, -f18) its perpendicular.
                    // The two control points sit at 1/3 and 2/3 of the chord and are pushed along
                    // that perpendicular by arcStart and arcEnd times half the chord; both default
                    // to arcAmt, and 0 gives a straight line. Example: a 300 px chord with arcAmt
                    // 0.4 moves both controls 60 px. For a left-to-right chord the perpendicular
                    // is (0, -1), so positive values bow the band upward.
                    float f17 = fArr2[1] - fArr[1];
                    float hypot = (float) Math.hypot(f16, f17);
                    if (hypot == 0.0f) {
                        hypot = 1.0f;
                    }
                    float f18 = f16 / hypot;
                    float f19 = f17 / hypot;
                    float f20 = -f18;
                    double d = overrides.optDouble("arcAmt", 0.0d);
                    float optDouble5 = ((float) overrides.optDouble("arcStart", d)) * hypot * 0.5f;
                    float optDouble6 = ((float) overrides.optDouble("arcEnd", d)) * hypot * 0.5f;
                    float lenX = f18 * hypot;
                    float f21 = f19 * optDouble5 + (lenX / 3.0f + fArr[0]);
                    float lenY = hypot * f19;
                    float f22 = optDouble5 * f20 + (lenY / 3.0f + fArr[1]);
                    float f23 = f19 * optDouble6 + (lenX * 2.0f / 3.0f + fArr[0]);
                    float f24 = f20 * optDouble6 + (lenY * 2.0f / 3.0f + fArr[1]);
                    // Positions use the cubic Bernstein weights (1-t)^3, 3(1-t)^2 t, 3(1-t) t^2
                    // and t^3. The tangent terms use 3(1-t)^2, 6(1-t)t and 3t^2 combined through
                    // Utils.lerpFloat, and the result is normalized into dirX and dirY.
                    for (int i4 = 0; i4 <= 200; i4++) {
                        float f25 = i4 / 200.0f;
                        float f26 = 1.0f - f25;
                        float mtCubed = f26 * f26 * f26;
                        float startTermX = fArr[0] * mtCubed;
                        float mt3 = f26 * 3.0f;
                        float mtSq3 = mt3 * f26;
                        float f27 = mtSq3 * f25;
                        float f28 = mt3 * f25 * f25;
                        float tCubed = f25 * f25 * f25;
                        xs[i4] = fArr2[0] * tCubed + (f28 * f23 + (f27 * f21 + startTermX));
                        float partY = f28 * f24 + (f27 * f22 + mtCubed * fArr[1]);
                        ys[i4] = tCubed * fArr2[1] + partY;
                        float startSlopeX = (f21 - fArr[0]) * mtSq3;
                        float mid6 = f26 * 6.0f * f25;
                        float midX = Utils.lerpFloat(f23, f21, mid6, startSlopeX);
                        float tSq3 = f25 * (f25 * 3.0f);
                        float lerpFloat = Utils.lerpFloat(fArr2[0], f23, tSq3, midX);
                        float midY = Utils.lerpFloat(f24, f22, mid6, (f22 - fArr[1]) * mtSq3);
                        float lerpFloat2 = Utils.lerpFloat(fArr2[1], f24, tSq3, midY);
                        float hypot2 = (float) Math.hypot(lerpFloat, lerpFloat2);
                        // A zero-length tangent only happens with coincident control points;
                        // dividing by 1 then leaves the direction as (0, 0) instead of NaN.
                        if (hypot2 == 0.0f) {
                            hypot2 = 1.0f;
                        }
                        dirXs[i4] = lerpFloat / hypot2;
                        dirYs[i4] = lerpFloat2 / hypot2;
                    }
                }
                // Bounding box of all 201 samples, used later to size the offscreen layer for
                // translucent ribbons.
                ribbonPath.minX = ribbonPath.maxX = xs[0];
                ribbonPath.minY = ribbonPath.maxY = ys[0];
                for (int i5 = 1; i5 <= 200; i5++) {
                    ribbonPath.minX = Math.min(ribbonPath.minX, xs[i5]);
                    ribbonPath.maxX = Math.max(ribbonPath.maxX, xs[i5]);
                    ribbonPath.minY = Math.min(ribbonPath.minY, ys[i5]);
                    ribbonPath.maxY = Math.max(ribbonPath.maxY, ys[i5]);
                }
                this.ribbonCache.put(tplElement, ribbonPath);
            }
            float optDouble7 = (float) overrides.optDouble("thickness", 0.3d);
            // Full band width is thickness times the rect's smaller side. Example: a 400x100 rect
            // with the default 0.3 gives 30 px.
            float min = Math.min(f3, f4) * optDouble7;
            // Width multipliers at the start and end. drawRibbonStrip interpolates between them
            // linearly along the band, so capEnd 0.5 with a 30 px bar narrows to 15 px at the end.
            float optDouble8 = (float) overrides.optDouble("capStart", 1.0d);
            float optDouble9 = (float) overrides.optDouble("capEnd", 1.0d);
            float f30 = barData.x;
            float f31 = barData.y;
            int highRowSpan = barData.rowSpan;
            // Second gradient color for the fill: fill2 when set, otherwise the fill color blended
            // through DashPrefs.blendColor with -1 at 0.35.
            int blendColor = tplElement.hasValue("fill2") ? renderContext.parseColor(tplElement.getColorKey("fill2", "accent"), "accent") : DashPrefs.blendColor(barData.rowSpan, -1, 0.35f);
            float f32 = ribbonPath.xs[0];
            float f33 = ribbonPath.ys[0];
            float f34 = ribbonPath.xs[200];
            float f35 = ribbonPath.ys[200];
            String c2 = tplElement.getRawStringOr("trackMode", "solid");
            float shadeEnd;
            // With trackMode "none" the empty part of the band is invisible, so shading stops at
            // the fill fraction instead of covering the full length.
            if (!"none".equals(c2)) {
                shadeEnd = 1.0f;
            } else {
                shadeEnd = f30;
            }
            float clamp01 = SyncUtil.clamp01((float) overrides.optDouble("shadeStrength", 1.0d));
            // Shading runs only when "shaded" is on and both the shaded length and the strength
            // are positive, which skips fully transparent passes.
            boolean z2 = overrides.optBoolean("shaded", false) && shadeEnd > 0.0f && clamp01 > 0.0f;
            double optDouble10 = overrides.optDouble("barOpacity", 1.0d);
            int save;
            // Below full opacity, every pass is drawn into one offscreen layer that is composited
            // once, so shadow, track, fill and highlights do not show through each other. The
            // layer is the ribbon's bounding box padded by the widest shadow reach (2.2
            // half-widths of the largest cap), by the shadow shift, and by 8 px. Example: width 30
            // and caps 1 give a reach of 33, shiftX 3.6 and shiftY 12.
            if (optDouble10 < 1.0d) {
                float capMax = Math.max(Math.abs(optDouble8), Math.abs(optDouble9));
                float reach = Math.abs(min) * capMax / 2.0f * 2.2f;
                float shiftX = Math.abs(min) * 0.12f;
                float shiftY = Math.abs(min) * 0.4f;
                this.layerRect.set(ribbonPath.minX - reach - shiftX - 8.0f, ribbonPath.minY - reach - shiftY - 8.0f,
                        ribbonPath.maxX + reach + shiftX + 8.0f, ribbonPath.maxY + reach + shiftY + 8.0f);
                save = canvas.saveLayerAlpha(this.layerRect, Math.round(SyncUtil.clamp01((float) optDouble10) * 255.0f));
            } else {
                // -1 marks that no layer was saved, so the restore further down is skipped.
                save = -1;
            }
            this.scratchPath.reset();
            // The shadow is the barInsets bands drawn shifted right by 0.12 and down by 0.4 of the
            // band width; the canvas is restored before the track so only the shadow moves.
            if (z2) {
                canvas.save();
                canvas.translate(min * 0.12f, min * 0.4f);
                for (float[] fArr9 : barInsets) {
                    setSolidPaint(1.0d, withAlpha(0, Math.round(fArr9[1] * 255.0f * clamp01)));
                    drawRibbonStrip(canvas, ribbonPath, 0.0f, shadeEnd, -fArr9[0], fArr9[0], min, optDouble8, optDouble9);
                }
                canvas.restore();
            }
            // The track covers the whole length and width (-1..1). Gradient slot 1 is used here
            // and slot 0 for the fill, so both shaders are cached per element without replacing
            // each other.
            if (!"none".equals(c2)) {
                double optDouble11 = overrides.optDouble("trackOpacity", 1.0d);
                int parseColor = renderContext.parseColor(tplElement.hasValue("trackColor") ? tplElement.getColorKey("trackColor", "tileBg") : "tileBg", "tileBg");
                if ("gradient".equals(c2)) {
                    setShaderPaint(makeGradient(tplElement, 1, f32, f33, f34, f35, parseColor, tplElement.hasValue("trackColor2") ? renderContext.parseColor(tplElement.getColorKey("trackColor2", "tileBg"), "tileBg") : parseColor), optDouble11);
                } else {
                    setSolidPaint(optDouble11, parseColor);
                }
                drawRibbonStrip(canvas, ribbonPath, 0.0f, 1.0f, -1.0f, 1.0f, min, optDouble8, optDouble9);
            }
            // Nothing is filled at a zero fraction; the fill gradient runs from the first to the
            // last sample point.
            if (f30 > 0.0f) {
                double optDouble12 = overrides.optDouble("fillOpacity", 1.0d);
                Shader makeGradient = makeGradient(tplElement, 0, f32, f33, f34, f35, highRowSpan, blendColor);
                if ("ticks".equals(tplElement.getRawStringOr("fillStyle", "solid"))) {
                    // Tick spacing is at least 0.005 of the length, and each tick is tickWidth
                    // times the spacing but at most 97% of it, so a gap always remains. Example:
                    // spacing 0.05 and width 0.6 give 0.03-wide ticks; with fill 0.42 the ticks
                    // start at 0, 0.05 … 0.40, nine in all, and the last is cut at 0.42.
                    float max2 = Math.max(0.005f, (float) overrides.optDouble("tickGap", 0.05d));
                    float min2 = Math.min(0.97f * max2, ((float) overrides.optDouble("tickWidth", 0.6d)) * max2);
                    float f36 = 0.0f;
                    // The 2000-iteration cap bounds the loop when spacing is tiny. Ticks starting
                    // at or beyond the red fraction use the solid columnSpan color.
                    for (int i10 = 0; f36 < f30 - 1.0E-6f && i10 < 2000; i10++) {
                        float min3 = Math.min(Math.min(f36 + min2, f30), 1.0f);
                        if (f36 >= f31) {
                            setSolidPaint(optDouble12, barData.columnSpan);
                        } else {
                            setShaderPaint(makeGradient, optDouble12);
                        }
                        drawRibbonStrip(canvas, ribbonPath, f36, min3, -1.0f, 1.0f, min, optDouble8, optDouble9);
                        f36 += max2;
                    }
                } else {
                    // The gradient fill stops at whichever comes first, the value or the red
                    // threshold; the span between the threshold and the value is then drawn in
                    // solid columnSpan.
                    setShaderPaint(makeGradient, optDouble12);
                    drawRibbonStrip(canvas, ribbonPath, 0.0f, Math.min(f30, f31), -1.0f, 1.0f, min, optDouble8, optDouble9);
                    if (f30 > f31) {
                        setSolidPaint(optDouble12, barData.columnSpan);
                        drawRibbonStrip(canvas, ribbonPath, f31, f30, -1.0f, 1.0f, min, optDouble8, optDouble9);
                    }
                }
            }
            // White and black bands are drawn over track and fill to give the band a rounded look,
            // limited to the same shaded length as the shadow.
            if (z2) {
                for (float[] fArr10 : rightArcPoints) {
                    setSolidPaint(1.0d, withAlpha(16777215, Math.round(fArr10[2] * 255.0f * clamp01)));
                    drawRibbonStrip(canvas, ribbonPath, 0.0f, shadeEnd, fArr10[0], fArr10[1], min, optDouble8, optDouble9);
                }
                for (float[] fArr11 : leftArcPoints) {
                    setSolidPaint(1.0d, withAlpha(0, Math.round(fArr11[2] * 255.0f * clamp01)));
                    drawRibbonStrip(canvas, ribbonPath, 0.0f, shadeEnd, fArr11[0], fArr11[1], min, optDouble8, optDouble9);
                }
            }
            // Clearing the shader stops the gradient from leaking into the scale and text drawn
            // next; the layer is composited before those are drawn, so labels keep full opacity.
            this.paint.setShader(null);
            if (save >= 0) {
                canvas.restoreToCount(save);
            }
            if (overrides.optBoolean("scaleOn", true)) {
                int parseColor2 = renderContext.parseColor(tplElement.getColorKey("scaleColor", "tileLbl"), "tileLbl");
                // The sign selects which side of the band the scale goes on, and 0 is treated as
                // the default side -1.
                float optDouble13 = (float) overrides.optDouble("scaleSide", -1.0d);
                if (optDouble13 == 0.0f) {
                    optDouble13 = -1.0f;
                }
                float f37 = ((float) overrides.optDouble("scaleSize", 0.7d)) * min;
                boolean optBoolean = overrides.optBoolean("scaleTicks", true);
                float f38 = ((float) overrides.optDouble("scaleTickLen", 0.3d)) * min;
                float max3 = Math.max(0.5f, ((float) overrides.optDouble("scaleTickWidth", 0.1d)) * min);
                // Labels sit 0.6 label sizes beyond the band edge, plus the tick length when ticks
                // are drawn, so text clears the ticks.
                float f39 = f37 * 0.6f;
                if (optBoolean) {
                    f39 += f38;
                }
                // Ordering min and max lets a reversed range still step upward. The first label is
                // the first multiple of the step at or above the low end; with step 500 and low
                // 150, it is 500.
                double lowValue = Math.min(barData.minValue, barData.maxValue);
                double highValue = Math.max(barData.minValue, barData.maxValue);
                double niceStep = SyncUtil.niceStep(highValue - lowValue);
                double ceil = Math.ceil(lowValue / niceStep) * niceStep;
                // The 1e-6 tolerance keeps the top label when accumulated float error overshoots
                // slightly, and the 400-step guard bounds the loop if niceStep returns a tiny
                // step.
                for (int guard = 0; ceil <= 1.0E-6d + highValue && guard < 400; ceil += niceStep, guard++) {
                    float normalize = barData.normalize(ceil);
                    float[] a = ribbonPath.sampleAt(normalize);
                    float f42 = a[0];
                    float f43 = a[1];
                    // (-dirY, dirX) is the perpendicular of the sampled direction, and the offsets
                    // for ticks and labels are measured along it.
                    float f44 = -a[3];
                    float f45 = a[2];
                    // Local half-width at this position, interpolated between the two caps in the
                    // same way drawRibbonStrip does, so ticks start exactly at the band edge.
                    float f46 = ((optDouble9 - optDouble8) * normalize + optDouble8) * min / 2.0f;
                    if (optBoolean) {
                        this.paint.setShader(null);
                        this.paint.setStyle(Paint.Style.STROKE);
                        this.paint.setStrokeCap(Paint.Cap.BUTT);
                        this.paint.setStrokeWidth(max3);
                        this.paint.setColor(parseColor2);
                        float tickEnd = f46 + f38;
                        canvas.drawLine(f44 * f46 * optDouble13 + f42, f45 * f46 * optDouble13 + f43,
                                f44 * tickEnd * optDouble13 + f42, tickEnd * f45 * optDouble13 + f43, this.paint);
                    }
                    float labelOffset = f46 + f39;
                    drawText(canvas, GaugeReading.formatNumber(ceil), f44 * labelOffset * optDouble13 + f42, f45 * labelOffset * optDouble13 + f43, f37, parseColor2, Paint.Align.CENTER, true, 1);
                }
            }
            // Value text and unit go just past the band's end, 0.9 widths along its final
            // direction; the display label goes the same distance before the start, along the
            // reversed starting direction.
            if (overrides.optBoolean("showValue", true)) {
                float optDouble14 = tplElement.hasValue("valueSize") ? ((float) overrides.optDouble("valueSize", 0.0d)) * min : min * 0.9f;
                float f47 = 0.9f * min;
                float f48 = ribbonPath.dirX[200] * f47;
                float f49 = ribbonPath.dirY[200] * f47;
                float f50 = ribbonPath.dirX[0] * f47;
                float f51 = ribbonPath.dirY[0] * f47;
                String trim = (barData.axis.text + " " + barData.axis.unit).trim();
                drawText(canvas, trim, f34 + f48 + (((float) overrides.optDouble("valueX", 0.0d)) * f3), f35 + f49 + (((float) overrides.optDouble("valueY", 0.0d)) * f4), optDouble14, barData.valueColor, Paint.Align.CENTER, true, 1);
                if (!barData.unit.isEmpty()) {
                    drawText(canvas, barData.unit, f32 - f50, f33 - f51, optDouble14 * 0.8f, barData.labelColor, Paint.Align.CENTER, true, 1);
                    return;
                }
                return;
            }
            return;
        }
        // Anything other than "ribbon" or "segArc" falls through to straight segments.
        if (!"segArc".equals(string)) {
            if ("vertical".equals(tplElement.getRawStringOr("orientation", "horizontal"))) {
                drawVerticalBar(canvas, tplElement, renderContext);
                return;
            }
            float f52 = rect[0] * this.designWidth;
            float f53 = rect[1] * this.designHeight;
            float f54 = rect[2] * this.designWidth;
            float f55 = rect[3] * this.designHeight;
            ValueRange barData2 = buildBarData(tplElement, renderContext);
            // Horizontal layout: the track length reserves 24% of the width plus 27.5 px on the
            // right for the value text; min3 is the tick band height and min4 the segment height,
            // leaving at least 11 px. Example 400x100: track 276.5, tick band 27.5, segment height
            // min(44, 61.5) = 44, segments start 33 px below the top.
            float f56 = f54 - (0.24f * f54) - 27.5f;
            float f57 = f55 * 0.28f;
            float min3 = Math.min(27.5f, f57);
            float min4 = Math.min(44.0f, f55 - min3 - 11.0f);
            float f60 = 5.5f + min3;
            String readLabel = readLabel(tplElement, "labelStart");
            String readLabel2 = readLabel(tplElement, "labelEnd");
            // Custom start or end labels replace the numeric tick labels entirely.
            boolean z3 = readLabel != null || readLabel2 != null;
            if (overrides.optBoolean("scaleOn", true)) {
                float f61 = ((float) overrides.optDouble("scaleX", 0.0d)) * f54;
                float f62 = ((float) overrides.optDouble("scaleY", 0.0d)) * f55;
                float optDouble15 = tplElement.hasValue("scaleSize") ? ((float) overrides.optDouble("scaleSize", 0.0d)) * f55 : min3;
                if (tplElement.hasValue("scaleTickLen")) {
                    // Reassigning min3 here comes after f60 was fixed, so it moves only ticks and
                    // labels, not the segments.
                    min3 = ((float) overrides.optDouble("scaleTickLen", 0.0d)) * f55;
                }
                float optDouble17 = tplElement.hasValue("scaleTickWidth") ? ((float) overrides.optDouble("scaleTickWidth", 1.0d)) * 2.75f : 2.75f;
                int parseColor3 = tplElement.hasValue("scaleColor") ? renderContext.parseColor(tplElement.getColorKey("scaleColor", "tileLbl"), "tileLbl") : barData2.labelColor;
                double niceStep2 = SyncUtil.niceStep(barData2.maxValue - barData2.minValue);
                // Minor ticks fall every half step. A tick counts as major when it lies within 1%
                // of a minor step of a whole multiple of the full step. Minor ticks are drawn at
                // 40% alpha and 60% height.
                double d2 = niceStep2 / 2.0d;
                double ceil2 = Math.ceil(barData2.minValue / d2) * d2;
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setShader(null);
                for (int guard = 0; ceil2 <= barData2.maxValue + 1.0E-9d && guard < 400; ceil2 += d2, guard++) {
                    float normalize2 = barData2.normalize(ceil2) * f56;
                    boolean z4 = Math.abs((Math.round(ceil2 / niceStep2) * niceStep2) - ceil2) < 0.01d * d2;
                    int i12 = barData2.valueColor;
                    if (!z4) {
                        i12 = withAlpha(i12, 102);
                    }
                    this.paint.setColor(i12);
                    float tickX = f52 + normalize2;
                    float tickLeft = tickX + f61;
                    float tickTop = f53 + f62;
                    canvas.drawRect(tickLeft, tickTop, tickLeft + optDouble17, (z4 ? min3 : min3 * 0.6f) + tickTop, this.paint);
                    if (z4 && !z3) {
                        drawText(canvas, GaugeReading.formatNumber(ceil2), 5.5f + tickX + f61, f53 + min3 + f62, optDouble15, parseColor3, Paint.Align.LEFT, true, 0);
                    }
                }
                if (readLabel != null) {
                    drawText(canvas, readLabel, 5.5f + f52 + f61, f53 + min3 + f62, optDouble15, parseColor3, Paint.Align.LEFT, true, 0);
                }
                if (readLabel2 != null) {
                    drawText(canvas, readLabel2, f52 + f56 + f61, f53 + min3 + f62, optDouble15, parseColor3, Paint.Align.RIGHT, true, 0);
                }
            }
            // Segment count is at least 4, gaps are segGap times 2.75 px, and the remaining length
            // is shared equally. Example: 48 segments with a 2.75 px gap on a 276.5 px track give
            // (276.5 − 129.25) / 48 ≈ 3.07 px each; if that is not positive, no segment is drawn.
            int max4 = Math.max(4, (int) Math.round(overrides.optDouble("segCount", 48.0d)));
            float f65 = ((float) overrides.optDouble("segGap", 1.0d)) * 2.75f;
            float f66 = max4;
            float f67 = (f56 - ((max4 - 1) * f65)) / f66;
            boolean optBoolean2 = overrides.optBoolean("bar3d", false);
            boolean optBoolean3 = overrides.optBoolean("stepped", false);
            // 3D depth is a fraction of the segment height with a floor of 1 px, and is zero when
            // bar3d is off.
            float optDouble19 = optBoolean2 ? Math.max(1.0f, ((float) overrides.optDouble("depth3d", 0.45d)) * min4) : 0.0f;
            for (int i13 = 0; f67 > 0.0f && i13 < max4; i13++) {
                float index = i13;
                float next = index + 1.0f;
                float f68 = next / f66;
                // Segment i covers fractions up to (i+1)/n and is lit only when that upper end is
                // within the value fraction, so a partly covered segment stays unlit.
                boolean z5 = f68 <= barData2.x;
                float f69 = (f67 + f65) * index + f52;
                float f70 = f53 + f60;
                float segH;
                // Stepped heights grow linearly from 28% to 100% of the full height and stay
                // bottom-aligned; with 48 segments the first is 0.295 of the height.
                if (optBoolean3) {
                    segH = (next * 0.72f / f66 + 0.28f) * min4;
                    f70 = f70 + min4 - segH;
                } else {
                    segH = min4;
                }
                drawSegment(canvas, f69, f70, f67, segH, zoneColor(barData2, f68, z5), optBoolean2, optDouble19);
            }
            // The value is right-aligned at the rect's right edge, about halfway down; the label
            // text sits below it, offset by 28% of the height.
            float f72 = f52 + f54;
            String str = barData2.axis.text;
            float optDouble20 = (((float) overrides.optDouble("valueX", 0.0d)) * f54) + f72;
            float f73 = 0.48f * f55 + f53;
            float optDouble21 = (((float) overrides.optDouble("valueY", 0.0d)) * f55) + f73;
            float optDouble22 = ((float) overrides.optDouble("valueSize", 0.5d)) * f55;
            int i14 = barData2.valueColor;
            Paint.Align align = Paint.Align.RIGHT;
            drawText(canvas, str, optDouble20, optDouble21, optDouble22, i14, align, true, 0);
            // Trimming removes the joining space when either the display label or the unit is
            // empty.
            String trim2 = (barData2.unit + " " + barData2.axis.unit).trim();
            drawText(canvas, trim2, (((float) overrides.optDouble("labelX", 0.0d)) * f54) + f72, (((float) overrides.optDouble("labelY", 0.0d)) * f55) + (f73 + f57), ((float) overrides.optDouble("labelSize", 0.2d)) * f55, barData2.labelColor, align, false, 0);
            return;
        }
        float f74 = rect[0] * this.designWidth;
        float f75 = rect[1] * this.designHeight;
        float f76 = rect[2] * this.designWidth;
        float f77 = rect[3] * this.designHeight;
        ValueRange barData3 = buildBarData(tplElement, renderContext);
        float f78 = f74 + (f76 / 2.0f);
        float f79 = f75 + (f77 / 2.0f);
        float min5 = Math.min(f76, f77);
        // Arc span is clamped to 30..340 degrees and centered on arcCenter. Canvas angles run
        // clockwise from the +x axis with y downward, so the default 270 points straight up; the
        // default span then starts at 160 degrees and sweeps 220.
        float max5 = Math.max(30.0f, Math.min(340.0f, (float) overrides.optDouble("arcSpan", 220.0d)));
        float optDouble23 = ((float) overrides.optDouble("arcCenter", 270.0d)) - (max5 / 2.0f);
        // Outer radius is 46% of the smaller side, and inner radius is outer minus arcThick times
        // the side, at least 1. The stroke runs along the middle radius with width outer − inner,
        // so it fills the ring exactly. Example: a 200 px side gives outer 92, inner 60, mid 76,
        // stroke 32.
        float f80 = 0.46f * min5;
        float max6 = Math.max(1.0f, f80 - (((float) overrides.optDouble("arcThick", 0.16d)) * min5));
        int max7 = Math.max(4, (int) Math.round(overrides.optDouble("segCount", 40.0d)));
        float optDouble24 = (float) overrides.optDouble("segGap", 0.6d);
        float f81 = max7;
        float f82 = max5 / f81;
        float f83 = (f80 + max6) / 2.0f;
        this.arcRect.set(f78 - f83, f79 - f83, f78 + f83, f79 + f83);
        this.paint.setStyle(Paint.Style.STROKE);
        float f84 = f80 - max6;
        this.paint.setStrokeWidth(f84);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.paint.setShader(null);
        // Each segment gets span/n degrees minus the gap (at least 0.1) and starts half a gap in,
        // which splits gaps evenly between neighbors.
        for (int i15 = 0; i15 < max7; i15++) {
            float f85 = (i15 + 1.0f) / f81;
            boolean z6 = f85 <= barData3.x;
            float f86 = (optDouble23 + (i15 * f82)) + (optDouble24 / 2.0f);
            float max8 = Math.max(0.1f, f82 - optDouble24);
            this.paint.setColor(zoneColor(barData3, f85, z6));
            // An inner radius at or beyond the outer one leaves no ring width, so no arcs are
            // drawn.
            if (f84 > 0.0f) {
                canvas.drawArc(this.arcRect, f86, max8, false, this.paint);
            }
        }
        this.paint.setStyle(Paint.Style.FILL);
        String readLabel3 = readLabel(tplElement, "labelStart");
        String readLabel4 = readLabel(tplElement, "labelEnd");
        boolean z7 = readLabel3 != null || readLabel4 != null;
        if (overrides.optBoolean("scaleOn", true)) {
            float optDouble25 = tplElement.hasValue("scaleSize") ? ((float) overrides.optDouble("scaleSize", 0.0d)) * min5 : Math.min(33.0f, f77 * 0.06f);
            int parseColor4 = tplElement.hasValue("scaleColor") ? renderContext.parseColor(tplElement.getColorKey("scaleColor", "tileLbl"), "tileLbl") : barData3.labelColor;
            // Scale labels sit on a circle just outside the ring, 0.9 label sizes beyond the outer
            // radius, at the angle matching each value's normalized position.
            float f87 = f80 + (0.9f * optDouble25);
            double niceStep3 = SyncUtil.niceStep(barData3.maxValue - barData3.minValue);
            double ceil3 = Math.ceil(barData3.minValue / niceStep3) * niceStep3;
            if (!z7) {
                for (int guard = 0; ceil3 <= barData3.maxValue + 1.0E-9d && guard < 400; ceil3 += niceStep3, guard++) {
                    double radians = Math.toRadians(barData3.normalize(ceil3) * max5 + optDouble23);
                    drawText(canvas, GaugeReading.formatNumber(ceil3), f78 + (((float) Math.cos(radians)) * f87), f79 + (f87 * ((float) Math.sin(radians))), optDouble25, parseColor4, Paint.Align.CENTER, true, 1);
                }
            }
            // Custom start and end labels are placed at the two ends of the arc instead of at
            // value positions.
            if (readLabel3 != null) {
                double radians2 = Math.toRadians(optDouble23);
                drawText(canvas, readLabel3, f78 + (((float) Math.cos(radians2)) * f87), f79 + (f87 * ((float) Math.sin(radians2))), optDouble25, parseColor4, Paint.Align.CENTER, true, 1);
            }
            if (readLabel4 != null) {
                double radians3 = Math.toRadians(optDouble23 + max5);
                drawText(canvas, readLabel4, f78 + (((float) Math.cos(radians3)) * f87), f79 + (f87 * ((float) Math.sin(radians3))), optDouble25, parseColor4, Paint.Align.CENTER, true, 1);
            }
        }
        if (overrides.optBoolean("showValue", true)) {
            float optDouble26 = tplElement.hasValue("valueSize") ? ((float) overrides.optDouble("valueSize", 0.0d)) * f77 : Math.min(0.3f * f77, 82.5f);
            drawText(canvas, barData3.axis.text, f78 + (((float) overrides.optDouble("valueX", 0.0d)) * f76), f79 + (((float) overrides.optDouble("valueY", 0.0d)) * f77), optDouble26, barData3.valueColor, Paint.Align.CENTER, true, 1);
        }
        if (barData3.unit.isEmpty()) {
            return;
        }
        // The label is drawn only when the display label is non-empty, centered 24% of the height
        // below the center.
        float optDouble27 = tplElement.hasValue("labelSize") ? ((float) overrides.optDouble("labelSize", 0.0d)) * f77 : Math.min(35.75f, f77 * 0.08f);
        float f90 = 0.24f * f77;
        drawText(canvas, barData3.unit, f78 + (((float) overrides.optDouble("labelX", 0.0d)) * f76), f79 + f90 + (((float) overrides.optDouble("labelY", 0.0d)) * f77), optDouble27, barData3.labelColor, Paint.Align.CENTER, true, 0);
    }

    /**
     * Fills the shared barData from the element's readout. It resolves colors, the value fraction
     * x, the min/max range and the red threshold fraction y. A threshold above the axis minimum
     * maps to (red − min)/(max − min), clamped by clamp01; with none, y is 1.01, which no segment
     * fraction reaches, so nothing turns red. Example: min 0, max 8000, red 6500 give y = 0.8125.
     */
    public final ValueRange buildBarData(TplElement el, Dashboard renderContext) {
        GaugeReading createReadout = renderContext.createReadout(el);
        ValueRange data = this.barData;
        data.axis = createReadout;
        data.title = renderContext.resolveValue(el);
        data.unit = renderContext.displayLabel(el);
        String b = el.getColorKey("value", "tileVal");
        JSONObject overrides = el.json;
        data.valueColor = renderContext.parseColor(b, "tileVal");
        data.labelColor = renderContext.parseColor(el.getColorKey("labelColor", "tileLbl"), "tileLbl");
        data.rowSpan = renderContext.parseColor(el.getColorKey("fill", "accent"), "accent");
        data.columnSpan = renderContext.parseColor(el.getColorKey("redColor", "danger"), "danger");
        data.depth = DashPrefs.blendColor(renderContext.parseColor("tileBg", "tileBg"), -1, 0.035f);
        // A NaN readout fraction counts as an empty bar rather than propagating NaN into segment
        // tests.
        data.x = Float.isNaN(data.axis.fraction) ? 0.0f : data.axis.fraction;
        data.minValue = renderContext.readDouble(data.axis.min, data.title);
        data.maxValue = renderContext.readDouble(data.axis.max, data.title);
        // The element's own "red" applies only when the resolved value key is null or equals the
        // element's channel; otherwise, when a key exists, element 5 of GaugeRanges.lookup for
        // that key is used.
        double optDouble = (data.title == null || data.title.equals(el.channel)) ? overrides.optDouble("red", Double.NaN) : Double.NaN;
        if (Double.isNaN(optDouble) && data.title != null) {
            optDouble = GaugeRanges.lookup(data.title)[5];
        }
        double d = data.axis.max - data.axis.min;
        data.y = (!Double.isNaN(optDouble) && optDouble > data.axis.min) ? SyncUtil.clamp01((float) ((optDouble - data.axis.min) / (d == 0.0d ? 1.0d : d))) : 1.01f;
        // With a numeric value and a non-empty range, x and y are recomputed through normalize on
        // the converted min/max, so they match the same units as the scale labels.
        if (!Double.isNaN(data.axis.numericValue) && data.maxValue != data.minValue) {
            data.x = data.normalize(data.axis.numericValue);
            if (!Double.isNaN(optDouble) && optDouble > data.axis.min) {
                data.y = data.normalize(renderContext.readDouble(optDouble, data.title));
            }
        }
        ValueRange data2 = data;
        // Zone colors and their boundaries are read only in "zones" mode; otherwise zoneColor
        // ignores the stale scale, offset and color fields.
        boolean equals = "zones".equals(el.getRawStringOr("zoneMode", "off"));
        data2.enabled = equals;
        if (equals) {
            data2.scale = (float) overrides.optDouble("zoneMidAt", 0.6d);
            data2.offset = (float) overrides.optDouble("zoneHighAt", 0.82d);
            data2.first = renderContext.parseColor(el.getColorKey("zoneLow", "accent"), "accent");
            data2.second = renderContext.parseColor(el.getColorKey("zoneMid", "warn"), "warn");
            data2.third = renderContext.parseColor(el.getColorKey("zoneHigh", "danger"), "danger");
        }
        return data2;
    }

    /**
     * Vertical segmented bar. Segments stack upward from botEdge, the bottom 15% of the height is
     * reserved for the value text, and the scale runs in a column to the right of the bar.
     */
    public final void drawVerticalBar(Canvas c, TplElement e, Dashboard ctx) {
        float left = e.rect[0] * designWidth;
        float top = e.rect[1] * designHeight;
        float bw = e.rect[2] * designWidth;
        float bh = e.rect[3] * designHeight;
        ValueRange data = buildBarData(e, ctx);
        float tickDist = bh * 0.15f;
        float topEdge = top + 8.25f;
        float botEdge = top + bh - tickDist;
        float trackLen = Math.max(1f, botEdge - topEdge);
        float barX = 0.14f * bw + left;
        // Bar starts at 14% of the width and is 42% of it wide, capped at 55 px.
        float fixedBarW = Math.min(55f, 0.42f * bw);
        JSONObject overrides = e.json;
        int segCount = Math.max(4, (int) Math.round(overrides.optDouble("segCount", 32.0d)));
        float tickW = 2.75f;
        float segGap = ((float) overrides.optDouble("segGap", 1.0d)) * 2.75f;
        float segTotal = segCount;
        // Segment height shares the track length after the gaps; a non-positive result skips the
        // segment loop.
        float segH = (trackLen - (segCount - 1) * segGap) / segTotal;
        boolean b3d = overrides.optBoolean("bar3d", false);
        boolean stepped = overrides.optBoolean("stepped", false);
        float depth3d = b3d ? Math.max(1f, ((float) overrides.optDouble("depth3d", 0.45d)) * fixedBarW) : 0f;

        int i = 0;
        while (segH > 0f && i < segCount) {
            float index = i;
            float next = index + 1f;
            float t = next / segTotal;
            boolean lit = t <= data.x;
            // Incrementing first makes segY the top of segment index: botEdge − (index+1)*segH −
            // index*gap. Example: botEdge 500, segH 10, gap 2.75 put segment 0 at 490 and segment
            // 1 at 477.25.
            i++;
            float segY = botEdge - i * segH - index * segGap;
            float segX;
            float segW;
            // Stepped widths grow from 40% to 100% of the bar width and are centered on the bar.
            if (stepped) {
                segW = (next * 0.6f / segTotal + 0.4f) * fixedBarW;
                segX = (fixedBarW - segW) / 2f + barX;
            } else {
                segX = barX;
                segW = fixedBarW;
            }
            drawSegment(c, segX, segY, segW, segH, zoneColor(data, t, lit), b3d, depth3d);
        }

        String labelStart = readLabel(e, "labelStart");
        String labelEnd = readLabel(e, "labelEnd");
        boolean customLabels = labelStart != null || labelEnd != null;
        // Scale column starts 11 px right of the bar, shifted further by the 3D depth so ticks
        // clear the side face.
        float scaleX = barX + fixedBarW + 11.0f + depth3d;
        if (overrides.optBoolean("scaleOn", true)) {
            float dx = ((float) overrides.optDouble("scaleX", 0.0d)) * bw;
            float dy = ((float) overrides.optDouble("scaleY", 0.0d)) * bh;
            float lSize = e.hasValue("scaleSize")
                    ? ((float) overrides.optDouble("scaleSize", 0.0d)) * bh
                    : Math.min(30.25f, 0.06f * bh);
            float lTlen = e.hasValue("scaleTickLen")
                    ? ((float) overrides.optDouble("scaleTickLen", 0.0d)) * bw
                    : 19.25f;
            if (e.hasValue("scaleTickWidth")) {
                tickW = 2.75f * ((float) overrides.optDouble("scaleTickWidth", 1.0d));
            }
            int lCol = e.hasValue("scaleColor")
                    ? ctx.parseColor(e.getColorKey("scaleColor", "tileLbl"), "tileLbl") : data.labelColor;

            double niceStep = SyncUtil.niceStep(data.maxValue - data.minValue);
            double minorStep = niceStep / 2.0d;
            // Ticks step by half the nice step, as in the horizontal bar; the same 1% test marks
            // major ticks, and minor ones get 40% alpha and 57% length.
            double tick = Math.ceil(data.minValue / minorStep) * minorStep;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            for (int guard = 0; tick <= data.maxValue + 1.0E-9d && guard < 400; tick += minorStep, guard++) {
                float tickY = botEdge - data.normalize(tick) * trackLen;
                boolean major = Math.abs((Math.round(tick / niceStep) * niceStep) - tick) < 0.01d * minorStep;
                int tickColor = data.valueColor;
                if (!major) {
                    tickColor = withAlpha(tickColor, 102);
                }
                paint.setColor(tickColor);
                // The default tick thickness of 2.75 is centered on the value by starting 1.375 px
                // above it.
                float rectTop = tickY - 1.375f + dy;
                float rectLeft = scaleX + dx;
                c.drawRect(rectLeft, rectTop, rectLeft + (major ? lTlen : 0.57f * lTlen), rectTop + tickW, paint);
                if (major && !customLabels) {
                    drawText(c, GaugeReading.formatNumber(tick), scaleX + 24.75f + dx, tickY + 8.25f + dy,
                            lSize, lCol, Paint.Align.LEFT, true, 0);
                }
            }

            // labelEnd is placed at the top of the track and labelStart at the bottom; text mode 2
            // hangs the end label below its anchor.
            if (labelEnd != null) {
                drawText(c, labelEnd, scaleX + 24.75f + dx, topEdge + 5.5f + dy,
                        lSize, lCol, Paint.Align.LEFT, true, 2);
            }
            if (labelStart != null) {
                drawText(c, labelStart, scaleX + 24.75f + dx, botEdge - 5.5f + dy,
                        lSize, lCol, Paint.Align.LEFT, true, 0);
            }
        }

        // Value text is centered under the bar inside the reserved bottom band, capped at 60.5 px.
        float valSize = e.hasValue("valueSize")
                ? ((float) overrides.optDouble("valueSize", 0.0d)) * bh
                : Math.min(0.7f * tickDist, 60.5f);
        drawText(c, data.axis.text,
                ((float) overrides.optDouble("valueX", 0.0d)) * bw + (fixedBarW / 2f + barX),
                ((float) overrides.optDouble("valueY", 0.0d)) * bh + (tickDist * 0.5f + botEdge),
                valSize, data.valueColor, Paint.Align.CENTER, true, 1);

        float unitSize = e.hasValue("labelSize")
                ? ((float) overrides.optDouble("labelSize", 0.0d)) * bh
                : Math.min(33.0f, 0.07f * bh);
        drawText(c, data.unit,
                ((float) overrides.optDouble("labelX", 0.0d)) * bw + (scaleX + 24.75f),
                ((float) overrides.optDouble("labelY", 0.0d)) * bh + (topEdge + 5.5f),
                unitSize, data.labelColor, Paint.Align.LEFT, true, 2);
    }

    /**
     * Empties every element-keyed cache here and in widgetCache, so shapes, wrap cutouts, ribbons,
     * gradients, images and the widget caches are rebuilt on the next draw. The Dashboard's
     * tuneStates and frame cache are not touched here.
     */
    public final void clearCaches() {
        this.wrapPathCache.clear();
        this.shapePathCache.clear();
        this.ribbonCache.clear();
        this.gradientCache.clear();
        GaugeRenderer2 fill = this.widgetCache;
        fill.shaderCache.clear();
        fill.auxCache.clear();
        fill.clipPathCache.clear();
        fill.hubCache.clear();
    }

    public final void draw(Canvas c, TplElement e, Dashboard ctx) {
        // The design size is read from the Dashboard on every draw; cached geometry keeps whatever
        // size was current when it was built.
        this.designWidth = ctx.DW;
        this.designHeight = ctx.DH;
        this.widgetCache.designWidth = ctx.DW;
        this.widgetCache.designHeight = ctx.DH;
        // Background color for drawRoundBar, derived from the tileBg color by DashPrefs.blendColor
        // with -1 at 0.052.
        this.panelColor = DashPrefs.blendColor(ctx.parseColor("tileBg", "tileBg"), -1, 0.052f);
        boolean flipH = e.json.optBoolean("flipH", false);
        boolean flipV = e.json.optBoolean("flipV", false);
        if (!flipH && !flipV) {
            drawByType(c, e, ctx);
            return;
        }
        // Mirroring is around the element's center, so the element stays in its own rect.
        float cx = (e.rect[0] + e.rect[2] / 2f) * designWidth;
        float cy = (e.rect[1] + e.rect[3] / 2f) * designHeight;
        flipScaleX = flipH ? -1f : 1f;
        flipScaleY = flipV ? -1f : 1f;
        c.save();
        c.scale(flipScaleX, flipScaleY, cx, cy);
        // The finally block restores the canvas and resets the flip factors even if drawing
        // throws, so later elements and their text are not mirrored.
        try {
            drawByType(c, e, ctx);
        } finally {
            c.restore();
            flipScaleX = 1f;
            flipScaleY = 1f;
        }
    }

    /**
     * Dispatches on the element type; types not listed draw nothing.
     */
    public final void drawByType(Canvas c, TplElement e, Dashboard ctx) {
        String type = e.type;
        JSONObject o = e.json;
        float[] ds = e.rect;
        switch (type) {
            case "navdir":
                drawNavArrow(c, e, ctx);
                return;
            case "notify":
                drawNotifyPill(c, e, ctx);
                return;
            case "bar":
                drawBarShape(c, e, ctx);
                return;
            case "tile": {
                float x = ds[0] * designWidth, y = ds[1] * designHeight,
                        w = ds[2] * designWidth, h = ds[3] * designHeight;
                float cx = x + w / 2f;

                String bgVariant = e.getColorKey("bg", "tileBg");
                // A bg variant that resolves to "none" skips the background fill, while text and
                // bevel are still drawn.
                boolean noBg = "none".equals(ctx.pickVariant(bgVariant));
                int bg = ctx.parseColor(bgVariant, "tileBg");
                int val = ctx.parseColor(e.getColorKey("value", "tileVal"), "tileVal");
                int lbl = ctx.parseColor(e.getColorKey("labelColor", "tileLbl"), "tileLbl");
                int accent = ctx.parseColor(e.getColorKey("barColor", "accent"), "accent");

                String shape = e.getRawStringOr("tileShape", "rect");
                boolean shaped = !"rect".equals(shape);
                boolean wrap = o.optBoolean("wrap", false);
                boolean bevel = o.optBoolean("bevel", false);

                Path path = null;
                // A Path is needed for non-rect shapes, wrap cutouts or bevels. shapePath is
                // scratch, so a copy is stored in the cache and reused on later frames.
                if (shaped || wrap || bevel) {
                    Path cached = (Path) shapePathCache.get(e);
                    if (cached == null) {
                        shapePath.reset();
                        float cyS = y + h / 2f;
                        switch (shape) {
                            case "chamfer": {
                                // Each corner is cut by chamfer times the smaller side; a 200x80
                                // tile with the default 0.18 loses 14.4 px per corner.
                                float cd = (float) o.optDouble("chamfer", 0.18d) * Math.min(w, h);
                                shapePath.moveTo(x + cd, y);
                                shapePath.lineTo(x + w - cd, y);
                                shapePath.lineTo(x + w, y + cd);
                                shapePath.lineTo(x + w, y + h - cd);
                                shapePath.lineTo(x + w - cd, y + h);
                                shapePath.lineTo(x + cd, y + h);
                                shapePath.lineTo(x, y + h - cd);
                                shapePath.lineTo(x, y + cd);
                                shapePath.close();
                                break;
                            }
                            case "parallelogram": {
                                // The top edge is shifted right and the bottom edge left by skew
                                // times the width, giving a slant that leans right.
                                float sk = (float) o.optDouble("skew", 0.2d) * w;
                                shapePath.moveTo(x + sk, y);
                                shapePath.lineTo(x + w, y);
                                shapePath.lineTo(x + w - sk, y + h);
                                shapePath.lineTo(x, y + h);
                                shapePath.close();
                                break;
                            }
                            case "trapezoid": {
                                // The top edge is inset by taper times the width on both sides,
                                // while the bottom keeps the full width.
                                float ta = (float) o.optDouble("taper", 0.2d) * w;
                                shapePath.moveTo(x + ta, y);
                                shapePath.lineTo(x + w - ta, y);
                                shapePath.lineTo(x + w, y + h);
                                shapePath.lineTo(x, y + h);
                                shapePath.close();
                                break;
                            }
                            case "hexH": {
                                // Flat-topped hexagon whose radius fits both the width (2r) and
                                // the height (2 × apothem). Example 200x80: r = min(200, 92.38)/2
                                // = 46.19, apothem 40.
                                float r = Math.min(w, h / hexRatio) / 2f;
                                float apothem = r * hexRatio;
                                shapePath.moveTo(cx - r / 2f, cyS - apothem);
                                shapePath.lineTo(cx + r / 2f, cyS - apothem);
                                shapePath.lineTo(cx + r, cyS);
                                shapePath.lineTo(cx + r / 2f, cyS + apothem);
                                shapePath.lineTo(cx - r / 2f, cyS + apothem);
                                shapePath.lineTo(cx - r, cyS);
                                shapePath.close();
                                break;
                            }
                            case "hexV": {
                                // Pointy-topped hexagon, the 90-degree rotation of hexH, fitted so
                                // the height is 2r and the width 2 × apothem.
                                float r = Math.min(h, w / hexRatio) / 2f;
                                float apothem = r * hexRatio;
                                shapePath.moveTo(cx, cyS - r);
                                shapePath.lineTo(cx + apothem, cyS - r / 2f);
                                shapePath.lineTo(cx + apothem, cyS + r / 2f);
                                shapePath.lineTo(cx, cyS + r);
                                shapePath.lineTo(cx - apothem, cyS + r / 2f);
                                shapePath.lineTo(cx - apothem, cyS - r / 2f);
                                shapePath.close();
                                break;
                            }
                            default:
                                // Any other shape name, including "rect" when wrap or bevel forces
                                // a path, becomes a 22 px rounded rect.
                                shapePath.addRoundRect(x, y, x + w, y + h, 22f, 22f, Path.Direction.CW);
                                break;
                        }
                        cached = new Path(shapePath);
                        shapePathCache.put(e, cached);
                    }
                    path = cached;
                }

                // Wrap cuts circular holes around gauge, dial and studioDial elements on the
                // current screen whose circle (half their smaller side plus the gap) reaches the
                // tile rect. The path is non-null here because wrap alone already built the shape
                // above.
                if (wrap) {
                    Path wrapCached = (Path) wrapPathCache.get(e);
                    if (wrapCached == null) {
                        wrapCached = new Path();
                        wrapCached.set(path);
                        ArrayList knobs = new ArrayList();
                        AspectConfig lay = ctx.currentScreen();
                        if (lay != null) {
                            float gw = ctx.DW, gh = ctx.DH;
                            float wx1 = ds[0] * gw, wy1 = ds[1] * gh;
                            float wx2 = wx1 + ds[2] * gw, wy2 = wy1 + ds[3] * gh;
                            // wrapGap is in units of 2.75 px, so the default 5 gives 13.75 px of
                            // clearance.
                            float gap0 = (float) (o.optDouble("wrapGap", 5.0d) * 2.75d);
                            for (TplElement other : (List<TplElement>) lay.items) {
                                if (other == e || other.rect == null) continue;
                                if (other.json.optBoolean("hidden", false)) continue;
                                String otherType = other.type;
                                if (!"gauge".equals(otherType) && !"dial".equals(otherType)
                                        && !"studioDial".equals(otherType)) continue;
                                float ldx = (other.rect[0] + other.rect[2] / 2f) * gw;
                                float ldy = (other.rect[1] + other.rect[3] / 2f) * gh;
                                float ld = Math.min(other.rect[2] * gw, other.rect[3] * gh) / 2f;
                                float rr = ld + gap0;
                                // Clamping the knob center into the tile rect gives the closest
                                // rect point; a squared distance below the padded radius means the
                                // circle overlaps the tile.
                                float ex = Math.max(wx1, Math.min(ldx, wx2));
                                float ey = Math.max(wy1, Math.min(ldy, wy2));
                                float edx = ldx - ex, edy = ldy - ey;
                                if (edy * edy + edx * edx < rr * rr) {
                                    knobs.add(new float[]{ldx, ldy, ld});
                                }
                            }
                        }
                        float wrapGap = (float) o.optDouble("wrapGap", 5.0d) * 2.75f;
                        for (Object knob : knobs) {
                            float[] c1 = (float[]) knob;
                            wrapPath.reset();
                            wrapPath.addCircle(c1[0], c1[1], c1[2] + wrapGap, Path.Direction.CW);
                            // Path.op with DIFFERENCE removes each knob circle from the tile
                            // outline, one hole per overlapping knob.
                            wrapCached.op(wrapPath, Path.Op.DIFFERENCE);
                        }
                        wrapPathCache.put(e, wrapCached);
                    }
                    path = wrapCached;
                }

                if (!noBg) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(bg);
                    paint.setShader(null);
                    if (path != null) {
                        c.drawPath(path, paint);
                    } else {
                        tmpRect.set(x, y, x + w, y + h);
                        c.drawRoundRect(tmpRect, 22f, 22f, paint);
                    }
                }

                // Clipping to the shape keeps only the inner half of each centered stroke, giving
                // an 8.25 px dark band with a 4.4 px border band along the edge. path is non-null
                // because bevel forced it to be built.
                if (bevel) {
                    int borderColor = ctx.parseColor(e.getColorKey("border", "edge"), "edge");
                    int shadowColor = DashPrefs.blendColor(ctx.parseColor("tileBg", "tileBg"), -16777216, 0.78f);
                    c.save();
                    c.clipPath(path);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeJoin(Paint.Join.ROUND);
                    paint.setColor(shadowColor);
                    paint.setStrokeWidth(16.5f);
                    c.drawPath(path, paint);
                    paint.setColor(borderColor);
                    paint.setStrokeWidth(8.8f);
                    c.drawPath(path, paint);
                    c.restore();
                }

                GaugeReading tr = ctx.createReadout(e);
                String valueLabel = ctx.displayLabel(e);
                boolean show = o.optBoolean("showValue", true);
                String hA = e.getRawStringOr("hAlign", "center");
                String vA = e.getRawStringOr("vAlign", "center");
                float pad = h * 0.1f;
                // Left and right alignment keep an 8% inset from the tile edge; center uses the
                // tile's center x.
                float textX = "left".equals(hA) ? x + w * 0.08f : "right".equals(hA) ? x + w - w * 0.08f : cx;
                Paint.Align align = "left".equals(hA) ? Paint.Align.LEFT
                        : "right".equals(hA) ? Paint.Align.RIGHT : Paint.Align.CENTER;

                String v = ctx.resolveValue(e);
                boolean bar;
                // When the Dashboard has its flag set and the value key resolves, the bar choice
                // comes from the "digbar_" preference for that key. It is read once through
                // DashPrefs and memoized in the frame cache; otherwise the element's own "bar"
                // setting applies.
                if (ctx.hasFlag() && v != null) {
                    GaugePrefs settings = ctx.getFrameCache();
                    HashMap flags = settings.cache;
                    Boolean cachedFlag = (Boolean) flags.get(v);
                    if (cachedFlag == null) {
                        cachedFlag = DashPrefs.dashPrefs(settings.context).getBoolean("digbar_".concat(v), false);
                        flags.put(v, cachedFlag);
                    }
                    bar = cachedFlag;
                } else {
                    bar = o.optBoolean("bar", false);
                }

                if (bar) {
                    float frac = tr.fraction;
                    boolean vertBar = "vertical".equals(e.getRawStringOr("barOrient", ""));
                    String unitText = tr.unit;
                    // With showValue on, the bar text is "label: value unit", dropping the parts
                    // that are empty; with it off, only the display label is shown.
                    String labelText = show
                            ? (valueLabel.isEmpty() ? "" : valueLabel.concat(": ")) + tr.text
                            + (unitText.isEmpty() ? "" : " ".concat(unitText))
                            : valueLabel;
                    // barRadius is a fraction of the smaller side; without it, corners use 8.25
                    // px.
                    float radius = e.hasValue("barRadius")
                            ? Math.min(w, h) * (float) o.optDouble("barRadius", 0d) : 8.25f;

                    // The vertical bar sits at 14% of the width and spans 62% of the height,
                    // centered; its text goes to the right and shrinks to fit the space left.
                    if (vertBar) {
                        float bw2 = (float) o.optDouble("barThick", 0.16d) * w;
                        float bh2 = h * 0.62f;
                        float bx = x + w * 0.14f;
                        float by = y + h / 2f - bh2 / 2f;
                        drawRoundBar(c, bx, by, bw2, bh2, frac, true, accent, radius);
                        if (!labelText.isEmpty())
                            drawText(c, labelText, bx + bw2 + w * 0.08f, y + h / 2f,
                                    e.hasValue("valSize") ? ((float) o.optDouble("valSize", 0.0d)) * h
                                            : fitTextSize(labelText, w - (bx - x) - bw2 - w * 0.10f, h * 0.22f, true),
                                    lbl, Paint.Align.LEFT, true, 1);
                    } else {
                        // The horizontal bar is 78% of the width, centered, with its top at 30% of
                        // the height; the text goes below at 72%.
                        float bh2 = (float) o.optDouble("barThick", 0.18d) * h;
                        float bw2 = w * 0.78f;
                        drawRoundBar(c, cx - bw2 / 2f, y + h * 0.3f, bw2, bh2, frac, false, accent, radius);
                        if (!labelText.isEmpty()) {
                            float ty = y + h * 0.72f;
                            float tsz = e.hasValue("valSize") ? ((float) o.optDouble("valSize", 0.0d)) * h
                                    : fitTextSize(labelText, w * 0.92f, h * 0.24f, true);
                            drawText(c, labelText, textX, ty, tsz, lbl, align, true, 0);
                        }
                    }
                } else if (show) {
                    String unit = o.optBoolean("showUnit", true) ? tr.unit : "";
                    String valueText = tr.text;
                    float maxW = w * 0.9f;
                    float vSize = e.hasValue("valSize")
                            ? ((float) o.optDouble("valSize", 0.0d)) * h
                            : Math.min(h * 0.44f, w * 0.36f);
                    // Existing comment aside: the unit is drawn at half size in the regular face,
                    // so both parts are measured separately before comparing to 90% of the width.
                    if (unit != null && !unit.isEmpty()) {
                        // Shrink so that the bold value plus the half-size unit fit the tile width.
                        paint.setTypeface(boldTypeface);
                        paint.setTextSize(vSize);
                        float valueW = paint.measureText(valueText == null ? "" : valueText);
                        paint.setTypeface(regularTypeface);
                        paint.setTextSize(vSize * 0.5f);
                        float total = paint.measureText(" ".concat(unit)) + valueW;
                        if (total > maxW && total > 0f) {
                            // Scales the size by maxW/total but never below min(24.75, vSize).
                            // Example: vSize 60, total 300, maxW 200 give 40.
                            vSize = Math.max(maxW * vSize / total, Math.min(24.75f, vSize));
                        }
                    } else {
                        vSize = fitTextSize(valueText, maxW, vSize, true);
                    }
                    float lblSize = e.hasValue("labSize")
                            ? ((float) o.optDouble("labSize", 0.0d)) * h
                            : Math.min(h * 0.17f, 35.75f);
                    float gap = vSize * 0.2f;
                    // Block height used for vertical alignment: the value line, plus a 20% gap and
                    // the label line when a label exists.
                    float block = vSize + (valueLabel.isEmpty() ? 0f : gap + lblSize);
                    float sTop = "top".equals(vA) ? y + pad
                            : "bottom".equals(vA) ? y + h - pad - block : y + h / 2f - block / 2f;

                    drawTextWithUnit(c, tr.text, unit, textX, sTop + vSize / 2f, vSize, val, align);

                    if (!valueLabel.isEmpty()) {
                        drawText(c, valueLabel, textX, sTop + vSize + gap + lblSize / 2f, lblSize, lbl, align, true, 1);
                    }
                } else if (!valueLabel.isEmpty()) {
                    float labSize = e.hasValue("labSize")
                            ? ((float) o.optDouble("labSize", 0.0d)) * h
                            : fitTextSize(valueLabel, w * 0.9f, h * 0.5f, true);
                    float ty = "top".equals(vA) ? y + pad + labSize / 2f
                            : "bottom".equals(vA) ? y + h - pad - labSize / 2f : y + h / 2f;
                    drawText(c, valueLabel, textX, ty, labSize, lbl, align, true, 1);
                }
                return;
            }
            case "gauge":
                widgetCache.drawGauge(c, e, ctx);
                return;
            case "dial":
                widgetCache.drawDialFace(c, e, ctx);
                return;
            case "readout": {
                float x = ds[0] * designWidth, y = ds[1] * designHeight,
                        w = ds[2] * designWidth, h = ds[3] * designHeight;
                float cy = y + h / 2f;
                GaugeReading tr = ctx.createReadout(e);

                int color = ctx.parseColor(e.getColorKey("color", "tileVal"), "tileVal");
                int lbl = ctx.parseColor(e.getColorKey("labelColor", "tileLbl"), "tileLbl");

                // Readout color follows the readout level: 1 uses warn, 2 or more uses danger,
                // anything else keeps the configured color.
                int bCol = tr.level == 1 ? ctx.parseColor("warn", "warn")
                        : (tr.level >= 2 ? ctx.parseColor("danger", "danger") : color);

                String align = e.getRawStringOr("align", "center");
                Paint.Align a = "left".equals(align) ? Paint.Align.LEFT
                        : "right".equals(align) ? Paint.Align.RIGHT : Paint.Align.CENTER;
                x = "left".equals(align) ? x : "right".equals(align) ? x + w : x + w / 2f;

                // Sizes are fractions of the design height. The labelSize default is 45% of the
                // value size expressed as a fraction, so multiplying back gives vSize × 0.45.
                float vSize = (float) o.optDouble("size", 0.1d) * designHeight;
                float lSize = (float) o.optDouble("labelSize", (vSize * 0.45d) / designHeight) * designHeight;
                String unit = o.optBoolean("showUnit", true) ? tr.unit : "";
                boolean showL = o.optBoolean("showLabel", true);
                String label = ctx.displayLabel(e);
                boolean hasL = showL && !label.isEmpty();
                float gap = vSize * 0.16f;
                float block = vSize + (hasL ? gap + lSize : 0f);
                // The value line and the optional label are stacked as one block centered on the
                // element's middle.
                float sTop = cy - block / 2f;
                drawTextWithUnit(c, tr.text, unit, x, sTop + vSize / 2f, vSize, bCol, a);
                if (hasL) {
                    drawText(c, label, x, sTop + vSize + gap + lSize / 2f, lSize, lbl, a, true, 1);
                }
                return;
            }
            case "lamp": {
                float x = ds[0] * designWidth, y = ds[1] * designHeight,
                        w = ds[2] * designWidth, h = ds[3] * designHeight;
                float cx = x + w / 2f, cy = y + h / 2f;
                int accent = ctx.parseColor(e.getColorKey("accent", "accent"), "accent");
                double val = ctx.readNumber(ctx.resolveValue(e));
                double threshold = o.optDouble("threshold", Double.NaN);
                // A lamp is active only when a threshold is set and the value is numeric; "below"
                // compares with <, otherwise with >, so equal values never trigger.
                boolean active = e.hasValue("threshold") && !Double.isNaN(val) &&
                        ("below".equals(e.getRawStringOr("compare", "above"))
                                ? val < threshold
                                : val > threshold);
                String useLabel = ctx.displayLabel(e);
                // An empty display label falls back to a TuneUtil string.
                if (useLabel.isEmpty()) useLabel = TuneUtil.get(ctx.getContext(), 1106);

                tmpRect.set(x, y, x + w, y + h);
                // Pill style draws nothing while inactive. Tile style always draws, with the
                // outline at 53% of the accent via DashPrefs.withAlpha when inactive.
                if ("pill".equals(e.getRawStringOr("styleMode", "tile"))) {
                    if (active) {
                        paint.setStyle(Paint.Style.FILL);
                        paint.setColor(accent);
                        c.drawRoundRect(tmpRect, 33f, 33f, paint);
                        int tc = DashPrefs.pickByLuminance(accent, -16777216, -1);
                        drawText(c, useLabel, cx, cy, fitTextSize(useLabel, w - 16.5f, h * 0.6f, true),
                                tc, Paint.Align.CENTER, true, 1);
                    }
                } else {
                    int bg = ctx.parseColor("tileBg", "tileBg");
                    int valColor = ctx.parseColor("tileVal", "tileVal");
                    GaugeReading tr = ctx.createReadout(e);
                    String inner = Utils.newBuilderPair(useLabel, ": ").append(tr.text)
                            .append(tr.unit.isEmpty() ? "" : " " + tr.unit).toString();
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(bg);
                    c.drawRoundRect(tmpRect, 33f, 33f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(5.5f);
                    paint.setColor(active ? accent : DashPrefs.withAlpha(0.53f, accent));
                    c.drawRoundRect(tmpRect, 33f, 33f, paint);
                    drawText(c, inner, cx, cy, fitTextSize(inner, w - 16.5f, h * 0.6f, true),
                            valColor, Paint.Align.CENTER, true, 1);
                }
                break;
            }
            case "quicktune": {
                // The button rect comes from layoutRect's clamped size and is then kept within the
                // Dashboard's scroll limits by clampToBounds.
                layoutRect(e, tileRect, designWidth, designHeight);
                Dashboard.clampToBounds(tileRect, ctx.scrollLimits(ctx.drawScale), designHeight);
                float x = tileRect.left, y = tileRect.top, w = tileRect.width(), h = tileRect.height();
                Integer tunedCached = (Integer) ctx.tuneStates.get(e);
                // A cached tune state is used when present, otherwise it is computed by tuneState.
                // State 1 draws the button on; any other non-zero state draws it dimmed.
                int tune = tunedCached != null ? tunedCached : ctx.tuneState(e);
                int on = tune == 1 ? 1 : 0;
                int dim = tune != 0 && on == 0 ? 1 : 0;
                // Colors are forced fully opaque so the luminance checks and the alpha values set
                // below start from a known alpha.
                int bg = ctx.parseColor(e.getColorKey("bg", "tileBg"), "tileBg") | 0xFF000000;
                int lbl = ctx.parseColor(e.getColorKey("labelColor", "tileLbl"), "tileLbl") | 0xFF000000;
                int active = ctx.parseColor(e.getColorKey("activeColor", "active"), "active") | 0xFF000000;
                int border = ctx.parseColor(e.getColorKey("border", "tileLbl"), "tileLbl") | 0xFF000000;
                // If the label is within 0.30 luminance of the background, it is replaced by
                // whichever of the two extremes pickByLuminance chooses for that background.
                if (Math.abs(DashPrefs.colorLuminance(lbl) - DashPrefs.colorLuminance(bg)) < 0.30f)
                    lbl = DashPrefs.pickByLuminance(bg, -16777216, -1);
                // An active color too close to the background (under 0.25 apart) is replaced by
                // one of two fixed colors depending on whether the background is light.
                if (Math.abs(DashPrefs.colorLuminance(active) - DashPrefs.colorLuminance(bg)) < 0.25f)
                    active = DashPrefs.colorLuminance(bg) > 0.50f ? -16019638 : -13708166;
                float r = Math.min(w, h) * Math.max(0f, (float) o.optDouble("radius", 0.18d));
                int fillCol = on == 1 ? active : (dim == 1 ? withAlpha(bg, 136) : bg);
                int strokeCol = on == 1 ? active
                        : (dim == 1 ? withAlpha(lbl, 34) : withAlpha(border, 85));
                int onText = DashPrefs.pickByLuminance(active, -16777216, -1);
                int primCol = on == 1 ? onText
                        : (dim == 1 ? withAlpha(lbl, 102) : lbl);
                int secCol = on == 1 ? withAlpha(onText, 204)
                        : withAlpha(lbl, dim == 1 ? 64 : 85);
                // The inset of 4.125 px keeps the stroke, up to 6.6 px wide when on, inside the
                // element rect.
                tmpRect.set(x + 4.125f, y + 4.125f, x + w - 4.125f, y + h - 4.125f);
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillCol);
                c.drawRoundRect(tmpRect, r, r, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth((on == 1 ? 1.6f : 1f) * 4.125f);
                paint.setColor(strokeCol);
                c.drawRoundRect(tmpRect, r, r, paint);
                String label = e.getRawStringOr("label", "");
                if (label.isEmpty()) label = TuneUtil.get(ctx.getContext(), 1107);
                // The state word is always shown when on, even if showState is off; the name moves
                // up and shrinks to make room for it.
                boolean showSt = o.optBoolean("showState", true) || on == 1;
                float nameCy = h * (showSt ? 0.44f : 0.50f) + y;
                float nameSize = fitTextSize(label, w * 0.8f, h * (showSt ? 0.36f : 0.46f), true);
                drawText(c, label, w / 2f + x, nameCy, nameSize, primCol, Paint.Align.CENTER, true, 1);
                if (showSt) {
                    // Word selection: on, then states 4, 3 and 2, then any other value, each
                    // mapped to its own TuneUtil string.
                    String word = TuneUtil.get(ctx.getContext(),
                            on == 1 ? 1108 : (tune == 4 ? 1109 : (tune == 3 ? 1110 : (tune == 2 ? 1111 : 1112))));
                    drawText(c, word, w / 2f + x, h * 0.80f + y, Math.min(h * 0.18f, 30.25f), secCol, Paint.Align.CENTER, false, 0);
                }
                break;
            }
            case "shiftlights": {
                float x = ds[0] * designWidth, y = ds[1] * designHeight,
                        w = ds[2] * designWidth, h = ds[3] * designHeight;
                String key = e.channel != null ? e.channel : "rpm";
                // Light count is clamped to 1..5 to fit thresholdBuf; redCount counts from the
                // last light and defaults to at most 2.
                int n = Math.max(1, Math.min(5, (int) Math.round(o.optDouble("count", 4.0d))));
                int redCount = e.hasValue("redCount")
                        ? Math.max(0, Math.min(n, (int) Math.round(o.optDouble("redCount", 2.0d)))) : Math.min(2, n);
                int amber = ctx.parseColor(e.getColorKey("amber", "warn"), "warn");
                int red = ctx.parseColor(e.getColorKey("red", "danger"), "danger");
                int tile = ctx.parseColor("tileBg", "tileBg");
                int ringColor = DashPrefs.blendColor(tile, -16777216, 0.78f);
                int redRing = DashPrefs.blendColor(red, -16777216, 0.77f);
                int amberRing = DashPrefs.blendColor(amber, -16777216, 0.77f);
                int offColor = DashPrefs.blendColor(tile, -16777216, 0.42f);
                double val = ctx.readNumber(key);
                boolean horiz = "horizontal".equals(e.getRawStringOr("orientation", "vertical"));
                JSONArray thrArr = o.optJSONArray("thresholds");
                double[] thr = thresholdBuf;
                for (int i = 0; i < n; i++) {
                    // Missing thresholds continue from the previous one in steps of 250 starting
                    // at 5000; with no array and n = 4, they are 5000, 5250, 5500, 5750. A present
                    // but non-numeric entry becomes 5000 + 250i.
                    thr[i] = thrArr != null && i < thrArr.length()
                            ? thrArr.optDouble(i, 5000d + i * 250d)
                            : (i > 0 ? thr[i - 1] : 5000d) + (i > 0 ? 250 : 0);
                }
                float pitch = (horiz ? w : h) / n;
                float ledPitch = pitch / 2f;
                float crossPitch = (horiz ? h : w) / 2f;
                // Each light's radius is limited to 72% of half the step along the row and 82% of
                // half the cross size, then scaled by "size".
                float rMax = Math.min(ledPitch * 0.72f, crossPitch * 0.82f);
                float led = (float) o.optDouble("size", 1.0d) * rMax;
                for (int i = 0; i < n; i++) {
                    float cx = horiz ? x + (i + 0.5f) * pitch : x + w / 2f;
                    // Vertical rows fill from the bottom, so the first, lowest threshold is the
                    // lowest light.
                    float cy = horiz ? y + h / 2f : y + h - (i + 0.5f) * pitch;
                    boolean isRed = i >= n - redCount;
                    // A light is on at or above its threshold; a NaN reading keeps every light
                    // off.
                    boolean lit = !Double.isNaN(val) && val >= thr[i];
                    int c1 = lit ? (isRed ? red : amber) : (isRed ? redRing : amberRing);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(offColor);
                    c.drawCircle(cx, cy, led * 1.15f, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(ringColor);
                    paint.setStrokeWidth(3.3000002f);
                    c.drawCircle(cx, cy, led * 1.15f, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(c1);
                    c.drawCircle(cx, cy, led, paint);
                }
                break;
            }
            case "text": {
                float x = ds[0] * designWidth, y = ds[1] * designHeight,
                        w = ds[2] * designWidth, h = ds[3] * designHeight;
                float cy = y + h / 2f;
                float tsz = (float) o.optDouble("size", 0.07d) * designHeight;
                int tc = ctx.parseColor(e.getColorKey("color", "text"), "text");
                String a = e.getRawStringOr("align", "center");
                Paint.Align pa = "left".equals(a) ? Paint.Align.LEFT
                        : "right".equals(a) ? Paint.Align.RIGHT : Paint.Align.CENTER;
                float tx = "left".equals(a) ? x : "right".equals(a) ? x + w : x + w / 2f;
                String txt;
                // With a channel, the text is the live readout plus its unit; otherwise it is the
                // fixed "text" value. Either way it is drawn at 80% alpha.
                if (e.channel != null) {
                    GaugeReading tr = ctx.createReadout(e);
                    txt = tr.text + (tr.unit.isEmpty() ? "" : " " + tr.unit);
                } else
                    txt = e.getRawStringOr("text", "");
                drawText(c, txt, tx, cy, tsz, DashPrefs.withAlpha(0.8f, tc), pa, o.optBoolean("bold", true), 1);
                break;
            }
            case "image": {
                IdentityHashMap cache = widgetCache.auxCache;
                RectF dst = widgetCache.rect;
                Paint bp = widgetCache.paint;

                String src = e.getRawStringOr("src", null);
                if (src == null || src.isEmpty()) break;
                Object cached = cache.get(e);
                // Decoding happens once per element; a failed decode is cached as Boolean.FALSE so
                // it is not retried every frame.
                if (cached == null) {
                    Object decoded = EmbeddedImageLoader.decodeDataUri(src);
                    cached = decoded != null ? decoded : Boolean.FALSE;
                    cache.put(e, cached);
                }
                if (!(cached instanceof Bitmap)) break;
                Bitmap bm = (Bitmap) cached;
                int bw = bm.getWidth(), bh = bm.getHeight();
                if (bw <= 0 || bh <= 0) break;
                float dw2 = widgetCache.designWidth;
                float dh = widgetCache.designHeight;
                float x = ds[0] * dw2, y = ds[1] * dh, w = ds[2] * dw2, h = ds[3] * dh;
                String fit = e.getRawStringOr("fit", "contain");
                if ("stretch".equals(fit)) {
                    dst.set(x, y, x + w, y + h);
                } else {
                    // "cover" scales so the image fills the rect and overflows, "contain" so it
                    // fits inside; both center it. The clip below trims cover's overflow.
                    float s = "cover".equals(fit) ? Math.max(w / bw, h / bh) : Math.min(w / bw, h / bh);
                    float fw = bw * s, fh = bh * s;
                    dst.set(x + (w - fw) / 2f, y + (h - fh) / 2f,
                            x + (w + fw) / 2f, y + (h + fh) / 2f);
                }
                int save = c.save();
                c.clipRect(x, y, x + w, y + h);
                bp.setShader(null);
                // Opaque black paint with no shader means the bitmap is drawn with its own colors
                // at full alpha.
                bp.setColor(0xFF000000);
                bp.setFilterBitmap(true);
                c.drawBitmap(bm, null, dst, bp);
                c.restoreToCount(save);
                break;
            }
            case "cutout":
                widgetCache.drawIndicatorShape(c, e, ctx);
                break;
        }
    }

    /**
     * Text modes: 0 puts the baseline at y, 1 centers the glyphs vertically on y, and 2 puts the
     * baseline 0.72 sizes below y so text hangs under it. Empty text or a non-positive size draws
     * nothing. Alignment is reset to LEFT afterwards, since other code measures with the shared
     * paint.
     */
    public final void drawText(Canvas c, String txt, float x, float y, float sz, int col, Paint.Align a, boolean bold, int au) {
        if (txt == null || txt.isEmpty() || sz <= 0f) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(col);
        paint.setTextSize(sz);
        paint.setTypeface(bold ? boldTypeface : regularTypeface);
        paint.setTextAlign(a);
        float ty = y;
        if (au == 1) {
            paint.getFontMetrics(fontMetrics);
            // ascent is negative and descent positive, so subtracting their half-sum moves the
            // baseline down by half the glyph height.
            ty = y - (fontMetrics.ascent + fontMetrics.descent) / 2f;
        } else if (au == 2) {
            ty = y + sz * 0.72f;
        }
        // Inside a mirrored element, the text is scaled by the same factors around its anchor; the
        // two mirrorings cancel, so glyphs read normally but stay in the mirrored position.
        boolean flip = flipScaleX != 1f || flipScaleY != 1f;
        if (flip) {
            c.save();
            c.scale(flipScaleX, flipScaleY, x, y);
        }
        c.drawText(txt, x, ty, paint);
        if (flip) c.restore();
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Draws a bold value followed by a half-size regular unit, aligned as one run. Both widths are
     * measured first to find the left edge x0, then both parts are drawn left-aligned from there.
     * An empty unit falls back to a single centered drawText.
     */
    public final void drawTextWithUnit(Canvas c, String txt, String u, float x, float y, float sz, int col, Paint.Align a) {
        if (u == null || u.isEmpty()) {
            drawText(c, txt, x, y, sz, col, a, true, 1);
            return;
        }
        float uSz = sz * 0.5f;
        paint.setTypeface(boldTypeface);
        paint.setTextSize(sz);
        float vn = paint.measureText(txt);
        paint.setTypeface(regularTypeface);
        paint.setTextSize(uSz);
        float tw = paint.measureText(" ".concat(u)) + vn;
        float x0 = a == Paint.Align.CENTER ? x - tw / 2f : a == Paint.Align.RIGHT ? x - tw : x;
        float savedX = flipScaleX;
        float savedY = flipScaleY;
        boolean flip = savedX != 1f || savedY != 1f;
        if (flip) {
            // Mirror once around the anchor so both parts keep their relative order.
            c.save();
            c.scale(savedX, savedY, x, y);
            // Zeroing the flip factors stops the inner drawText calls from mirroring each part
            // again; the finally block restores them.
            flipScaleX = 1f;
            flipScaleY = 1f;
        }
        try {
            drawText(c, txt, x0, y, sz, col, Paint.Align.LEFT, true, 1);
            drawText(c, " ".concat(u), x0 + vn, y, uSz, col, Paint.Align.LEFT, false, 1);
        } finally {
            if (flip) {
                c.restore();
                flipScaleX = savedX;
                flipScaleY = savedY;
            }
        }
    }

    /**
     * Draws the full-size background in panelColor, then the fill proportional to frac: upward
     * from the bottom when vertical, rightward otherwise. NaN or non-positive fractions show only
     * the background, and values above 1 are clamped.
     */
    public final void drawRoundBar(Canvas c, float x, float y, float w, float h, float frac, boolean vertical, int fill, float r) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(panelColor);
        float h1;
        tmpRect.set(x, y, x + w, y + h);
        c.drawRoundRect(tmpRect, r, r, paint);
        if (Float.isNaN(frac) || frac <= 0f) return;
        if (frac > 1f) frac = 1f;
        paint.setColor(fill);
        if (vertical) {
            h1 = Utils.lerpFloat(1f, frac, h, y);
            tmpRect.set(x, h1, x + w, y + h);
        } else {
            tmpRect.set(x, y, x + w * frac, y + h);
        }
        c.drawRoundRect(tmpRect, r, r, paint);
    }

    /**
     * Returns sz when the text fits maxW. Otherwise it scales down proportionally but never below
     * min(24.75, sz), so very long text can still overflow. Example: 300 px wide at 40 and maxW
     * 200 give 26.67; with maxW 100 the floor 24.75 applies.
     */
    public final float fitTextSize(String s, float maxW, float sz, boolean bold) {
        paint.setTypeface(bold ? boldTypeface : regularTypeface);
        paint.setTextSize(sz);
        float w = paint.measureText(s);
        if (w > maxW && w > 0f) sz = Math.max(maxW * sz / w, Math.min(24.75f, sz));
        return sz;
    }

    /**
     * Each element keeps six cache slots, three per gradient slot: the shader, c0 and c1. The
     * shader is reused while both colors match; endpoints are not compared, so moved endpoints
     * keep the old shader until the colors change or clearCaches runs.
     */
    public final Shader makeGradient(TplElement e, int slot, float x0, float y0, float x1, float y1, int c0, int c1) {
        IdentityHashMap cache = gradientCache;
        Object[] s = (Object[]) cache.get(e);
        if (s == null) {
            s = new Object[6];
            cache.put(e, s);
        }
        int i0 = slot * 3;
        if (s[i0] != null && ((Integer) s[i0 + 1]) == c0 && ((Integer) s[i0 + 2]) == c1)
            return (Shader) s[i0];
        Shader sh = new LinearGradient(x0, y0, x1, y1, c0, c1, Shader.TileMode.CLAMP);
        s[i0] = sh;
        s[i0 + 1] = c0;
        s[i0 + 2] = c1;
        return sh;
    }

    /**
     * Opaque black base color lets the shader's colors through unchanged, while setAlpha applies
     * the opacity to the whole fill.
     */
    public final void setShaderPaint(Shader shader, double opacity) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        paint.setShader(shader);
        paint.setAlpha(Math.round(SyncUtil.clamp01((float) opacity) * 255f));
    }

    /**
     * Opacity below 1 scales the color's own alpha; at 1 or above the color is used as given,
     * including its alpha.
     */
    public final void setSolidPaint(double opacity, int rgb) {
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(rgb);
        if (opacity < 1.0d) {
            paint.setAlpha(Math.round(SyncUtil.clamp01((float) opacity) * ((rgb >>> 24) & 255)));
        }
    }

    /**
     * Fills the band between across-offsets f3 and f4 (in half-widths) for the length fractions
     * f..f2, using width f5 and caps f6 to f7. Samples are the exact start, every whole sample
     * index strictly inside, and the exact end. The outline runs forward along the f4 edge and
     * back along the f3 edge. Empty or reversed ranges draw nothing.
     */
    public final void drawRibbonStrip(Canvas canvas, RibbonPath ribbon, float f, float f2, float f3, float f4, float f5, float f6, float f7) {
        if (f2 <= f) return;
        Path path = scratchPath;
        path.reset();
        // The epsilon skips an index that equals the start. Example: f = 0.25, f2 = 0.5 give first
        // index 51, last 99, 49 interior samples and 51 points in all.
        int ceil = (int) Math.ceil((f * 200.0f) + 1.0E-4d);
        int max = Math.max(0, ((int) Math.floor((f2 * 200.0f) - 1.0E-4d)) - ceil + 1);
        int i = max + 2;
        // The buffer holds two floats per point; when too small it is replaced with twice the
        // needed size, so it is not reallocated on every strip.
        if (ribbonBuf.length < i * 2) ribbonBuf = new float[i * 4];
        int i2 = 0;
        // Walk forward along the f4 edge, remember the f3 edge, then close back along it.
        for (int i3 = 0; i3 < i; i3++) {
            float f8 = i3 == 0 ? f : i3 == max + 1 ? f2 : (ceil + i3 - 1) / 200.0f;
            float[] a = ribbon.sampleAt(f8);
            float halfWidth = ((f7 - f6) * f8 + f6) * f5 / 2.0f;
            // (-dirY, dirX) is the perpendicular of the sample direction, scaled by the local
            // half-width and then by each edge's offset.
            float f10 = -a[3] * halfWidth;
            float f11 = a[2] * halfWidth;
            float f12 = f10 * f4 + a[0];
            float f13 = f11 * f4 + a[1];
            if (i3 == 0) {
                path.moveTo(f12, f13);
            } else {
                path.lineTo(f12, f13);
            }
            float[] fArr = ribbonBuf;
            fArr[i2] = f10 * f3 + a[0];
            fArr[i2 + 1] = f11 * f3 + a[1];
            i2 += 2;
        }
        // Replaying the stored f3 edge in reverse closes the outline without it crossing itself.
        for (int i4 = max + 1; i4 >= 0; i4--) {
            int i5 = i4 * 2;
            path.lineTo(ribbonBuf[i5], ribbonBuf[i5 + 1]);
        }
        path.close();
        canvas.drawPath(path, paint);
        path.reset();
    }

    /**
     * The 3D segment gets a lighter top face shifted right by d and up by 0.55d, a darker right
     * face, and the front rect drawn last over their shared edges. The flat segment is a rounded
     * rect with 2.75 px corners.
     */
    public final void drawSegment(Canvas c, float x, float y, float w, float h, int col, boolean b3d, float d) {
        if (b3d) {
            float topDrop = -d * 0.55f;
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(null);
            scratchPath.reset();
            scratchPath.moveTo(x, y);
            scratchPath.lineTo(x + w, y);
            scratchPath.lineTo(x + w + d, y + topDrop);
            scratchPath.lineTo(x + d, y + topDrop);
            scratchPath.close();
            paint.setColor(ThemeColors.scaleColor(1.4d, col));
            c.drawPath(scratchPath, paint);
            scratchPath.reset();
            scratchPath.moveTo(x + w, y);
            scratchPath.lineTo(x + w, y + h);
            scratchPath.lineTo(x + w + d, y + h + topDrop);
            scratchPath.lineTo(x + w + d, y + topDrop);
            scratchPath.close();
            paint.setColor(ThemeColors.scaleColor(0.6d, col));
            c.drawPath(scratchPath, paint);
            paint.setColor(col);
            c.drawRect(x, y, x + w, y + h, paint);
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(col);
        tmpRect.set(x, y, x + w, y + h);
        c.drawRoundRect(tmpRect, 2.75f, 2.75f, paint);
    }

    public final void drawNavArrow(Canvas c, TplElement e, Dashboard ctx) {
        // Draws nothing without a location session, with a negative status, or when the DASH_MAP
        // feature is off.
        if (LocationState.session == null || LocationState.statusCode < 0
                || !InstallIds.hasFeature(ctx.getContext(), DashFeature.DASH_MAP)) return;
        float x = e.rect[0] * designWidth, y = e.rect[1] * designHeight,
                w = e.rect[2] * designWidth, h = e.rect[3] * designHeight;
        int accent = ctx.parseColor(e.getColorKey("arrow", "accent"), "accent");
        int tc = ctx.parseColor(e.getColorKey("textColor", "text"), "text");
        int lbl = ctx.parseColor(e.getColorKey("labelColor", "tileLbl"), "tileLbl");

        String bgVariant = e.getColorKey("bg", "none");
        if (!"none".equals(ctx.pickVariant(bgVariant))) {
            // The optional background uses corners of 22% of the height, capped at 33 px, with a
            // 40%-alpha border from the "bezel" color.
            float cr = Math.min(33f, h * 0.22f);
            tmpRect.set(x, y, x + w, y + h);
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ctx.parseColor(bgVariant, "tileBg"));
            c.drawRoundRect(tmpRect, cr, cr, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            int border = ctx.parseColor(e.getColorKey("bezel", "center"), "center");
            paint.setColor(withAlpha(border, 102));
            c.drawRoundRect(tmpRect, cr, cr, paint);
        }

        // The icon area is a square of the smaller of 82% of the height and 34% of the width,
        // inset 14% of the height from the left edge.
        float avail = Math.min(h * 0.82f, w * 0.34f);
        float pad = h * 0.14f;
        float half = avail / 2f;
        float cx = x + pad + half;
        float cy = y + h / 2f;

        // Status 10 draws its own glyph: a vertical shaft with a filled triangular flag at its
        // top.
        if (LocationState.statusCode == 10) {
            float a = avail * 0.5f;
            paint.setShader(null);
            paint.setColor(accent);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(a * 0.18f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            float shaftX = cx - a * 0.35f;
            float shaftHalf = a * 0.85f;
            float shaftTop = cy - shaftHalf;
            c.drawLine(shaftX, cy + shaftHalf, shaftX, shaftTop, paint);
            scratchPath.reset();
            scratchPath.moveTo(shaftX, shaftTop);
            scratchPath.lineTo(cx + a * 0.7f, cy - a * 0.5f);
            scratchPath.lineTo(shaftX, cy - a * 0.1f);
            scratchPath.close();
            paint.setStyle(Paint.Style.FILL);
            c.drawPath(scratchPath, paint);
        } else {
            float a = avail * 0.5f;
            int shapeIndex;
            // Maps each status code to a row of navArrowShapes and navArrowPositions; unlisted
            // codes use row 0.
            switch (LocationState.statusCode) {
                case 1:
                case 5:
                    shapeIndex = 2;
                    break;
                case 2:
                case 6:
                case 8:
                    shapeIndex = 1;
                    break;
                case 3:
                    shapeIndex = 4;
                    break;
                case 4:
                case 9:
                    shapeIndex = 3;
                    break;
                case 7:
                    shapeIndex = 5;
                    break;
                default:
                    shapeIndex = 0;
                    break;
            }

            float[][] pts = navArrowShapes[shapeIndex];
            float[] tail = navArrowPositions[shapeIndex];

            scratchPath.reset();
            scratchPath.moveTo(cx + pts[0][0] * a, cy + pts[0][1] * a);
            for (int i = 1; i < pts.length; i++)
                scratchPath.lineTo(cx + pts[i][0] * a, cy + pts[i][1] * a);
            paint.setShader(null);
            paint.setColor(accent);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(a * 0.26f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            c.drawPath(scratchPath, paint);

            // The head is a triangle with its tip at the stored point, its base 0.52a behind along
            // the angle, and a half-width of 0.36a across it. At angle 0 the base corners are (tip
            // − 0.52a, tip ± 0.36a).
            float tipX = cx + tail[0] * a, tipY = cy + tail[1] * a;
            double ang = Math.toRadians(tail[2]);
            float dx = (float) Math.cos(ang), dy = (float) Math.sin(ang);
            float rw = a * 0.52f, rh = a * 0.36f;
            scratchPath.reset();
            scratchPath.moveTo(tipX, tipY);
            scratchPath.lineTo(tipX - dx * rw + (-dy * rh), tipY - dy * rw + dx * rh);
            scratchPath.lineTo(tipX - dx * rw - (-dy * rh), tipY - dy * rw - dx * rh);
            scratchPath.close();
            paint.setStyle(Paint.Style.FILL);
            c.drawPath(scratchPath, paint);
            // Restores the default miter join so later stroked paths are not rounded.
            paint.setStrokeJoin(Paint.Join.MITER);
        }

        float tx = cx + half + pad;
        float tw = x + w - tx - 11.0f;
        // The text column starts right of the icon; if 22 px or less remain, no text is drawn.
        if (tw <= 22.0f) return;
        String t1 = LocationState.lapTitle;
        String t2 = LocationState.lapSubtitle;
        float s1 = (float) e.json.optDouble("size", 0.42d) * h;
        float s2 = (float) e.json.optDouble("labelSize", 0.22d) * h;
        // With no subtitle the title is centered vertically; otherwise the title sits at 38% of
        // the height and the subtitle at 72%.
        if (t2.isEmpty()) {
            drawText(c, t1, tx, h * 0.5f + y, fitTextSize(t1, tw, s1, true),
                    tc, Paint.Align.LEFT, true, 1);
        } else {
            drawText(c, t1, tx, h * 0.38f + y, fitTextSize(t1, tw, s1, true),
                    tc, Paint.Align.LEFT, true, 1);
            drawText(c, t2, tx, h * 0.72f + y, fitTextSize(t2, tw, s2, false),
                    lbl, Paint.Align.LEFT, false, 1);
        }
    }

    public final void drawNotifyPill(Canvas c, TplElement e, Dashboard ctx) {
        String stylePref = e.getRawStringOr("style", "pill");
        // "toast" draws nothing here.
        if ("toast".equals(stylePref)) return;

        float x = e.rect[0] * designWidth, y = e.rect[1] * designHeight,
                w = e.rect[2] * designWidth, h = e.rect[3] * designHeight;
        boolean lit = ctx.isTriggered(e);
        int accent = ctx.parseColor(e.getColorKey("color", "warn"), "warn");
        String label = ctx.displayLabel(e);
        float cr = Math.min(h / 2f, 33f);

        tmpRect.set(x, y, x + w, y + h);

        // Tile style always draws, with a thicker full-accent border while triggered and a thin
        // 33%-alpha one otherwise.
        if ("tile".equals(stylePref)) {
            GaugeReading tr = ctx.createReadout(e);
            int bg = ctx.parseColor(e.getColorKey("bg", "tileBg"), "tileBg");
            int valCol = e.hasValue("textColor")
                    ? ctx.parseColor(e.getColorKey("textColor", "text"), "text")
                    : ctx.parseColor("tileVal", "tileVal");

            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(bg);
            c.drawRoundRect(tmpRect, cr, cr, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((lit ? 2f : 1f) * 2.75f);
            paint.setColor(lit ? accent : withAlpha(accent, 85));
            c.drawRoundRect(tmpRect, cr, cr, paint);

            String inner = (label.isEmpty() ? "" : label.concat(": ")) + tr.text
                    + (tr.unit.isEmpty() ? "" : " " + tr.unit);
            drawText(c, inner, x + w / 2f, y + h / 2f,
                    fitTextSize(inner, w * 0.9f, h * 0.5f, true),
                    valCol, Paint.Align.CENTER, true, 1);
            return;
        }

        // Pill style draws only while triggered.
        if (!lit) return;

        // Without textColor, the text takes whichever of the two extremes pickByLuminance chooses
        // for the accent fill.
        int toCol = e.hasValue("textColor")
                ? ctx.parseColor(e.getColorKey("textColor", "text"), "text")
                : DashPrefs.pickByLuminance(accent, -16777216, -1);

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accent);
        c.drawRoundRect(tmpRect, cr, cr, paint);

        drawText(c, label, x + w / 2f, y + h / 2f,
                fitTextSize(label, w - 16.5f, h * 0.6f, true),
                toCol, Paint.Align.CENTER, true, 1);
    }
}
