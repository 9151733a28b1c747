/*
 * Draws round dashboard gauges onto an Android Canvas from TplElement layout data and Dashboard
 * readings. It supports a one-needle scale gauge with threshold bands, a dial face with a coloured
 * fill arc, an analog or digital clock, a two-needle gauge with upper and lower half scales, and a
 * standalone ring, arc or bracket indicator. Each element's normalized rect is first scaled by
 * designWidth and designHeight to pixels. Every draw goes through one shared Paint, RectF, Path
 * and Matrix, so setSolidColor, setStrokeStyle or setShaderPaint must run right before the draw
 * they configure, and drawing calls on one instance must not overlap. Shaders, clip paths, hub
 * gradients and needle outlines are cached per element or per needle size and reused across
 * frames, and all text goes through the GaugeRenderer given to the constructor.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.TimeZone;

public final class GaugeRenderer2 {
    /**
     * Receives every text draw made here: canvas, string, centre x, centre y, text size, colour,
     * alignment, then a flag and an int that callers vary between 0 and 1.
     */
    public final GaugeRenderer textDrawer;
    /**
     * element.rect holds fractions of this design size, so the pixel box is rect times these
     * values. For example, rect {0.25, 0.1, 0.5, 0.8} gives left 320, top 72, width 640 and height
     * 576, and a radius of 288 before any inset.
     */
    public float designWidth = 1280.0f;
    public float designHeight = 720.0f;

    /**
     * Shared by every draw in the class, so style, stroke width, cap, join, colour, shader and
     * alpha carry over from one draw to the next unless the next draw sets them again.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final Path path = new Path();
    public final Matrix matrix = new Matrix();
    /**
     * Maps an element, compared by identity rather than equals, to its lazily filled Shader array;
     * the shaders are built from the first geometry seen and kept until getShaderCache is asked
     * for a different array length.
     */
    public final IdentityHashMap shaderCache = new IdentityHashMap();

    public final IdentityHashMap auxCache = new IdentityHashMap();

    /**
     * Holds the circular clip path for each element's dial gloss, built from the centre and face
     * radius seen on the first glossy draw.
     */
    public final IdentityHashMap clipPathCache = new IdentityHashMap();

    /**
     * Sized to fit the tick loop in drawGauge: there are always 9 majors (9 lines of 4 floats, so
     * 36), and minors number 8 times subDiv minus 8, at most 32 when subDiv is 5 (32 lines of 4
     * floats, so 128).
     */
    public final float[] majorTickLines = new float[36];
    public final float[] tickLines = new float[128];

    /**
     * The order here matches GaugeRanges.lookup indices 2 to 5 and the slots of thresholdValues,
     * which drawGauge reads back as dangLo, warnLo, warnHi and dangHi.
     */
    public static final String[] thresholdKeys = { "dangLo", "warnLo", "warnHi", "dangHi" };
    public final float[] thresholdValues = new float[4];

    public final IdentityHashMap hubCache = new IdentityHashMap();

    /**
     * The calendar is reused for the clock. lastTickSecond starts at Long.MIN_VALUE so that the
     * first clock draw always fills hour, minute and timeText.
     */
    public final Calendar calendar = Calendar.getInstance();
    public static final String[] HOUR_LABELS = { "12", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11" };
    public long lastTickSecond = Long.MIN_VALUE;
    public String timeText = "";
    public int hour;
    public int minute;

    /**
     * Together with cachedPaths, this forms a 16-slot ring of needle outlines. Slot i of this
     * array holds the {length, half base, half tip} that built cachedPaths[i], and pathCacheIndex
     * points at the next slot to overwrite.
     */
    public final float[][] pathParamsCache = new float[16][];

    public final Path[] cachedPaths = new Path[16];

    public int pathCacheIndex = 0;

    public GaugeRenderer2(GaugeRenderer textDrawer) {
        this.textDrawer = textDrawer;
    }

    /**
     * When dashboard.hasFlag() is true, the frame cache's gaugeStyle wins over the element's
     * faceStyle. A null or empty result falls back to "nbUnity", which drawGauge treats as its
     * default tick layout.
     */
    public static String resolveFaceStyle(TplElement element, Dashboard dashboard) {
        String faceStyle;
        if (dashboard.hasFlag()) {
            faceStyle = dashboard.getFrameCache().gaugeStyle;
        } else {
            faceStyle = element.getRawStringOr("faceStyle", "");
        }
        return (faceStyle == null || faceStyle.isEmpty()) ? "nbUnity" : faceStyle;
    }

    /**
     * The frame cache's needleStyle is used only when hasFlag() is true and that value is
     * non-null; otherwise the element's own value is used. With noneAsDefault set, "none" becomes
     * "unity" too, so the clock and the dual gauge always get a needle, while drawGauge passes
     * false and lets "none" hide its needle.
     */
    public static String resolveNeedleStyle(TplElement element, Dashboard dashboard, boolean noneAsDefault) {
        String needleStyle;
        if (dashboard.hasFlag() && dashboard.getFrameCache().needleStyle != null) {
            needleStyle = dashboard.getFrameCache().needleStyle;
        } else {
            needleStyle = element.getRawStringOr("needleStyle", "");
        }
        return (needleStyle == null || needleStyle.isEmpty() || (noneAsDefault && "none".equals(needleStyle))) ? "unity" : needleStyle;
    }

    /**
     * Draws a band between two radii as one butt-capped stroke centred on their mean. Inner 80 and
     * outer 100 give a stroke width of 20 on radius 90, covering 80 to 100. A zero or negative
     * width, NaN width or zero sweep draws nothing.
     */
    public final void drawRingSegment(Canvas canvas, float cx, float cy, float innerRadius, float outerRadius,
            float startAngle, float sweepAngle) {
        float trackRadius;
        float width = outerRadius - innerRadius;
        if (!(width > 0.0f) || sweepAngle == 0.0f) {
            return;
        }
        trackRadius = (innerRadius + outerRadius) / 2.0f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.BUTT);
        rect.set(cx - trackRadius, cy - trackRadius, cx + trackRadius, cy + trackRadius);
        canvas.drawArc(rect, startAngle, sweepAngle, false, paint);
    }

    /**
     * Uses the paint exactly as the caller configured it, with only the oval set here. A zero
     * sweep, or a stroke width that is not positive (including NaN), skips the draw.
     */
    public final void drawArcOnStroke(Canvas canvas, float cx, float cy, float radius, float startAngle, float sweepAngle) {
        if (sweepAngle == 0.0f || !(paint.getStrokeWidth() > 0.0f)) {
            return;
        }
        rect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(rect, startAngle, sweepAngle, false, paint);
    }

    /**
     * Builds the gradient in a unit square with its centre at (0.5, centerY), then scales by width
     * and height and moves it to (left, top). For a square of side 2f at (cx−f, cy−f), centre 0.4
     * lands at cy−0.2f and radius 0.62 becomes 1.24f. Unequal width and height stretch it into an
     * ellipse. The 1e-4 floor keeps the radius positive.
     */
    public final RadialGradient createRadialShader(float left, float top, float width, float height, float centerY,
            float centerRadius, int[] colors, float[] stops) {
        RadialGradient shader = new RadialGradient(0.5f, centerY, Math.max(1.0E-4f, centerRadius),
                colors, stops, Shader.TileMode.CLAMP);
        matrix.reset();
        matrix.setScale(width, height);
        matrix.postTranslate(left, top);
        shader.setLocalMatrix(matrix);
        return shader;
    }

    /**
     * Returns the element's array, or a fresh empty one stored in its place when none exists or
     * the stored one has another length; a length change therefore drops every shader built for
     * that element so far.
     */
    public final Shader[] getShaderCache(TplElement element, int size) {
        Shader[] shaders = (Shader[]) shaderCache.get(element);
        if (shaders == null || shaders.length != size) {
            shaders = new Shader[size];
            shaderCache.put(element, shaders);
        }
        return shaders;
    }

    /**
     * Reads width (default 6), deadDeg (default 180), span (default 90), shape (default "aframe")
     * and shaded from the element's JSON. Stroke width is width×2.75, and a non-positive result
     * draws nothing. The shape is centred on deadDeg−90 in canvas degrees, measured clockwise from
     * the positive x axis, so 180 gives 90, straight down.
     */
    public final void drawIndicatorShape(Canvas canvas, TplElement element, Dashboard dashboard) {
        float width = designWidth;
        float height = designHeight;
        float left = element.rect[0] * width;
        float top = element.rect[1] * height;
        float boxWidth = element.rect[2] * width;
        float boxHeight = element.rect[3] * height;
        float cx = left + boxWidth / 2.0f;
        float cy = top + boxHeight / 2.0f;
        float radius = Math.min(boxWidth, boxHeight) / 2.0f;

        int color = dashboard.parseColor(element.getStringOr("color", "accent"), "accent");
        float width2 = (float) element.json.optDouble("width", 6.0d);
        float strokeWidth = width2 * 2.75f;
        if (!(strokeWidth > 0.0f)) {
            return;
        }
        float deadDeg = (float) element.json.optDouble("deadDeg", 180.0d);
        float span = (float) element.json.optDouble("span", 90.0d);
        String shape = element.getRawStringOr("shape", "aframe");
        float start = deadDeg - 90.0f;
        // The shape is drawn on 96% of the box radius, leaving room for half the stroke inside the
        // element box.
        float r = radius * 0.96f;
        boolean shaded = element.json.optBoolean("shaded", false);

        paint.setShader(null);
        paint.setStrokeJoin(Paint.Join.ROUND);
        // For "ring", the shaded variant adds two thinner blended rings just outside and inside (r
        // ± 0.6 stroke) before the full-width ring goes on top.
        if ("ring".equals(shape)) {
            if (shaded) {
                setSolidColor(DashPrefs.blendColor(color, -1, 0.45f));
                setStrokeStyle(strokeWidth * 0.3f, Paint.Cap.BUTT);
                canvas.drawCircle(cx, cy, r + (strokeWidth * 0.6f), paint);
                setSolidColor(DashPrefs.blendColor(color, -16777216, 0.5f));
                setStrokeStyle(strokeWidth * 0.24f, Paint.Cap.BUTT);
                canvas.drawCircle(cx, cy, r - (strokeWidth * 0.6f), paint);
            }
            setSolidColor(color);
            setStrokeStyle(strokeWidth, Paint.Cap.BUTT);
            canvas.drawCircle(cx, cy, r, paint);
        } else if ("arc".equals(shape)) {
            if (shaded) {
                setSolidColor(DashPrefs.blendColor(color, -1, 0.45f));
                setStrokeStyle(strokeWidth * 0.3f, Paint.Cap.ROUND);
                drawArcOnStroke(canvas, cx, cy, r + (strokeWidth * 0.6f), start - (span / 2.0f), span);
            }
            setSolidColor(color);
            setStrokeStyle(strokeWidth, Paint.Cap.ROUND);
            drawArcOnStroke(canvas, cx, cy, r, start - (span / 2.0f), span);
        } else {
            // Every other shape is an open polyline in the shared path. "lbracket" joins three
            // points: start−half at r, start at half the radius, and start+half at r. With span 90
            // and start 90 these are 45°, 90° and 135°.
            path.reset();
            if ("lbracket".equals(shape)) {
                float half = span / 2.0f;
                addArcPoint(cx, cy, start - half, r, true);
                addArcPoint(cx, cy, start, radius * 0.5f, false);
                addArcPoint(cx, cy, start + half, r, false);
            } else {
                // The default shape adds quarter-span points at half the radius and a centre point
                // at 0.3 of the radius. Span 90 at start 90 gives angles 45, 67.5, 90, 112.5 and
                // 135.
                float half2 = span / 2.0f;
                addArcPoint(cx, cy, start - half2, r, true);
                float mid = half2 * 0.5f;
                addArcPoint(cx, cy, start - mid, radius * 0.5f, false);
                addArcPoint(cx, cy, start, radius * 0.3f, false);
                addArcPoint(cx, cy, start + mid, radius * 0.5f, false);
                addArcPoint(cx, cy, start + half2, r, false);
            }
            // Shaded polylines are stroked twice, wider first (1.35 then 1.12 of the stroke) in
            // two blended colours, so that their edges show around the main stroke drawn last.
            if (shaded) {
                setSolidColor(DashPrefs.blendColor(color, -1, 0.5f));
                setStrokeStyle(1.35f * strokeWidth, Paint.Cap.ROUND);
                canvas.drawPath(path, paint);
                setSolidColor(DashPrefs.blendColor(color, -16777216, 0.55f));
                setStrokeStyle(1.12f * strokeWidth, Paint.Cap.ROUND);
                canvas.drawPath(path, paint);
            }
            setSolidColor(color);
            setStrokeStyle(strokeWidth, Paint.Cap.ROUND);
            canvas.drawPath(path, paint);
        }
        // Puts the join back to MITER, because the shared paint keeps its join for every later
        // draw.
        paint.setStrokeJoin(Paint.Join.MITER);
    }

    /**
     * Draws the dial-face gauge from the bottom up: drop shadow, bezel backing and face
     * (optionally faded as one layer), moving background, gloss, track, coloured fill arc, ring
     * overlay, vignette, tip marker, ticks and numerals, label, value readout and outer rings.
     * Geometry scales with radius, half the smaller side of the element box.
     */
    public final void drawDialFace(Canvas canvas, TplElement element, Dashboard dashboard) {
        float faceOpacity;
        float width = designWidth;
        float height = designHeight;
        float left = element.rect[0] * width;
        float top = element.rect[1] * height;
        float boxWidth = element.rect[2] * width;
        float boxHeight = element.rect[3] * height;
        float cx = left + boxWidth / 2.0f;
        float cy = top + boxHeight / 2.0f;
        float radius = Math.min(boxWidth, boxHeight) / 2.0f;
        // Boxes with a radius of 4 px or less draw nothing.
        if (radius <= 4.0f) {
            return;
        }

        String channelKey = dashboard.resolveValue(element);
        // When the dashboard resolves the element to a channel other than its own, the element's
        // own redline is ignored and only the preset for the resolved channel applies.
        boolean isOverridden = channelKey != null && !channelKey.equals(element.channel);

        GaugeReading value = dashboard.createReadout(element);
        double min = value.min;
        double max = value.max;

        double redline = isOverridden ? Double.NaN : element.json.optDouble("redline", Double.NaN);
        if (Double.isNaN(redline)) {
            double presetRedline = channelKey == null
                    ? Double.NaN
                    : GaugeRanges.lookup(channelKey)[5];
            // Index 5 of the channel preset is the fallback redline. Without one, max×2+1 is used.
            // For max 100 that is 201, so no tick in an increasing 0 to 100 scale is marked as
            // danger.
            redline = Double.isNaN(presetRedline) ? (max * 2.0d) + 1.0d : presetRedline;
        }

        double numDiv = element.json.optDouble("numDiv", 1.0d);
        // A numDiv of zero is replaced by 1 so numerals never divide by zero.
        if (numDiv == 0.0d) {
            numDiv = 1.0d;
        }

        // The gap is clamped to 20–160 degrees and the arc spans the rest. The defaults (gap 82,
        // deadDeg 180) give start 90 and startAngle 131 with arcSpan 278, ending at 409, which is
        // 49°. With ccw set, it starts at 49 with arcSpan −278, so it covers the same arc drawn
        // the other way.
        float gap = (float) Math.max(
                20.0d,
                Math.min(160.0d, element.json.optDouble("gap", 82.0d)));
        float deadDeg = (float) element.json.optDouble("deadDeg", 180.0d);
        boolean ccw = element.json.optBoolean("ccw", false);
        float sweep = 360.0f - gap;
        float start = deadDeg - 90.0f;
        float startAngle = ccw ? start - (gap / 2.0f) : start + (gap / 2.0f);
        float arcSpan = ccw ? -sweep : sweep;

        // A reading counts as present unless its number is NaN and its text is "--" at the same
        // time. A missing reading passes NaN to smoothValue for slot 0.
        boolean hasValue = !Double.isNaN(value.numericValue)
                || !"--".equals(value.text);
        float fraction = dashboard.smoothValue(
                element,
                0,
                hasValue ? value.fraction : Float.NaN);

        int colorLow = dashboard.parseColor(element.getStringOr("fillLow", "accent"), "accent");
        int colorMid = dashboard.parseColor(element.getStringOr("fillMid", "accent"), "accent");
        int colorHigh = dashboard.parseColor(element.getStringOr("fillHigh", "danger"), "danger");
        int trackBase = dashboard.parseColor(element.getStringOr("track", "tileBg"), "tileBg");
        int numeralColor = dashboard.parseColor(element.getStringOr("numeral", "text"), "text");
        int tickColor = dashboard.parseColor(element.getStringOr("tick", "edge"), "edge");
        int readoutColor = dashboard.parseColor(element.getStringOr("readoutColor", "text"), "text");
        int bezelColor = dashboard.parseColor(element.getStringOr("bezel", "center"), "center");

        float faceScale;
        String faceFill = element.getStringOr("faceFill", null);
        // A faceFill whose picked variant is "none" falls back to the dashboard background key.
        // Otherwise faceFill is parsed, which can be null, with "background" as the default key.
        int faceColor = faceFill != null && "none".equals(dashboard.pickVariant(faceFill))
                ? dashboard.parseColor(dashboard.getBackgroundColorKey(), "background")
                : dashboard.parseColor(faceFill, "background");

        faceScale = 0.8f;
        // The fill band is centred on 0.8 of the radius. With radius 100 and the default fillThick
        // 0.12, the band is 12 wide and runs from 74 to 86.
        float faceRadius = radius * faceScale;
        float fillThickness = (float) element.json.optDouble("fillThick", 0.12d);
        float fillBand = radius * fillThickness;
        float fillInner = faceRadius - (fillBand / 2.0f);
        float fillOuter = faceRadius + (fillBand / 2.0f);
        boolean showTicks = element.json.optBoolean("showTicks", true);
        boolean showNumerals = element.json.optBoolean("showNumerals", true);
        boolean gloss = element.json.optBoolean("gloss", true);
        boolean discShadow = element.json.optBoolean("shadow", true);

        // Slots 0–5 are built together the first time, and slots 6–7 are built at the track step.
        // Later frames reuse them, so they keep the centre, radius and colours from that first
        // build.
        Shader[] shaders = getShaderCache(element, 8);
        if (shaders[0] == null) {
            // Bezel ring gradient: flat to 92% of the radius, then three colour stops packed into
            // the last 8%, where the outer ring stroke is drawn at the end.
            shaders[0] = new RadialGradient(
                    cx,
                    cy,
                    radius,
                    new int[] {
                            DashPrefs.blendColor(bezelColor, -16777216, 0.5f),
                            DashPrefs.blendColor(bezelColor, -16777216, 0.5f),
                            bezelColor,
                            DashPrefs.blendColor(bezelColor, -1, 0.62f),
                            DashPrefs.blendColor(bezelColor, -1, 0.4f),
                    },
                    new float[] { 0.0f, 0.92f, 0.955f, 0.985f, 1.0f },
                    Shader.TileMode.CLAMP);
            float face = radius * 0.94f;
            // The face gradient is offset upward: centre 0.4 of a box 1.88r tall puts its centre
            // 0.188r above cy, with radius 0.62 of the box.
            shaders[1] = createRadialShader(
                    cx - face,
                    cy - face,
                    face * 2.0f,
                    face * 2.0f,
                    0.4f, 0.62f,
                    new int[] {
                            DashPrefs.blendColor(faceColor, -1, 0.14f),
                            faceColor,
                            DashPrefs.blendColor(faceColor, -16777216, 0.35f),
                            DashPrefs.blendColor(faceColor, -16777216, 0.6f),
                    },
                    new float[] { 0.0f, 0.5f, 0.85f, 1.0f });
            // Edge vignette for the face, flat to 78% of the face radius before its final stop.
            shaders[2] = new RadialGradient(
                    cx,
                    cy,
                    face,
                    new int[] { 0, 0, 1929379840 },
                    new float[] { 0.0f, 0.78f, 1.0f },
                    Shader.TileMode.CLAMP);
            // Gloss gradient fitted to the oval drawn in the gloss step: 1.4r wide and faceRadius
            // tall, starting 0.92r above cy.
            shaders[3] = createRadialShader(
                    cx - (radius * 0.7f),
                    (cy - (radius * 0.52f)) - (radius * 0.4f),
                    radius * 1.4f,
                    faceRadius,
                    0.26f, 0.7f,
                    new int[] { 788529151, 150994943, 16777215 },
                    new float[] { 0.0f, 0.55f, 1.0f });
            // Stops are fractions of fillOuter. With radius 100 these are 74/86 ≈ 0.860 at the
            // band's inner edge and 80/86 ≈ 0.930 at its centre line, so the overlay varies across
            // the band.
            shaders[4] = new RadialGradient(
                    cx,
                    cy,
                    Math.max(1.0f, fillOuter),
                    new int[] { Integer.MIN_VALUE, Integer.MIN_VALUE, 1308622847, Integer.MIN_VALUE },
                    new float[] { 0.0f, fillInner / fillOuter, faceRadius / fillOuter, 1.0f },
                    Shader.TileMode.CLAMP);
            // Shadow gradient centred 0.05r below cy. Radius 100 gives shadow 95, blur 8 and reach
            // 115, with stops at 87/115 ≈ 0.757 and 95/115 ≈ 0.826. The disc drawn with it has
            // radius 0.95r + 2.5r×0.08 = 115, the same reach.
            float shadowRadius = radius * 0.95f;
            float shadowBlur = radius * 0.08f;
            float shadowReach = shadowRadius + (shadowBlur * 2.5f);
            shaders[5] = new RadialGradient(
                    cx,
                    cy + (radius * 0.05f),
                    shadowReach,
                    new int[] { -1644167168, -1644167168, 1325400064, 0 },
                    new float[] { 0.0f, (shadowRadius - shadowBlur) / shadowReach,
                            shadowRadius / shadowReach, 1.0f },
                    Shader.TileMode.CLAMP);
        }

        faceOpacity = SyncUtil.clamp01((float) element.json.optDouble("faceOpacity", 1.0d));
        // When faceOpacity is below 1, shadow, backing and face are drawn into one layer faded as
        // a whole. For example, 0.5 gives alpha round(127.5) = 128. The layer reaches 1.35r
        // downward to cover the offset shadow, and −1 marks that no layer was pushed.
        int restoreCount = faceOpacity < 1.0f
                ? canvas.saveLayerAlpha(
                        cx - (radius * 1.25f),
                        cy - (radius * 1.25f),
                        cx + (radius * 1.25f),
                        cy + (radius * 1.35f),
                        Math.round(255.0f * faceOpacity))
                : -1;

        if (discShadow) {
            setShaderPaint(shaders[5]);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(
                    cx,
                    cy + (radius * 0.05f),
                    (radius * 0.95f) + ((radius * 2.5f) * 0.08f),
                    paint);
        }

        // The backing disc at 0.95r leaves a thin rim around the face disc at 0.94r, which is
        // drawn next with the face gradient.
        setSolidColor(DashPrefs.blendColor(bezelColor, -16777216, 0.8f));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius * 0.95f, paint);
        setShaderPaint(shaders[1]);
        float faceRadiusA = radius * 0.94f;
        canvas.drawCircle(cx, cy, faceRadiusA, paint);
        if (restoreCount >= 0) {
            canvas.restoreToCount(restoreCount);
        }

        // Runs after the opacity layer is restored, so the moving background is not faded with the
        // face.
        dashboard.drawMovingBackground(canvas, element, faceRadiusA);

        // The gloss oval extends past the face, so it is clipped to the cached face circle. The
        // save count is restored right after so the clip does not affect later layers.
        if (gloss) {
            int saved = canvas.save();
            Path glossClip = (Path) clipPathCache.get(element);
            if (glossClip == null) {
                glossClip = new Path();
                glossClip.addCircle(cx, cy, faceRadiusA, Path.Direction.CW);
                clipPathCache.put(element, glossClip);
            }
            canvas.clipPath(glossClip);
            setShaderPaint(shaders[3]);
            paint.setStyle(Paint.Style.FILL);
            float glossWidth = radius * 0.7f;
            float glossHeight = radius * 0.4f;
            float glossTop = cy - (radius * 0.52f);
            rect.set(
                    cx - glossWidth,
                    glossTop - glossHeight,
                    cx + glossWidth,
                    glossTop + glossHeight);
            canvas.drawOval(rect, paint);
            canvas.restoreToCount(saved);
        }

        // Dark outline first (1.5% of the radius wider on each side), then the track colour on the
        // band itself.
        setSolidColor(DashPrefs.blendColor(trackBase, -16777216, 0.45f));
        drawRingSegment(
                canvas,
                cx,
                cy,
                fillInner - (radius * 0.015f),
                fillOuter + (radius * 0.015f),
                startAngle,
                arcSpan);
        setSolidColor(trackBase);
        drawRingSegment(canvas, cx, cy, fillInner, fillOuter, startAngle, arcSpan);

        // Slot 6 is the blended full-length track fill and slot 7 the bright value fill. Both use
        // the same low→mid→high sweep, so a value's colour matches the track beneath it.
        if (shaders[6] == null) {
            shaders[6] = createSweepShader(
                    cx, cy, startAngle, arcSpan,
                    DashPrefs.blendColor(colorLow, -16777216, 0.55f),
                    DashPrefs.blendColor(colorMid, -16777216, 0.55f),
                    DashPrefs.blendColor(colorHigh, -16777216, 0.55f));
            shaders[7] = createSweepShader(cx, cy, startAngle, arcSpan, colorLow, colorMid, colorHigh);
        }
        setStrokeStyle(fillBand, Paint.Cap.BUTT);
        setShaderPaint(shaders[6]);
        drawArcOnStroke(canvas, cx, cy, faceRadius, startAngle, arcSpan);
        // The value arc covers arcSpan×fraction from startAngle. A fraction of 0.5 with arcSpan
        // 278 fills 139 degrees. Zero and negative fractions draw only the track.
        if (hasValue && fraction > 0.0f) {
            setShaderPaint(shaders[7]);
            drawArcOnStroke(canvas, cx, cy, faceRadius, startAngle, arcSpan * fraction);
        }

        setShaderPaint(shaders[4]);
        // The ring overlay and the face vignette go on top of the fill, so both shade the coloured
        // band too.
        drawRingSegment(canvas, cx, cy, fillInner, fillOuter, startAngle, arcSpan);

        setShaderPaint(shaders[2]);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, faceRadiusA, paint);

        // The marker is a short radial line across the band at the fill's tip, coloured to
        // contrast with the fill colour there.
        if (hasValue) {
            double tipAngle = Math.toRadians(startAngle + (arcSpan * fraction));
            float t = SyncUtil.clamp01(fraction);
            // Matches the sweep shader's colour at the tip: t 0.25 blends low and mid at 0.5, and
            // t 0.75 blends mid and high at 0.5.
            int fillColor = t <= 0.5f
                    ? DashPrefs.blendColor(colorLow, colorMid, t * 2.0f)
                    : DashPrefs.blendColor(colorMid, colorHigh, (t - 0.5f) * 2.0f);
            // relative luminance of the fill at the tip picks a dark or light marker
            float brightness = (((fillColor & 255) * 0.0722f)
                    + ((((fillColor >> 16) & 255) * 0.2126f)
                            + (((fillColor >> 8) & 255) * 0.7152f)))
                    / 255.0f;
            // An explicit markColor wins. Otherwise a tip brighter than 0.6 gets one blended
            // variant of the fill and a darker tip the other.
            int markColor = element.hasValue("markColor")
                    ? dashboard.parseColor(element.getStringOr("markColor", "text"), "text")
                    : brightness > 0.6f
                            ? DashPrefs.blendColor(fillColor, -16777216, 0.5f)
                            : DashPrefs.blendColor(fillColor, -1, 0.62f);
            float sx = (float) Math.cos(tipAngle);
            float sy = (float) Math.sin(tipAngle);
            setSolidColor(markColor);
            setStrokeStyle(Math.max(1.0f, fillBand * 0.13f), Paint.Cap.BUTT);
            canvas.drawLine(
                    cx + (fillInner * sx),
                    cy + (fillInner * sy),
                    cx + (fillOuter * sx),
                    cy + (fillOuter * sy),
                    paint);
        }

        // Bounds and redline pass through dashboard.readDouble for the channel, so ticks and
        // numerals use the converted values. A scale whose converted max is below its min counts
        // as decreasing.
        if (showTicks) {
            double visualMin = dashboard.readDouble(min, channelKey);
            double visualMax = dashboard.readDouble(max, channelKey);
            double visualRedline = dashboard.readDouble(redline, channelKey);
            boolean increasing = visualMax >= visualMin;
            double span = visualMax - visualMin;
            double majorStep = SyncUtil.niceStep(Math.abs(span));
            double minorStep = majorStep / 2.0d;
            double from = Math.min(visualMin, visualMax);
            double to = Math.max(visualMin, visualMax);
            // Ticks start at the first multiple of half the nice step at or above the lower bound.
            // If niceStep gave 20 for a 0 to 100 span, ticks fall every 10 and the majors at 0, 20
            // … 100. The 1e-6 slack keeps the last tick despite rounding, and 400 caps the loop.
            double tick = Math.ceil(from / minorStep) * minorStep;
            double divisor = span != 0.0d ? span : 1.0d;
            for (int drawn = 0; tick <= to + 1.0E-6d && drawn < 400; tick += minorStep, drawn++) {
                double theta = Math.toRadians(
                        SyncUtil.clamp01((float) ((tick - visualMin) / divisor)) * arcSpan + startAngle);
                double ratio = tick / majorStep;
                boolean majorTick = Math.abs(ratio - Math.round(ratio)) < 1.0E-6d;
                // On an increasing scale, ticks at or above the redline are danger; on a
                // decreasing one, those at or below it. Danger ticks take the high fill colour,
                // and their numerals are blended toward it.
                boolean danger = increasing ? tick >= visualRedline : tick <= visualRedline;
                float tickInner = (majorTick ? 0.885f : 0.905f) * radius;
                float tickOuter = 0.945f * radius;
                float sx2 = (float) Math.cos(theta);
                float sy2 = (float) Math.sin(theta);
                setSolidColor(DashPrefs.withAlpha(
                        majorTick ? 0.95f : 0.5f,
                        danger ? colorHigh : tickColor));
                setStrokeStyle(
                        (majorTick ? 0.014f : 0.007f) * radius,
                        Paint.Cap.BUTT);
                canvas.drawLine(
                        tickInner * sx2 + cx,
                        tickInner * sy2 + cy,
                        tickOuter * sx2 + cx,
                        tickOuter * sy2 + cy,
                        paint);
                if (majorTick && showNumerals) {
                    // Numerals show tick/numDiv: with numDiv 1000, the tick at 6000 is formatted
                    // from 6.
                    String numeralText = GaugeReading.formatNumber(tick / numDiv);
                    float numeralRadius = 0.64f * radius;
                    float numeralSize = radius * 0.085f;
                    textDrawer.drawText(
                            canvas,
                            numeralText,
                            sx2 * numeralRadius + cx,
                            numeralRadius * sy2 + cy,
                            numeralSize,
                            danger
                                    ? DashPrefs.blendColor(
                                            numeralColor,
                                            colorHigh,
                                            0.7f)
                                    : numeralColor,
                            Paint.Align.CENTER,
                            true,
                            1);
                }
            }
        }

        // The label sits 0.61r below centre in numeral colour at alpha 184. The value readout sits
        // on the fill band's centre line at 0.2r size.
        String label = dashboard.displayLabel(element);
        int titleColor = ThemeColors.withAlpha(numeralColor, 184);
        textDrawer.drawText(
                canvas,
                label,
                cx,
                cy + (radius * 0.61f),
                radius * 0.085f,
                titleColor,
                Paint.Align.CENTER,
                true,
                1);

        if (element.json.optBoolean("showValue", true)) {
            textDrawer.drawText(
                    canvas,
                    value.text,
                    cx,
                    cy + faceRadius,
                    radius * 0.2f,
                    readoutColor,
                    Paint.Align.CENTER,
                    true,
                    1);
        }

        // Finishing rings over everything: the bezel gradient at 0.955r, 0.055r wide (0.9275r to
        // 0.9825r), a 1.5 px ring at 0.993r, and a 0.02r ring at 0.916r. The shader is cleared at
        // the end.
        setShaderPaint(shaders[0]);
        setStrokeStyle(radius * 0.055f, Paint.Cap.BUTT);
        canvas.drawCircle(cx, cy, radius * 0.955f, paint);
        setSolidColor(DashPrefs.blendColor(bezelColor, -16777216, 0.6f));
        setStrokeStyle(1.5f, Paint.Cap.BUTT);
        canvas.drawCircle(cx, cy, radius * 0.993f, paint);
        setSolidColor(-1946157056);
        setStrokeStyle(radius * 0.02f, Paint.Cap.BUTT);
        canvas.drawCircle(cx, cy, radius * 0.916f, paint);
        paint.setShader(null);
    }

    /**
     * Fills the face unless faceFill picks "none", then optionally strokes a bevel ring. It
     * returns the radius left for content: radius − 4.125 without bevel, and radius − 6.05 − 4.125
     * with it, so 100 gives 89.825. The bevel stroke is centred 3.025 in, covering the outer 6.05.
     */
    public final float drawFaceBezel(Canvas canvas, TplElement element, Dashboard dashboard, float cx, float cy, float radius) {
        int bevelColor = dashboard.parseColor("center", "center");
        String faceFill = element.getStringOr("faceFill", null);
        if (faceFill == null || !"none".equals(dashboard.pickVariant(faceFill))) {
            setSolidColor(dashboard.parseColor(faceFill == null ? dashboard.getBackgroundColorKey() : faceFill, "background"));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radius, paint);
        }
        if (!element.json.optBoolean("bevel", true)) {
            return radius - 4.125f;
        }
        // Uses the same 3-slot shader array drawGauge uses for the same element, so both read slot
        // 0 as the bevel gradient.
        Shader[] auxShaders = getShaderCache(element, 3);
        if (auxShaders[0] == null) {
            auxShaders[0] = new LinearGradient(
                    cx - radius,
                    cy - radius,
                    cx + radius,
                    cy + radius,
                    new int[] {
                            ThemeColors.scaleColor(1.15d, bevelColor),
                            ThemeColors.scaleColor(0.45d, bevelColor),
                            bevelColor,
                            ThemeColors.scaleColor(0.3d, bevelColor),
                    },
                    null,
                    Shader.TileMode.CLAMP);
        }
        setShaderPaint(auxShaders[0]);
        setStrokeStyle(6.05f, Paint.Cap.BUTT);
        canvas.drawCircle(cx, cy, radius - 3.025f, paint);
        return radius - 6.05f - 4.125f;
    }

    /**
     * Draws a single-needle gauge, a clock or a two-needle gauge, depending on the channel and
     * element settings. The clock and dual modes return early; the rest draws face, bevel, fill
     * arc, threshold bands, ticks, numerals, label, readout, needle and hub in that order.
     */
    public final void drawGauge(Canvas canvas, TplElement element, Dashboard dashboard) {
        float width = designWidth;
        float height = designHeight;
        float left = element.rect[0] * width;
        float top = element.rect[1] * height;
        float boxWidth = element.rect[2] * width;
        float boxHeight = element.rect[3] * height;
        float cx = left + boxWidth / 2.0f;
        float cy = top + boxHeight / 2.0f;
        // 4.125 px is taken off the half-size so the bevel and outline stay inside the element
        // box.
        float radius = (Math.min(
                boxWidth,
                boxHeight) / 2.0f) - 4.125f;
        if (radius <= 2.0f) {
            return;
        }
        String channelKey = dashboard.resolveValue(element);
        boolean isOverridden = channelKey != null && !channelKey.equals(element.channel);
        boolean faceMode = dashboard.hasFlag();
        // The clock channel draws the time instead of a reading, inside the radius left by
        // drawFaceBezel.
        if ("clock".equals(channelKey)) {
            float bevelR = drawFaceBezel(canvas, element, dashboard, cx, cy, radius);
            int faceText = dashboard.parseColor("text", "text");
            int baseNeedle = dashboard.parseColor("needle", "needle");
            int baseCenter = dashboard.parseColor("center", "center");

            long now = System.currentTimeMillis();
            long second = now / 1000L;
            // the time text only changes once per second
            if (second != lastTickSecond) {
                lastTickSecond = second;
                TimeZone localZone = TimeZone.getDefault();
                calendar.setTimeZone(localZone);
                calendar.setTimeInMillis(now);
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                minute = calendar.get(Calendar.MINUTE);
                boolean is24Hour = DateFormat.is24HourFormat(dashboard.getContext());
                int displayHour = hour;
                // In 12-hour mode, hour 0 shows as 12 and 13 as 1. The minute is zero-padded, so
                // 9:05 is "9:05", not "9:5".
                if (!is24Hour) {
                    displayHour %= 12;
                    if (displayHour == 0) {
                        displayHour = 12;
                    }
                }
                timeText = displayHour
                        + ":"
                        + (minute < 10 ? "0" : "")
                        + minute;
            }
            // hour and minute persist between frames and are refreshed only when the second
            // changes, so the analog hands read these cached values.
            int hour2 = hour;
            int minute2 = minute;

            // With hasFlag() true, the frame cache's showClockFace decides; otherwise the
            // element's clockFace must be "analog" (default "digital").
            boolean isAnalog = dashboard.hasFlag()
                    ? dashboard.getFrameCache().showClockFace
                    : "analog".equals(element.getRawStringOr("clockFace", "digital"));
            if (isAnalog) {
                float rimRadius = bevelR * 0.85f;
                setSolidColor(faceText);
                setStrokeStyle(4.125f, Paint.Cap.BUTT);
                canvas.drawCircle(cx, cy, rimRadius, paint);
                // Twelve marks from the rim circle at 0.85 to 0.985 of bevelR, starting at −90
                // degrees (straight up) and stepping 30 degrees clockwise. Each label sits at 0.7
                // of bevelR.
                for (int ti = 0; ti < 12; ti++) {
                    double tickAngle = Math.toRadians((ti * 30) - 90);
                    float hourCos = (float) Math.cos(tickAngle);
                    float hourSin = (float) Math.sin(tickAngle);
                    setSolidColor(faceText);
                    setStrokeStyle(6.6000004f, Paint.Cap.BUTT);
                    float edgeX = hourCos * bevelR;
                    float edgeY = hourSin * bevelR;
                    canvas.drawLine(
                            hourCos * rimRadius + cx,
                            hourSin * rimRadius + cy,
                            edgeX * 0.985f + cx,
                            edgeY * 0.985f + cy,
                            paint);
                    textDrawer.drawText(
                            canvas,
                            HOUR_LABELS[ti],
                            edgeX * 0.7f + cx,
                            edgeY * 0.7f + cy,
                            bevelR * 0.13f,
                            faceText,
                            Paint.Align.CENTER,
                            false,
                            1);
                }
                String clockNeedle = resolveNeedleStyle(element, dashboard, true);
                String clockFace = resolveFaceStyle(element, dashboard);
                // The hour hand moves with the minutes: 3:30 gives (0.5 + 3)×30 = 105 degrees from
                // 12. Both hands subtract 90 because drawNeedle's angle 0 points right, so minute
                // 30 gives 180 − 90 = 90, straight down.
                float hourAngle = (minute2 / 60.0f + hour2 % 12) * 30.0f;
                float needleTail = (float) element.json.optDouble(
                        "needleTail",
                        Double.NaN);
                drawNeedle(canvas, cx, cy, bevelR * 0.62f, hourAngle - 90.0f, clockNeedle, clockFace, baseNeedle, needleTail);
                drawNeedle(canvas, cx, cy, bevelR, (minute2 * 6) - 90, clockNeedle, clockFace, baseNeedle, needleTail);
                drawHub(canvas, element, dashboard, cx, cy, bevelR, baseCenter);
                return;
            }
            // The digital face shows timeText slightly above centre and, unless showLabel is
            // false, the word "Clock" below it.
            textDrawer.drawText(
                    canvas,
                    timeText,
                    cx,
                    cy - (bevelR * 0.04f),
                    bevelR * 0.5f,
                    faceText,
                    Paint.Align.CENTER,
                    true,
                    1);
            if (element.json.optBoolean("showLabel", true)) {
                int clockLabelColor = ThemeColors.withAlpha(faceText, 176);
                textDrawer.drawText(
                        canvas,
                        "Clock",
                        cx,
                        cy + (bevelR * 0.52f),
                        bevelR * 0.16f,
                        clockLabelColor,
                        Paint.Align.CENTER,
                        false,
                        0);
            }
            return;
        }
        // The dual mode runs when channel2 is set, or in face mode on the "mpg" channel. The
        // primary reading uses the upper half scale and the secondary reading (channel2, default
        // "mpgavg") the lower half, with a faint horizontal divider between them.
        if (element.hasValue("channel2") || (faceMode && "mpg".equals(channelKey))) {
            float bevelR2 = drawFaceBezel(canvas, element, dashboard, cx, cy, radius);
            int faceText2 = dashboard.parseColor("text", "text");
            int baseNeedle2 = dashboard.parseColor("needle", "needle");
            int baseCenter2 = dashboard.parseColor("center", "center");
            int titleColor2 = ThemeColors.withAlpha(faceText2, 176);
            GaugeReading primary = dashboard.createReadout(element);
            GaugeReading secondary = dashboard.createFormatter(element.getRawStringOr(
                    "channel2",
                    "mpgavg"));
            String faceStyle = resolveFaceStyle(element, dashboard);
            boolean oemFace = "naOem".equals(faceStyle);

            setSolidColor(ThemeColors.withAlpha(faceText2, 85));
            setStrokeStyle(2.75f, Paint.Cap.BUTT);
            float halfLine = 0.97f * bevelR2;
            canvas.drawLine(
                    cx - halfLine,
                    cy,
                    cx + halfLine,
                    cy,
                    paint);

            String resolvedChannel = dashboard.resolveValue(element);
            // The primary reading is invalid only when its number is NaN and its text is "--" at
            // the same time; then slot 0 is smoothed from NaN.
            boolean primaryValid = !(Double.isNaN(primary.numericValue) && "--".equals(primary.text));
            double dualMin1 = primary.min;
            double dualMax1 = primary.max;
            drawHalfScale(canvas,
                    dashboard,
                    resolvedChannel,
                    cx,
                    cy,
                    bevelR2,
                    true,
                    dualMin1,
                    dualMax1,
                    dashboard.smoothValue(
                            element,
                            0,
                            primaryValid ? primary.fraction : Float.NaN),
                    oemFace,
                    faceText2,
                    baseNeedle2,
                    faceStyle,
                    element);

            // The lower scale reuses the primary's min and max. The secondary value is rescaled
            // into that range and clamped, so both needles read against the same numbers. A zero
            // span is treated as 1, and without a secondary reading the fraction stays NaN.
            double dualMin2 = primary.min;
            double dualMax2 = primary.max;
            float dualFraction2 = Float.NaN;
            if (!Double.isNaN(secondary.numericValue)
                    || !"--".equals(secondary.text)) {
                double t2 = Utils.lerp(secondary.max, secondary.min, secondary.fraction, secondary.min);
                double dualSpan2 = dualMax2 - dualMin2;
                if (dualSpan2 == 0.0d) {
                    dualSpan2 = 1.0d;
                }
                dualFraction2 = SyncUtil.clamp01((float) ((t2 - dualMin2) / dualSpan2));
            }
            drawHalfScale(canvas,
                    dashboard,
                    resolvedChannel,
                    cx,
                    cy,
                    bevelR2,
                    false,
                    dualMin2,
                    dualMax2,
                    dashboard.smoothValue(
                            element,
                            1,
                            dualFraction2),
                    oemFace,
                    faceText2,
                    baseNeedle2,
                    faceStyle,
                    element);
            // The hub is sized from 0.75 of bevelR so it sits between the two readouts. The title
            // goes only just below the divider, and an empty title is skipped.
            drawHub(canvas, element, dashboard, cx, cy, bevelR2 * 0.75f, baseCenter2);
            textDrawer.drawText(
                    canvas,
                    element.getRawStringOr("label1", "INST"),
                    cx,
                    cy - (bevelR2 * 0.44f),
                    bevelR2 * 0.11f,
                    titleColor2,
                    Paint.Align.CENTER,
                    false,
                    0);
            textDrawer.drawText(
                    canvas,
                    primary.text,
                    cx,
                    cy - (bevelR2 * 0.22f),
                    bevelR2 * 0.21f,
                    faceText2,
                    Paint.Align.CENTER,
                    true,
                    0);
            textDrawer.drawText(
                    canvas,
                    element.getRawStringOr("label2", "AVG"),
                    cx,
                    cy + (bevelR2 * 0.31f),
                    bevelR2 * 0.11f,
                    titleColor2,
                    Paint.Align.CENTER,
                    false,
                    0);
            textDrawer.drawText(
                    canvas,
                    secondary.text,
                    cx,
                    cy + (bevelR2 * 0.52f),
                    bevelR2 * 0.21f,
                    faceText2,
                    Paint.Align.CENTER,
                    true,
                    0);
            String title = dashboard.displayLabel(element);
            if (title.isEmpty()) {
                return;
            }
            textDrawer.drawText(
                    canvas,
                    title,
                    cx,
                    cy + (bevelR2 * 0.02f),
                    bevelR2 * 0.1f,
                    titleColor2,
                    Paint.Align.CENTER,
                    true,
                    0);
            return;
        }

        GaugeReading value = dashboard.createReadout(element);
        double min = value.min;
        double max = value.max;
        // The reading is valid when its number is present, or when its text is non-null and not
        // "--".
        boolean valid = !Double.isNaN(value.numericValue)
                || (value.text != null && !"--".equals(value.text));
        // current is the reading mapped back onto min..max. It drives the warn/danger tests and
        // the lit zone bands, and is NaN when the reading is not valid.
        double current = valid
                ? Utils.lerp(
                        max,
                        min,
                        value.fraction,
                        min)
                : Double.NaN;
        float fraction = dashboard.smoothValue(
                element,
                0,
                valid ? value.fraction : Float.NaN);
        // The preset array gives default thresholds at indices 2–5, the same index 5 drawDialFace
        // uses as its redline fallback.
        double[] thresholds = GaugeRanges.lookup(channelKey);
        boolean isFuel = "fuellevel".equals(channelKey);
        // For fuel level, the two low thresholds are based on tank size. The default 12 gives
        // 12×3.78541 = 45.42492, so dangLo = 0.06×45.42492 ≈ 2.725 and warnLo = 0.15×45.42492 ≈
        // 6.814. A unit system with a positive tankGallons replaces the 12.
        double fuelMaxCm = isFuel
                ? (dashboard.unitSystem == null || !(dashboard.unitSystem.tankGallons > 0.0d)
                        ? 12.0d
                        : dashboard.unitSystem.tankGallons)
                        * 3.78541d
                : 0.0d;
        for (int ti = 0; ti < 4; ti++) {
            double threshold = thresholds[ti + 2];
            if (isFuel && ti == 0) {
                threshold = 0.06d * fuelMaxCm;
            } else if (isFuel && ti == 1) {
                threshold = 0.15d * fuelMaxCm;
            }
            String key = thresholdKeys[ti];
            // an explicit null in the element switches the threshold off
            if (!isOverridden
                    && element.json.has(key)
                    && element.json.isNull(key)) {
                threshold = Double.NaN;
            } else if (!isOverridden
                    && element.hasValue(key)) {
                threshold = element.json.optDouble(
                        key,
                        threshold);
            }
            // Stored as floats, so the NaN tests and comparisons below work on float thresholds
            // against the double current.
            thresholdValues[ti] = (float) threshold;
        }

        float dangLo = thresholdValues[0];
        float warnLo = thresholdValues[1];
        float warnHi = thresholdValues[2];
        float dangHi = thresholdValues[3];

        int backgroundColor = dashboard.parseColor(dashboard.getBackgroundColorKey(), "background");
        int textColor = dashboard.parseColor("text", "text");
        int centerColor = dashboard.parseColor("center", "center");
        int needleColor = dashboard.parseColor("needle", "needle");
        int accentColor = dashboard.parseColor("accent", "accent");
        int warnColor = dashboard.parseColor("warn", "warn");
        int dangerColor = dashboard.parseColor("danger", "danger");
        int labelColor = ThemeColors.withAlpha(textColor, 176);
        String faceStyle = resolveFaceStyle(element, dashboard);
        String needleStyle = resolveNeedleStyle(element, dashboard, false);
        boolean bevel = element.json.optBoolean("bevel", true);
        boolean shaded = element.json.optBoolean("shaded", false);
        boolean arcFill = "arc".equals(element.getRawStringOr("fill", ""));
        boolean showBands = faceMode
                ? dashboard.getFrameCache().showBands
                : element.json.optBoolean("showBands", true);
        boolean showTicks = element.json.optBoolean("showTicks", true);
        boolean showNumerals = element.json.optBoolean("showNumerals", true);
        boolean showLabel = element.json.optBoolean("showLabel", true);
        String faceFill = element.getStringOr("faceFill", null);
        boolean faceNone = faceFill != null && "none".equals(dashboard.pickVariant(faceFill));
        // A "none" face fill leaves faceColor 0 and skips the face disc, the background separator
        // ring, the shaded glow and the inner fill of the protonWaja ring.
        int faceColor = faceNone
                ? 0
                : dashboard.parseColor(faceFill == null ? dashboard.getBackgroundColorKey() : faceFill, "background");
        float deadDeg = (float) element.json.optDouble("deadDeg", 180.0d);
        // The span is clamped to 30–340 degrees and centred opposite deadDeg. The defaults (270,
        // 180) give baseAngle 90, gapHalf 45, startAngle 135 and an end at 405, which is 45°. ccw
        // mirrors the start and negates the sweep.
        float sweep = (float) Math.max(30.0d, Math.min(340.0d, element.json.optDouble("span", 270.0d)));
        boolean ccw = element.json.optBoolean("ccw", false);
        float baseAngle = deadDeg - 90.0f;
        float gapHalf = (360.0f - sweep) / 2.0f;
        float startAngle = ccw ? baseAngle - gapHalf : gapHalf + baseAngle;
        if (ccw) {
            sweep = -sweep;
        }

        double rawRange = max - min;
        // range replaces a zero span with 1 so angle division stays finite. The ticks still step
        // by rawRange, so a zero range stacks them all at the start.
        double range = rawRange == 0.0d ? 1.0d : rawRange;

        Shader[] themeCache = getShaderCache(
                element,
                3);
        if (!faceNone) {
            setSolidColor(faceColor);
            paint.setStyle(Paint.Style.FILL);
            float faceWashAlpha = (float) element.json.optDouble(
                    "faceOpacity",
                    1.0d);
            // faceOpacity scales the face colour's own alpha. For example, 0.5 on an opaque colour
            // gives round(127.5) = 128, and the paint alpha is not reset until the next
            // setShaderPaint.
            if (faceWashAlpha < 1.0f) {
                paint.setAlpha(Math.round(
                        SyncUtil.clamp01(faceWashAlpha) * (faceColor >>> 24)));
            }
            canvas.drawCircle(cx, cy, radius, paint);
        }
        dashboard.drawMovingBackground(canvas, element, radius);
        // The bevel ring covers the outer 6.05 px. A 2.75 px background ring centred 7.425 px in
        // follows it and separates the bevel from the scale.
        if (bevel) {
            if (themeCache[0] == null) {
                themeCache[0] = new LinearGradient(
                        cx - radius,
                        cy - radius,
                        cx + radius,
                        cy + radius,
                        new int[] {
                                ThemeColors.scaleColor(1.15d, centerColor),
                                ThemeColors.scaleColor(0.45d, centerColor),
                                centerColor,
                                ThemeColors.scaleColor(0.3d, centerColor),
                        },
                        null,
                        Shader.TileMode.CLAMP);
            }
            setShaderPaint(themeCache[0]);
            setStrokeStyle(6.05f, Paint.Cap.BUTT);
            canvas.drawCircle(cx, cy, radius - 3.025f, paint);
            if (!faceNone) {
                setSolidColor(backgroundColor);
                setStrokeStyle(2.75f, Paint.Cap.BUTT);
                canvas.drawCircle(cx, cy, radius - 6.05f - 1.375f, paint);
            }
        }

        // Everything below is laid out on this radius: radius minus the bevel when present, and
        // minus 4.125 more. This matches the value drawFaceBezel returns.
        float scaleRadius = radius - (bevel ? 6.05f : 0.0f) - 4.125f;
        // The tests are inclusive, and a NaN threshold never matches. With warnHi 6000 and dangHi
        // 7000, a current of 6500 is in warn only, while 7000 is in both, and danger takes colour
        // priority wherever both apply.
        boolean inWarn = !Double.isNaN(current)
                && ((!Float.isNaN(warnLo) && current <= warnLo)
                        || (!Float.isNaN(warnHi) && current >= warnHi));
        boolean inDanger = !Double.isNaN(current)
                && ((!Float.isNaN(dangLo) && current <= dangLo)
                        || (!Float.isNaN(dangHi) && current >= dangHi));
        // The glow shader is built once and offset upward within a circle of scaleRadius.
        if (shaded && !faceNone) {
            if (themeCache[1] == null) {
                float glowSize = scaleRadius * 2.0f;
                themeCache[1] = createRadialShader(
                        cx - scaleRadius,
                        cy - scaleRadius,
                        glowSize,
                        glowSize,
                        0.3f,
                        0.75f,
                        new int[] { 872415231, 234881023, 16777215 },
                        new float[] { 0.0f, 0.55f, 1.0f });
            }
            setShaderPaint(themeCache[1]);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, scaleRadius, paint);
        }
        // The fill arc has a dim full-length track under a round-capped value arc. Sweeps of 0.001
        // degrees or less are skipped, and the value arc's colour switches to danger or warn when
        // current is in that zone.
        if (arcFill) {
            int fillColor = dashboard.parseColor(
                    element.getStringOr("fillColor", "accent"),
                    "accent");
            float fillR = scaleRadius * (float) element.json.optDouble(
                    "fillR",
                    0.9d);
            float fillW = (float) element.json.optDouble(
                    "fillWidth",
                    0.14d) * scaleRadius;
            setSolidColor(DashPrefs.blendColor(fillColor, -16777216, 0.72f));
            setStrokeStyle(fillW, Paint.Cap.BUTT);
            drawArcOnStroke(canvas, cx, cy, fillR, startAngle, sweep);
            int arcColor = inDanger ? dangerColor : inWarn ? warnColor : fillColor;
            float arcSweep = sweep * fraction;
            if (valid && Math.abs(arcSweep) > 0.001f) {
                setSolidColor(arcColor);
                setStrokeStyle(fillW, Paint.Cap.ROUND);
                drawArcOnStroke(
                        canvas,
                        cx,
                        cy,
                        fillR,
                        startAngle,
                        arcSweep);
            }
        }

        if (showBands && "zone".equals(
                element.getRawStringOr("bandsLit", "always"))) {
            // only the band the current value sits in is lit, one per side
            if (!Double.isNaN(current)) {
                // Each side lights at most one band: past dangHi only the danger band, between
                // warnHi and dangHi only the warn band; the low side mirrors this independently.
                if (!Float.isNaN(dangHi) && current >= dangHi) {
                    drawZoneBand(canvas, cx, cy, scaleRadius, startAngle, sweep, min, range,
                            dangHi, max, dangerColor);
                } else if (!Float.isNaN(warnHi) && current >= warnHi) {
                    drawZoneBand(canvas, cx, cy, scaleRadius, startAngle, sweep, min, range,
                            warnHi, !Float.isNaN(dangHi) ? dangHi : max, warnColor);
                }
                if (!Float.isNaN(dangLo) && current <= dangLo) {
                    drawZoneBand(canvas, cx, cy, scaleRadius, startAngle, sweep, min, range,
                            min, dangLo, dangerColor);
                } else if (!Float.isNaN(warnLo) && current <= warnLo) {
                    drawZoneBand(canvas, cx, cy, scaleRadius, startAngle, sweep, min, range,
                            !Float.isNaN(dangLo) ? dangLo : min, warnLo, warnColor);
                }
            }
        } else if (showBands) {
            if (!Float.isNaN(warnHi)) {
                drawZoneBand(canvas, cx, cy, scaleRadius, startAngle, sweep, min, range,
                        warnHi, !Float.isNaN(dangHi) ? dangHi : max, warnColor);
            }
            if (!Float.isNaN(dangHi)) {
                drawZoneBand(canvas, cx, cy, scaleRadius, startAngle, sweep, min, range,
                        dangHi, max, dangerColor);
            }
            if (!Float.isNaN(warnLo)) {
                drawZoneBand(canvas, cx, cy, scaleRadius, startAngle, sweep, min, range,
                        !Float.isNaN(dangLo) ? dangLo : min, warnLo, warnColor);
            }
            if (!Float.isNaN(dangLo)) {
                drawZoneBand(canvas, cx, cy, scaleRadius, startAngle, sweep, min, range,
                        min, dangLo, dangerColor);
            }
        }

        // Ring radii shared by the tick styles: protonWaja ticks fill the 0.82–0.99 ring, and
        // nbUnity ticks start on the 0.85 arc.
        float tickRadius = scaleRadius * 0.85f;
        float ringInner = scaleRadius * 0.82f;
        float ringOuter = 0.99f * scaleRadius;
        // protonWaja draws a gradient ring filled inside with the background and edged by two 1 px
        // lines.
        if (showTicks && "protonWaja".equals(faceStyle)) {
            if (themeCache[2] == null) {
                themeCache[2] = new LinearGradient(
                        cx - ringOuter,
                        cy - ringOuter,
                        cx + ringOuter,
                        cy + ringOuter,
                        new int[] {
                                ThemeColors.scaleColor(1.28d, accentColor),
                                ThemeColors.scaleColor(0.95d, accentColor),
                                ThemeColors.scaleColor(0.68d, accentColor),
                                ThemeColors.scaleColor(1.08d, accentColor),
                        },
                        null,
                        Shader.TileMode.CLAMP);
            }
            setShaderPaint(themeCache[2]);
            setStrokeStyle(
                    ringOuter - ringInner,
                    Paint.Cap.BUTT);
            canvas.drawCircle(cx, cy, (ringOuter + ringInner) / 2.0f, paint);
            if (!faceNone) {
                setSolidColor(backgroundColor);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(cx, cy, ringInner, paint);
            }
            setSolidColor(ThemeColors.scaleColor(0.5d, accentColor));
            setStrokeStyle(1.0f, Paint.Cap.BUTT);
            canvas.drawCircle(cx, cy, ringOuter - 0.5f, paint);
            canvas.drawCircle(cx, cy, ringInner + 0.5f, paint);
        } else if (showTicks && "nbUnity".equals(faceStyle)) {
            setSolidColor(textColor);
            setStrokeStyle(4.125f, Paint.Cap.BUTT);
            drawArcOnStroke(
                    canvas,
                    cx,
                    cy,
                    tickRadius,
                    startAngle,
                    sweep);
        }

        if (showTicks) {
            // Minor ticks per major: 5 for nbUnity, 4 for naOem, 2 otherwise. The scale always has
            // 8 major intervals.
            int subDiv = 2;
            if ("nbUnity".equals(faceStyle)) {
                subDiv = 5;
            } else if ("naOem".equals(faceStyle)) {
                subDiv = 4;
            }
            int tickColor = "protonWaja".equals(faceStyle) ? -15987441 : textColor;
            float minorWidth = 0.0f;
            float majorWidth = 0.0f;
            int majorCount = 0;
            int minorCount = 0;
            // tickTotal is 8×subDiv intervals: nbUnity gives 40 ticks plus the end tick, with
            // majors at every 5th.
            int tickTotal = 8 * subDiv;
            // collect major and minor tick segments separately, then draw each set in one call
            for (int ti = 0; ti <= tickTotal; ti++) {
                double tickValue = ti * (rawRange / tickTotal) + min;
                boolean majorTick = ti % subDiv == 0;
                double tickAngle = Math.toRadians(
                        SyncUtil.clamp01((float) ((tickValue - min) / range)) * sweep + startAngle);
                float tickCos = (float) Math.cos(tickAngle);
                float tickSin = (float) Math.sin(tickAngle);
                float lineWidth;
                float lineOuter;
                float lineInner;
                // Per-style geometry: nbUnity ticks run out from the 0.85 arc; naOem ticks run in
                // from the ring's outer edge; the rest span the ring, with minors only on its
                // outer half.
                if ("nbUnity".equals(faceStyle)) {
                    lineWidth = majorTick ? 6.6000004f : 3.3000002f;
                    lineOuter = majorTick ? scaleRadius * 0.985f : 0.925f * scaleRadius;
                    lineInner = tickRadius;
                } else {
                    if ("naOem".equals(faceStyle)) {
                        lineInner = (majorTick ? 0.86f : 0.93f) * scaleRadius;
                        lineWidth = majorTick ? 8.25f : 3.85f;
                    } else {
                        lineInner = majorTick ? ringInner : (ringInner + ringOuter) / 2.0f;
                        lineWidth = majorTick ? 9.35f : 4.4f;
                    }
                    lineOuter = ringOuter;
                }
                float[] targetLines;
                int lineIndex;
                // Each tick goes into the major or minor line array. The width of the last tick
                // written is used for the whole set, which holds because every tick in a set gets
                // the same width.
                if (majorTick) {
                    targetLines = majorTickLines;
                    lineIndex = majorCount++;
                    majorWidth = lineWidth;
                } else {
                    targetLines = tickLines;
                    lineIndex = minorCount++;
                    minorWidth = lineWidth;
                }
                targetLines[(lineIndex * 4) + 0] = tickCos * lineInner + cx;
                targetLines[(lineIndex * 4) + 1] = lineInner * tickSin + cy;
                targetLines[(lineIndex * 4) + 2] = tickCos * lineOuter + cx;
                targetLines[(lineIndex * 4) + 3] = tickSin * lineOuter + cy;
            }

            // Minors are drawn before majors so majors overlap them. The major set is never empty,
            // since ti 0 is always major.
            setSolidColor(tickColor);
            if (minorCount > 0) {
                setStrokeStyle(minorWidth, Paint.Cap.BUTT);
                canvas.drawLines(tickLines, 0, minorCount * 4, paint);
            }
            setStrokeStyle(majorWidth, Paint.Cap.BUTT);
            canvas.drawLines(majorTickLines, 0, majorCount * 4, paint);
            if (showNumerals) {
                // Numerals use the major positions. A range of 40 or more is rounded after
                // readDouble's conversion, so 0–8000 over 40 ticks labels 0, 1000 … 8000.
                for (int ti = 0; ti <= tickTotal; ti += subDiv) {
                    double rawValue = rawRange / tickTotal * ti + min;
                    double angle = Math.toRadians(
                            SyncUtil.clamp01((float) ((rawValue - min) / range)) * sweep + startAngle);
                    float labelCos = (float) Math.cos(angle);
                    float labelSin = (float) Math.sin(angle);
                    float labelRadius = !"naOem".equals(faceStyle) && !"protonWaja".equals(faceStyle)
                            ? scaleRadius * 0.7f
                            : 0.68f * scaleRadius;
                    double shown = dashboard.readDouble(rawValue, channelKey);
                    if (rawRange >= 40.0d) {
                        shown = Math.round(shown);
                    }
                    String label = GaugeReading.formatNumber(shown);
                    textDrawer.drawText(
                            canvas,
                            label,
                            labelCos * labelRadius + cx,
                            labelSin * labelRadius + cy,
                            scaleRadius * 0.13f,
                            textColor,
                            Paint.Align.CENTER,
                            false,
                            1);
                }
            }
        }

        // In "auto" mode, the readout goes below centre when baseAngle points into the lower half
        // of the canvas (sine at least 0, y down). The default deadDeg 180 gives baseAngle 90, so
        // the readout goes below and the label above.
        String readoutPos = element.getRawStringOr("readoutPos", "auto");
        boolean readoutBelow = "classic".equals(readoutPos)
                || "bottom".equals(readoutPos)
                || (!"top".equals(readoutPos)
                        && Math.sin(Math.toRadians(baseAngle)) >= 0.0d);

        if (showLabel) {
            String primaryLabel = dashboard.displayLabel(element);
            // The label goes 0.34 scaleRadius on the side opposite the readout.
            float titleOffset = readoutBelow
                    ? 0.34f * -scaleRadius
                    : 0.34f * scaleRadius;
            textDrawer.drawText(
                    canvas,
                    primaryLabel,
                    cx,
                    cy + titleOffset,
                    scaleRadius * 0.15f,
                    labelColor,
                    Paint.Align.CENTER,
                    true,
                    1);
        }

        if (!"none".equals(readoutPos)) {
            int readoutColor = inDanger ? dangerColor : textColor;
            // An explicit readoutChannel replaces the displayed reading. In face mode, fuel level
            // shows "fuelrange" instead. Thresholds and colours still come from the gauge's own
            // channel.
            String readoutChannel = element.hasValue("readoutChannel")
                    ? element.getRawStringOr("readoutChannel", "")
                    : faceMode && "fuellevel".equals(channelKey) ? "fuelrange" : null;
            // Only a readout of the gauge's own reading turns to the danger colour; a reading from
            // another channel keeps the plain text colour.
            if (readoutChannel != null) {
                value = dashboard.createFormatter(readoutChannel);
            } else {
                textColor = readoutColor;
            }
            // The "classic" layout puts the value low on the face (0.66 scaleRadius down) and the
            // unit at the tick ring's inner radius.
            if ("classic".equals(readoutPos)) {
                textDrawer.drawText(
                        canvas,
                        value.text,
                        cx,
                        scaleRadius * 0.66f + cy,
                        scaleRadius * 0.26f,
                        textColor,
                        Paint.Align.CENTER,
                        true,
                        0);
                if (!value.unit.isEmpty()) {
                    textDrawer.drawText(
                            canvas,
                            value.unit,
                            cx,
                            cy + ringInner,
                            scaleRadius * 0.12f,
                            labelColor,
                            Paint.Align.CENTER,
                            false,
                            0);
                }
            } else {
                // The offset is 0.4 scaleRadius toward the readout side, or zero for "center"; the
                // unit sits 0.22 scaleRadius under the value.
                float readoutOffset = 0.0f;
                if (!"center".equals(readoutPos)) {
                    readoutOffset = readoutBelow ? scaleRadius * 0.4f : -scaleRadius * 0.4f;
                }
                float textY = cy + readoutOffset;
                textDrawer.drawText(
                        canvas,
                        value.text,
                        cx,
                        textY,
                        scaleRadius * 0.26f,
                        textColor,
                        Paint.Align.CENTER,
                        true,
                        1);
                if (!value.unit.isEmpty()) {
                    textDrawer.drawText(
                            canvas,
                            value.unit,
                            cx,
                            textY + (scaleRadius * 0.22f),
                            scaleRadius * 0.12f,
                            labelColor,
                            Paint.Align.CENTER,
                            false,
                            1);
                }
            }
        }

        // The needle angle matches the scale: fraction 0.5 with start 135 and sweep 270 points at
        // 270, straight up. The hub is drawn only together with the needle.
        if (!"none".equals(needleStyle)) {
            drawNeedle(
                    canvas,
                    cx,
                    cy,
                    scaleRadius,
                    sweep * fraction + startAngle,
                    needleStyle,
                    faceStyle,
                    needleColor,
                    (float) element.json.optDouble(
                            "needleTail",
                            Double.NaN));
            drawHub(
                    canvas,
                    element,
                    dashboard,
                    cx,
                    cy,
                    scaleRadius,
                    centerColor);
        }
        paint.setShader(null);
    }

    /**
     * Draws a threshold band as a wide translucent stroke (alpha 85) under a narrower solid one.
     * With min 0, range 8000 and a band of 6000–8000, the fractions are 0.75–1.0; at start 135 and
     * sweep 270 the arc starts at 337.5 and covers 67.5 degrees. from and to are clamped to the
     * scale.
     */
    public final void drawZoneBand(Canvas canvas, float cx, float cy, float arcRadius, float startAngle,
            float arcSweep, double scaleMin, double scaleRange, double from, double to, int color) {
        float fromFrac = SyncUtil.clamp01((float) ((from - scaleMin) / scaleRange));
        float toFrac = SyncUtil.clamp01((float) ((to - scaleMin) / scaleRange));
        setSolidColor(ThemeColors.withAlpha(color, 85));
        setStrokeStyle(24.75f, Paint.Cap.BUTT);
        drawArcOnStroke(canvas, cx, cy, 0.98f * arcRadius,
                startAngle + (arcSweep * fromFrac), arcSweep * (toFrac - fromFrac));
        setSolidColor(color);
        setStrokeStyle(11.0f, Paint.Cap.BUTT);
        drawArcOnStroke(canvas, cx, cy, 0.98f * arcRadius,
                startAngle + (arcSweep * fromFrac), arcSweep * (toFrac - fromFrac));
    }

    /**
     * Draws one half of the dual gauge: a 180-degree scale starting on the left, running through
     * the top when upperHalf is true and through the bottom otherwise, with 4 major intervals and
     * the needle.
     */
    public final void drawHalfScale(Canvas canvas, Dashboard dashboard, String channelKey, float cx, float cy,
            float radius, boolean upperHalf, double scaleMin, double scaleMax, float fraction, boolean oemFace,
            int color, int needleColor, String faceStyle, TplElement element) {
        float arcRadius = radius * 0.86f;
        if (!oemFace) {
            setSolidColor(color);
            setStrokeStyle(4.125f, Paint.Cap.BUTT);
            // The arc starts at 180 degrees (left). A sweep of +180 passes 270 (top), and −180
            // passes 90 (bottom). The naOem face draws no arc.
            drawArcOnStroke(canvas, cx, cy, arcRadius, 180.0f, upperHalf ? 180.0f : -180.0f);
        }
        int subDiv = oemFace ? 4 : 5;
        double scaleRange = scaleMax - scaleMin;
        // A zero or negative range is treated as 1 so tick values still step.
        if (scaleRange <= 0.0d) {
            scaleRange = 1.0d;
        }
        int tickTotal = subDiv * 4;
        for (int i = 0; i <= tickTotal; i++) {
            double t = (double) i / tickTotal;
            double value = scaleRange * t + scaleMin;
            boolean major = i % subDiv == 0;
            double offset = t * 180.0d;
            // Angles mirror around the horizontal: t = 0.25 gives 225 on the upper half and 135 on
            // the lower.
            double angle = Math.toRadians(upperHalf ? offset + 180.0d : 180.0d - offset);
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            float inner;
            float outer;
            float width;
            // naOem ticks run inward from 0.99 of the radius; the other face anchors ticks on the
            // 0.86 arc and varies their outer end.
            if (oemFace) {
                outer = 0.99f * radius;
                inner = (major ? 0.87f : 0.93f) * radius;
                width = major ? 7.7f : 3.5749998f;
            } else {
                outer = (major ? 0.99f : 0.94f) * radius;
                width = major ? 6.05f : 3.025f;
                inner = arcRadius;
            }
            setSolidColor(color);
            setStrokeStyle(width, Paint.Cap.BUTT);
            canvas.drawLine(cos * inner + cx, inner * sin + cy, cos * outer + cx, outer * sin + cy, paint);
            if (major) {
                double shown = dashboard.readDouble(value, channelKey);
                float labelRadius = (oemFace ? 0.7f : 0.73f) * radius;
                // Labels round to whole numbers when the range is 40 or more, the same rule
                // drawGauge uses.
                if (scaleRange >= 40.0d) {
                    shown = Math.round(shown);
                }
                String labelText = GaugeReading.formatNumber(shown);
                textDrawer.drawText(canvas, labelText, cos * labelRadius + cx, sin * labelRadius + cy,
                        radius * 0.11f, color, Paint.Align.CENTER, false, 1);
            }
        }
        // The needle angle uses the same mirroring as the ticks: fraction 0.5 points straight up
        // on the upper half and straight down on the lower.
        String needleStyle = resolveNeedleStyle(element, dashboard, true);
        double needleOffset = fraction * 180.0d;
        float needleAngle = (float) (upperHalf ? needleOffset + 180.0d : 180.0d - needleOffset);
        drawNeedle(canvas, cx, cy, radius * 0.9f, needleAngle, needleStyle, faceStyle, needleColor,
                (float) element.json.optDouble("needleTail", Double.NaN));
    }

    /**
     * Draws the centre cap over the needle, sized from the element's hubSize or from hubMode
     * ("small" 0.12, "large" 0.18 of the radius). "none", or a size that is not positive, draws
     * nothing.
     */
    public final void drawHub(Canvas canvas, TplElement element, Dashboard dashboard, float cx, float cy, float radius,
            int color) {
        String hubMode = element.getRawStringOr("hubMode", "small");
        if ("none".equals(hubMode)) {
            return;
        }
        float size = radius
                * ((float) element.json.optDouble(
                        "hubSize",
                        "large".equals(hubMode) ? 0.18d : 0.12d));
        if (!(size > 0.0f)) {
            return;
        }

        String hubColor = element.getStringOr("hubColor", null);
        // Without hubColor, the fill is a blend of the tileBg colour. The outline always uses the
        // colour passed in.
        int hubA = hubColor != null
                ? dashboard.parseColor(hubColor, "center")
                : DashPrefs.blendColor(
                        dashboard.parseColor("tileBg", "tileBg"),
                        -1,
                        0.055f);
        boolean domed = "domed".equals(element.getRawStringOr("hubStyle", "flat"));
        // The domed gradient is cached per element and rebuilt whenever the centre, size or fill
        // colour differs from the cached one. Its centre sits up and left of the hub, at 1.4 of
        // the hub's size.
        if (domed) {
            IdentityHashMap hubCache = this.hubCache;
            GradientSpot gradient = (GradientSpot) hubCache.get(element);
            // rebuild the dome shader when position, size or color changed
            if (gradient == null
                    || gradient.centerX != cx
                    || gradient.centerY != cy
                    || gradient.radius != size
                    || gradient.color != hubA) {
                gradient = new GradientSpot();
                gradient.centerX = cx;
                gradient.centerY = cy;
                gradient.radius = size;
                gradient.color = hubA;
                gradient.gradient = new RadialGradient(
                        cx - (0.2f * size),
                        cy - (0.3f * size),
                        1.4f * size,
                        DashPrefs.blendColor(hubA, -1, 0.5f),
                        hubA,
                        Shader.TileMode.CLAMP);
                hubCache.put(element, gradient);
            }
            setShaderPaint(gradient.gradient);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, size, paint);
        } else {
            setSolidColor(hubA);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, size, paint);
        }
        setSolidColor(color);
        setStrokeStyle(2.75f, Paint.Cap.BUTT);
        canvas.drawCircle(cx, cy, size, paint);
    }

    /**
     * Draws a needle along angleDeg in canvas degrees (0 points right, positive is clockwise).
     * Length and widths depend on face and needle style; for example, "oem" at radius 100 gives
     * length 90, base half-width 7.7 and tip half-width 2.75. A tail is drawn first, opposite the
     * needle.
     */
    public final void drawNeedle(Canvas canvas, float cx, float cy, float fullRadius, float angleDeg,
            String needleStyle, String faceStyle, int color, float tailFrac) {
        double rad = Math.toRadians(angleDeg);
        float cosA = (float) Math.cos(rad);
        float sinA = (float) Math.sin(rad);
        float needleLen;
        float halfBase;
        float halfTip;
        // The protonWaja face uses fixed dimensions and never draws a tail.
        if ("protonWaja".equals(faceStyle)) {
            halfBase = 8.8f;
            halfTip = 1.6500001f;
            needleLen = fullRadius * 0.9f;
        } else {
            boolean isSolid = "oem".equals(needleStyle);
            float extra = isSolid ? 0.9f : 0.95f;
            needleLen = fullRadius * extra;
            halfBase = isSolid ? 7.7f : 11.0f;
            halfTip = isSolid ? 2.75f : 4.4f;
            float defaultTail = isSolid ? 0.18f : 0.26f;
            // A NaN tailFrac uses the style default and a negative one is clamped to 0, which
            // skips the tail line.
            float tail = Float.isNaN(tailFrac) ? defaultTail : Math.max(0.0f, tailFrac);
            float tailLen = fullRadius * tail;
            float tailWidth = isSolid ? 11.549999f : 16.5f;
            if (tailLen > 0.0f) {
                setSolidColor(color);
                setStrokeStyle(tailWidth, Paint.Cap.ROUND);
                canvas.drawLine(cx, cy,
                        cx - (tailLen * cosA),
                        cy - (tailLen * sinA), paint);
            }
        }
        // reuse an outline with the same dimensions from the small ring cache
        Path arrow = null;
        // Exact float comparison on the three dimensions. A match reuses that outline, so gauges
        // of the same size share one Path.
        for (int i = 0; i < pathParamsCache.length; i++) {
            float[] p = pathParamsCache[i];
            if (p != null
                    && p[0] == needleLen
                    && p[1] == halfBase
                    && p[2] == halfTip) {
                arrow = cachedPaths[i];
                break;
            }
        }
        if (arrow == null) {
            // The outline is a trapezoid along +x from the origin, so translate and rotate in the
            // draw step place it.
            arrow = new Path();
            arrow.moveTo(0.0f, halfBase);
            arrow.lineTo(needleLen, halfTip);
            arrow.lineTo(needleLen, -halfTip);
            arrow.lineTo(0.0f, -halfBase);
            arrow.close();
            // On a miss, the outline overwrites the slot after the last one written, wrapping from
            // 15 to 0, which drops the oldest entry.
            int slot = pathCacheIndex;
            pathCacheIndex = (pathCacheIndex + 1)
                    % pathParamsCache.length;
            pathParamsCache[slot] = new float[] { needleLen, halfBase, halfTip };
            cachedPaths[slot] = arrow;
        }
        setSolidColor(color);
        paint.setStyle(Paint.Style.FILL);
        // Canvas state is saved and restored around the rotation so later draws are unaffected.
        canvas.save();
        canvas.translate(cx, cy);
        canvas.rotate(angleDeg);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }

    /**
     * Appends a point on the shared path at a polar offset from (cx, cy). The first point of a
     * shape must pass first = true so a new contour starts there rather than joining a previous
     * point.
     */
    public final void addArcPoint(float cx, float cy, float angleDeg, float radius, boolean first) {
        double rad = Math.toRadians(angleDeg);
        float x = cx + ((float) Math.cos(rad) * radius);
        float y = cy + ((float) Math.sin(rad) * radius);
        if (first) {
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
    }

    /**
     * Strokes are set through here so style, width and cap change together; join and colour are
     * left as they are.
     */
    public final void setStrokeStyle(float width, Paint.Cap cap) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(cap);
    }

    /**
     * The SweepGradient starts at 0 degrees and runs clockwise, so it is rotated to the arc's
     * start. Colours sit at 0, half the arc fraction and the arc fraction, with the last colour
     * held to a full turn. A sweep of 278 gives 0.772, so the middle colour is at 0.386. A
     * negative sweep rotates to its other end with the colours reversed, which keeps colorA at
     * startAngle.
     */
    public final SweepGradient createSweepShader(float cx, float cy, float startAngle, float sweep, int colorA,
            int colorB, int colorC) {
        float amount = Math.abs(sweep) / 360.0f;
        int[] colors = sweep >= 0.0f
                ? new int[] { colorA, colorB, colorC, colorC }
                : new int[] { colorC, colorB, colorA, colorA };
        SweepGradient gradient = new SweepGradient(
                cx,
                cy,
                colors,
                new float[] { 0.0f, amount / 2.0f, amount, 1.0f });
        matrix.reset();
        matrix.setRotate(sweep >= 0.0f ? startAngle : startAngle + sweep, cx, cy);
        gradient.setLocalMatrix(matrix);
        return gradient;
    }

    /**
     * The shader is cleared because a set shader would override the plain colour.
     */
    public final void setSolidColor(int color) {
        paint.setShader(null);
        paint.setColor(color);
    }

    /**
     * The base colour is reset and alpha forced back to the value computed here, so that a partial
     * alpha left by an earlier setAlpha, such as drawGauge's face wash, does not dim the shader.
     */
    public final void setShaderPaint(Shader shader) {
        paint.setColor(-16777216);
        paint.setShader(shader);
        paint.setAlpha(Math.round(SyncUtil.clamp01(1.0f) * 255.0f));
    }
}
