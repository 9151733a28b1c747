/*
 * Renders one circular gauge tile onto an Android Canvas from an element's JSON settings.
 * drawGauge finds a center and radius from the element's rect scaled by the dashboard size, then
 * paints in layers: face, moving background, glow, bands, segment or arc fill, bezel, dead-zone
 * border, ticks and numerals, needle, hub and readout. Every layer draws through the one shared
 * Paint, which setSolidPaint, setShaderPaint, drawBezel, drawLabel and addLineSegment reconfigure
 * in turn. Gradients, decoded face images and needle paths are cached per element by identity and
 * keep the geometry and colors they were built with, so clearCaches must run after an element's
 * size, position or colors change.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;

import java.util.IdentityHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GaugeTileRenderer {

    /**
     * Shared by every drawing step, and each step sets the style, color, shader and stroke it
     * relies on; drawLabel puts text alignment back to LEFT and the dead-cut border puts the
     * stroke join back to MITER so later steps see the defaults.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch bounds reused for arcs, the dead-cut wedge, the image face destination and rounded
     * needle ends; its contents are only valid until the next step sets it.
     */
    public final RectF arcRect = new RectF();
    /**
     * Reused first as the circular clip for an image face and later as the open V outline of the
     * dead-cut border.
     */
    public final android.graphics.Path facePath = new android.graphics.Path();
    /**
     * Wedge around the dead zone, built once per drawGauge and reused both to clip the dial and,
     * with "outer" reach, to clip the bezel.
     */
    public final android.graphics.Path deadCutPath = new android.graphics.Path();
    public final android.graphics.Path borderClipPath = new android.graphics.Path();
    /**
     * Bounds of the ring the segment fill is drawn on.
     */
    public final RectF bandRect = new RectF();
    public final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * IdentityHashMap compares keys with ==, so each element instance gets its own entry; each
     * cached gradient holds the center and radius it was built with.
     */
    public final IdentityHashMap<TplElement, Shader> faceShaders = new IdentityHashMap<>();
    public final IdentityHashMap<TplElement, Shader> bezelShaders = new IdentityHashMap<>();
    public final IdentityHashMap<TplElement, Shader> glowShaders = new IdentityHashMap<>();
    public final IdentityHashMap<TplElement, Shader> hubShaders = new IdentityHashMap<>();
    /**
     * One slot per entry of the element's "bands" array, indexed like the array; slots for hidden
     * or unshaded bands stay null.
     */
    public final IdentityHashMap<TplElement, Shader[]> bandShaders = new IdentityHashMap<>();
    /**
     * Holds either the decoded Bitmap or Boolean.FALSE when decoding failed, so a bad image is not
     * decoded again on every frame.
     */
    public final IdentityHashMap<TplElement, Object> faceImages = new IdentityHashMap<>();
    /**
     * Each PlotTrace keeps the needle outline in local coordinates (pivot at the origin, pointing
     * along +x), with width holding the plate radius and label holding the needle mode it was
     * built for.
     */
    public final IdentityHashMap<TplElement, PlotTrace> needleCache = new IdentityHashMap<>();
    public final Matrix rotateMatrix = new Matrix();
    /**
     * 512 floats hold 128 line segments of four coordinates each; addLineSegment flushes it when
     * full.
     */
    public final float[] lineBuffer = new float[512];
    public Typeface boldTypeface = Typeface.DEFAULT_BOLD;
    /**
     * Set at the start of each drawGauge and read by drawLabel to counter-mirror text.
     */
    public boolean flipV;
    public boolean flipH;

    public GaugeTileRenderer() {
    }

    /**
     * Spans a full diameter through the center at the given angle in degrees, where 90 points down
     * because screen y grows downward. Example: center (100,100), radius 50, angle 90 gives a
     * gradient from (100,50) to (100,150), so colors[0] sits at the top; CLAMP holds the end
     * colors beyond that span.
     */
    public static LinearGradient linearGradient(float centerX, float centerY, float radius, double angle, int[] colors) {
        double angleRadians = Math.toRadians(angle);
        float dx = (float) Math.cos(angleRadians) * radius;
        float dy = (float) Math.sin(angleRadians) * radius;
        return new LinearGradient(centerX - dx, centerY - dy, centerX + dx, centerY + dy, colors, null, Shader.TileMode.CLAMP);
    }

    /**
     * Arc angles are Android degrees, clockwise from +x; the !(width > 0f) test also rejects a NaN
     * width, and the BUTT cap makes the stroke end exactly at start and start + sweep.
     */
    public final void drawArcStroke(Canvas canvas, float cx, float cy, float radius, float width,
                                    int color, float start, float sweep) {
        if (sweep == 0f || !(width > 0f)) {
            return;
        }
        Paint p = paint;
        p.setStyle(Paint.Style.STROKE);
        p.setColor(color);
        p.setStrokeWidth(width);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setShader(null);
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arcRect, start, sweep, false, p);
    }

    /**
     * Only configures the shared paint for the bezel and draws nothing; the caller sets stroke
     * style and width and draws. shadeWidth positions the radial stops: with radius 100 and
     * shadeWidth 9 the stops are 0, 0.91, 0.955 and 1, so the ring runs from dark at its inner
     * edge through base at its middle to the lit color at the rim.
     */
    public final void drawBezel(TplElement element, Dashboard context, float cx, float cy, float radius, float shadeWidth, float opacity) {
        Shader shader;
        int base = context.parseColor(element.getStringOr("bezelColor", "center"), "center");
        String light = element.getRawStringOr("bezelLight", "radial");
        // containsKey is used because a cached null is a real result meaning "use the solid base
        // color", which get alone could not tell apart from a missing entry.
        if (bezelShaders.containsKey(element)) {
            shader = bezelShaders.get(element);
        } else {
            shader = null;
            // A "solid" bezel style or a light of "none" leaves the shader null, which falls
            // through to setSolidPaint with the base color.
            if (!"solid".equals(element.getRawStringOr("bezelStyle", "ring3d")) && !"none".equals(light)) {
                if ("radial".equals(light)) {
                    int lit = element.hasValue("bezelColor2") ? context.parseColor(element.getStringOr("bezelColor2", "center"), "center")
                            : DashPrefs.blendColor(base, 0xFFFFFFFF, 0.6f);
                    shader = new RadialGradient(cx, cy, Math.max(1f, radius),
                            new int[]{
                                    DashPrefs.blendColor(base, 0xFF000000, 0.72f),
                                    DashPrefs.blendColor(base, 0xFF000000, 0.55f),
                                    base,
                                    lit
                            },
                            new float[]{0f, (radius - shadeWidth) / radius, (radius - shadeWidth * 0.5f) / radius, 1f},
                            Shader.TileMode.CLAMP);
                } else {
                    // Linear lighting puts the lightened color at the bezelAngle start, so the
                    // default 90 lights the top and darkens the bottom.
                    shader = linearGradient(cx, cy, radius, element.json.optDouble("bezelAngle", 90), new int[]{
                            DashPrefs.blendColor(base, 0xFFFFFFFF, 0.55f),
                            base,
                            DashPrefs.blendColor(base, 0xFF000000, 0.5f)
                    });
                }
            }
            bezelShaders.put(element, shader);
        }
        if (shader != null) {
            setShaderPaint(shader, opacity);
        } else {
            setSolidPaint(opacity, base);
        }
    }

    /**
     * Drops every per-element cache, which forces gradients, images and needle paths to be rebuilt
     * from the current settings and geometry on the next draw.
     */
    public final void clearCaches() {
        faceShaders.clear();
        bezelShaders.clear();
        bandShaders.clear();
        glowShaders.clear();
        hubShaders.clear();
        faceImages.clear();
        needleCache.clear();
    }

    public final void drawGauge(Canvas canvas, TplElement element, Dashboard context) {
        JSONObject o = element.json;
        float scaleX = context.DW;
        float scaleY = context.DH;
        // rect holds x, y, width and height in dashboard units, which DW and DH scale to pixels;
        // without a rect nothing is drawn.
        float[] rect = element.rect;
        if (rect == null) {
            return;
        }
        // Example: rect [0.1, 0.2, 0.3, 0.3] with DW 1000 and DH 500 gives a 300×150 tile, center
        // (250,175) and radius 75, the smaller half-side, so the dial always fits the tile.
        float tileWidth = rect[2] * scaleX;
        float tileHeight = rect[3] * scaleY;
        float cx = rect[0] * scaleX + tileWidth / 2f;
        float cy = rect[1] * scaleY + tileHeight / 2f;
        float radius = Math.min(tileWidth, tileHeight) / 2f;
        // Tiles whose dial radius would be 4 px or less are skipped entirely.
        if (radius <= 4f) {
            return;
        }
        String sampleText = context.resolveValue(element);
        GaugeReading value = context.createReadout(element);
        // A non-numeric "--" reading becomes NaN, so the segment fill shows every segment off and
        // the arc fill is skipped because NaN > 0 is false.
        float fraction = (Double.isNaN(value.numericValue) && "--".equals(value.text))
                ? Float.NaN
                : value.fraction;
        float fillFraction = context.smoothValue(element, 0, fraction);
        double min = value.min;
        double max = value.max;

        // Angle math: deadDeg uses 0 = up, clockwise, so subtracting 90 converts it to Android's 0
        // = right. The defaults deadDeg 180 and span 270 give a 90° gap centered straight down
        // (90°); clockwise the scale starts at 135° and sweeps +270° to 45°, while ccw starts at
        // 45° and sweeps −270°. span is clamped to 30..340.
        float deadAngle = (float) o.optDouble("deadDeg", 180);
        float sweep = (float) Math.max(30, Math.min(340, o.optDouble("span", 270)));
        boolean counterClockwise = o.optBoolean("ccw", false);
        float gap = 360f - sweep;
        float deadCenter = deadAngle - 90f;
        float start = counterClockwise ? deadCenter - gap / 2f : deadCenter + gap / 2f;
        float sweepArc = counterClockwise ? -sweep : sweep;

        boolean bezelOn = o.optBoolean("bezelOn", false);
        // Example: radius 75 with bezelWidth 0.09 gives a 6.75 px bezel and a 68.25 px plate;
        // without a bezel the plate is the full radius.
        float shadeWidth = bezelOn ? (float) (radius * o.optDouble("bezelWidth", 0.09)) : 0f;
        float plateRadius = radius - shadeWidth;
        o.optInt("decimals", -1);
        flipV = o.optBoolean("flipV", false);
        flipH = o.optBoolean("flipH", false);
        boolean flipped = flipV || flipH;
        // Mirrors the whole gauge about its center; this save is matched by the restore at the
        // very end, and drawLabel mirrors text back so it stays readable.
        if (flipped) {
            canvas.save();
            canvas.translate(cx, cy);
            canvas.scale(flipH ? -1 : 1, flipV ? -1 : 1);
            canvas.translate(-cx, -cy);
        }

        // Bezel width, or 9% of the radius when there is no bezel; it sizes the dead-cut margin
        // and the bezel gradient stops.
        float plateW = shadeWidth > 0 ? shadeWidth : radius * 0.09f;
        // A cut needs an actual gap; near-full spans of 0.5° or less never get one.
        boolean deadCut = o.optBoolean("deadCut", false) && gap > 0.5f;
        android.graphics.Path deadCutPath = this.deadCutPath;
        RectF rr = arcRect;
        float startA = 0f;
        float endA = 0f;
        float vx = 0f;
        float vy = 0f;
        // Wedge cut out of the dial around the dead zone
        if (deadCut) {
            float ds = gap / 2f;
            // "outer" reach goes 4% past the full radius so the wedge also cuts through the bezel,
            // while "inner" stops at the plate edge.
            float reach = "outer".equals(element.getRawStringOr("deadCutReach", "inner"))
                    ? radius * 1.04f : plateRadius;
            // The wedge apex sits along the dead-zone direction at deadCutApex (clamped to 0..1)
            // times the plate radius.
            float innerR = SyncUtil.clamp01((float) o.optDouble("deadCutApex", 0.2)) * plateRadius;
            // Half-angle of the wedge is half the gap minus a margin of 3° plus the angle that 0.7
            // × plateW subtends at the plate edge, the margin capped at 70% of the half-gap and
            // the result floored at 2°. Example: gap 90, plateW 6.75, plate 68.25 gives a margin
            // of about 6.97° and a half-angle of about 38.03°, so the wedge spans about
            // 51.97°..128.03° and stays clear of the scale ends.
            float bisect = 3f + (float) Math.toDegrees(plateW * 0.7f / plateRadius);
            float de = Math.max(2f, ds - Math.min(ds * 0.7f, bisect));
            startA = deadCenter - de;
            endA = deadCenter + de;
            vx = cx + (float) Math.cos(Math.toRadians(deadCenter)) * innerR;
            vy = cy + (float) Math.sin(Math.toRadians(deadCenter)) * innerR;
            // Closed outline: apex, out to the start edge, along the arc for 2 × de degrees, then
            // back to the apex; arcTo with forceMoveTo false joins the arc to the line.
            deadCutPath.reset();
            deadCutPath.moveTo(vx, vy);
            deadCutPath.lineTo(cx + (float) Math.cos(Math.toRadians(startA)) * reach,
                    cy + (float) Math.sin(Math.toRadians(startA)) * reach);
            rr.set(cx - reach, cy - reach, cx + reach, cy + reach);
            deadCutPath.arcTo(rr, startA, 2f * de, false);
            deadCutPath.close();
        }

        // Everything drawn until restoreToCount(deadCutState) is clipped to exclude the wedge;
        // DIFFERENCE removes the wedge from the current clip.
        int deadCutState = canvas.save();
        if (deadCut) {
            canvas.clipPath(deadCutPath, Region.Op.DIFFERENCE);
        }

        String faceMode = element.getRawStringOr("faceMode", "solid");
        boolean imageFace = "image".equals(faceMode);
        android.graphics.Path facePath = this.facePath;
        Paint p = paint;
        Bitmap image = null;
        if (imageFace) {
            if (element.hasValue("faceImage")) {
                Object cached = faceImages.get(element);
                // null means no decode has been tried yet for this element; after the first
                // attempt either the Bitmap or FALSE is stored.
                if (cached == null) {
                    Bitmap decoded = EmbeddedImageLoader.decodeDataUri(element.getRawStringOr("faceImage", null));
                    cached = decoded != null ? decoded : Boolean.FALSE;
                    faceImages.put(element, cached);
                }
                image = cached instanceof Bitmap ? (Bitmap) cached : null;
            }
            if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
                canvas.save();
                facePath.reset();
                facePath.addCircle(cx, cy, plateRadius, android.graphics.Path.Direction.CW);
                canvas.clipPath(facePath);
                float size = plateRadius * 2f;
                // Cover scaling: the larger ratio makes the image fill the circle, and the
                // circular clip crops the overflow. Example: a 100 px plate diameter and a 200×100
                // image give ratios 0.5 and 1.0, so it is drawn at 200×100, centered.
                float scale = Math.max(size / image.getWidth(), size / image.getHeight());
                float drawW = image.getWidth() * scale;
                float drawH = image.getHeight() * scale;
                rr.set(cx - drawW / 2f, cy - drawH / 2f, cx + drawW / 2f, cy + drawH / 2f);
                p.setShader(null);
                p.setFilterBitmap(true);
                p.setAlpha(Math.round(SyncUtil.clamp01((float) o.optDouble("faceOpacity", 1d)) * 255f));
                canvas.drawBitmap(image, null, rr, p);
                // Alpha is put back to full so later steps that only set a shader or paint do not
                // inherit the face opacity.
                p.setAlpha(255);
                canvas.restore();
            }
        } else if (!"none".equals(faceMode)) {
            // faceColor2 falls back to faceColor, so a gradient mode without a second color paints
            // a flat face.
            int faceColor = context.parseColor(element.getStringOr("faceColor", "background"), "background");
            int faceColor2 = context.parseColor(element.getStringOr("faceColor2",
                    element.getStringOr("faceColor", "background")), "background");
            p.setStyle(Paint.Style.FILL);
            if ("radial".equals(faceMode) || "linear".equals(faceMode)) {
                // The cached face gradient keeps the center and plate radius from when it was
                // built.
                Shader shader = faceShaders.get(element);
                if (shader == null) {
                    if ("radial".equals(faceMode)) {
                        shader = new RadialGradient(cx, cy, Math.max(1f, plateRadius),
                                faceColor, faceColor2, Shader.TileMode.CLAMP);
                    } else {
                        shader = linearGradient(cx, cy, plateRadius,
                                o.optDouble("faceAngle", 90), new int[]{faceColor, faceColor2});
                    }
                    faceShaders.put(element, shader);
                }
                setShaderPaint(shader, (float) o.optDouble("faceOpacity", 1d));
            } else {
                setSolidPaint((float) o.optDouble("faceOpacity", 1d), faceColor);
            }
            canvas.drawCircle(cx, cy, plateRadius, p);
            p.setShader(null);
        }

        // Drawn after the face, so it sits above the face and below the glow, bands and fill.
        context.drawMovingBackground(canvas, element, plateRadius);

        String glowMode = element.getRawStringOr("glowMode", "none");
        // The glow centers 45% of the plate radius toward glowAngle (default 270, straight up) and
        // fades from glowIntensity × 0.4 alpha (0.2 for the default 0.5) to the same RGB with zero
        // alpha at 60% of its radius, leaving the rest of the face untouched.
        if (!"none".equals(glowMode) && glowMode.length() > 0) {
            float glowIntensity = (float) o.optDouble("glowIntensity", 0.5);
            int glowColor = context.parseColor(element.getStringOr("glowColor", "#ffffff"), "text");
            double glowAngle = Math.toRadians(o.optDouble("glowAngle", 270));
            float glowX = cx + (float) Math.cos(glowAngle) * plateRadius * 0.45f;
            float glowY = cy + (float) Math.sin(glowAngle) * plateRadius * 0.45f;
            Shader shader = glowShaders.get(element);
            if (shader == null) {
                shader = new RadialGradient(glowX, glowY, Math.max(1f, plateRadius * 1.05f),
                        new int[]{
                                DashPrefs.withAlpha(SyncUtil.clamp01(glowIntensity * 0.4f), glowColor),
                                glowColor & 0xFFFFFF,
                                glowColor & 0xFFFFFF
                        },
                        new float[]{0f, 0.6f, 1f},
                        Shader.TileMode.CLAMP);
                glowShaders.put(element, shader);
            }
            p.setStyle(Paint.Style.FILL);
            setShaderPaint(shader, 1f);
            canvas.drawCircle(cx, cy, plateRadius, p);
            p.setShader(null);
        }

        JSONArray bands = o.optJSONArray("bands");
        Shader[] builtInShader = null;
        if (bands != null) {
            // The shader array is replaced whenever the band count changes, which drops all old
            // band gradients; otherwise slots are reused by index.
            builtInShader = bandShaders.get(element);
            if (builtInShader == null || builtInShader.length != bands.length()) {
                builtInShader = new Shader[bands.length()];
                bandShaders.put(element, builtInShader);
            }
        }
        if (bands != null) {
            for (int i = 0; i < bands.length(); i++) {
                JSONObject band = bands.optJSONObject(i);
                if (band == null || band.optBoolean("hidden", false)) {
                    continue;
                }
                // Example: plate 68.25 with r 0.9 and w 0.05 gives a centerline at about 61.43,
                // inner 59.72, outer 63.13 and a 3.41 px stroke; inner never drops below 1 px.
                float radiusBand = (float) band.optDouble("r", 0.9) * plateRadius;
                float widthBand = (float) band.optDouble("w", 0.05) * plateRadius;
                int bandColor = context.parseColor(band.isNull("color") ? "edge" : band.optString("color", "edge"), "edge");
                float inner = Math.max(1f, radiusBand - widthBand / 2f);
                float outer = radiusBand + widthBand / 2f;
                float stroke = outer - inner;
                // Also rejects NaN widths, and bands whose clamped inner edge reaches past the
                // outer edge.
                if (!(stroke > 0f)) {
                    continue;
                }
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(stroke);
                p.setStrokeCap(Paint.Cap.BUTT);
                float bandOpacity = (float) band.optDouble("opacity", 1d);
                // Both the center stop and the inner/outer stop are dark, with a lighter stop at
                // the band's centerline, so the stroke covering inner..outer looks rounded; the
                // region inside inner is never painted by the stroke.
                if (band.optBoolean("shaded", false) && outer > 0) {
                    Shader shader = builtInShader[i];
                    if (shader == null) {
                        shader = new RadialGradient(cx, cy, outer,
                                new int[]{
                                        DashPrefs.blendColor(bandColor, 0xFF000000, 0.5f),
                                        DashPrefs.blendColor(bandColor, 0xFF000000, 0.5f),
                                        DashPrefs.blendColor(bandColor, 0xFFFFFFFF, 0.18f),
                                        DashPrefs.blendColor(bandColor, 0xFF000000, 0.5f)
                                },
                                new float[]{0f, inner / outer, radiusBand / outer, 1f},
                                Shader.TileMode.CLAMP);
                        builtInShader[i] = shader;
                    }
                    setShaderPaint(shader, bandOpacity);
                } else {
                    setSolidPaint(bandOpacity, bandColor);
                }
                // The stroke is centered on the midpoint radius so it covers exactly inner..outer,
                // even when inner was clamped.
                float arcRadius = (inner + outer) / 2f;
                // A "full" band ignores the dead zone and draws a whole ring; otherwise it follows
                // the scale from start through sweepArc.
                if (band.optBoolean("full", false)) {
                    canvas.drawCircle(cx, cy, arcRadius, p);
                } else {
                    rr.set(cx - arcRadius, cy - arcRadius, cx + arcRadius, cy + arcRadius);
                    canvas.drawArc(rr, start, sweepArc, false, p);
                }
                p.setShader(null);
            }
        }

        String bandMode = element.getRawStringOr("bandMode", "none");
        int bandColor = DashPrefs.withAlpha((float) o.optDouble("bandOpacity", 1d),
                context.parseColor(element.getStringOr("bandColor", "edge"), "edge"));

        if ("track".equals(bandMode)) {
            float widthTrack = (float) (plateRadius * o.optDouble("bandWidth", 0.06));
            // The track's outer edge lands at 98% of the plate radius because the stroke is
            // centered half its width inside that edge.
            drawArcStroke(canvas, cx, cy, plateRadius * 0.98f - widthTrack / 2f, widthTrack, bandColor, start, sweepArc);
        } else if ("decorative".equals(bandMode)) {
            // Three thin arcs at 94%, 89% and 84% of the plate radius, each 0.6% of it wide.
            for (int i = 0; i < 3; i++) {
                drawArcStroke(canvas, cx, cy, plateRadius * (0.94f - i * 0.05f), plateRadius * 0.006f,
                        DashPrefs.withAlpha(0.6f, bandColor), start, sweepArc);
            }
        }

        if ("segments".equals(element.getRawStringOr("fillMode", "none"))) {
            float widthSeg = (float) (plateRadius * o.optDouble("fillWidth", 0.09));
            float radiusSeg = plateRadius * 0.9f;
            float segInner = radiusSeg - widthSeg / 2f;
            float segOuter = radiusSeg + widthSeg / 2f;
            int segHigh = context.parseColor(element.getStringOr("fillColor", "accent"), "accent");
            int segLow = context.parseColor(element.getStringOr("fillHigh", element.getStringOr("fillColor", "danger")), "danger");
            // Unlit segments use the "track" color darkened by 15%.
            int segOff = DashPrefs.blendColor(context.parseColor(element.getStringOr("track", "tileBg"), "tileBg"), 0xFF000000, 0.15f);
            float segOpacity = (float) o.optDouble("fillOpacity", 1d);
            // At least 6 segments. Example: 270° and the default 36 gives 7.5° per slot; a 0.6°
            // gap puts half at each end, so each arc starts 0.3° into its slot and spans 6.9°, and
            // sign keeps the gap inside the slot when sweeping counter-clockwise.
            int segments = Math.max(6, (int) Math.round(o.optDouble("fillSegs", 36)));
            float segGap = (float) o.optDouble("fillSegGap", 0.6);
            float segStep = sweepArc / segments;
            float sign = segStep >= 0 ? 1f : -1f;
            float midRadius = (segInner + segOuter) / 2f;
            bandRect.set(cx - midRadius, cy - midRadius, cx + midRadius, cy + midRadius);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(segOuter - segInner);
            p.setStrokeCap(Paint.Cap.BUTT);
            p.setShader(null);
            for (int i = 0; i < segments; i++) {
                float progress = (i + 1f) / segments;
                // A segment is lit when its end position is within the fill, so fillFraction 0.5
                // of 36 lights segments 0..17; lit colors blend from fillColor toward fillHigh by
                // position.
                int color = (Float.isNaN(fillFraction) || progress > fillFraction)
                        ? segOff : DashPrefs.blendColor(segHigh, segLow, progress);
                float a0 = start + i * segStep + sign * segGap / 2f;
                float a1 = segStep - sign * segGap;
                // When the gap is as large as a slot, a 0.1° sliver in the sweep direction is
                // drawn instead of a reversed or empty arc.
                if (Math.abs(a1) < 0.1f) a1 = 0.1f * sign;
                p.setColor(DashPrefs.withAlpha(segOpacity, color));
                if (segOuter - segInner > 0) {
                    canvas.drawArc(bandRect, a0, a1, false, p);
                }
            }
            // Leaves the paint in FILL style for the layers that follow.
            p.setStyle(Paint.Style.FILL);
        }

        String fillMode = element.getRawStringOr("fillMode", "none");
        boolean arcFill = "arc".equals(fillMode);
        if (arcFill && fillFraction > 0) {
            float fillWidth = (float) (plateRadius * o.optDouble("fillWidth", 0.07));
            float fillRadius = plateRadius * 0.9f;
            int high = context.parseColor(element.getStringOr("fillColor", "accent"), "accent");
            int low = context.parseColor(element.getStringOr("fillHigh", element.getStringOr("fillColor", "danger")), "danger");
            float fillOpacity = (float) o.optDouble("fillOpacity", 1d);
            // Example: 270° at fraction 0.5 gives a 135° fill, mag 0.375 and stops 0, 0.375,
            // 0.6875, 1, so colors change only along the filled arc and blend back to the first
            // color through the unfilled part.
            float val = sweepArc * fillFraction;
            float mag = Math.abs(val) / 360f;
            if (fillWidth > 0 && mag > 0) {
                // The gradient is rotated to start at the fill's clockwise-most end.
                // Counter-clockwise fills start at start + val and swap the colors, so fillColor
                // still sits at the scale start and the fillHigh color at the fill tip in both
                // directions.
                boolean clockwise = sweepArc > 0;
                int first = clockwise ? high : low;
                int second = clockwise ? low : high;
                SweepGradient ring = new SweepGradient(cx, cy,
                        new int[]{first, second, second, first},
                        new float[]{0f, mag, (mag + 1f) / 2f, 1f});
                float fillStart = clockwise ? start : start + val;
                rotateMatrix.setRotate(fillStart, cx, cy);
                ring.setLocalMatrix(rotateMatrix);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(fillWidth);
                p.setStrokeCap(Paint.Cap.BUTT);
                setShaderPaint(ring, fillOpacity);
                rr.set(cx - fillRadius, cy - fillRadius, cx + fillRadius, cy + fillRadius);
                // The fill is drawn 0.6° past its exact end in the sweep direction.
                float sweepFill = val + (clockwise ? 0.6f : -0.6f);
                canvas.drawArc(rr, start, sweepFill, false, p);
                p.setShader(null);
            }
        }

        // Ends the dead-cut clip; the bezel, border, ticks, needle, hub and readout below are not
        // clipped by it.
        canvas.restoreToCount(deadCutState);

        // The bezel stroke is shadeWidth wide and centered at radius − shadeWidth/2, so it fills
        // the ring between the plate edge and the full radius; only an "outer" cut removes the
        // wedge from it.
        if (bezelOn && shadeWidth > 0.5f) {
            float bezelRadius = radius - shadeWidth / 2f;
            int bezelState = canvas.save();
            if (deadCut && "outer".equals(element.getRawStringOr("deadCutReach", "inner"))) {
                canvas.clipPath(deadCutPath, Region.Op.DIFFERENCE);
            }
            drawBezel(element, context, cx, cy, radius, plateW, (float) o.optDouble("bezelOpacity", 1d));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(shadeWidth);
            canvas.drawCircle(cx, cy, bezelRadius, p);
            p.setShader(null);
            canvas.restoreToCount(bezelState);
        }

        // Strokes an open V along the wedge edges, from the start-edge point to the apex and out
        // to the end edge. Width comes from deadCutBorderW × radius when set, otherwise the bezel
        // width for outer reach or 3% of the radius for inner reach; the color is explicit or the
        // bezel paint at full opacity.
        if (deadCut && o.optBoolean("deadCutBorder", true)) {
            boolean outer = "outer".equals(element.getRawStringOr("deadCutReach", "inner"));
            float reach = outer ? radius : plateRadius;
            float borderWidth = element.hasValue("deadCutBorderW")
                    ? (float) o.optDouble("deadCutBorderW", 0d) * radius
                    : (outer ? plateW : radius * 0.03f);
            if (element.hasValue("deadCutBorderColor")) {
                p.setShader(null);
                p.setColor(context.parseColor(element.getStringOr("deadCutBorderColor", "center"), "center"));
            } else {
                drawBezel(element, context, cx, cy, radius, plateW, 1f);
            }
            facePath.reset();
            facePath.moveTo(cx + (float) Math.cos(Math.toRadians(startA)) * reach,
                    cy + (float) Math.sin(Math.toRadians(startA)) * reach);
            facePath.lineTo(vx, vy);
            facePath.lineTo(cx + (float) Math.cos(Math.toRadians(endA)) * reach,
                    cy + (float) Math.sin(Math.toRadians(endA)) * reach);
            // Clipping to the full radius keeps the wide stroke from spilling past the gauge rim;
            // the ROUND join smooths the apex and MITER is restored for later path strokes.
            int clipState = canvas.save();
            float clipWidth = borderWidth > 0 ? borderWidth : 0f;
            android.graphics.Path clipPath = borderClipPath;
            clipPath.reset();
            clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
            canvas.clipPath(clipPath);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(clipWidth);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setStrokeCap(Paint.Cap.BUTT);
            if (borderWidth > 0) {
                canvas.drawPath(facePath, p);
            }
            p.setShader(null);
            p.setStrokeJoin(Paint.Join.MITER);
            canvas.restoreToCount(clipState);
        }

        if (o.optBoolean("ticksOn", true)) {
            // major ticks bound steps = major − 1 intervals, each split into minor parts. Example:
            // 9 major and 5 minor gives 40 positions, of which 0, 5, …, 40 coincide with majors
            // and are skipped, leaving 32 minor ticks.
            int major = Math.max(2, (int) Math.round(o.optDouble("majorCount", 9)));
            int minor = Math.max(0, (int) Math.round(o.optDouble("minorPer", 5)));
            // Ticks run inward from tickBase by their length, and numerals sit further in by 0.7
            // of their size.
            float tickBase = plateRadius * (1f - (float) o.optDouble("tickInset", 0.03));
            float majorTick = (float) (plateRadius * o.optDouble("tickLenMajor", 0.1));
            float minorTick = (float) (plateRadius * o.optDouble("tickLenMinor", 0.055));
            float majorWidth = (float) (plateRadius * o.optDouble("tickWidthMajor", 0.02));
            float minorWidth = (float) (plateRadius * o.optDouble("tickWidthMinor", 0.01));
            float tickOpacity = (float) o.optDouble("tickOpacity", 1d);
            int tickColor = DashPrefs.withAlpha(tickOpacity, context.parseColor(element.getStringOr("tickColor", "text"), "text"));
            boolean numerals = o.optBoolean("numeralsOn", true);
            int numeralColor = DashPrefs.withAlpha(tickOpacity, context.parseColor(element.getStringOr("numeralColor", "text"), "text"));
            float numSize = (float) (plateRadius * o.optDouble("numeralSize", 0.1));
            float numRadius = tickBase - majorTick - numSize * 0.7f;
            int steps = major - 1;
            int total = steps * minor;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.BUTT);

            if (minor > 0) {
                // Minor ticks are drawn with alpha 0.67 via DashPrefs.withAlpha, and the paint is
                // set before adding segments because a mid-loop flush in addLineSegment draws with
                // it.
                p.setColor(DashPrefs.withAlpha(0.67f, tickColor));
                p.setStrokeWidth(minorWidth);
                int index = 0;
                for (int i = 0; i <= total; i++) {
                    if (i % minor == 0) {
                        continue;
                    }
                    index = addLineSegment(canvas, index, cx, cy, tickBase, tickBase - minorTick,
                            start + (float) i / total * sweepArc);
                }
                if (index > 0) {
                    canvas.drawLines(lineBuffer, 0, index, p);
                }
            }

            p.setColor(tickColor);
            p.setStrokeWidth(majorWidth);
            int index = 0;
            for (int i = 0; i < major; i++) {
                index = addLineSegment(canvas, index, cx, cy, tickBase, tickBase - majorTick,
                        start + (float) i / steps * sweepArc);
            }
            // major is at least 2, so at least one segment is always buffered here.
            canvas.drawLines(lineBuffer, 0, index, p);

            if (numerals) {
                for (int i = 0; i < major; i++) {
                    float tickFraction = (float) i / steps;
                    // Each numeral's value comes from the reading's min/max at the tick fraction
                    // through Utils.lerp, is converted by context.readDouble with the resolved
                    // sample text, and is formatted by GaugeReading.formatNumber.
                    double tickValue = Utils.lerp(max, min, tickFraction, min);
                    double displayValue = context.readDouble(tickValue, sampleText);
                    String label = GaugeReading.formatNumber(displayValue);
                    double angle = start + sweepArc * tickFraction;
                    drawLabel(canvas, label,
                            cx + (float) Math.cos(Math.toRadians(angle)) * numRadius,
                            cy + (float) Math.sin(Math.toRadians(angle)) * numRadius,
                            numSize, numeralColor);
                }
            }
        }

        String needleMode = element.getRawStringOr("needleMode", "full");
        if (!"none".equals(needleMode)) {
            int needleBase = context.parseColor(element.getStringOr("needleColor", "needle"), "needle");
            int needleColor = DashPrefs.withAlpha(Math.min(1f, (float) o.optDouble("needleOpacity", 1d)), needleBase);
            // Uses the same smoothed fraction as the fill, so needle and fill move together.
            float needleAngle = start + sweepArc * fillFraction;
            if ("mark".equals(needleMode)) {
                // "mark" mode draws a short radial stroke between markInner and markOuter of the
                // plate radius, with round caps.
                float innerMark = (float) o.optDouble("markInner", 0.72) * plateRadius;
                float outerMark = (float) o.optDouble("markOuter", 0.98) * plateRadius;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeWidth((float) (plateRadius * o.optDouble("needleWidth", 0.03)));
                p.setColor(needleColor);
                double radian = Math.toRadians(needleAngle);
                float ax = (float) Math.cos(radian);
                float ay = (float) Math.sin(radian);
                canvas.drawLine(cx + ax * outerMark, cy + ay * outerMark,
                        cx + ax * innerMark, cy + ay * innerMark, p);
            } else {
                PlotTrace geometry = needleCache.get(element);
                // The outline is rebuilt only when the plate radius or needle mode differs from
                // the cached one; lengths, widths and shapes are read only during a rebuild.
                if (geometry == null || geometry.width != plateRadius || !needleMode.equals(geometry.label)) {
                    if (geometry == null) {
                        geometry = new PlotTrace();
                        needleCache.put(element, geometry);
                    }
                    geometry.width = plateRadius;
                    geometry.label = needleMode;
                    android.graphics.Path needle = geometry.path;
                    JSONObject needleJson = element.json;
                    // Widths are halved because the outline is drawn at ± half-width around the x
                    // axis. Example: plate 68.25 with needleWidth 0.05 gives a half-width of about
                    // 1.71 px and the default 0.9 length reaches about 61.4 px.
                    float tipLength = (float) (plateRadius * needleJson.optDouble("needleLen", 0.9));
                    float tailLength = (float) (plateRadius * needleJson.optDouble("needleBackLen", 0.2));
                    float needleWidth = (float) (plateRadius * needleJson.optDouble("needleWidth", 0.05) / 2);
                    float tipWidth = (float) (plateRadius * needleJson.optDouble("needleTipWidth", 0.012) / 2);
                    float tailWidth = (float) (plateRadius * needleJson.optDouble("needleTailWidth", 0.05) / 2);
                    String tipShape = element.getRawStringOr("needleTipShape", "point");
                    String tailShape = element.getRawStringOr("needleTailShape", "flat");
                    // "outer" mode starts the needle at needleInner of the plate radius and gets
                    // no tail; tails are only built in "full" mode.
                    float innerOffset = "outer".equals(needleMode)
                            ? (float) (plateRadius * needleJson.optDouble("needleInner", 0.55))
                            : 0f;
                    needle.reset();
                    // The outline runs from the base's +y edge to the tip, back along the −y edge,
                    // then round the optional tail before closing.
                    needle.moveTo(innerOffset, needleWidth);
                    if ("point".equals(tipShape)) {
                        needle.lineTo(tipLength, 0f);
                    } else {
                        needle.lineTo(tipLength, tipWidth);
                        if ("round".equals(tipShape)) {
                            rr.set(tipLength - tipWidth, -tipWidth, tipLength + tipWidth, tipWidth);
                            // A round tip is a semicircle from +y sweeping −180° through +x to −y.
                            needle.arcTo(rr, 90f, -180f);
                        } else {
                            needle.lineTo(tipLength, -tipWidth);
                        }
                    }
                    needle.lineTo(innerOffset, -needleWidth);
                    if ("full".equals(needleMode) && !"none".equals(tailShape) && tailLength > 0) {
                        if ("point".equals(tailShape)) {
                            needle.lineTo(-tailLength, 0f);
                        } else {
                            if ("fantail".equals(tailShape)) {
                                // A fantail widens the tail end to 1.9 times its width.
                                tailWidth *= 1.9f;
                            }
                            needle.lineTo(-tailLength, -tailWidth);
                            if ("round".equals(tailShape)) {
                                rr.set(-tailLength - tailWidth, -tailWidth,
                                        -tailLength + tailWidth, tailWidth);
                                // A round tail is a semicircle from −y sweeping −180° through −x
                                // back to +y.
                                needle.arcTo(rr, -90f, -180f);
                            } else {
                                needle.lineTo(-tailLength, tailWidth);
                            }
                        }
                    }
                    needle.close();
                }
                android.graphics.Path needle = geometry.path;
                p.setShader(null);
                p.setStyle(Paint.Style.FILL);
                // The shadow is the same path shifted by (2.75, 4.125) px and drawn first, so the
                // needle covers it.
                if (o.optBoolean("needleShadow", true)) {
                    canvas.save();
                    canvas.translate(cx + 2.75f, cy + 4.125f);
                    canvas.rotate(needleAngle);
                    p.setColor(DashPrefs.withAlpha(Math.min(1f, (float) o.optDouble("needleOpacity", 1d)), 0x66000000));
                    canvas.drawPath(needle, p);
                    canvas.restore();
                }
                // The cached local outline is placed by translating to the pivot and rotating by
                // the needle angle, so the geometry never depends on the reading.
                canvas.save();
                canvas.translate(cx, cy);
                canvas.rotate(needleAngle);
                p.setColor(needleColor);
                canvas.drawPath(needle, p);
                canvas.restore();
            }
        }

        String hubMode = element.getRawStringOr("hubMode", "small");
        if (!"none".equals(hubMode)) {
            // hubSize is the hub's radius: 16% of the plate radius for "large", else 9%, unless
            // hubSize is given.
            float hubSize = (float) (plateRadius * o.optDouble("hubSize", "large".equals(hubMode) ? 0.16 : 0.09));
            int hubColor = context.parseColor(element.getStringOr("hubColor", "center"), "center");
            p.setStyle(Paint.Style.FILL);
            float hubOpacity = (float) o.optDouble("hubOpacity", 1d);
            if ("domed".equals(element.getRawStringOr("hubStyle", ""))) {
                Shader shader = hubShaders.get(element);
                if (shader == null) {
                    // A domed hub's highlight center is shifted up-left by 0.2 and 0.3 hub sizes,
                    // with a radius 1.4 times the hub, blending from the lightened to the darkened
                    // hub color.
                    shader = new RadialGradient(cx - hubSize * 0.2f, cy - hubSize * 0.3f, Math.max(1f, hubSize * 1.4f),
                            DashPrefs.blendColor(hubColor, 0xFFFFFFFF, 0.5f),
                            DashPrefs.blendColor(hubColor, 0xFF000000, 0.5f),
                            Shader.TileMode.CLAMP);
                    hubShaders.put(element, shader);
                }
                setShaderPaint(shader, hubOpacity);
            } else {
                setSolidPaint(hubOpacity, hubColor);
            }
            canvas.drawCircle(cx, cy, hubSize, p);
            p.setShader(null);
        }

        String readoutMode = element.getRawStringOr("readoutMode", "none");
        if (!"none".equals(readoutMode)) {
            int readoutColor = context.parseColor(element.getStringOr("readoutColor", "text"), "text");
            float readoutSize = (float) (plateRadius * o.optDouble("readoutSize", 0.22));
            // "low" lowers the readout by half the plate radius; readoutX and readoutY add further
            // offsets as fractions of the plate radius.
            float verticalBase = "low".equals(readoutMode) ? 0.5f : 0f;
            float readoutX = cx + (float) o.optDouble("readoutX", 0d) * plateRadius;
            float readoutY = cy + (verticalBase + (float) o.optDouble("readoutY", 0d)) * plateRadius;
            drawLabel(canvas, value.text, readoutX, readoutY, readoutSize, readoutColor);
            String unit = context.displayLabel(element);
            // The unit line sits 0.7 readout sizes below the value at 36% of its size and uses the
            // label color.
            if (unit != null && !unit.isEmpty()) {
                drawLabel(canvas, unit, readoutX, readoutY + readoutSize * 0.7f,
                        readoutSize * 0.36f, context.parseColor(element.getStringOr("labelColor", "tileLbl"), "tileLbl"));
            }
        }
        // Matches the save done for flipping at the start.
        if (flipped) canvas.restore();
    }

    /**
     * Appends one segment from radius inner to radius outer along angle and returns the next free
     * index; the caller must draw the remainder with drawLines. When four more floats would not
     * fit, the buffer is first drawn with the current paint. Example: index 512 draws all 128
     * buffered segments and restarts at 0.
     */
    public final int addLineSegment(Canvas canvas, int index, float cx, float cy, float inner, float outer, float angle) {
        // Flush buffered segments when the buffer is full
        if (index + 4 > lineBuffer.length) {
            canvas.drawLines(lineBuffer, 0, index, paint);
            index = 0;
        }
        double r = Math.toRadians(angle);
        float dx = (float) Math.cos(r);
        float dy = (float) Math.sin(r);
        lineBuffer[index] = cx + dx * inner;
        lineBuffer[index + 1] = cy + dy * inner;
        lineBuffer[index + 2] = cx + dx * outer;
        lineBuffer[index + 3] = cy + dy * outer;
        return index + 4;
    }

    /**
     * Centers text on (x, y) both ways with a bold, centered paint. Example: ascent −10 and
     * descent 3 give a baseline of y + 3.5. Within a mirrored gauge, scaling again about (x, y)
     * cancels the mirror so labels read normally.
     */
    public final void drawLabel(Canvas canvas, String text, float x, float y, float size, int color) {
        boolean flipped = flipV || flipH;
        if (flipped) {
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(flipH ? -1 : 1, flipV ? -1 : 1);
            canvas.translate(-x, -y);
        }
        Paint p = paint;
        p.setStyle(Paint.Style.FILL);
        p.setShader(null);
        p.setColor(color);
        p.setTextSize(size);
        p.setTypeface(boldTypeface);
        p.setTextAlign(Paint.Align.CENTER);
        p.getFontMetrics(fontMetrics);
        // ascent is negative, so subtracting half of ascent + descent moves the baseline down by
        // half the glyph height.
        float baseline = y - (fontMetrics.ascent + fontMetrics.descent) / 2f;
        canvas.drawText(text, x, baseline, p);
        p.setTextAlign(Paint.Align.LEFT);
        if (flipped) {
            canvas.restore();
        }
    }

    /**
     * Scales the color's own alpha rather than replacing it. Example: 0x80FF0000 at opacity 0.5
     * gives alpha 64; opacity 1 or more leaves the color unchanged and negative values clamp to 0.
     */
    public final void setSolidPaint(float opacity, int color) {
        Paint p = paint;
        p.setShader(null);
        p.setColor(color);
        if (opacity < 1f) {
            p.setAlpha(Math.round(SyncUtil.clamp01(opacity) * (color >>> 24)));
        }
    }

    /**
     * The color is set to opaque black so that only the paint alpha, opacity × 255 (128 for 0.5),
     * fades the shader; a translucent leftover color would fade it further.
     */
    public final void setShaderPaint(Shader shader, float opacity) {
        Paint p = paint;
        p.setColor(0xFF000000);
        p.setShader(shader);
        p.setAlpha(Math.round(SyncUtil.clamp01(opacity) * 255f));
    }
}
